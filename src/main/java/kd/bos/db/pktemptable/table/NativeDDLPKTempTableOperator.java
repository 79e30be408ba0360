/*
 * Base for operators whose create runs a dialect CREATE TABLE built by the subclass's
 * createTableSql, then an index on FID when configured. Both statements run in a new transaction
 * on the master route; any failure is logged and rethrown as PKTempTableException. columns builds
 * the column list that subclasses append to their CREATE TABLE with their own type names.
 */
package kd.bos.db.pktemptable.table;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operators that create their tables in the database's own dialect: the CREATE TABLE statement
 * and, when db.temptable.with_index is on, an index IX_name on FID.
 */
abstract class NativeDDLPKTempTableOperator extends CommonPKTempTableOperator {

    private static final Logger log = LoggerFactory.getLogger(NativeDDLPKTempTableOperator.class);

    protected abstract String createTableSql(InnerPKTempTable table, boolean withPk);

    @Override
    public void create(DBRoute route, InnerPKTempTable table) {
        String name = table.getName();
        try {
            // Forces the route to master before the DDL runs.
            TX.__setRouteForceMaster(route.getRouteKey());
            String sql = createTableSql(table, PKTempTableConfig.isTableCreateWithPk());
            // The DDL runs in its own transaction, not the caller's; the handle ends it when the
            // block closes.
            try (TXHandle txHandle = TX.requiresNew("temp_create")) {
                DB.execute(route, wrapDialectNoShardingSQL(sql));
                if (PKTempTableConfig.isTempWithIndex()) {
                    // Index name follows the table name, e.g. table T1 gives IX_T1.
                    DB.execute(route, wrapDialectNoShardingSQL("CREATE INDEX IX_" + name + " ON " + name + " (FID)"));
                }
            }
        } catch (Exception e) {
            log.warn("Create PKTempTable:{} fail,msg: {}", name, e.getMessage());
            // Wrapped with the original as cause, so callers handle one exception type.
            throw new PKTempTableException("Create PKTempTable:" + name + " fail,msg: " + e.getMessage(), e);
        }
    }

    /**
     * " (FID type NOT NULL[, FPKID longType NOT NULL PRIMARY KEY], FVERSION intType DEFAULT 0 NOT NULL)"
     * with FID typed by the table kind: longType, stringType(pk length) or bigStringType(big length).
     */
    protected static String columns(InnerPKTempTable table, boolean withPk, String longType, String intType,
                                    String stringType, String bigStringType) {
        // e.g. a LONG table with pk on PostgreSQL gives " (FID BIGINT NOT NULL, FPKID BIGINT NOT
        // NULL PRIMARY KEY, FVERSION INT DEFAULT 0 NOT NULL)".
        StringBuilder sb = new StringBuilder(" (FID ");
        switch (table.getType()) {
            case LONG:
                sb.append(longType);
                break;
            case STRING:
                // The string length is used as configured, with no fallback.
                sb.append(stringType).append('(').append(PKTempTableConfig.getPkStringLength()).append(')');
                break;
            case BIG_STRING:
                int bigStringLength = PKTempTableConfig.getBigStringLength();
                // A zero or negative configured length falls back to 80, e.g. 0 gives
                // NVARCHAR2(80) on Oracle.
                sb.append(bigStringType).append('(').append(bigStringLength <= 0 ? 80 : bigStringLength).append(')');
                break;
            default:
                throw new UnsupportedOperationException("Unknown temp table type.");
        }
        sb.append(" NOT NULL");
        if (withPk) {
            sb.append(", FPKID ").append(longType).append(" NOT NULL PRIMARY KEY");
        }
        return sb.append(", FVERSION ").append(intType).append(" DEFAULT 0 NOT NULL)").toString();
    }
}
