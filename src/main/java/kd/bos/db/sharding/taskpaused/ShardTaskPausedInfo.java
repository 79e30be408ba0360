/*
 * Immutable value for one pause or resume request, scoped to a tenant and account. A paused value
 * of true means pause and false means resume; no setters exist, so the values are fixed at
 * construction.
 */
package kd.bos.db.sharding.taskpaused;

/**
 * Pauses or resumes the sharding tasks of one entity (or table) of a tenant/account.
 */
public class ShardTaskPausedInfo {

    private final String tenantId;
    private final String accountId;
    private final String entityName;
    private final boolean paused;

    public ShardTaskPausedInfo(String tenantId, String accountId, String entityName, boolean paused) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.entityName = entityName;
        this.paused = paused;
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

    public boolean isPaused() {
        return paused;
    }
}
