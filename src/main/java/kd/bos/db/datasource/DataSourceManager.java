/*
 * Acts as a facade over the data source groups held by DataSourceCreateService, keyed by tenant,
 * account and route key, with pool properties and the data source type taken from its own
 * DataSourcePropertyManager. The constructor registers a tenant listener: when the system property
 * mc.type is ZK, it creates groups for every database instance of added accounts and closes the
 * groups of removed accounts. Registration and lookup both go through getOrCreateGroup. The
 * diagnostic methods walk the platform-level group map and add up pool status. They track each
 * XDataSource in a set, so a data source shared by several groups is counted once.
 */
package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.bundle.Resources;
import kd.bos.context.OperationContextCreator;
import kd.bos.db.DBType;
import kd.bos.db.datasource.x.XDataSource;
import kd.bos.db.datasource.x.XPoolStatus;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import kd.bos.util.DisCardUtil;

/**
 * FOR INNER USE<br>
 * 所有数据源的管理门面
 */
class DataSourceManager {

    private static Log logger = LogFactory.getLog(DataSourceManager.class);

    /**
     * 数据源属性管理
     */
    private final DataSourcePropertyManager dataSourcePropertyManager = new DataSourcePropertyManager();

    /**
     * 无公共构造函数
     */
    DataSourceManager() {
        // mc.type为ZK时，添加新账套时将数据源组一并创建出来进行注册，移除账套时销毁。
        TenantListenerManager.addTenantListener(new TenantListener() {

            @Override
            public void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo) {
                try {
                    // The property is read on every event rather than once, so the ZK check
                    // follows its current value.
                    String typeString = System.getProperty("mc.type");
                    // The constant is on the left, so an unset property simply fails the check
                    // instead of throwing.
                    if ("ZK".equalsIgnoreCase(typeString)) {
                        createAccountGroup(tenantListenerInfo);
                    }
                } catch (Exception e) {
                    // Failures are logged and swallowed, so an error for one tenant event never
                    // propagates out of the listener.
                    OperationContextCreator.getOrCreateForBos();
                    logger.error("TenantListener onTenantAccountsAdded failed: " + e);
                }
            }

            @Override
            public void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo) {
                try {
                    String typeString = System.getProperty("mc.type");
                    if ("ZK".equalsIgnoreCase(typeString)) {
                        destoryAccountGroup(tenantListenerInfo);
                    }
                } catch (Exception e) {
                    OperationContextCreator.getOrCreateForBos();
                    logger.error("TenantListener onTenantAccountsRemoved failed: " + e);
                }
            }
        });
    }

    Properties getDataSourceConfig() {
        return dataSourcePropertyManager.getDefaultProperty();
    }

    DataSourceType getDataSourceType() {
        return dataSourcePropertyManager.getDataSourceType();
    }

    /**
     * 注册或复用已存在的数据源
     */
    String getSharedRouteKey(String tenantId, String routeKey, String accountId) {
        // The route key returned is whatever the group's serve(false) result reports, so callers
        // should use it rather than assume it equals the routeKey they passed in.
        return getGroup(tenantId, routeKey, accountId).serve(false).getRouteKey();
    }

    /**
     * 销毁对应的账套级数据源组
     */
    void destoryGroup(String tenantId, String routeKey, String accountId) {
        try {
            // Removing the group from the account map before closing it means the next lookup for
            // this route key builds a fresh group instead of getting the closed one.
            Map<String, DataSourceInfoGroup> map = DataSourceCreateService.getAccountGroupMap(tenantId, accountId);
            DataSourceInfoGroup dsi = map.remove(routeKey);
            // An absent route key is a no-op.
            if (dsi != null) {
                dsi.close();
            }
        } catch (Exception e) {
            // Any failure, including one from close, is discarded, so callers never see an
            // exception from this method.
            DisCardUtil.discard();
        }
    }

    /**
     * FOR INNER USE<br>
     * 注册数据源，已存在则不重复创建
     */
    void registDataSourceIfNotExists(String tenantId, String accountId, String routeKey, DBType dbType, String ip, int port, String db, String user,
                                     String pwd, Properties dataSourceProperties) {
        // Null, empty and whitespace-only keys are rejected; the message appends the raw value,
        // for example "null".
        if (routeKey == null || routeKey.trim().length() == 0) {
            throw new IllegalArgumentException(Resources.get("bos-dbengine", "DataSourceManager_0", "routeKey不能为空:") + routeKey);
        }
        // The lambda supplies a list holding exactly one DBConfig built from the explicit
        // connection details. getGroup passes null here instead.
        DataSourceCreateService.getOrCreateGroup(tenantId, accountId, routeKey, dataSourcePropertyManager.getProperty(accountId, routeKey),
                dataSourcePropertyManager.getDataSourceType(), () -> {
                    // 创建单个数据源配置
                    List<DBConfig> confs = new ArrayList<>(1);
                    confs.add(DBConfig.of(tenantId, accountId, routeKey, dbType, ip, port, db, user, pwd, dataSourceProperties, 1, false));
                    return confs;
                });
    }

    /**
     * @return 数据源组，不存在时创建
     */
    DataSourceInfoGroup getGroup(String tenantId, String routeKey, String accountId) {
        // With a null supplier, the group is built only from the property set and data source type
        // looked up for this account and route key.
        return DataSourceCreateService.getOrCreateGroup(tenantId, accountId, routeKey, dataSourcePropertyManager.getProperty(accountId, routeKey),
                dataSourcePropertyManager.getDataSourceType(), null);
    }

    /**
     * @see DataSourceInfoGroup#findForSharing(DBConfig)
     */
    DataSourceInfo getSplittingReadDataSourceInfo(Set<DBConfig> dbConfigSet) {
        Collection<DBConfig> sortedConfs = dbConfigSet;
        // A single-element or empty set is used as is; only larger sets are copied and sorted.
        if (dbConfigSet.size() > 1) {
            sortedConfs = new ArrayList<>(dbConfigSet);
            Collections.sort((List<DBConfig>) sortedConfs, new Comparator<DBConfig>() {
                @Override
                public int compare(DBConfig o1, DBConfig o2) {
                    // Read-only configs sort first, then higher load factor first. For example,
                    // A(read-only, 2), B(read-only, 5), C(read-write, 9) sorts to B, A, C, so B is
                    // tried first.
                    if (o1.isReadOnly() == o2.isReadOnly()) {
                        return o2.getLoadFactor() - o1.getLoadFactor();
                    } else if (o1.isReadOnly()) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });
        }
        for (DBConfig conf : sortedConfs) {
            Map<String, DataSourceInfoGroup> accountGroupMap = DataSourceCreateService.getAccountGroupMap(conf.getTenantId(), conf.getAccountId());
            // The loop iterates over a copy of the group values, so changes to the account map
            // during the search do not disturb it.
            for (DataSourceInfoGroup g : new ArrayList<>(accountGroupMap.values())) {
                DataSourceInfo dsi = g.findForSharing(conf);
                // The first group that accepts a config for sharing wins, so the sort order
                // decides which data source is preferred.
                if (dsi != null) {
                    return dsi;
                }
            }
        }
        // 如果到这里，说明拆分读的数据源可能不存在了，抛出异常
        OperationContextCreator.getOrCreateForBos();
        // This point is reached when no group in any listed account matched, and also when the set
        // is empty.
        String msg = Resources.get("bos-dbengine", "DataSourceManager_1", "数据源已经变动，未找到符合的数据源：") + dbConfigSet;
        throw new RuntimeException(msg);
    }

    /**
     * 输出状态，主要方便排查问题
     */
    String dumpStatus(boolean withDetail) {
        // Lines are joined with HTML breaks, so the text is meant to be shown in a page, not in a
        // plain log.
        final String lineBreak = "<br/>";
        StringBuilder sb = new StringBuilder(1024);
        // 数据源默认配置
        sb.append(lineBreak).append("    defaultProps=").append(dataSourcePropertyManager.getDefaultProperty());
        sb.append(lineBreak).append("    [app-datasource]");
        XPoolStatus total = new XPoolStatus("TOTAL");
        // Collects every data source already reported, so pool totals count a shared data source
        // once.
        Set<XDataSource> allDS = new HashSet<>();
        final Map<String, DataSourceInfoGroup> groupMap = DataSourceCreateService.toPlatGroupMap();
        int i = 0;
        for (Map.Entry<String, DataSourceInfoGroup> entry : groupMap.entrySet()) {
            i++;
            String key = entry.getKey();
            DataSourceInfoGroup group = entry.getValue();
            // 数据源应用组
            sb.append(lineBreak).append("    ").append(i).append(") ").append(key);
            sb.append(lineBreak).append("        ").append(group);
            // --------------- 主库
            DataSourceInfo rw = group.getRw();
            if (rw != null) {
                XPoolStatus xps = rw.getXDataSource().getPoolStatus();
                sb.append(lineBreak).append("        ").append(getShowDataSourceInfo(rw, true));
                // add returns false for a data source already seen, so the primary is counted in
                // the total only once even if another group shares it.
                if (allDS.add(rw.getXDataSource())) {
                    total.addup(xps);
                }
            }
            // --------------- 只读 - 负载均衡用的从库
            if (group.getReadList().size() > 0) {
                for (DataSourceInfo dsi : group.getReadList()) {
                    XDataSource ds = dsi.getXDataSource();
                    // A read data source already reported, whether as a primary or by an earlier
                    // group, is skipped entirely and not printed again here.
                    if (allDS.contains(ds)) {
                        continue;
                    }
                    allDS.add(ds);
                    XPoolStatus xps = ds.getPoolStatus();
                    sb.append(lineBreak).append("        ").append(getShowDataSourceInfo(dsi, true));
                    total.addup(xps);
                }
            }
            sb.append(lineBreak);
        }
        // The summary is built first and the per-group detail is appended after it, so counts and
        // totals always lead. When detail is wanted, the capacity is sized to hold both.
        StringBuilder summary = new StringBuilder(withDetail ? sb.length() + 1024 : 1024);
        summary.append(lineBreak).append("    " + "-------------------------------------------------------------------------------------------------------------------------");
        // routeKeys counts map entries, while datasources counts distinct XDataSource objects. The
        // two differ when route keys share data sources.
        summary.append(lineBreak).append("    " + "# routeKeys=").append(groupMap.size());
        summary.append(lineBreak).append("    " + "# datasources=").append(allDS.size());
        summary.append(lineBreak).append("    " + "# type=").append(dataSourcePropertyManager.getDataSourceType());
        summary.append(lineBreak).append("    " + "# ").append(total);
        summary.append(lineBreak).append("    " + "-------------------------------------------------------------------------------------------------------------------------");
        if (withDetail) {
            summary.append(sb);
        }
        return summary.toString();
    }

    /**
     * 输出状态Map，专门用于前端获取数据。
     *
     * @param withDetail 是否携带详细数据
     * @return 数据
     */
    Map<String, Object> dumpStatusMap(boolean withDetail) {

        Map<String, Object> map = new HashMap<>(8);

        Map<String, String> appDataSourceMap = new HashMap<>(8);

        XPoolStatus total = new XPoolStatus("TOTAL");
        Set<XDataSource> allDS = new HashSet<>(8);

        final Map<String, DataSourceInfoGroup> groupMap = DataSourceCreateService.toPlatGroupMap();

        for (Map.Entry<String, DataSourceInfoGroup> entry : groupMap.entrySet()) {

            // 应用名
            String key = entry.getKey();
            DataSourceInfoGroup group = entry.getValue();

            StringBuilder tmpSb = new StringBuilder(256);

            // 组装数据
            dealDataSourceInfoGroup2Monitor(tmpSb, group);

            // 数据处理
            for (XDataSource ds : group.getXDataSourceSet()) {
                if (allDS.contains(ds)) {
                    continue;
                }
                allDS.add(ds);
                XPoolStatus xps = ds.getPoolStatus();
                total.addup(xps);

            }

            // 数据源信息
            appDataSourceMap.put(key, tmpSb.toString());
        }

        map.put("apps", groupMap.size());
        map.put("datasources", allDS.size());
        map.put("type", this.dataSourcePropertyManager.getDataSourceType());
        map.put("totalPool", total);


        // Counts and totals are always returned; default properties and the per-app text are added
        // only on request.
        if (withDetail) {
            map.put("defaultProps", this.dataSourcePropertyManager.getDefaultProperty().toString());
            map.put("appDataSources", appDataSourceMap);
        }
        return map;
    }

    /**
     * 处理dataSourceInfoGroup为监控使用<br/>
     * 原始：rw 和只读
     */
    private void dealDataSourceInfoGroup2Monitor(StringBuilder tmpSb, DataSourceInfoGroup group) {

        // 主库
        DataSourceInfo rw = group.getRw();
        // A group without a primary contributes an empty string, even if it has read-only holders.
        if (rw != null) {
            // The holder list is copied before iterating, so the loop works on a stable snapshot.
            List<DataSourceInfoGroup.DataSourceInfoHolder> onlyReadList = new ArrayList<>(group.getReadonlyHolderList());
            if (!onlyReadList.isEmpty()) {
                tmpSb.append("[Master DataSource]\n");
                tmpSb.append(getShowDataSourceInfo(rw, false));

                tmpSb.append("[Slave DataSource]\n");
                int n = 1;
                for (DataSourceInfoGroup.DataSourceInfoHolder holder : onlyReadList) {

                    // Read replicas are numbered from 1 in list order.
                    tmpSb.append("[Read ").append(n++).append("]\n");

                    // 负载因子
                    int loadFactor = holder.getDs().getDBConfig().getLoadFactor();
                    // Each replica block shows the pool line, URL and sharing count, then its load
                    // factor, its delay flag and, when present, its delay info.
                    tmpSb.append(getShowDataSourceInfo(holder.getDs(), false));
                    // 负载因子
                    tmpSb.append("loadFactor=").append(loadFactor).append("\n");

                    tmpSb.append("delay=").append(holder.isDelay()).append('\n');

                    if (holder.getDelayInfo() != null) {
                        tmpSb.append("delayInfo=").append(holder.getDelayInfo()).append('\n');
                    }
                }
            } else {
                // 无只读库，仅写入主库信息
                tmpSb.append(getShowDataSourceInfo(rw, false));
            }
        }
    }

    private String getShowDataSourceInfo(DataSourceInfo dataSourceInfo, boolean onlyPoolStatus) {
        StringBuilder ret = new StringBuilder(128);
        // A null info yields an empty string.
        if (dataSourceInfo != null) {
            XPoolStatus poolStatus = dataSourceInfo.getXDataSource().getPoolStatus();
            ret.append("Pool:{");
            // Each counter is written only when it is non-null and non-negative. Because active
            // has no leading comma and the rest do, a missing active value gives output such as
            // Pool:{,idle:3,maxTotal:20,...}.
            if (poolStatus.getActive() != null && poolStatus.getActive() >= 0) {
                ret.append("active:").append(poolStatus.getActive());
            }
            if (poolStatus.getIdle() != null && poolStatus.getIdle() >= 0) {
                ret.append(",idle:").append(poolStatus.getIdle());
            }
            if (poolStatus.getMaxTotal() != null && poolStatus.getMaxTotal() >= 0) {
                ret.append(",maxTotal:").append(poolStatus.getMaxTotal());
            }
            if (poolStatus.getMaxIdle() != null && poolStatus.getMaxIdle() >= 0) {
                ret.append(",maxIdle:").append(poolStatus.getMaxIdle());
            }
            if (poolStatus.getWaitCount() != null && poolStatus.getWaitCount() >= 0) {
                ret.append(",waitCount:").append(poolStatus.getWaitCount());
            }
            if (poolStatus.getCreatedCount() != null && poolStatus.getCreatedCount() >= 0) {
                ret.append(",createdCount:").append(poolStatus.getCreatedCount());
            }
            if (poolStatus.getDestroyedCount() != null && poolStatus.getDestroyedCount() >= 0) {
                ret.append(",destroyedCount:").append(poolStatus.getDestroyedCount());
            }
            if (poolStatus.getBorrowedCount() != null && poolStatus.getBorrowedCount() >= 0) {
                ret.append(",borrowedCount:").append(poolStatus.getBorrowedCount());
            }
            if (poolStatus.getReturnedCount() != null && poolStatus.getReturnedCount() >= 0) {
                ret.append(",returnedCount:").append(poolStatus.getReturnedCount());
            }
            ret.append(",createTime:").append(dataSourceInfo.getCreateTime());
            ret.append("}\n");
            // Passing false adds the JDBC URL and the current sharing count on their own lines.
            if (!onlyPoolStatus) {
                ret.append("JdbcUrl:jdbcUrl=").append(dataSourceInfo.getDBConfig().getUrl()).append('\n');
                ret.append("SharingCount:").append(dataSourceInfo.getSharingCount().get()).append('\n');
            }
        }
        return ret.toString();

    }

    /**
     * 应用数量
     */
    int getAppCount() {
        return DataSourceCreateService.toPlatGroupMap().size();
    }

    Set<String> getAppIds() {
        // A copy of the key set is returned, so callers cannot change the platform map through it.
        return new HashSet<>(DataSourceCreateService.toPlatGroupMap().keySet());
    }

    /**
     * 去重后的平台级数据源组数量
     */
    int getDatasourceCount() {
        // Several route keys can map to the same group object, so the values are de-duplicated
        // through a HashSet before counting.
        return new HashSet<>(DataSourceCreateService.toPlatGroupMap().values()).size();
    }

    /**
     * 连接池统计总量
     */
    XPoolStatus statTotalPoolStatus() {
        // Uses the same once-per-data-source rule as the dump methods, so shared pools are not
        // added twice.
        XPoolStatus total = new XPoolStatus("TOTAL");
        Set<XDataSource> allDS = new HashSet<>();
        for (DataSourceInfoGroup group : DataSourceCreateService.toPlatGroupMap().values()) {
            for (XDataSource ds : group.getXDataSourceSet()) {
                if (allDS.contains(ds)) {
                    continue;
                }
                allDS.add(ds);
                XPoolStatus xps = ds.getPoolStatus();
                total.addup(xps);
            }
        }
        return total;
    }

    /**
     * [sharingId : 数量=[routeKeys]]
     */
    Map<String, String> getDataSourceAppsMap() {
        Map<String, Set<String>> map = new HashMap<>();
        final Map<String, DataSourceInfoGroup> groupMap = DataSourceCreateService.toPlatGroupMap();
        for (Map.Entry<String, DataSourceInfoGroup> entry : groupMap.entrySet()) {
            String routeKey = entry.getKey();
            DataSourceInfoGroup group = entry.getValue();
            for (XDataSource ds : group.getXDataSourceSet()) {
                // Route keys are grouped by the sharing id of each data source. A TreeSet keeps
                // each key list sorted and without duplicates.
                String id = ds.getDBConfig().getSharingId();
                Set<String> set = map.get(id);
                if (set == null) {
                    set = new TreeSet<>();
                    map.put(id, set);
                }
                set.add(routeKey);
            }
        }
        Map<String, String> ret = new TreeMap<>();
        for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
            // The output is sorted by sharing id. For example, id s1 used by route keys b and a
            // becomes "2=[a, b]".
            ret.put(entry.getKey(), String.valueOf(entry.getValue().size()) + '=' + entry.getValue());
        }
        return ret;
    }

    /**
     * 创建账套中的数据源组
     */
    private void createAccountGroup(TenantListenerInfo tenantListenerInfo) {
        List<Account> accountList = tenantListenerInfo.getAccountList();
        // The tenant id comes from the event, and the account id from each account.
        String tenantId = tenantListenerInfo.getTenantnumber();
        for (Account account : accountList) {
            String accountId = account.getAccountId();
            List<DBInstance> descriptorList = account.getDBInstanceList();
            for (DBInstance dbInstance : descriptorList) {
                // getGroup is called only for its create-if-absent effect; the returned group is
                // ignored.
                getGroup(tenantId, dbInstance.getRouteKey(), accountId);
            }
        }
    }

    /**
     * 删除账套中的数据源组
     */
    private void destoryAccountGroup(TenantListenerInfo tenantListenerInfo) {
        List<Account> accountList = tenantListenerInfo.getAccountList();
        for (Account account : accountList) {
            List<DBInstance> descriptorList = account.getDBInstanceList();
            for (DBInstance dbInstance : descriptorList) {

                // The tenant id is taken from each account here. Because destoryGroup swallows its
                // own failures, one bad instance does not stop the loop.
                destoryGroup(account.getTenantId(), dbInstance.getRouteKey(), account.getAccountId());
            }
        }
    }

    /**
     * 输出各应用的连接池详细状态，主要方便排查问题
     *
     * @return 应用名到连接池信息的映射
     */
    Map<String, Map<String, Object>> dumpDetailStatus() {
        // key 应用名 val连接池信息
        Map<String, Map<String, Object>> deatailMap = new HashMap<>(4);

        Set<XDataSource> allDS = new HashSet<>();
        final Map<String, DataSourceInfoGroup> groupMap = DataSourceCreateService.toPlatGroupMap();
        // Only data sources not seen under an earlier app are reported, so an app whose data
        // sources are all shared with earlier apps gets no entry.
        for (Map.Entry<String, DataSourceInfoGroup> entry : groupMap.entrySet()) {

            String key = entry.getKey();
            DataSourceInfoGroup group = entry.getValue();

            for (XDataSource ds : group.getXDataSourceSet()) {
                if (allDS.contains(ds)) {
                    continue;
                }
                allDS.add(ds);
                XPoolStatus xps = ds.getPoolStatus();
                Map<String, Object> poolStatusMap = new HashMap<>(4);
                poolStatusMap.put("pooMaxActive", xps.getMaxTotal());
                poolStatusMap.put("activeCount", xps.getActive());
                poolStatusMap.put("waitCount", xps.getWaitCount());
                // Each new data source of an app replaces the previous entry under the same key,
                // so the map ends up holding the last unseen data source of each app.
                deatailMap.put(key, poolStatusMap);
            }
        }
        return deatailMap;
    }

}
