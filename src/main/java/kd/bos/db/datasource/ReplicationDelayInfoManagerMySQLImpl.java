/*
 * Measures MySQL replication delay in seconds on the slave. On first use, it reads the server
 * version to choose between SHOW SLAVE STATUS and SHOW REPLICA STATUS, and on the first result it
 * picks which delay column to read. doUpdateDelayInfo samples the delay several times on one
 * connection and averages the non-null samples. It records the average as a metric and returns it
 * as a Seconds value. checkDelayInfo compares that value against the configured MySQL limit.
 */
package kd.bos.db.datasource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.db.ResultSetHandler;
import kd.bos.db.datasource.metric.DataSourceMetric;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.Timer;

class ReplicationDelayInfoManagerMySQLImpl extends ReplicationDelayInfoManagerBase {

    private static final String serverVersionRegex = "(\\d+)\\.(\\d+)\\.(\\d+)";
    private static final Pattern serverVersionPattern = Pattern.compile(serverVersionRegex);
    private static final String SQL_QUERY_VERSION = "/*dialect*/SELECT VERSION() AS v";
    private static final String SQL_SHOW_SLAVE = "/*dialect*/SHOW SLAVE STATUS";
    private static final String SQL_SHOW_REPLICATE = "/*dialect*/SHOW REPLICA STATUS";

    private static final Log log = LogFactory.getLog(ReplicationDelayInfoManagerMySQLImpl.class);

    /**
     * Resolved once per instance by setShowDelaySQLByServerVersion and reused afterwards.
     */
    private String sqlShowReplicationDelay = null;
    /**
     * Chosen from the first result set's metadata and kept for later queries.
     */
    private String delayColumnName = null;


    public ReplicationDelayInfoManagerMySQLImpl(DataSourceInfo master, DataSourceInfo slave) {
        super(master, slave);
    }

    @Override
    public boolean checkDelayInfo(ReplicationDelayInfo delayInfo) {
        if (delayInfo == null || delayInfo.getValue() == null) {
            //查询不到同步信息时，按延迟超限处理
            return true;
        }
        // Only a value in seconds is compared; a value in any other unit is reported as within the
        // limit.
        if (delayInfo.getUnit() == ReplicationDelayInfo.Unit.Seconds) {
            return delayInfo.getValue() > DataSourceConfig.getMysqlMaxReplicationDelaySeconds();
        }
        return false;
    }

    @Override
    ReplicationDelayInfo doUpdateDelayInfo() throws Exception {

        // Runs outside the try below, so a version lookup failure propagates to updateDelayInfo,
        // which sets the delay to null.
        setShowDelaySQLByServerVersion();// 设置 sql

        StringBuilder logInfo = new StringBuilder("slave_db_delay: log slave db delay on mysql@");
        DBConfig slaveDBConfig = getSlave().getDBConfig();
        logInfo.append(slaveDBConfig.getIp()).append(':').append(slaveDBConfig.getPort());

        try (Timer.Context timeCost = DataSourceMetric.getMySQLSlaveHealthMetricCost().time()) {
            try (Connection connection = getSlave().getDataSource().getConnection()) {
                // All samples share one connection; a failing sample becomes null instead of
                // aborting the loop.
                int times = DataSourceConfig.getMysqlDelayInfoQueryTimes();
                List<Long> results = new ArrayList<>(times);
                for (int i = 0; i < times; i++) {
                    results.add(querySlaveDelaySecond(connection));
                }
                logInfo.append(", delay(seconds): ");
                for (int i = 0; i < results.size(); i++) {
                    logInfo.append(results.get(i));
                    if (i < results.size() - 1) {
                        logInfo.append(',');
                    }
                }

                // Example: samples [2, null, 4] leave [2, 4], a total of 6 and an average of 3;
                // integer division turns [1, 2] into 1.
                List<Long> noneNullResults = results.stream().filter(Objects::nonNull).collect(Collectors.toList());
                if (noneNullResults.isEmpty()) {
                    // Returning null when every sample is null makes the base class treat the
                    // delay as unknown.
                    return null;
                }
                Long total = 0L;
                for (Long value : noneNullResults) {
                    total = total + value;
                }

                long avg = total / noneNullResults.size();
                logInfo.append(" ,avg=").append(avg);

                // The metric takes an int, so the average is narrowed here.
                DataSourceMetric.getMySQLSlaveReplicationDelay().update((int) avg);
                return new ReplicationDelayInfo(ReplicationDelayInfo.Unit.Seconds, avg);
            }
        } catch (Throwable throwable) {
            // On error the log line records the message, and the method returns null instead of
            // rethrowing.
            logInfo.append(", cause error: ").append(throwable.getMessage());
            log.warn("slave_db_delay: Cause an exception when update slave db replication delay info, "
                    + throwable.getMessage(), throwable);
            return null;
        } finally {
            // The assembled log line is written even when the query failed.
            if (log.isInfoEnabled()) {
                log.info(logInfo.toString());
            }
        }
    }


