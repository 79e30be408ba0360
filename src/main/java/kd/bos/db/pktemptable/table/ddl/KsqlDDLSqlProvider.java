/*
 * Builds the KSQL statements for one PK temp table, each wrapped by
 * PKTempTableMetaUtils.wrapNoShardingSQL. FID is typed by the table's kind, FPKID is optional, and
 * FVERSION is always present; every column is NOT NULL with a default.
 */
package kd.bos.db.pktemptable.table.ddl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.pktemptable.utils.PKTempTableMetaUtils;

/**
 * Temp table DDL in KSQL, which the KSQL layer turns into each database's dialect. The statements
 * run in list order: the table, its primary key, its index.
 */
public class KsqlDDLSqlProvider {

    public KsqlDDLSqlProvider() {
    }

    public List<String> getCreateTempTableSql(InnerPKTempTable table, boolean withIndex, boolean withPk,
                                              int bigStringLength, int pkStringLength) {
        String name = table.getName();
        StringBuilder builder = new StringBuilder("CREATE TABLE ").append(name).append(" (FID ");
        switch (table.getType()) {
            case LONG:
                builder.append("BIGINT DEFAULT 0 NOT NULL");
                break;
            case STRING:
                builder.append("VARCHAR(").append(pkStringLength).append(") DEFAULT ' ' NOT NULL");
                break;
            case BIG_STRING:
                // A non-positive bigStringLength falls back to 80, so 0 gives NVARCHAR(80).
                // pkStringLength for STRING has no such fallback and is written as passed.
                builder.append("NVARCHAR(").append(bigStringLength <= 0 ? 80 : bigStringLength)
                        .append(") DEFAULT ' ' NOT NULL");
                break;
            default:
                // An unknown kind throws before any statement is built, so no partial list is
                // returned.
                throw new UnsupportedOperationException("Unknown temp table type.");
        }
        if (withPk) {
            builder.append(", FPKID BIGINT DEFAULT 0 NOT NULL");
        }
        builder.append(", FVERSION INT DEFAULT 0 NOT NULL)");

        // The capacity of 3 covers the largest case: table, primary key and index.
        List<String> sqlList = new ArrayList<>(3);
        sqlList.add(PKTempTableMetaUtils.wrapNoShardingSQL(builder.toString()));
        // The primary key is placed on FPKID, so it is only issued when withPk also added that
        // column. It is set through the P_ALTERPK procedure rather than inline.
        if (withPk) {
            sqlList.add(PKTempTableMetaUtils.wrapNoShardingSQL(
                    "EXEC P_ALTERPK 'PK_" + name + "', '" + name + "', 'FPKID', '1'"));
        }
        if (withIndex) {
            sqlList.add(PKTempTableMetaUtils.wrapNoShardingSQL("CREATE INDEX IX_" + name + " ON " + name + " (FID)"));
        }
        return sqlList;
    }
}
