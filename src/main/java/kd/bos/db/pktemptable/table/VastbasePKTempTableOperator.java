/*
 * Builds the Vastbase CREATE TABLE statement from the table name and the inherited columns helper,
 * which it passes the type names BIGINT, INT, VARCHAR and VARCHAR.
 */
package kd.bos.db.pktemptable.table;

import kd.bos.db.pktemptable.service.InnerPKTempTable;

/**
 * Vastbase: PostgreSQL-style tables, logged, filled by batch inserts.
 */
public class VastbasePKTempTableOperator extends NativeDDLPKTempTableOperator {

    @Override
    protected String createTableSql(InnerPKTempTable table, boolean withPk) {
        return "CREATE TABLE " + table.getName() + columns(table, withPk, "BIGINT", "INT", "VARCHAR", "VARCHAR");
    }
}
