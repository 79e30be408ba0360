/*
 * Builds ClickHouse DDL text for the primary-key temp tables and their metadata table.
 * getCreateTempTableSql reads the table's name and key type plus a CreateTableOption. It picks the
 * fid column type, optionally adds fpkid, and always ends with fversion. The MergeTree sort key
 * lists those same columns in the same order. CreateTableOption holds values either read from
 * PKTempTableConfig or passed in directly.
 */
package kd.bos.db.pktemptable.table.ddl;

import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.service.InnerPKTempTable;

public class ClickHouseDialectDDLSqlProvider {

    public ClickHouseDialectDDLSqlProvider() {
    }

    public String getCreateTempTableSql(InnerPKTempTable table, CreateTableOption option) {
        // The name is lowercased before use, so a table named TMP_A is created as tmp_a.
        String tableName = table.getName().toLowerCase();
        int bigStringLength = option.bigStringLength;
        StringBuilder builder = new StringBuilder("/*dialect*//*NO_SHARDING*/CREATE TABLE ");
        builder.append(tableName).append("(");
        builder.append("fid ");

        switch (table.getType()) {
            case LONG:
                builder.append("Int64 DEFAULT 0,");
                break;
            case STRING:
                // STRING keys use a fixed width taken from option.pkStringLength; with 36 this
                // appends FixedString(36) DEFAULT ' ',.
                builder.append(String.format("FixedString(%d) DEFAULT ' ',", option.pkStringLength));
                break;
            case BIG_STRING:
                // A non-positive configured length falls back to 80 through the local copy,
                // leaving the option unchanged; 0 gives FixedString(80), while 120 gives
                // FixedString(120).
                if (option.bigStringLength <= 0) {
                    bigStringLength = 80;
                }

                builder.append("FixedString(").append(bigStringLength).append(")").append("DEFAULT ' ',");
                break;
            default:
                // Any other key type stops here and no SQL is produced.
                throw new UnsupportedOperationException("Unknown temp table type.");
        }

        // fpkid is added only when withPK is set, and the same flag adds it to the sort key below,
        // so the columns and the key stay in step.
        if (option.withPK) {
            builder.append("fpkid Int64 DEFAULT 0,");
        }

        builder.append("fversion Int64 DEFAULT 0)");
        builder.append("ENGINE=MergeTree() ");
        // The sort key follows the column order: (fid, fversion) without the PK column, (fid,
        // fpkid, fversion) with it.
        builder.append("order by(fid, ");
        if (option.withPK) {
            builder.append("fpkid, ");
        }

        builder.append("fversion); ");
        return builder.toString();
    }

    /**
     * Metadata table DDL in which ftable_name is required and rows are sorted by it.
     */
    public String getCreateMetaTableSql() {
        return "CREATE TABLE t_pktemp_meta (ftable_name FixedString(50) NOT NULL, fcreate_time datetime DEFAULT NULL) ENGINE=MergeTree() order by(ftable_name); ";
    }

    /**
     * Settings for one CREATE statement. The no-argument form snapshots PKTempTableConfig at
     * construction time, so later config changes only take effect through a new instance.
     */
    public static class CreateTableOption {
        final boolean withIndex;
        final boolean withPK;
        final boolean withMemoryEngine;
        final int bigStringLength;
        final int pkStringLength;
        final boolean useDBCharset;
        final String tableCharset;
        final String tableCollate;

        public CreateTableOption() {
            this.withIndex = PKTempTableConfig.isTempWithIndex();
            this.withPK = PKTempTableConfig.isTableCreateWithPk();
            this.withMemoryEngine = PKTempTableConfig.isMysqlUseMemoryEngine();
            this.bigStringLength = PKTempTableConfig.getBigStringLength();
            this.useDBCharset = PKTempTableConfig.isMysqlUseDbDefaultCharset();
            this.tableCharset = PKTempTableConfig.getMysqlTableCharset();
            this.tableCollate = PKTempTableConfig.getMysqlTableCollate();
            this.pkStringLength = PKTempTableConfig.getPkStringLength();
        }

        public CreateTableOption(boolean withIndex, boolean withPK, boolean withMemoryEngine, int bigStringLength, boolean useDBCharset, String tableCharset, String tableCollate, int pkStringLength) {
            this.withIndex = withIndex;
            this.withPK = withPK;
            this.withMemoryEngine = withMemoryEngine;
            this.bigStringLength = bigStringLength;
            this.useDBCharset = useDBCharset;
            this.tableCharset = tableCharset;
            this.tableCollate = tableCollate;
            this.pkStringLength = pkStringLength;
        }
    }
}
