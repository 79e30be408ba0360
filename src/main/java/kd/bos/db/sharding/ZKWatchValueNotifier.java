/*
 * Spreads small key/value notices across the cluster and lets code observe them. When excludeZk is
 * set, a written value goes straight to the local endpoint change service and notifier. Otherwise
 * it is stored in a ZooKeeper node under the cluster's common property path. observeChange picks
 * the matching source in the same way. fireLimit serializes writers through a distributed lock but
 * still writes if the lock can't be acquired.
 */
package kd.bos.db.sharding;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.dlock.DLock;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.endpoint.EndPointValueChangeService;
import kd.bos.xdb.endpoint.EndPointValueNotifier;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

public class ZKWatchValueNotifier {

	protected static final Log log = LogFactory.getLog(ZKWatchValueNotifier.class);
	private static final String ZK_URL;
	private static final String ZK_WATCHER_ROOT_PATH;
	protected static final long LOCK_TIMEOUT = 5 * 1000;
	protected static final int RETRY_COUNT = 3;
	
	protected static boolean excludeZk = false;
	
	static {
		// ZooKeeper is bypassed when the config URL type is not zookeeper or when the system
		// property xdb.exclude.zk is true.
		excludeZk = !"zookeeper".equalsIgnoreCase(ConfigUtils.getConfigUrlType()) 
				|| Boolean.getBoolean("xdb.exclude.zk");
		ZK_URL = System.getProperty("configUrl");
		ZK_WATCHER_ROOT_PATH = ConfigUtils.getCommonPropertyPath(Instance.getClusterName()) + "/";
	}
	
	
	protected static void setZKWatchValue(String key, String value) {
		try {
			if(excludeZk) {
				EndPointValueChangeService.receiveValueChange(key, value);
				EndPointValueNotifier.endPointFireChange(key, value);
			}else {
				String fullPath = ZK_WATCHER_ROOT_PATH + key;
				CuratorFramework zkClient = ZKFactory.getZKClient(ZK_URL);
				// Creates the node on the first write and overwrites its data afterwards. The
				// value bytes use the platform default charset.
				if (zkClient.checkExists().forPath(fullPath) == null) {
					zkClient.create().forPath(fullPath, value.getBytes());
				} else {
					zkClient.setData().forPath(fullPath, value.getBytes());
				}
			}
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * 获取所有节点
	 */
	protected static Set<String> getAllNodes() {
		try {
			Set<String> allNodes = new HashSet<String>();
			allNodes.addAll(getAllInstanceIds());// 实例ID
			return allNodes;
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}
	
	private static List<String> getAllInstanceIds() throws ClassNotFoundException, NoSuchMethodException,
			InvocationTargetException, IllegalAccessException {
		// Reflection calls the static getAllInstanceNodes, and the class object passed as receiver
		// is ignored for a static method. A missing class or method raises the checked exceptions,
		// which getAllNodes wraps.
		Class<?> eyeUtilsClazz = Class.forName("kd.bos.eye.service.EyeServerService");
		Method m = eyeUtilsClazz.getMethod("getAllInstanceNodes");
		List<String> instances = (List<String>) m.invoke(eyeUtilsClazz);
		return instances;
	}
	
	protected static void fireLimit(String lockKey, String watcherKey, String value) {
		boolean fired = false;
		DLock lock = DLock.create(lockKey);

		// Up to 3 tries of 5000 ms each. If all fail, after about 15 s, the value is written
		// without the lock. An exception from the locked write propagates after unlock, with no
		// second write.
		for (int i = 0; i < RETRY_COUNT; i++) {
			if (lock.tryLock(LOCK_TIMEOUT)) {
				try {
					// 下发ZK
					setZKWatchValue(watcherKey, value);
					fired = true;
				} finally {
					lock.unlock();
				}
				break;
			}
		}
		if (!fired) {
			setZKWatchValue(watcherKey, value);
		}
	}
	
	protected static void observeChange(String watcherKey, ConfigurationChangeListener listener) {
		if(excludeZk) {
			EndPointValueChangeService.observeChange(watcherKey, listener);
		}else {
			ConfigurationUtil.observeChange(watcherKey, listener);
		}
	}
	
}
