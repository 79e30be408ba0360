package kd.bos.db.pktemptable.table.ddl;

/**
 * TDSQL takes the MySQL temp table DDL unchanged, options included.
 */
public class TDSQLDialectDDLSqlProvider extends MySQLDialectDDLSqlProvider {
}
