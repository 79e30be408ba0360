package kd.bos.db.pktemptable.table.ddl;

/**
 * TiDB takes the MySQL temp table DDL; it accepts and ignores the ENGINE option.
 */
public class TiDBDialectDDLSqlProvider extends MySQLDialectDDLSqlProvider {
}
