package kd.bos.db.datasource;

/**
 * Source of pooled data sources for transactions; DataSourceFactory offers the same two lookups.
 */
public interface DataSourceInfoProvider {

    DataSourceInfo getDataSourceInfo(String tenantId, String routeKey, String accountId, boolean readOnly);

    String getSharedRouteKey(String tenantId, String routeKey, String accountId);
}
