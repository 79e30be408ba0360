/*
 * Holds the settings for PK temp tables. Some are mutable static fields seeded with defaults and
 * kept current by configuration observers registered in the static initializer, so their getters
 * return the latest value. The rest are system properties parsed once at class load. A few getters
 * adjust what they return, and some forward to the same-named class in
 * kd.bos.db.pktemptable.config.
 */
package kd.bos.db.temptable.pk.config;

import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.util.ConfigurationUtil;

public final class PKTempTableConfig {

    // 注册方式，目前只有db方式
    private static final PKTempTableRegistry.RegistryType registryType = PKTempTableRegistry.RegistryType.db;
    /**
     * These initial values are the defaults handed to the observers in the static block, which
     * reassign the field through the callback when the matching db.pktemp.* key changes.
     */
    private static boolean nopool = false;
    private static boolean tempWithIndex = true;
    private static int clearIntervalMinute = 30;
    private static int clearSetartupDelayMiniute = 1;
    private static int timeoutMinute = 120;
    private static boolean mysqlUseMemoryEngine = false;
    private static boolean mysqlUseLoadInfile = true;
    private static boolean sqlServerUseBulk = false;
    private static int heartbeatMinute = 40;
    private static int timeoutCycleInterval = 3;
    private static boolean clearOldDBRegistryInstance = false;
    private static boolean testOnBorrow = false;

    // 大字符串长度，默认80
    private static final int BIG_STRING_LENGTH = Integer.parseInt(System.getProperty("db.pktemp.big_string_length", "80"));

    /**
     * Read only at class load, so later property changes are not seen; getPkStringLength lifts
     * anything below 32, for example 20, to 32.
     */
    private static final int PK_STRING_LENGTH = Integer.parseInt(System.getProperty("db.pktemp.pk_string_length", "40"));

    // 释放连接的线程
    private static final int RELEASE_THREAD = Integer.parseInt(System.getProperty("db.pktemp.release_thread", "3"));

    // 连接池对象总数
    private static final int MAX_TOTAL = Integer.parseInt(System.getProperty("db.pktemp.pool.maxTotal", "200"));

    // 最大空闲数
    private static final int MAX_IDLE = Integer.parseInt(System.getProperty("db.pktemp.pool.maxIdle", "20"));

    // 最少空闲
    private static final int MIN_IDLE = Integer.parseInt(System.getProperty("db.pktemp.pool.minIdle", "4"));

    // 无连接可用时的等待时间
    private static final int MAX_WAIT = Integer.parseInt(System.getProperty("db.pktemp.pool.maxWait", "30000"));

    /**
     * Boolean.parseBoolean never throws: any value other than "true", ignoring case, reads as
     * false.
     */
    private static final boolean MYSQL_USE_DB_DEFAULT_CHARSET = Boolean.parseBoolean(System.getProperty("db.pktemp.mysql_use_db_default_charset", "true"));

    private static final String MYSQL_TABLE_CHARSET = System.getProperty("db.pktemp.mysql_table_charset", "utf8mb4");

    private static final String MYSQL_TABLE_COLLATE = System.getProperty("db.pktemp.mysql_table_collate", "utf8mb4_unicode_ci");


    // 全局锁的key
    public static final String DLOCK_KEY_CLEAR_SERVICE = "/db/pktemptable/clear_service/";
    public static final String DLOCK_KEY_INIT_INSTANCE_SUFFIX = "/db/pktemptable/init_instance_suffix/";

    static {
        // Each call passes the key, the field's current value and a lambda that assigns the field;
        // apart from getClearIntervalMinute, these lambdas are the only writers of the observed
        // fields.
        ConfigurationUtil.observeBoolean("db.pktemp.nopool", nopool, value -> nopool = value);
        ConfigurationUtil.observeBoolean("db.pktemp.withindex", tempWithIndex, value -> tempWithIndex = value);
        ConfigurationUtil.observeInteger("db.pktemp.clearservice.startup_delay_minute", clearSetartupDelayMiniute, value -> clearSetartupDelayMiniute = value);
        ConfigurationUtil.observeInteger("db.pktemp.clearservice.interval_minute", clearIntervalMinute, value -> clearIntervalMinute = value);
        ConfigurationUtil.observeInteger("db.pktemp.timeout_minute", timeoutMinute, value -> timeoutMinute = value);
        ConfigurationUtil.observeBoolean("db.pktemp.mysql_use_memory_engine", mysqlUseMemoryEngine, value -> mysqlUseMemoryEngine = value);
        ConfigurationUtil.observeBoolean("db.pktemp.mysql_use_load_infile", mysqlUseLoadInfile, value -> mysqlUseLoadInfile = value);
        ConfigurationUtil.observeBoolean("db.pktemp.sql_server_use_bulk", sqlServerUseBulk, value -> sqlServerUseBulk = value);
        ConfigurationUtil.observeInteger("db.pktemp.heartbeat_minute", heartbeatMinute, value -> heartbeatMinute = value);
        ConfigurationUtil.observeInteger("db.pktemp.timeout_cycle_interval", timeoutCycleInterval, value -> timeoutCycleInterval = value);
        ConfigurationUtil.observeBoolean("db.pktemp.clear_old_db_registry_instance", clearOldDBRegistryInstance, value -> clearOldDBRegistryInstance = value);
        ConfigurationUtil.observeBoolean("db.pktemp.test_on_borrow", testOnBorrow, value -> testOnBorrow = value);
    }

