/*
 * Spreads the pause state of an entity's sharding task across nodes through one watched key.
 * fireLimitTaskPaused encodes the entity name and the paused flag with
 * ShardTaskPausedListener.currentKey and fires the result under its lock path. Registered
 * listeners decode the value with fromKey and receive it through onReceiveChangeTableMV, and any
 * failure is rethrown wrapped.
 */
package kd.bos.db.sharding.taskpaused;

import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.xdb.exception.ExceptionUtil;

public class ShardTaskPausedNotifier extends ZKWatchValueNotifier {

    /**
     * 分库分表表mv任务启停控制变化
     */
	private static final String XDB_SHARDING_TASK_PAUSED_WATCHER = "xdb.sharding.task.paused.watcher";
	
	private static final String FIRE_TASK_PAUSED_LOCK_KEY = "/xdbsharding/fire_task_paused";
	
	public static void registTaskPausedListener(ShardTaskPausedListener pausedListener){
		ConfigurationChangeListener listener = new ConfigurationChangeListener(){
			@Override
			public void onChange(Object key, Object newValue) {
				try {
					ShardTaskPausedInfo info = ShardTaskPausedListener.fromKey((String) newValue);
					pausedListener.onReceiveChangeTableMV(info);
					
				} catch (Throwable e) {
					throw ExceptionUtil.wrap(e);
				}
			};
		};
		observeChange(XDB_SHARDING_TASK_PAUSED_WATCHER, listener);
	}
	
	public static void fireLimitTaskPaused(String entityName,boolean paused){
		String value = ShardTaskPausedListener.currentKey(entityName, paused);
		log.info("fireLimitTablePaused " + entityName + " " + value);
		fireLimit(FIRE_TASK_PAUSED_LOCK_KEY, XDB_SHARDING_TASK_PAUSED_WATCHER, value);
	}
	
	

}
