/*
 * Builds the YasDB CREATE TABLE statement from the inherited columns helper, with the same type
 * names as Vastbase.
 */
package kd.bos.db.pktemptable.table;

import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.service.InnerPKTempTable;

/**
 * YasDB: tables NOLOGGING when db.temptable.yas.use_unlogged_table is on; batch inserts.
 */
public class YasDBPKTempTableOperator extends NativeDDLPKTempTableOperator {

    @Override
    protected String createTableSql(InnerPKTempTable table, boolean withPk) {
        String sql = "CREATE TABLE " + table.getName() + columns(table, withPk, "BIGINT", "INT", "VARCHAR", "VARCHAR");
        // The config flag is checked on every call, and the clause goes after the column list.
        return PKTempTableConfig.isYasUseNologging() ? sql + " nologging" : sql;
    }
}
