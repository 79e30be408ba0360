/*
 * An immutable record of one temp table: the tenant, account and route key needed to reach it
 * again, its name, and the id of the instance that created it.
 */
package kd.bos.db.temptable.pk.pool;

/**
 * A registered temp table of the older API: where it lives and which instance made it.
 */
public class PKTempTablePooledObject {

    private final String tenantId;

    private final String accountId;

    private final String routeKey;

    private final String tableName;

    /**
     * The registry deletes a table row only when both this id and tableName match.
     */
    private final String instanceId;

    public PKTempTablePooledObject(String tenantId, String accountId, String routeKey, String tableName,
                                   String instanceId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.routeKey = routeKey;
        this.tableName = tableName;
        this.instanceId = instanceId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public String getTableName() {
        return tableName;
    }

    public String getInstanceId() {
        return instanceId;
    }
}
