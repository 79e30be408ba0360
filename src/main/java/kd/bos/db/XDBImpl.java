/*
 * Runs the base database operations through the sharding extension layer. Each update, batch,
 * query and extract wraps its connection in an ExtContext and hands the SQL to ExtXDB, while
 * prepared statements and prepared batches go to DBImpl. Initialisation sets up sharding and the
 * space-as-empty-string setting, observes the query timeout, and starts the sharding data-move
 * event bus on a background thread. The route-level update and executeBatch open their own
 * connection and ask the connection-level overloads to close it, and execute is funnelled into
 * executeBatch. Every statement path logs, audits and times its SQL, closes its statements, and
 * closes the connection when asked to or when it failed outside a transaction.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.audit.sql.ForbidHardSQL;
import kd.bos.bundle.Resources;
import kd.bos.db.extract.ExtractQuery;
import kd.bos.db.extract.ExtractQueryImpl;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.DelegateConnectionHolder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXImplicitObject;
import kd.bos.exception.KDExceptionKit;
import kd.bos.ksql.shell.timeout.context.ThreadRouteKeyContext;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.eventbus.EventBus;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.ExtContextThreadCloser;
import kd.bos.xdb.ext.ExtXDB;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveCommittedEvent;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveCommittedEventHandler;
import kd.bos.xdb.sharding.strategy.cache.ShardingStrategyCacheCleaner;
import kd.bos.xdb.util.Threads;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

final class XDBImpl extends BaseDB {

	/**
	 * The singleton is created eagerly and the constructor is private, so init, with its observer
	 * and starter thread, runs only for this one instance.
	 */
	private static final XDBImpl self = new XDBImpl();

	static XDBImpl getInstance() {
		return self;
	}

	private XDBImpl() {
		init();
	}

	@Override
	protected void init() {
		super.init();
		dbLogTag = "xdb ";
		
		ShardingManager.get().setupXDB(5000);
		
		SpaceAsEmptyString.setupSpaceAsEmptyStringByConfig();

		XDBConfig xconfig = XDBConfig.get();
		// The timeout defaults to 300 seconds, and the callback copies the configured value into
		// both this object's field and the shared XDBConfig.
		ConfigurationUtil.observeInteger("db.query.timeout", 300, value -> {
			queryTimeoutSeconds = value;
			xconfig.setQueryTimeoutSeconds(queryTimeoutSeconds);
		});
		
		//启动xdb eventBus
		Thread xdbEventBusStarter = new Thread(Threads.wrapRunnable(()->{
			// The starter waits one second and then returns without subscribing when the system
			// property xdb.env.unittest is true or xdb.enable is not true. Any failure is rethrown
			// with the account id, and since it happens on the starter thread, it ends that thread
			// rather than init.
			try {
				//延迟1秒后再启动服务
				Thread.sleep(1000);
				boolean isUnitTest = Boolean.getBoolean("xdb.env.unittest");
				if(isUnitTest) {
					return;
				}
				//只有xdb开启时才需启动
				boolean xdbEnable = Boolean.getBoolean("xdb.enable");
				if(!xdbEnable) {
					return;
				}
				String channel = "sharding-data-move";
				EventBus.subscribe(channel, 
						ShardingDataMoveCommittedEvent.class,
						new ShardingDataMoveCommittedEventHandler());
				
				EventBus.startService(channel);
				
				ShardingStrategyCacheCleaner.initEventBus();
			}catch(Exception e) {
				throw new RuntimeException("XDB-EventBus started error.AccountID="+  RequestContextInfo.get().getAccountId(),e);
			}
				
		}) );
		xdbEventBusStarter.start();
	}

	@Override
	int update(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) {
		// A new connection is opened for the route and closeConn is true, so the connection is
		// released once the single statement has run.
		return update(dbRoute, getConnection(dbRoute, sql, ts), true, sql, params);
	}

	@Override
	boolean execute(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) {
		List<Object[]> paramsList;
		// A null or empty params array becomes an empty list, which executeBatch runs as a plain
		// statement. Any other array becomes a batch of one parameter set.
		if (params == null || params.length <= 0) {
			paramsList = Collections.emptyList();
		} else {
			paramsList = new ArrayList<>(1);
			paramsList.add(params);
		}
		int[] uc = executeBatch(dbRoute, sql, paramsList, ts);
		// Returns true when any update count is positive. For example, counts {0, 3} give true,
		// and an all-zero or empty array gives false.
		for (int c : uc) {
			if (c > 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList, TraceSpan ts) {
		return executeBatch(dbRoute, getConnection(dbRoute, sql, ts), true, sql, paramsList);
	}

	@Override
	<T> QueryResult<T> queryImpl(DBRoute dbRoute, DelegateConnection con, boolean close, String sql,
			ResultSetHandler<T> rsh, boolean convertResultSet, Object... params) {
		// The implicit transaction object is kept for the whole query and released together with
		// the statements and the result set.
		TXImplicitObject.ImplicitObject implicitObject = con.getCtx().getImplicitObject().handleImplicitTransaction(sql, con);
		boolean rollback = false;
		QueryResource resource = null;
		try {
			if (rsh instanceof ExResultSetHandler) {
				throw new UnsupportedOperationException(
						Resources.get("bos-dbengine", "XDBImpl_0", "不再支持该接口: ") + ExResultSetHandler.class); // NOSONAR
			}
			// The route of the connection itself: under an archive route TXContext gave the archive
			// database's connection, which the engine must use rather than open another.
			ExtContext ctx = new ExtContext(con.getRouteKey(), con, new RequestParallelExecuteContext());
			ResultSet rs = null;
			T result = null;
			long ts = System.currentTimeMillis();
			// The closer returned here must outlive the result set, so it is either closed in the
			// finally block or deferred into the QueryResource.
			ExtContextThreadCloser rt = ctx.setupThread(true);
			try (MetricsCollector mc = MetricsCollector.createCollector()) {
				if (sqlLogger != null) {
					sqlLogger.logSQL(sql);
				}
				if (Audit.isEnable()) {
					audit(sql);
				}
				// The two branches differ only in the parameters passed and in the ForbidHardSQL
				// audit, which only the parameterless branch runs.
				if (params == null || params.length == 0) {
					rs = ExtXDB.query(ctx, sql);
					try (TraceSpan tts = Tracer.create("DB", "result_handle")) {
						if (convertResultSet) {
							// When convertResultSet is set, the result set is wrapped according to
							// the connection's database type before the handler reads it.
							rs = QueryMeta.createOrFixQueryMeta(null, rs, con.getDBConfig().getDBType())
									.convertResultSet(rs);
						}
						result = rsh.handle(rs);
					}
					if (Audit.isEnable()) {
						ForbidHardSQL.audit(sql);
					}
				} else {
					rs = ExtXDB.query(ctx, sql, params);
					try (TraceSpan tts = Tracer.create("DB", "result_handle")) {
						if (convertResultSet) {
							rs = QueryMeta.createOrFixQueryMeta(null, rs, con.getDBConfig().getDBType())
									.convertResultSet(rs);
						}
						result = rsh.handle(rs);
					}
				}
			} catch (Throwable e) {
				// On failure the result set and statements are closed at once, and the rollback
				// flag tells the finally block to release the connection outside a transaction.
				rollback = true;
				close(rs);
				try {
					ctx.closeStatements();
				} catch (Throwable e2) { // NOSONAR
					// ignore
				}
				throw rethrow(con, e, sql, params);
			} finally {
				if (enableOutSQL) {
					logSQLCost(dbRoute, con, sql, params, ts);
				}
				// Everything is released now when the caller asked to close, or when the query
				// failed outside a transaction. Otherwise it is packed into a QueryResource whose
				// closer the caller runs later.
				if (close || (rollback && !TX.inTX())) {
					if( implicitObject  != null )
						implicitObject.release();
					rt.close();
					close(rs);
					try {
						ctx.closeStatements();
					} catch (Throwable e2) { // NOSONAR
						// ignore
					} finally {
						// The connection is closed in an inner finally, so it is still closed when
						// closing the statements throws.
						close(con, rollback);
					}
				} else {
					ResultSet frs = rs;
					resource = new QueryResource(con, sql, () -> {
						if( implicitObject  != null )
							implicitObject.release();
						rt.close();
						close(frs);
						ctx.closeStatements();
					});
					// A failed query returns no result to hold them, so they are released now.
					if (rollback) {
						try {
							resource.close();
						} catch (Throwable e2) { // NOSONAR
							// ignore
						}
					}
				}
			}
			return new QueryResult<>(result, resource);
		} catch (Throwable e) {
			// Any error, including the UnsupportedOperationException for ExResultSetHandler,
			// leaves as a runtime exception wrapped by KDExceptionKit.
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}

	@Override
	int update(DBRoute dbRoute, DelegateConnection conn, boolean closeConn, String sql, Object... params) {
		// The route key is bound to the thread for the duration of the statement and unbound by
		// try-with-resources.
		try (ThreadRouteKeyContext context = ThreadRouteKeyContext.create(dbRoute.getRouteKey())) {
			ExtContext ctx = new ExtContext(conn.getRouteKey(), conn, new RequestParallelExecuteContext());
			boolean rollback = false;
			int rows = 0;

			long ts = System.currentTimeMillis();
			try {
				if (sqlLogger != null) {
					sqlLogger.logSQL(sql, params);
				}
				if (Audit.isEnable()) {
					audit(sql);
				}
				if (params == null || params.length == 0) {
					rows = ExtXDB.update(ctx, sql);
					if (Audit.isEnable()) {
						ForbidHardSQL.audit(sql);
					}
				} else {
					rows = ExtXDB.update(ctx, sql, params);
				}
			} catch (Throwable e) {
				rollback = true;
				throw rethrow(conn, e, sql, params);
			} finally {
				if (enableOutSQL) {
					logSQLCost(dbRoute, conn, sql, params, ts);
				}
				// Statements are closed before the connection, and the connection is still closed
				// if that throws. Inside a transaction, a failed statement closes the connection
				// only when closeConn is set.
				try {
					ctx.closeStatements();
				} finally {
					if (closeConn || (rollback && !TX.inTX())) {
						close(conn, rollback);
					}
				}
			}
			return rows;
		} catch (Throwable e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}

	private int[] executeBatch(DBRoute dbRoute, DelegateConnection conn, boolean closeConn, String sql,
			List<Object[]> paramsList) {
		try (ThreadRouteKeyContext context = ThreadRouteKeyContext.create(dbRoute.getRouteKey())) {
			// A null list is rejected, while an empty list means the SQL runs without parameters.
			if (paramsList == null) {
				throw new IllegalArgumentException("ExecuteBatch's paramsList can not be null.");
			}
			ExtContext ctx = new ExtContext(conn.getRouteKey(), conn, new RequestParallelExecuteContext());
			boolean rollback = false;

			long ts = System.currentTimeMillis();
			try {
				if (sqlLogger != null) {
					sqlLogger.logSQL(sql);
				}
				if (Audit.isEnable()) {
					audit(sql);
				}
				if (paramsList.isEmpty()) {
					int[] ret = ExtXDB.executeBatch(ctx, sql);
					if (Audit.isEnable()) {
						ForbidHardSQL.audit(sql);
					}
					return ret;
				} else {
					// For a non-empty list, splitExecuteBatch receives a callback that runs the
					// given parameter sets through ExtXDB.executeBatch, and its result is
					// returned.
					return splitExecuteBatch( paramsList, ps->{
						return ExtXDB.executeBatch(ctx, sql, ps);
					});
				}
			} catch (Throwable e) {
				rollback = true;
				// toArray makes each parameter set one element of the params reported with the
				// error.
				throw rethrow(conn, e, sql, paramsList.toArray());
			} finally {
				if (enableOutSQL) {
					logSQLCost(dbRoute, conn, sql, paramsList, ts);
				}
				try {
					ctx.closeStatements();
				} finally {
					if (closeConn || (rollback && !TX.inTX())) {
						close(conn, rollback);
					}
				}
			}
		} catch (Throwable e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}

	@Override
	<T> T callWithExtContext(DBRoute dbRoute, boolean readOnly, Callable<T> callable) throws Exception {
		// The holder fetches the connection for the route key and read-only flag through its
		// supplier, and it is closed when the callable finishes.
		try (DelegateConnectionHolder conh = new DelegateConnectionHolder(() -> TX.__getConnection(dbRoute.getRouteKey(), readOnly))) {
			ExtContext ctx = new ExtContext(dbRoute.getRouteKey(), conh, new RequestParallelExecuteContext());
			return ExtXDB.call(ctx, callable);
		}
	}

	@Override
	public DefaultPreparedBatch prepareBatch(DBRoute dbRoute, String sql, TraceSpan ts, Auditable audit) {
		// Prepared batches and prepared statements bypass the extension layer and are created by
		// DBImpl.
		return DBImpl.getInstance().prepareBatch(dbRoute, sql, ts, audit);
	}

	@Override
	PreparedStatement preparedStatement(DBRoute dbRoute, String sql, TraceSpan ts, Auditable audit) {
		return DBImpl.getInstance().preparedStatement(dbRoute, sql, ts, audit);
	}

	@Override
	List<ExtractQuery> extractQuery(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) throws SQLException {
		// Each SQLInfo that ExtXDB extracts becomes an ExtractQuery on the same route, carrying
		// its own SQL and parameters.
		try (DelegateConnectionHolder conh = new DelegateConnectionHolder(() -> getConnection(dbRoute, sql, ts))) {
			List<ExtractQuery> ret = new ArrayList<>(1);
			ExtContext ctx = new ExtContext(dbRoute.getRouteKey(), conh, new RequestParallelExecuteContext());
			List<SQLInfo> sis = ExtXDB.extractSQLs(ctx, sql, params);
			for (SQLInfo si : sis) {
				ret.add(new ExtractQueryImpl(dbRoute, si.getSql(), si.getParams()));
			}
			return ret;
		}
	}

	@Override
	QueryTimeout timeout(int seconds) {
		return ExtXDB.timeout(seconds);
	}
}
