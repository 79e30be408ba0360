// Stand-in for the sharding engine's database type list.
package kd.bos.xdb.datasource;

public enum DBType {
    mysql, oracle, dm, postgresql, gs, gs100, gaussdb, sqlserver, kingbase, vastbase, gbase, gauss200, tdsql, tidb,
    yasdb, oceanbase_oracle, hana, greenplum, clickhouse
}
