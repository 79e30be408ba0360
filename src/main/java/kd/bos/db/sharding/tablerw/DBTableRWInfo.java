package kd.bos.db.sharding.tablerw;

/**
 * One read/write limit: the tables (as fired, comma separated) of a tenant/account and whether
 * they may be read and written.
 */
public class DBTableRWInfo {

    private final String tenantId;
    private final String accountId;
    private final String tableName;
    private final boolean readable;
    private final boolean writable;

    public DBTableRWInfo(String tenantId, String accountId, String tableName, boolean readable, boolean writable) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.tableName = tableName;
        this.readable = readable;
        this.writable = writable;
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

    public boolean isReadable() {
        return readable;
    }

    public boolean isWritable() {
        return writable;
    }
}
