package kd.bos.db.temptable.pk.table;

/**
 * Key kind of the older single-column (FID) temp tables.
 */
public enum PKTempTableType {

    PK_LONG("TPK_L_"),

    PK_STRING("TPK_S_"),

    PK_BIGSTRING("TPK_B_");

    private final String prefix;

    PKTempTableType(String prefix) {
        this.prefix = prefix;
    }

    public String genTableName(String id) {
        return prefix + id;
    }
}