    private void setShowDelaySQLByServerVersion() throws Exception {
        // If getServerVersion threw earlier, the field is still null and the version is looked up
        // again on the next update.
        if (sqlShowReplicationDelay != null) {
            return;
        }

        Version version = getServerVersion();

        // Example: 8.0.21 keeps SHOW SLAVE STATUS, while 8.0.22 and 8.1.0 use SHOW REPLICA STATUS.
        if (version.gte(8, 0, 22)) {//8.0.22 及以上使用新版本
            sqlShowReplicationDelay = SQL_SHOW_REPLICATE;
        } else {
            sqlShowReplicationDelay = SQL_SHOW_SLAVE;
        }
    }

    private Long querySlaveDelaySecond(Connection connection) {
        try {
            return executeQuery(connection, sqlShowReplicationDelay, rs -> {

                if (this.delayColumnName == null) {
                    ResultSetMetaData metaData = rs.getMetaData();
                    List<String> columnNameList = new ArrayList<>(metaData.getColumnCount());
                    for (int i = 0; i < metaData.getColumnCount(); i++) {
                        columnNameList.add(metaData.getColumnName(i + 1));
                    }

                    // Uses Seconds_Behind_Master when that column is present and
                    // Seconds_Behind_Source otherwise.
                    if(columnNameList.contains("Seconds_Behind_Master")){
                        // 延迟时间字段名称
                        delayColumnName = "Seconds_Behind_Master";
                    }else {
                        delayColumnName = "Seconds_Behind_Source";
                    }

                }

                List<Long> results = new ArrayList<Long>();
                while (rs.next()) {
                    Object delay = rs.getObject(this.delayColumnName);
                    // A non-numeric value such as SQL NULL is recorded as a null sample.
                    if (delay instanceof Number) {
                        results.add(((Number) delay).longValue());
                    } else {
                        results.add(null);
                    }
                }
                // A single value is returned only when exactly one row came back; no rows or
                // several rows yield null.
                if (results.size() > 1) {
                    return null;
                }
                if (results.isEmpty()) {
                    return null;
                }
                return results.get(0);
            });
        } catch (Throwable throwable) {
            log.warn("slave_db_delay: Cause an exception when query slave db replication delay info, "
                    + throwable.getMessage(), throwable);
            return null;
        }
    }

    private Version getServerVersion() throws Exception {
        try (Connection connection = getSlave().getDataSource().getConnection()) {
            return executeQuery(connection, SQL_QUERY_VERSION, new ResultSetHandler<Version>() {
                @Override
                public Version handle(ResultSet rs) throws Exception {
                    String versionString = "";
                    if (rs.next()) {
                        versionString = rs.getString(1);
                        // find takes the first digits.digits.digits run, so "8.0.32-log" parses as
                        // 8, 0, 32.
                        Matcher matcher = serverVersionPattern.matcher(versionString);
                        if (matcher.find()) {
                            int majorVersion = Integer.parseInt(matcher.group(1));
                            int minorVersion = Integer.parseInt(matcher.group(2));
                            int releaseVersion = Integer.parseInt(matcher.group(3));

                            return new Version(majorVersion, minorVersion, releaseVersion);

                        }
                    }
                    // Reached when there is no row or no version match, which fails this update.
                    throw new RuntimeException("Can not match MySQL server version for: " + versionString);
                }
            });
        }
    }

    private static class Version {
        final int major;
        final int minor;
        final int release;

        public Version(int major, int minor, int release) {
            this.major = major;
            this.minor = minor;
            this.release = release;
        }

        /**
         * Compares major, then minor, then release; the first part that differs decides the
         * result, and equal versions count as greater or equal.
         */
        public boolean gte(int major, int minor, int release) {
            if (this.major != major) {
                return this.major > major;
            }
            if (this.minor != minor) {
                return this.minor > minor;
            }
            return this.release >= release;
        }
    }
}
