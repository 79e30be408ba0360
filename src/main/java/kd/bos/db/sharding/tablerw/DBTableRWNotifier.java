/*
 * Switches tables' readable and writable flags across nodes and checks which nodes have applied
 * the switch. doFireLimitTableRW fires an encoded value and returns it. Each node's listener
 * applies the decoded info, then records that raw value in the distributed cache under a key for
 * its own instance. confirmNotifierTableRW reads those entries for every node, so it must be given
 * the exact string that doFireLimitTableRW returned.
 */
package kd.bos.db.sharding.tablerw;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;

public class DBTableRWNotifier extends ZKWatchValueNotifier {

    
	private static final String XDB_SHARDING_TABLE_RW_WATCHER = "xdb.sharding.table.rw.watcher";
	
	private static final String FIRE_TABLE_RW_LOCK_KEY = "/xdbsharding/fire_table_rw";
	
	public final static String TABLE_RW_LOCK_CACHE_KEY = "xdb_table_rw";
	
	private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
	
	public static void registTableRWListener(DBTableRWListener tableRWListener){
		ConfigurationChangeListener listener = new ConfigurationChangeListener(){
			@Override
			public void onChange(Object key, Object newValue) {
				try {
					DBTableRWInfo info = DBTableRWListener.fromKey((String) newValue);
					tableRWListener.onReceiveChangeTableRW(info);
					
					
					// Tenant, account and table come from the decoded value rather than from the
					// request context, and the key carries this node's instance id so the sender
					// can check nodes one by one.
					String cacheKey = getObserveCachkey(info.getTenantId(), info.getAccountId() , Instance.getInstanceId(), info.getTableName());
					
					// The value is written only after the callback returns, so a failing callback
					// leaves no acknowledgement; entries expire after two days.
					cache.put(cacheKey, (String) newValue, 2, TimeUnit.DAYS);
					
				} catch (Throwable e) {
					throw ExceptionUtil.wrap(e);
				}
			};
		};
		observeChange(XDB_SHARDING_TABLE_RW_WATCHER, listener);
	}
	
	public static String doFireLimitTableRW(String tableNames, boolean tableReadable,boolean tableWritable){
		String value = DBTableRWListener.currentKey(tableNames, tableReadable, tableWritable);
		log.info("doFireLimitTableRW " + tableNames + " " + value);
		fireLimit(FIRE_TABLE_RW_LOCK_KEY, XDB_SHARDING_TABLE_RW_WATCHER, value);
		return value;
	}
	
	public static ZKWatichConfirmNotifier confirmNotifierTableRW(String entitynumber, String tableName, String value) {
		Set<String> allNodes = ZKWatchValueNotifier.getAllNodes();
		
		if (XDBConfig.get().isDevMode()) {
			// 本地模式不需要处理同步问题,直接返回
			return new ZKWatichConfirmNotifier(true, allNodes, new HashSet<String>());
		}
		
		return confirmNotify(entitynumber, tableName, value, allNodes);
	}
	
	
	private static ZKWatichConfirmNotifier confirmNotify(String entitynumber, String tableName, String value, Set<String> otherNodes){
		Set<String> hasNotifier = new HashSet<String>();
    	Set<String> tobeNotifier = new HashSet<String>();
    	
    	boolean confirmAll = true;
    	
    	RequestContextInfo rc = RequestContextInfo.get();
    	
    	
    	// Up to three rounds run, and each round rechecks only the nodes still pending. Every
    	// unconfirmed round sleeps one second, the last round included, so a call can block for
    	// about three seconds.
    	for (int i = 0; i < 3; i++) {
    		confirmAll = true;
    		tobeNotifier = new HashSet<String>();
    		for (String item : otherNodes) {
    			String cacheKey = getObserveCachkey(rc.getTenantId(), rc.getAccountId(), item,  tableName);
    			
    			String cacheValue = (String)cache.get(cacheKey);
    			// A node counts as confirmed when its entry under the table name, or failing that
    			// under the entity number, equals the fired value. hasNotifier grows across
    			// rounds, while tobeNotifier is rebuilt each round.
    			if (value.equals(cacheValue)) {
    				hasNotifier.add(item);
    			} else {
    				cacheKey = getObserveCachkey(rc.getTenantId(), rc.getAccountId(), item,  entitynumber);
    				
    				cacheValue = (String)cache.get(cacheKey);
    				if (value.equals(cacheValue)) {
    					hasNotifier.add(item);
    				} else {
    					// 未推送， 加入待重试推送集合
    					tobeNotifier.add(item);
    					confirmAll = false;
    				}
    			}
    			
    			log.info("confirmNotify,cacheKey: "+cacheKey+", cacheValue: "+cacheValue);
    		}
    		
    		if (confirmAll) {
    			break; // break for
    		} else {
    			
    			otherNodes = tobeNotifier;
    			
    			try {
					Thread.sleep(1000); //blocking 
				} catch (InterruptedException e) {
					throw ExceptionUtil.wrap(e);
				}
    		}
    	}
		
		return new ZKWatichConfirmNotifier(confirmAll, hasNotifier, tobeNotifier);
	}
	
	/**
	 * The parts are joined with '#' and only the table name is lowercased, so tableName must not
	 * be null. For example, tenant t1, account a1, instance n1 and table T_Bill give
	 * t1#a1#xdb_table_rw#n1#t_bill.
	 */
	public static String getObserveCachkey(String tenantId, String accountId, String instanceId,  String tableName) {
		return new StringBuilder().append(tenantId).append("#")
				.append(accountId).append("#")
				.append(TABLE_RW_LOCK_CACHE_KEY).append("#")
				.append(instanceId).append("#")
				.append(tableName.toLowerCase())
				.toString();
	}
	

}
