/*
 * Returns one PKTempTableCoreService for each physical database, no matter which route or tenant
 * and account leads to it. Archive routes are first redirected to their real archive key. Then
 * route, tenant and account are resolved to the write config's sharing id, and services are cached
 * by that id.
 */
package kd.bos.db.pktemptable.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.pktemptable.utils.OnlyUseFor;

@OnlyUseFor({"bos-dbengine", "bos-ormengine"})
public class PKTempTableServiceFactory {
    /**
     * 用于存储多数据库的服务对象
     */
    private static final Map<String, PKTempTableService> SERVICE_STORE = new ConcurrentHashMap<>(64);
    /**
     * 逻辑库的路由键到物理库的路由键映射
     */
    private static final Map<String, String> PHYSICAL_KEY_MAP = new ConcurrentHashMap<>(64);

    private PKTempTableServiceFactory() {
    }

    public static PKTempTableService getService(DBRoute route) {
        RequestContextInfo rc = RequestContextInfo.get();
        // 如果不是当前归档库, 则将路由转换为对应实际归档库的路由
        LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute.of(ArchiveRoute.getMapRoute(route.getRouteKey()));
        // Example: a route that maps to an archive other than the current one is replaced by the
        // route of its real archive key.
        DBRoute newRoute = logicArchiveRoute.isCurrentArchive() ? route : DBRoute.of(logicArchiveRoute.getRealArchiveKey());
        // 构造一个集群和账套维度的唯一key
        String routeKey = newRoute.getRouteKey() + '#' + rc.getTenantId() + '#' + rc.getAccountId();
        // 获取物理库(也可以理解为数据库唯一)的配置
        DBConfig config = loadForWriteConfig(newRoute, rc.getTenantId(), rc.getAccountId());
        // 构造一个物理库的唯一Key
        String physicalDbKey = PHYSICAL_KEY_MAP.computeIfAbsent(routeKey, k -> config.getSharingId());

        // 返回结果
        return SERVICE_STORE.computeIfAbsent(physicalDbKey, k -> {
            // The service keeps the route and request context of the first caller for its sharing
            // id; later callers reach the same instance.
            DBType dbType = config.getDBType();
            return new PKTempTableCoreService(newRoute, rc, dbType);
        });
    }

    private static DBConfig loadForWriteConfig(DBRoute route, String tenantId, String accountId) {
        return DataSourceFactory.getDataSource(tenantId, route.getRouteKey(), accountId, false).getDBConfig();
    }

}
