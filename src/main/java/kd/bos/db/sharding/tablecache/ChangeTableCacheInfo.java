/*
 * Immutable value describing one table-cache change. ChangeTableCacheListener.fromKey fills it
 * from the parts of a fired value, and toString prints every field.
 */
package kd.bos.db.sharding.tablecache;

/**
 * A table that the sending instance added to its table cache, for a tenant/account.
 */
public class ChangeTableCacheInfo {

    /**
     * The id comes from Instance.getInstanceId() on the node that built the value, as written by
     * currentKey.
     */
    private final String instanceId;
    private final String tenantId;
    private final String accountId;
    private final String tableName;

    public ChangeTableCacheInfo(String instanceId, String tenantId, String accountId, String tableName) {
        this.instanceId = instanceId;
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.tableName = tableName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public String toString() {
        return "ChangeTableCacheInfo[instanceId=" + instanceId + ", tenantId=" + tenantId + ", accountId=" + accountId
                + ", tableName=" + tableName + "]";
    }
}
