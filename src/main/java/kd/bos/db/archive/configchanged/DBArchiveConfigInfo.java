package kd.bos.db.archive.configchanged;

/**
 * A request to reload one entity's archive (or archive index) configs for a tenant/account.
 */
public class DBArchiveConfigInfo {

    private final String tenantId;
    private final String accountId;
    private final String entityName;

    public DBArchiveConfigInfo(String tenantId, String accountId, String entityName) {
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
}
