/*
 * Obtains a connection and, when the failure carries SQLSTATE 28000, either retries once or
 * switches the data source to another configuration of the same route. The retrying flag lets one
 * thread at a time make the plain retry. Threads that see the flag set wait on lock until that
 * retry ends, and threads that fail while it is held reload configs instead. Any other SQLSTATE,
 * or finding no alternative URL, rethrows the original exception.
 */
package kd.bos.db.datasource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import kd.bos.db.datasource.x.GetConnectionHandler;
import kd.bos.db.datasource.x.XDataSource;
import kd.bos.db.extension.DBExtensionsRegister;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 
 * 获取连接失败时自动重试
 *
 */
public class RetryGetConnectionHandler implements GetConnectionHandler {
	
	private static final Log log = LogFactory.getLog("DB");
	
	private AtomicBoolean retrying = new AtomicBoolean(false);
	
	private Object lock = new Object();
	
	/**
	 * 获取连接，遇到登录失败(28000)时，第一个线程直接重试，
	 * 其他线程重新加载同路由的dbconfig，找到不同url的配置后切换并重试。
	 */
	@Override
	public Connection getConnection(DataSource ds, XDataSource xds) throws SQLException {
		/**
		 * 循环直到获取连接成功或抛出异常
		 */
		boolean retried = false;
		boolean released = false;
		while (true) {
			// Only the attempt right after this thread set the flag is its retry.
			boolean retryAttempt = retried && !released;
			/**
			 * 检测目前是否有重试进行中，如果有，则需要等待重试完成后,再重新获取connection
			 */
			if (!retried && retrying.get()) {
				synchronized (lock) {
					try {
						// Checked again under the lock: a retry that ended before this point has
						// already notified.
						while (retrying.get()) {
							lock.wait();
						}
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
			}
			
			try {
				return ds.getConnection();
			} catch (SQLException e) {
				log.warn("getConnection failed: " + e.getMessage(), e);
				
				//SQLException可能被包装，沿cause链取第一个非空的SQLSTATE
				String sqlState = null;
				SQLException cur = e;
				// Walks wrapped SQLExceptions until one has a state; a cause that is not an
				// SQLException, or a cause that is the exception itself, stops the walk with
				// sqlState still null.
				while (true) {
					sqlState = cur.getSQLState();
					if (sqlState == null) {
						if (cur != cur.getCause() && cur.getCause() != null && cur.getCause() instanceof SQLException) {
							cur = (SQLException) cur.getCause();
						} else {
							break;
						}
					} else {
						break;
					}
				}
				
				
				if ("28000".equals(sqlState)) {
					// Trace: the first thread to fail sets the flag and loops once more as its
					// retry; if that retry also fails with 28000 it falls into the reload branch
					// below, and its finally block clears the flag and wakes waiters.
					if (!retried && retrying.compareAndSet(false, true)) {
						retried = true;
						continue;
					} else {
						//另外的线程已经在重试或本线程已重试过，重新加载同一路由的dbconfig
						DBConfig oldConf = xds.getDBConfig();
						log.warn("reloading dbconfig for: " + oldConf.getSharingId());
						
						DBConfig newConf = null;
						List<DBConfig> confs = DBExtensionsRegister.getDBConfigs(oldConf.getTenantId(), oldConf.getRouteKey(), oldConf.getAccountId(), false);
						log.warn("all dbconfig=" + confs.size());
						for (DBConfig conf: confs) {
							// A replacement must match read-only status and be sharable with the
							// old config while pointing at a different URL; the first such entry
							// in the returned list wins.
							if (oldConf.isReadOnly() == conf.isReadOnly() &&
									oldConf.canSharing(conf) &&
									!oldConf.getUrl().equals(conf.getUrl())) {
								newConf = conf;
								break;
							}
						}
						
						if (newConf != null) {
							log.warn("found and set new dbconfig:" + newConf.getUrl() + ", the old is " + oldConf.getUrl());
							xds.setUrl(newConf.getUrl());
							xds.setDBConfig(newConf);
							// After switching, the loop tries again; another 28000 failure starts
							// a new search from the switched config, so the handler can move on to
							// yet another URL.
							continue;
						}
					}
				}
				
				throw e;
			} finally {
				// The thread that set the flag clears it after its retry, so waiting threads are
				// woken then.
				if (retryAttempt && retrying.compareAndSet(true, false)) {
					released = true;
					synchronized (lock) {
						lock.notifyAll();
					}
				}
			}
		}
	}
}