    public static PKTempTableRegistry.RegistryType getRegistryType() {
        return registryType;
    }

    public static boolean isNoPool() {
        return nopool;
    }

    public static boolean isTempWithIndex() {
        return tempWithIndex;
    }

    public static int getClearIntervalMinute() {
        // A zero or negative value, such as a configured 0, is replaced by 30 and stored back,
        // where it stays until the observer writes a new value.
        if (clearIntervalMinute <= 0) {
            clearIntervalMinute = 30;
        }

        return clearIntervalMinute;
    }

    public static int getClearStartupDelayMinute() {
        // Returned as configured, without the non-positive check that the clear interval gets.
        return clearSetartupDelayMiniute;
    }

    public static int getTimeoutMinute() {
        return timeoutMinute;
    }

    public static boolean isMySQLUseMemoryEngine() {
        return mysqlUseMemoryEngine;
    }

    // for mysql
    public static boolean isMySQLUseLoadInfile() {
        // True only when DataSourceURLs.isAllowLoadLocalInfile() reports true and the setting is
        // on; with the default of true, the data-source check alone decides.
        return DataSourceURLs.isAllowLoadLocalInfile() && mysqlUseLoadInfile;
    }

    public static int getBigStringLength() {
        return BIG_STRING_LENGTH;
    }

    public static int getReleaseThread() {
        return RELEASE_THREAD;
    }

    public static int getPoolMaxTotal() {
        return MAX_TOTAL;
    }

    public static int getPoolMaxIdle() {
        return MAX_IDLE;
    }

    public static int getPoolMinIdle() {
        return MIN_IDLE;
    }

    public static int getPoolMaxWait() {
        return MAX_WAIT;
    }

    public static int getHeartbeatMinute() {
        // The heartbeat thread reads this for its startup delay and again at the start of each
        // round, so a change takes effect from the next round.
        return heartbeatMinute;
    }

    public static int getTimeoutCycleInterval() {
        return timeoutCycleInterval;
    }

    public static boolean isClearOldDBRegistryInstance() {
        return clearOldDBRegistryInstance;
    }

    public static int getLogStackThreshold() {
        // Forwards to the class of the same name in kd.bos.db.pktemptable.config; nothing is
        // cached here.
        return kd.bos.db.pktemptable.config.PKTempTableConfig.getLogStackThreshold();
    }

    public static boolean isSqlServerUseBulk() {
        return sqlServerUseBulk;
    }

    public static boolean isMysqlUseDbDefaultCharset() {
        return MYSQL_USE_DB_DEFAULT_CHARSET;
    }

    public static String getMysqlTableCharset() {
        return MYSQL_TABLE_CHARSET;
    }

    public static String getMysqlTableCollate() {
        return MYSQL_TABLE_COLLATE;
    }

    public static boolean isTestOnBorrow() {
        return testOnBorrow;
    }

    public static int getPkStringLength() {
        // 不能小于32
        if (PK_STRING_LENGTH < 32) {
            return 32;
        }
        return PK_STRING_LENGTH;
    }

    public static boolean isDmEnableTableVariable() {
        // Also forwarded, as are isPgUseCopyIn and isPgUseUnloggedTable below.
        return kd.bos.db.pktemptable.config.PKTempTableConfig.isDmEnableTableVariable();
    }

    public static boolean isPgUseCopyIn() {
        return kd.bos.db.pktemptable.config.PKTempTableConfig.isPgUseCopyIn();
    }

    public static boolean isPgUseUnloggedTable() {
        return kd.bos.db.pktemptable.config.PKTempTableConfig.isPgUseUnloggedTable();
    }

}
