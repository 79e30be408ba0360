/*
 * Builds and caches, for each tenant/account and route key, a DataSourceInfoGroup of pooled data
 * sources. getOrCreateGroup resolves the route's DB configs and climbs to parent routes when there
 * are none. It checks the cache under a read lock keyed by the configs' sorted sharing ids, and
 * otherwise hands the build to a pool thread. That thread re-checks under the write lock, reuses
 * data sources already open for the same connection, and creates the rest. All state lives in
 * accountGroupMap, whose groups are refreshed by changeDBConfig on each return, and in ts_timeout.
 */
package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.bundle.Resources;
import kd.bos.context.OperationContextCreator;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.extension.DBExtensionsRegister;
import kd.bos.env.EnvContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.CONSTANT;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;

/**
 * create DataSource group when it is not created.
 */
class DataSourceCreateService {

    /**
     * Creation runs on these threads so the caller can wait with a timeout through Future.get. A
     * cached pool adds threads as needed, and each thread gets the next sequence number in its
     * name.
     */
    private static ExecutorService es = Executors.newCachedThreadPool(new ThreadFactory() {
        private AtomicInteger seq = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "pool-create-datasource-thread-" + seq.getAndIncrement());
        }
    });
    /**
     * Keyed by "tenantId#accountId". Each value holds that account's route groups and route locks.
     */
    private static Map<String,AccountDataSourceGroup> accountGroupMap = new ConcurrentHashMap<>();
    
    /**
     * Given in seconds. It is the time a caller waits for a build, and ts_timeout+10 is the wait
     * for the read lock.
     */
    private static int ts_timeout = 300;
    
    /**
     * Flattens every account's route groups into keys "tenant#account#route"; for example tenant
     * t1, account a1 and route r give "t1#a1#r". Account keys are copied into a list first, so the
     * loop walks a snapshot.
     */
    static Map<String,DataSourceInfoGroup> toPlatGroupMap(){
		Map<String,DataSourceInfoGroup> ret = new HashMap<>();
		
    	for(String accountKey : new ArrayList<>(accountGroupMap.keySet())){
    		AccountDataSourceGroup accountDataSourceGroup = accountGroupMap.get(accountKey);
    		for(String route : accountDataSourceGroup.routeGroupMap.keySet()){
    			ret.put(accountKey + '#' + route, accountDataSourceGroup.routeGroupMap.get(route));
    		}
    	}
    	
    	return ret;
    }
    
    /**
     * Returns the live route map rather than a copy, creating an empty account entry on first use,
     * so puts by the caller land in the shared cache.
     */
    static Map<String,DataSourceInfoGroup> getAccountGroupMap(String tenantId, String accountId){
    	
    	String accountKey = tenantId + '#' + accountId;
    	
    	return accountGroupMap.computeIfAbsent(accountKey, k -> new AccountDataSourceGroup()).routeGroupMap;
    }
    
    static{
        // The observed value is stored as given, without clamping.
        ConfigurationUtil.observeInteger("db.datasource.create.timeout", 300, (value) -> {
        	ts_timeout = value;
        });
    }
    
    /**
     * Returns the cached group for the route or builds it. Routes without configs are served by a
     * group registered for them, else fall back to their parent route; a fast path takes the read
     * lock, and creation runs on a pool thread under the write lock with a re-check.
     */
    static DataSourceInfoGroup getOrCreateGroup(String tenantId, String accountId, String routeKey, Properties defaultProps, DataSourceType dataSourceType, Supplier<List<DBConfig>> dbConfigSupplier){
    	
    	String accountKey = tenantId + '#' + accountId;
		AccountDataSourceGroup accountGroup = accountGroupMap.get(accountKey);
		// A plain get avoids computeIfAbsent on the common path. When two callers race,
		// computeIfAbsent still leaves a single group for the account.
		if(accountGroup == null){
			//创建账号的group map和对应的读写锁对象
			accountGroup = accountGroupMap.computeIfAbsent(accountKey, k -> new AccountDataSourceGroup());
		}
    	Map<String, DataSourceInfoGroup> routeGroupMap = accountGroup.routeGroupMap;
        List<DBConfig> confs;
    	// Without a supplier, configs come from DBExtensionsRegister with the last flag false.
    	// changeDBConfig later asks for them with true.
    	if(dbConfigSupplier == null) {
        	confs = DBExtensionsRegister.getDBConfigs(tenantId, routeKey, accountId, false);
    	} else {
    		confs = dbConfigSupplier.get();
    	}
        try {
            // No configs for this route: a group registered for it serves it; else retry with the
            // parent route, recursing up to the root, where the lack of configs is an error.
            if (confs.isEmpty()) {
                DataSourceInfoGroup registered = routeGroupMap.get(routeKey);
                if (registered != null) {
                    return registered;
                }
                DBRoute dbRoute = DBRoute.of(routeKey);
                if (dbRoute.isRoot()) {
                    String msg = Resources.get("bos-dbengine", "DataSourceCreateService_1", "数据中心未配置数据源: tenantId=") + tenantId
                                    + ", accountId=" + accountId + ", routeKey=" + routeKey;
                    throw new Exception(msg);
                }
                String parentRouteKey = dbRoute.parent().getRouteKey();
                return getOrCreateGroup(tenantId, accountId, parentRouteKey, defaultProps, dataSourceType, dbConfigSupplier);
            }
        } catch (Exception e) {
            // Failures thrown inside the try, whether the root-route error or one rethrown by the
            // recursive call, are unwrapped from ExecutionException so the caller sees the
            // underlying cause.
            Throwable t = e;
            if (e instanceof ExecutionException) {
                t = e.getCause();
            }
            throw ExceptionUtil.asRuntimeException(t);
        }

		// Sorting makes the lock key independent of config order. Sharing ids "b" and "a" give
		// "a&b" and the key "tenant#account#a&b", so routes whose configs have the same sharing
		// ids share one lock.
		List<String> sortedSharingIds = confs.stream().map(c->c.getSharingId()).sorted().collect(Collectors.toList());
		String sharingIdKeyConcat = String.join("&", sortedSharingIds);
		String sharingRouteKeyObj = accountKey + '#' + sharingIdKeyConcat;
		RouteLockObject routeLockObject = accountGroup.routeLockObjectMap.get(sharingRouteKeyObj);
		if(routeLockObject == null){
			//创建路由的读写锁对象
			routeLockObject = accountGroup.routeLockObjectMap.computeIfAbsent(sharingRouteKeyObj, k -> new RouteLockObject());
		}
		
		try{
			// With the default of 300 the read lock is awaited for 310 s. It is blocked only while
			// a build holds the write lock for this sharing key.
			if (!routeLockObject.r.tryLock(ts_timeout+10, TimeUnit.SECONDS)) {
				throw new RuntimeException(Resources.get("bos-dbengine", "DataSourceCreateService_0", "等待连接池创建超时(>")+(ts_timeout*2)+"s): tenantId="+tenantId+", accountId="+accountId+", routeKey="+routeKey);
			}
			try{
				DataSourceInfoGroup dsg = routeGroupMap.get(routeKey);
				if(dsg != null){
					// A cached group still has its config refreshed before it is returned.
					changeDBConfig(dsg, tenantId, accountId, routeKey);
					//已经有可用数据源，直接返回
					return dsg;
				}
			}finally{
				//释放锁
				routeLockObject.r.unlock();
			}
		}catch(Exception e){
			throw ExceptionUtil.asRuntimeException(e);
		}
		//没有可用数据源，取写锁并创建数据源
        EnvContext ctx = EnvContext.thread();
        String appId = (String) ctx.get("appId");
        String formId = (String) ctx.get("formId");
        String formName = (String) ctx.get("formname");
        final RouteLockObject final_routeLockObject = routeLockObject;
        // The task returns either the group or a KDException instead of throwing, and the caller
        // tells the two apart after f.get.
        Future<Object> f = es.submit(() -> {

            //再次检查是否新建了连接池
            DataSourceInfoGroup dsg = routeGroupMap.get(routeKey);
            if (dsg != null) {
					changeDBConfig(dsg, tenantId, accountId, routeKey);
                //有可用数据源，直接返回
                return dsg;
            }

            // 置当前线程请求上下文
            new RequestContextInfo(tenantId, accountId).setupThreadRequestContext();
            final_routeLockObject.w.lock();
            try {
                // Checked again under the write lock, because another build for the same sharing
                // key may have completed while this thread waited.
                dsg = routeGroupMap.get(routeKey);
                if (dsg != null) {
						changeDBConfig(dsg, tenantId, accountId, routeKey);
                    //已经有可用数据源，直接返回
                    return dsg;
                }
                //新建连接池
                OperationContextCreator.getOrCreateForBos();
                List<DataSourceInfo> dss = new ArrayList<>(confs.size());
                for (DBConfig dbInfo : confs) {
                    boolean find = false;
                    // With CONNECTION_SHARD and one of these four types, a matching data source is
                    // sought across all accounts. Otherwise only this account's groups are
                    // searched, and the first match wins. Each reuse raises that data source's
                    // sharing count.
                    if (CONSTANT.CONNECTION_SHARD && (dbInfo.getDBType() == DBType.MySQL || dbInfo.getDBType() == DBType.TDSQL || dbInfo.getDBType() == DBType.TiDB || dbInfo.getDBType() == DBType.PostgreSQL)) {
                        DataSourceInfo shardDataSourceInfo = findSharedDataSourceInfo(dbInfo);
                        if (shardDataSourceInfo != null) {
                            dss.add(shardDataSourceInfo);
                            shardDataSourceInfo.increaseSharingCount();
                            find = true;
                        }
                    } else {
                        //找同物理连接的分片，取第一个
                        for (DataSourceInfoGroup dsi : routeGroupMap.values()) {
                            DataSourceInfo ds = dsi.findForSharing(dbInfo);
                            if (ds != null) {
                                dss.add(ds);
                                ds.increaseSharingCount();
                                find = true;
                                break;
                            }
                        }
                    }
                    if (!find) {
                        //新增物理连接
                        try {
                            dss.add(DataSourceInfoCreator.createDataSource(dbInfo, defaultProps, dataSourceType));
                        } catch (Exception e) {
                            String msg = "tenantId=" + tenantId + ", accountId=" + accountId + ", routeKey=" + routeKey + ", sharingId=" + dbInfo.getSharingId()
                                            + ", url=" + dbInfo.getUrl();
                            // The data sources taken so far are given back: shared ones lose the
                            // count raised above, pools created here are closed.
                            for (DataSourceInfo ds : dss) {
                                ds.close();
                                if (ds.noSharing()) {
                                    ds.getXDataSource().close();
                                }
                            }
                            // The exception is returned rather than thrown. The caller then wraps
                            // it with a "Create datasource failed" message.
                            return new KDException(e, BosErrorCode.dataSource, msg);
                        }
                    }
                }

                // The group is named "tenant#account#route".
                DataSourceInfoGroup ret = new DataSourceInfoGroup(accountKey + '#' + routeKey, dss.toArray(new DataSourceInfo[dss.size()]));
                //路由的连接池创建完以后做初始化
                ret.init();
                // The group is published only after init(), so the lock-free lookups never see an
                // uninitialized group.
                routeGroupMap.put(routeKey, ret);
					changeDBConfig(ret, tenantId, accountId, routeKey);
                return ret;
            } finally {
				// Released in finally so that a failed build does not block later readers of this
				// sharing key.
				final_routeLockObject.w.unlock();
            }
        });
        
        try{
        	// When the wait times out, the task keeps running and may still cache its group for
        	// later callers.
        	Object ret = f.get(ts_timeout, TimeUnit.SECONDS);
            if (ret instanceof DataSourceInfoGroup) {
				return (DataSourceInfoGroup) ret;
			}
			if (ret instanceof Exception) {
				String msg = "Create datasource failed: " + (((Exception) ret).getMessage());
				throw new KDException((Exception) ret, BosErrorCode.dataSource, msg);
			}
			String msg = Resources.get("bos-dbengine", "DataSourceCreateService_1", "数据中心未配置数据源: tenantId=")
					+ tenantId + ", accountId=" + accountId + ", routeKey=" + routeKey;
			throw new Exception(msg);
        }catch(TimeoutException e){
        	throw new RuntimeException(Resources.get("bos-dbengine", "DataSourceCreateService_2", "连接池创建超时(>")+ts_timeout+"s): tenantId="+tenantId+", accountId="+accountId+", routeKey="+routeKey, e);
        }catch(Exception e){
            Throwable t = e;
            if (e instanceof ExecutionException) {
                t = e.getCause();
            }
            throw ExceptionUtil.asRuntimeException(t);
        }
    }

    /**
     * Walks every route group of every account and returns the first data source that
     * findSharedDataSource matches. The account order of ConcurrentHashMap is not defined, or null
     * when none match.
     */
    private static DataSourceInfo findSharedDataSourceInfo(DBConfig config) {
        Iterator<Map.Entry<String, AccountDataSourceGroup>> it = accountGroupMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, AccountDataSourceGroup> next = it.next();
            AccountDataSourceGroup dataSourceGroup = next.getValue();
            Map<String, DataSourceInfoGroup> routeGroupMap = dataSourceGroup.routeGroupMap;
            Collection<DataSourceInfoGroup> groups = routeGroupMap.values();
            for (DataSourceInfoGroup dataSourceInfoGroup : groups) {
                DataSourceInfo sharingDataSource = dataSourceInfoGroup.findSharedDataSource(config);
                if (sharingDataSource != null) {
                    return sharingDataSource;
                }
            }
        }
        return null;
    }

    /**
     * Acts only when CONNECTION_SHARD is set, on the data source the group serves with
     * serve(false). For the four listed types that data source takes the first config fetched with
     * the flag true, and an empty list leaves its config unchanged.
     */
    private static void changeDBConfig(DataSourceInfoGroup dsg, String tenantId, String accountId, String routeKey) {
        if (CONSTANT.CONNECTION_SHARD) {
            DataSourceInfo dataSourceInfo = dsg.serve(false);
            DBConfig dbConfig = dataSourceInfo.getDBConfig();
            if (dbConfig.getDBType() == DBType.MySQL || dbConfig.getDBType() == DBType.TDSQL || dbConfig.getDBType() == DBType.TiDB || DBType.PostgreSQL == dbConfig.getDBType()) {
                List<DBConfig> dbConfigs = DBExtensionsRegister.getDBConfigs(tenantId, routeKey, accountId, true);
                if (dbConfigs.size() > 0) {
                    dataSourceInfo.setDBConfig(dbConfigs.get(0));
                }
            }
        }
    }
    
    /**
     * Per-account state: the route groups keyed by route key, and the read/write locks keyed by
     * account plus the sharing-id list.
     */
    private static class AccountDataSourceGroup{
    	private final Map<String, DataSourceInfoGroup> routeGroupMap = new ConcurrentHashMap<>();
    	private final Map<String, RouteLockObject> routeLockObjectMap = new ConcurrentHashMap<>();
    }
    
    /**
     * Readers check the cache under r, and a build holds w, so readers on the same sharing key
     * wait for it to finish.
     */
    private static class RouteLockObject{
    	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    	private final Lock r = rwl.readLock();
    	private final Lock w = rwl.writeLock();
    }

}
