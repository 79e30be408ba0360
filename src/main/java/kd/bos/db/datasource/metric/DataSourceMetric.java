/*
 * Gives static access to the replication-delay histograms and health-check cost timers for MySQL
 * and PostgreSQL replicas, each fetched from MetricSystem under a key held in MetricName.
 */
package kd.bos.db.datasource.metric;

import kd.bos.metric.Histogram;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;

public final class DataSourceMetric {

  public static Histogram getMySQLSlaveReplicationDelay() {
    return MetricSystem.histogram(MetricName.MySQLSlaveReplicationDelay);
  }

  public static Histogram getPGSlaveReplicationDelay() {
    return MetricSystem.histogram(MetricName.PGSlaveReplicationDelay);
  }

  public static Timer getMySQLSlaveHealthMetricCost() {
    return MetricSystem.timer(MetricName.MySQLSlaveHealthMetricCost);
  }

  public static Timer getPGSlaveHealthMetricCost() {
    return MetricSystem.timer(MetricName.PGSlaveHealthMetricCost);
  }

}
