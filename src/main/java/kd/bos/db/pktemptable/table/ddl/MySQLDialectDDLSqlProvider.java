package kd.bos.db.pktemptable.table.ddl;

import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.service.InnerPKTempTable;

public class MySQLDialectDDLSqlProvider {

    public MySQLDialectDDLSqlProvider() {
    }

    /**
     * One MySQL CREATE TABLE with the primary key and the FID index inline. The charset clause is
     * only written for string keys and only when the database default is not to be used.
     */
    public String getCreateTempTableSql(InnerPKTempTable table, CreateTableOption option) {
        StringBuilder builder = new StringBuilder("/*dialect*//*NO_SHARDING*/CREATE TABLE ");
        builder.append(table.getName()).append(" (FID ");
        switch (table.getType()) {
            case LONG:
                builder.append("BIGINT DEFAULT 0 NOT NULL");
                break;
            case STRING:
                builder.append("VARCHAR(").append(option.pkStringLength).append(") DEFAULT ' ' NOT NULL");
                break;
            case BIG_STRING:
                builder.append("VARCHAR(").append(option.bigStringLength <= 0 ? 80 : option.bigStringLength)
                        .append(") DEFAULT ' ' NOT NULL");
                break;
            default:
                throw new UnsupportedOperationException("Unknown temp table type.");
        }
        if (option.withPK) {
            builder.append(", FPKID BIGINT DEFAULT 0 NOT NULL");
        }
        builder.append(", FVERSION INT DEFAULT 0 NOT NULL");
        if (option.withPK) {
            builder.append(", PRIMARY KEY (FPKID)");
        }
        if (option.withIndex) {
            builder.append(", KEY IX_FID (FID)");
        }
        builder.append(')');
        if (option.withMemoryEngine) {
            builder.append(" ENGINE=MEMORY");
        }
        if (table.getType() != PKTempTableType.LONG && !option.useDBCharset) {
            builder.append(" DEFAULT CHARSET=").append(option.tableCharset)
                    .append(" COLLATE=").append(option.tableCollate);
        }
        return builder.toString();
    }

    /**
     * The same options as ClickHouse's temp tables, read from the same config once, at construction.
     */
    public static class CreateTableOption extends ClickHouseDialectDDLSqlProvider.CreateTableOption {
    }
}
