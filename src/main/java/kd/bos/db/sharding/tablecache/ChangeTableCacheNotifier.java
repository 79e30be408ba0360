/*
 * Announces that a table should be added to the sharding table cache, and delivers such
 * announcements to a registered ChangeTableCacheListener. The sender encodes the table name with
 * ChangeTableCacheListener.currentKey and calls fireLimit under its own lock path. Receivers
 * subscribed to the same watcher key decode the value with fromKey, and any failure is rethrown
 * wrapped.
 */
package kd.bos.db.sharding.tablecache;

import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.endpoint.EndPointValueChangeService;
import kd.bos.xdb.exception.ExceptionUtil;

public class ChangeTableCacheNotifier extends ZKWatchValueNotifier {

    /**
     * 分库分表表缓存变化监听器
     */
	private static final String XDB_SHARDING_TABLE_CACHE_WATCHER = "xdb.sharding.tablecache.watcher";
	
	private static final String FIRE_CHANGE_TABLE_CACHE_LOCK_KEY = "/xdbsharding/fire_change_table_cache";
	
	public static void registChangeTableCacheListener(ChangeTableCacheListener changeListener){
		ConfigurationChangeListener listener = new ConfigurationChangeListener(){
			@Override
			public void onChange(Object key, Object newValue) {
				try {
					ChangeTableCacheInfo info = ChangeTableCacheListener.fromKey((String) newValue);
					changeListener.onReceiveChangeTableCache(info);
					
				} catch (Throwable e) {
					throw ExceptionUtil.wrap(e);
				}
			};
		};
		// Registration picks its channel from the inherited excludeZk flag:
		// EndPointValueChangeService when the flag is set, ConfigurationUtil otherwise.
		if (excludeZk) {
        	EndPointValueChangeService.observeChange(XDB_SHARDING_TABLE_CACHE_WATCHER, listener);			
        } else {
        	ConfigurationUtil.observeChange(XDB_SHARDING_TABLE_CACHE_WATCHER, listener);
        }
	}
	
	public static void fireAddTable2Cache(String tableName){
		String value = ChangeTableCacheListener.currentKey(tableName);
		log.info("fireAddTable2Cache " + tableName + " " + value);
		fireLimit(FIRE_CHANGE_TABLE_CACHE_LOCK_KEY, XDB_SHARDING_TABLE_CACHE_WATCHER, value);
	}
	
	

}
