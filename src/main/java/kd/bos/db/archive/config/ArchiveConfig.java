package kd.bos.db.archive.config;

/**
 * One archived table of an entity: the table (with the logic suffix for a logic archive) and the
 * archive route its data went to.
 */
public class ArchiveConfig {

    private final String entityNumber;
    private final String tableName;
    private final String archiveKey;
    private final String planName;
    private final boolean log;

    public ArchiveConfig(String entityNumber, String tableName, String archiveKey, String planName, boolean log) {
        this.entityNumber = entityNumber;
        this.tableName = tableName;
        this.archiveKey = archiveKey;
        this.planName = planName;
        this.log = log;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getTableName() {
        return tableName;
    }

    public String getArchiveKey() {
        return archiveKey;
    }

    public String getPlanName() {
        return planName;
    }

    /**
     * Whether the entity is a log entity, whose archive may be kept in ES.
     */
    public boolean isLog() {
        return log;
    }
}
