/*
 * Holds the settings for checking database replication delay. The replication-check switch is read
 * once from a system property when the class loads. The other six values start at their field
 * defaults. The static block registers a callback for each with ConfigurationUtil.observeInteger,
 * and the callback clamps or replaces out-of-range values before storing them. The getters read
 * the plain static fields without any locking.
 */
package kd.bos.db.datasource;

import kd.bos.util.ConfigurationUtil;

/**
 * 数据源相关初始化参数配置
 */
public class DataSourceConfig {

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so an absent property
     * means true and any other text, such as "yes", means false.
     */
    private static final boolean enableReplicationCheck =
        Boolean.parseBoolean(System.getProperty("db.datasource.enableReplicationCheck", "true"));

    // 定时任务执行频率，分钟
    private static int replicationDelayInfoUpdateTaskExecuteDelayMinute = 1;

    // 缓存过期时间，分钟
    private static int replicationDelayInfoCacheExpireMinute = 5;

    // 延迟信息查询超时时间，秒
    private static int replicationDelayInfoQueryTimeoutSeconds = 3;

    // MySQL最大容忍复制延迟时间，秒
    private static int mysqlMaxReplicationDelaySeconds = 600;

    // PG最大容忍复制延迟字节数，字节
    private static int pgMaxReplicationDelayBytes = 256 * 1024 * 1024;

    // MySQL复制延迟查询次数
    private static int mysqlDelayInfoQueryTimes = 3;

    static {
        ConfigurationUtil.observeInteger("db.datasource.replicationDelayInfoUpdateTaskExecuteDelayMinute", 1, value -> {
            // 定时任务延迟时间设置时不能小于1分钟
            value = Math.max(1, value);
            replicationDelayInfoUpdateTaskExecuteDelayMinute = value;
        });

        ConfigurationUtil.observeInteger("db.datasource.replicationDelayInfoCacheExpireMinute", 5, value -> {
            // A value of zero or less falls back to 5, so -2 becomes 5. There is no upper bound.
            value = value <= 0 ? 5 : value;
            replicationDelayInfoCacheExpireMinute = value;
        });

        ConfigurationUtil.observeInteger("db.datasource.replicationDelayInfoQueryTimeoutSeconds", 3, value -> {
            // Negative input has its sign dropped and is then capped at 60, so -10 becomes 10 and
            // 90 becomes 60. Zero passes through unchanged as 0.
            value = Math.abs(value);
            // 设置不超过1分钟
            value = Math.min(60, value);
            replicationDelayInfoQueryTimeoutSeconds = value;
        });

        ConfigurationUtil.observeInteger("db.datasource.mysql.maxReplicationDelaySeconds", 10 * 60, value -> {
            value = value <= 0 ? 10 * 60 : value;
            mysqlMaxReplicationDelaySeconds = value;
        });

        ConfigurationUtil.observeInteger("db.datasource.pg.maxReplicationDelayBytes", 256 * 1024 * 1024, value -> {
            // A value of zero or less returns to the 256 MB default, and anything at or below
            // 16384 is raised to 16384, so 10000 becomes 16384.
            value = value <= 0 ? 256 * 1024 * 1024 : value;
            // 不小于16KB
            value = value <= 16384 ? 16384 : value;
            pgMaxReplicationDelayBytes = value;
        });

        // The stored count is clamped to the range 3 to 15, so 1 becomes 3 and 20 becomes 15.
        ConfigurationUtil.observeInteger("db.datasource.mysql.delayInfoQueryTimes", 3, (value) -> {
            // 设置不小于3
            value = Math.max(3, value);
            // 设置不超过15
            value = Math.min(15, value);
            mysqlDelayInfoQueryTimes = value;
        });
    }

    public static int getReplicationDelayInfoUpdateTaskExecuteDelayMinute() {
        return replicationDelayInfoUpdateTaskExecuteDelayMinute;
    }

    public static int getReplicationDelayInfoQueryTimeoutSeconds() {
        return replicationDelayInfoQueryTimeoutSeconds;
    }

    public static int getMysqlMaxReplicationDelaySeconds() {
        return mysqlMaxReplicationDelaySeconds;
    }

    public static int getPgMaxReplicationDelayBytes() {
        return pgMaxReplicationDelayBytes;
    }

    public static int getMysqlDelayInfoQueryTimes() {
        return mysqlDelayInfoQueryTimes;
    }

    public static int getReplicationDelayInfoCacheExpireMinute() {
        return replicationDelayInfoCacheExpireMinute;
    }

    public static boolean isEnableReplicationCheck() {
        return enableReplicationCheck;
    }
}
