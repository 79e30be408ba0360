/*
 * Holds the string keys under which replica replication-delay and health-check cost metrics are
 * registered, one pair each for MySQL and PostgreSQL.
 */
package kd.bos.db.datasource.metric;

public interface MetricName {

  String MySQLSlaveReplicationDelay = "kd.metrics.datasource.slave.mysql.replicationDelay";
  String PGSlaveReplicationDelay = "kd.metrics.datasource.slave.pg.replicationDelay";
  String MySQLSlaveHealthMetricCost = "kd.metrics.datasource.slave.mysql.healthMetricCost";
  String PGSlaveHealthMetricCost = "kd.metrics.datasource.slave.pg.healthMetricCost";

}
