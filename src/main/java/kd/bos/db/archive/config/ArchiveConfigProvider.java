package kd.bos.db.archive.config;

/**
 * The archive configs of the current tenant/account, by table name (case ignored).
 */
public interface ArchiveConfigProvider {

    ArchiveConfig getConfig(String tableName);
}
