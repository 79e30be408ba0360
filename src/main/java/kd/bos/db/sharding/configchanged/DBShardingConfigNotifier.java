/*
 * Broadcasts and receives reloads of per-entity sharding configuration through one shared watcher
 * key. fireReloadShardingConfig encodes an entity name with DBShardingConfigListener.currentKey
 * and passes it to fireLimit together with its lock path. registReloadShardingConfigListener
 * subscribes to the same watcher key, decodes each new value with fromKey and hands it to the
 * supplied listener.
 */
package kd.bos.db.sharding.configchanged;

import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.xdb.exception.ExceptionUtil;

public class DBShardingConfigNotifier extends ZKWatchValueNotifier {

    /**
     * 分库分表实体配置变化监听器
     */
	private static final String XDB_SHARDING_ENTITY_CONFIG_WATCHER = "xdb.sharding.entity.config.watcher";
	
	private static final String FIRE_RELOAD_ENTITY_CONFIG_LOCK_KEY = "/xdbsharding/fire_reload_entity_config";
	
	
	public static void registReloadShardingConfigListener(DBShardingConfigListener reloadListener){
		ConfigurationChangeListener listener = new ConfigurationChangeListener(){
			@Override
			public void onChange(Object key, Object newValue) {
				try {
					DBShardingConfigInfo info = DBShardingConfigListener.fromKey((String) newValue);
					
					reloadListener.onReceiveReloadShardingConfig(info);
					
				} catch (Throwable e) {
					// Any failure while decoding or in the callback is rethrown wrapped, so it
					// reaches whatever delivered the change rather than being dropped.
					throw ExceptionUtil.wrap(e);
				}
			};
		};
		observeChange(XDB_SHARDING_ENTITY_CONFIG_WATCHER, listener);
	}
	
	public static void fireReloadShardingConfig(String entityName){
		String value = DBShardingConfigListener.currentKey(entityName);
		log.info("fireReloadShardingConfig " + entityName + " " + value);
		fireLimit(FIRE_RELOAD_ENTITY_CONFIG_LOCK_KEY, XDB_SHARDING_ENTITY_CONFIG_WATCHER, value);
	}
	
	

}
