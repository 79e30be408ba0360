/*
 * Immutable carrier of one reload request. DBShardingConfigListener.fromKey fills the tenant,
 * account and entity from the parts of a fired value, and toString prints all three for logging.
 */
package kd.bos.db.sharding.configchanged;

/**
 * A request to reload one entity's sharding configs for a tenant/account.
 */
public class DBShardingConfigInfo {

    private final String tenantId;
    private final String accountId;
    private final String entityName;

    public DBShardingConfigInfo(String tenantId, String accountId, String entityName) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.entityName = entityName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getEntityName() {
        return entityName;
    }

    @Override
    public String toString() {
        return "DBShardingConfigInfo[tenantId=" + tenantId + ", accountId=" + accountId + ", entityName=" + entityName + "]";
    }
}
