/*
 * Holds the PK temp table tuning settings as static state that callers read through static
 * getters. One group is parsed from JVM system properties once, while the class initializes, and
 * stays fixed after that. A second group starts from a field default and is then reassigned by
 * callbacks that the static block registers with ConfigurationUtil, so each getter returns
 * whatever value was last delivered. A few getters compute their result instead of returning a
 * field: they clamp a value, combine it with the current PKTempTableHint, or require a second
 * condition. Two setters let code override a flag directly.
 */
package kd.bos.db.pktemptable.config;

import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.db.pktemptable.PKTempTableHint;
import kd.bos.db.pktemptable.PKTempTableHints;
import kd.bos.db.pktemptable.metric.PKTempTableMetrics;
import kd.bos.util.ConfigurationUtil;

/**
 * 对应的临时表配置参数
 */
public final class PKTempTableConfig {

    /**
     * The single shared instance; the constructor is private and does nothing, and every getter is
     * static, so the instance carries no state of its own.
     */
    public static final PKTempTableConfig INSTANCE = new PKTempTableConfig();

    /**
     * 重用所有临时表的线程数量，需要和业务系统的并发度相互适应。
     */
    private static final int REUSE_THREAD_COUNT = Integer.parseInt(System.getProperty("db.temptable.reuse_thread_count", "1"));

    /**
     * 生产临时表的线程数量，需要和数据库的通信能力相互适应。
     */
    private static final int PRODUCE_THREAD_COUNT = Integer.parseInt(System.getProperty("db.temptable.produce_thread_count", "2"));

    /**
     * 当大字符串的长度小于这个值时，逐个下推，大于这个值时，转化成临时表，使用临时表下推
     */
    private static final int BIG_STRING_LENGTH = Integer.parseInt(System.getProperty("db.temptable.big_string_length", "80"));

    /**
     * pk临时表的主键长度
     */
    private static final int PK_STRING_LENGTH = Integer.parseInt(System.getProperty("db.temptable.pk_string_length", "40"));

    /**
     * 临时表使用超时时间（分钟），小于等于0时取60
     */
    private static final int TABLE_USE_TIMEOUT_MINUTE = Integer.parseInt(System.getProperty("db.temptable.table_use_timeout_minute", "60"));

    /**
     * 一般业务使用的临时表数量
     */
    private static final int TABLE_SIZE = Integer.parseInt(System.getProperty("db.temptable.table_size", "5"));

    /**
     * 大字符串业务使用的临时表数量
     */
    private static final int BIG_STRING_TABLE_SIZE = Integer.parseInt(System.getProperty("db.temptable.big_string_table_size", "1"));

    /**
     * 最大临时表数量
     */
    private static final int MAX_TABLE_SIZE = Integer.parseInt(System.getProperty("db.temptable.max_table_size", "30"));

    /**
     * 临时表清理超时时间（分钟）
     */
    private static final int TABLE_CLEAR_TIMEOUT_MINUTE = Integer.parseInt(System.getProperty("db.temptable.table_clear_timeout_minute", "240"));

    /**
     * 是否重用临时表
     */
    private static final boolean REUSE = Boolean.getBoolean("db.temptable.reuse");

    /**
     * 建表时是否带主键
     */
    private static final boolean TABLE_CREATE_WITH_PK = Boolean.getBoolean("db.temptable.table_create_with_pk");

    //删除临时表重试超时时间(分钟)
    private static final int DROP_RETRY_TIMEOUT_MINUTE = Integer.parseInt(System.getProperty("db.temptable.drop_retry_timeout_minute", "5"));

    /**
     * 启用mysql临时表使用数据库的字符集配置，true使用数据库中的字符集配置，false使用当前类中的配置。
     */
    private static final boolean MYSQL_USE_DB_DEFAULT_CHARSET = Boolean.parseBoolean(System.getProperty("db.temptable.mysql_use_db_default_charset", "true"));

    /**
     * 当{@link PKTempTableConfig#MYSQL_USE_DB_DEFAULT_CHARSET}为false时，使用当前配置。
     * 设置数据表Collate 为utf8mb4_unicode_ci;
     */
    private static final String MYSQL_TABLE_CHARSET = System.getProperty("db.temptable.mysql_table_charset", "utf8mb4");
    /**
     * Like the other property-backed fields above, this one is read once at class initialization.
     * For the integer fields, Integer.parseInt throws on a non-numeric property value, and that
     * failure makes class initialization fail.
     */
    private static final String MYSQL_TABLE_COLLATE = System.getProperty("db.temptable.mysql_table_collate", "utf8mb4_unicode_ci");

    //定时清理服务调度周期，默认20
    private static final int CLEAR_SERVICE_SCHEDULE = Integer.parseInt(System.getProperty("db.temptable.clear_schedule_period", "20"));
    //清理服务线程个数 默认2个线程
    private static final int CLEAR_THREAD_COUNT = Integer.parseInt(System.getProperty("db.temptable.clear_thread_count", "2"));

    /**
     * 是否开启指标监控
     */
    private static boolean metric = false;

    /**
     * 是否为pk添加索引
     **/
    private static boolean tempWithIndex = true;

    /**
     * 是否使用mysql LOAD LOCAL INFILE
     */
    private static boolean mysqlUseLoadInfile = false;

    /**
     * 是否使用mysql memory引擎
     */
    private static boolean mysqlUseMemoryEngine = false;

    /**
     * 是否使用SQL Server Bulk
     */
    private static boolean sqlServerUseBulk = true;

    /**
     * 是否使用pg copy in
     */
    private static boolean pgUseCopyIn = true;

    /**
     * 是否使用pg TEMP临时表UNLOGGED TABLE
     */
    private static boolean pgUseUnloggedTable = true;

    /**
     * 是否使用yas临时表nologging
     */
    private static boolean yasUseNologging = false;

    /**
     * 是否启用总是有效模式
     */
    private static boolean alwaysValid = true;

    /**
     * 是否启用新版本
     */
    private static boolean newVersion = true;

    /**
     * 是否打印运行时异常
     */
    private static boolean logRunTimeException = false;

    /**
     * 是否输出pktemptable释放时的堆栈信息
     */
    private static boolean logReleaseStack = false;

    /**
     * 是否启用事务临时表复用，默认false
     **/
    private static boolean txTempTableReuse = false;

    /**
     * 启用事务临时表时，支持的最大的临时表数量
     **/
    private static int txTempTableMaxSize = 10;

    /**
     * 事务临时表清理阈值
     */
    private static int txTempTableCleanThreshold = 100000;

    /**
     * 删除临时表默认超时时间(秒)
     */
    private static int dropTimeoutSecond = 20;

    /**
     * 截断临时表默认超时时间(秒)
     */
    private static int truncateTimeoutSecond = 20;

    /**
     * dm是否启用表变量
     */
    private static boolean dmEnableTableVariable = false;

    /**
     * oracle是否启用表变量
     */
    private static boolean oracleEnableTableVariable = true;

    /**
     * DB分批，批量插入的每次插入的步进数量
     */
    private static int batchInsertCount = 5000;

    /**
     * 临时表回收计数
     */
    private static int clearRecycleCount = 40;

    /**
     * 每次清理的数量
     */
    private static int clearBatchCount = 5000;

    /**
     * 允许最大的字符串长度
     *
     * @see PKTempTableConfig#BIG_STRING_LENGTH
     */
    private static int MAX_BIG_STRING_LENGTH = 1000;

    static {
        //mysql临时表是否使用memory引擎
        ConfigurationUtil.observeBoolean("db.temptable.mysql_use_memory_engine", false, value -> {
            // Each callback assigns the observed value straight to the static field, so later
            // getter calls see the new value without restarting the JVM.
            mysqlUseMemoryEngine = value;
        });
        //是否使用mysql LOAD LOCAL INFILE
        ConfigurationUtil.observeBoolean("db.temptable.mysql_use_load_infile", false, value -> {
            // The observed flag alone is not enough to turn this mode on, because
            // isMysqlUseLoadInfile also requires DataSourceURLs to allow it.
            mysqlUseLoadInfile = value;
        });
        //是否使用SQL Server高速插入模式（Bulk Insert）
        ConfigurationUtil.observeBoolean("db.temptable.sql_server_use_bulk", true, value -> {
            sqlServerUseBulk = value;
        });
        //是否使用pg copy in方式插入
        ConfigurationUtil.observeBoolean("db.temptable.pg_use_copy_in", pgUseCopyIn, value -> {
            // The field's own initial value is passed as the observer default, so the default is
            // written only once, in the field declaration.
            pgUseCopyIn = value;
        });
        //是否使用pg临时表UNLOGGED TABLE优化
        ConfigurationUtil.observeBoolean("db.temptable.pg.use_unlogged_table", pgUseUnloggedTable, value -> {
            pgUseUnloggedTable = value;
        });
        //是否使用yas临时表Nologging优化
        ConfigurationUtil.observeBoolean("db.temptable.yas.use_unlogged_table", yasUseNologging, value -> {
            // The key db.temptable.yas.use_unlogged_table is the one that drives yasUseNologging.
            yasUseNologging = value;
        });
        //是否对pk建索引
        ConfigurationUtil.observeBoolean("db.temptable.with_index", true, value -> {
            // Controls whether a PK index is built on the temp table; the observer default is
            // true, matching the field's initial value.
            tempWithIndex = value;
        });
        //是否将业务表视为总是有效
        ConfigurationUtil.observeBoolean("db.temptable.always_valid", true, value -> {
            alwaysValid = value;
        });
        //是否使用新版本
        ConfigurationUtil.observeBoolean("db.temptable.new_version", newVersion, value -> {
            // Uses newVersion's current value (true) as the observer default.
            newVersion = value;
        });
        //是否打印运行时异常
        ConfigurationUtil.observeBoolean("db.temptable.log_runtime_exception", false, value -> {
            logRunTimeException = value;
        });
        //是否输出pktemptable释放时的堆栈信息
        ConfigurationUtil.observeBoolean("db.temptable.log_release_stack", logReleaseStack, value -> {
            logReleaseStack = value;
        });
        //是否开启指标监控
        ConfigurationUtil.observeBoolean("db.temptable.metric", false, value -> {
            // The value is stored first, so that isMetric and the metrics component agree once the
            // callback returns.
            metric = value;
            // Passes the same value on to the metrics component, so monitoring is switched on or
            // off as soon as the setting arrives rather than waiting for a later isMetric read.
            PKTempTableMetrics.getDefault().enableMetric(metric);
        });

        //dm是否启用表变量
        ConfigurationUtil.observeBoolean("db.temptable.dm_enable_table_variable", false, value -> {
            dmEnableTableVariable = value;
        });
        //oracle是否启用表变量
        ConfigurationUtil.observeBoolean("db.temptable.oracle_enable_table_variable", true, value -> {
            oracleEnableTableVariable = value;
        });

        //事务临时表最大数量，<=0时不启用事务临时表复用
        ConfigurationUtil.observeInteger("db.temptable.tx_temptable_maxsize", txTempTableMaxSize, value -> {
            // Any value of zero or less makes isTxTempTableReuse return false, whatever
            // txTempTableReuse holds.
            txTempTableMaxSize = value;
        });
        // Threshold used when cleaning transaction temp tables; it is stored as delivered, with no
        // sign correction.
        ConfigurationUtil.observeInteger("db.temptable.tx_temptable_clean_threshold", txTempTableCleanThreshold, value -> {
            txTempTableCleanThreshold = value;
        });

        // This flag alone does not enable reuse; see isTxTempTableReuse.
        ConfigurationUtil.observeBoolean("db.temptable.tx_temptable_reuse", txTempTableReuse, value -> {
            txTempTableReuse = value;
        });
        // Drop and truncate timeouts are stored as delivered, in seconds, and are read through
        // their own getters.
        ConfigurationUtil.observeInteger("db.temptable.drop_timeout_second", dropTimeoutSecond, value -> {
            dropTimeoutSecond = value;
        });
        ConfigurationUtil.observeInteger("db.temptable.truncate_timeout_second", truncateTimeoutSecond, value -> {
            truncateTimeoutSecond = value;
        });
        //分批批量插入时步进数
        ConfigurationUtil.observeInteger("db.temptable.batch_insert_count", batchInsertCount, value -> {
            // Math.abs turns a negative setting into a positive one; for example, -2000 becomes a
            // step of 2000 rows per batch.
            batchInsertCount = Math.abs(value);
        });
        //临时表回收计数
        ConfigurationUtil.observeInteger("db.temptable.clear_recycle_count", clearRecycleCount, value -> {
            // Also made non-negative; for example, -40 is stored as 40.
            clearRecycleCount = Math.abs(value);
        });

        //异步一次删除pk数量
        ConfigurationUtil.observeInteger("db.temptable.clear_batch_count", clearBatchCount, value -> {
            // Number of PKs removed per asynchronous clean pass; for example, -5000 is stored as
            // 5000.
            clearBatchCount = Math.abs(value);
        });

        //设置可支持的大字符串长度上限
        ConfigurationUtil.observeInteger("db.temptable.max_big_string_length", MAX_BIG_STRING_LENGTH, value -> {
            // Upper limit on the supported big string length, made non-negative;
            // getBigStringLength does not apply it.
            MAX_BIG_STRING_LENGTH = Math.abs(value);
        });

    }

    /**
     * Private so that no code outside this class can create another instance.
     */
    private PKTempTableConfig() {

    }

    /**
     * Fixed at class initialization, so a later change to the property has no effect.
     */
    public static int getReuseThreadCount() {
        return REUSE_THREAD_COUNT;
    }

    public static int getProduceThreadCount() {
        return PRODUCE_THREAD_COUNT;
    }

    /**
     * Reflects the latest value from the mysql_use_memory_engine observer, or from its default of
     * false.
     */
    public static boolean isMysqlUseMemoryEngine() {
        return mysqlUseMemoryEngine;
    }

    public static boolean isMysqlUseLoadInfile() {
        // Both conditions must hold. If the flag is true but DataSourceURLs does not allow local
        // infile, the result is false.
        return DataSourceURLs.isAllowLoadLocalInfile() && mysqlUseLoadInfile;
    }

    public static boolean isTempWithIndex() {
        return tempWithIndex;
    }

    public static int getTableSize() {
        return TABLE_SIZE;
    }

    public static int getBigStringLength() {
        // PKTempTableHints.get() may return null; in that case only the configured threshold is
        // used.
        final PKTempTableHint hint = PKTempTableHints.get();
        if (hint != null) {
            // The hint can only raise the threshold, never lower it. With a configured value of
            // 80, a hint of 200 gives 200, a hint of 50 gives 80, and no hint gives 80.
            return Math.max(hint.getBigStringLength(), BIG_STRING_LENGTH);
        }
        return BIG_STRING_LENGTH;
    }

    /**
     * Returns the raw configured threshold and ignores any hint; this differs from
     * getBigStringLength.
     */
    public static int getConfigurationBigStringLength() {
        return BIG_STRING_LENGTH;
    }

    public static boolean isAlwaysValid() {
        return alwaysValid;
    }

    public static int getTableUseTimeoutMinute() {
        // A zero or negative property falls back to 60 minutes; for example, a setting of 0 or -5
        // returns 60, and 30 returns 30.
        if (TABLE_USE_TIMEOUT_MINUTE <= 0) {
            return 60;
        }
        return TABLE_USE_TIMEOUT_MINUTE;
    }

    public static boolean isNewVersion() {
        return newVersion;
    }

    public static boolean isLogRunTimeException() {
        return logRunTimeException;
    }

    /**
     * Returned as parsed, with no fallback for zero or negative values, unlike
     * getTableUseTimeoutMinute.
     */
    public static int getTableClearTimeoutMinute() {
        return TABLE_CLEAR_TIMEOUT_MINUTE;
    }

    public static boolean isReuse() {
        return REUSE;
    }

    public static int getMaxTableSize() {
        return MAX_TABLE_SIZE;
    }

    public static boolean isMetric() {
        return metric;
    }

    public static int getBigStringTableSize() {
        return BIG_STRING_TABLE_SIZE;
    }

    /**
     * Reads and parses the property on every call, so a System.setProperty change takes effect at
     * once. A non-numeric value throws at call time, not at class initialization.
     */
    public static int getLogStackThreshold() {
        return Integer.parseInt(System.getProperty("db.temptable.log_stack_threshold", "0"));
    }

    /**
     * Boolean.getBoolean is true only when the property equals "true" ignoring case; an absent
     * property means false.
     */
    public static boolean isTableCreateWithPk() {
        return TABLE_CREATE_WITH_PK;
    }

    public static int getTxTempTableMaxSize() {
        return txTempTableMaxSize;
    }

    public static int getTxTempTableCleanThreshold() {
        return txTempTableCleanThreshold;
    }

    public static boolean isSqlServerUseBulk() {
        return sqlServerUseBulk;
    }

    public static boolean isPgUseCopyIn() {
        return pgUseCopyIn;
    }

    public static boolean isPgUseUnloggedTable() {
        return pgUseUnloggedTable;
    }

    public static boolean isTxTempTableReuse() {
        // Reuse needs both the flag and a positive maximum size; for example, flag true with a max
        // size of 0 gives false.
        return txTempTableReuse && getTxTempTableMaxSize() > 0;
    }

    public static void setMysqlUseLoadInfile(boolean mysqlUseLoadInfile) {
        // Overwrites the observed value; a later observer callback for the same key assigns the
        // field again and replaces this setting.
        PKTempTableConfig.mysqlUseLoadInfile = mysqlUseLoadInfile;
    }

    public static void setSqlServerUseBulk(boolean sqlServerUseBulk) {
        // Same precedence as setMysqlUseLoadInfile: the next observer callback wins over this
        // call.
        PKTempTableConfig.sqlServerUseBulk = sqlServerUseBulk;
    }

    public static int getDropTimeoutSecond() {
        return dropTimeoutSecond;
    }

    public static int getTruncateTimeoutSecond() {
        return truncateTimeoutSecond;
    }

    /**
     * Fixed at class initialization; the value is in minutes, unlike the drop and truncate
     * timeouts, which are in seconds.
     */
    public static int getDropRetryTimeoutMinute() {
        return DROP_RETRY_TIMEOUT_MINUTE;
    }

    /**
     * Defaults to true, because parseBoolean is applied to the default string "true" when the
     * property is absent.
     */
    public static boolean isMysqlUseDbDefaultCharset() {
        return MYSQL_USE_DB_DEFAULT_CHARSET;
    }

    /**
     * The charset and collate values come from system properties, with defaults utf8mb4 and
     * utf8mb4_unicode_ci.
     */
    public static String getMysqlTableCharset() {
        return MYSQL_TABLE_CHARSET;
    }

    public static String getMysqlTableCollate() {
        return MYSQL_TABLE_COLLATE;
    }

    public static int getPkStringLength() {
        // Enforces a minimum of 32; for example, a property of 20 returns 32, and 40 returns 40.
        if (PK_STRING_LENGTH < 32) {
            return 32;
        }
        return PK_STRING_LENGTH;
    }

    public static boolean isDmEnableTableVariable() {
        return dmEnableTableVariable;
    }

    public static boolean isLogReleaseStack() {
        return logReleaseStack;
    }

    /**
     * Always non-negative once an observer has delivered a value other than Integer.MIN_VALUE,
     * because of Math.abs in the callback.
     */
    public static int getBatchInsertCount() {
        return batchInsertCount;
    }

    /**
     * Schedule period for the clean service, parsed once; its default is 20, and the code here
     * gives no unit.
     */
    public static int getClearServiceSchedule() {
        return CLEAR_SERVICE_SCHEDULE;
    }

    /**
     * Thread count for the clean service, fixed at class initialization; the default is 2.
     */
    public static int getClearThreadCount() {
        return CLEAR_THREAD_COUNT;
    }

    public static int getClearRecycleCount() {
        return clearRecycleCount;
    }

    public static int getClearBatchCount() {
        return clearBatchCount;
    }

    /**
     * Starts at 1000 and follows the max_big_string_length observer after that.
     */
    public static int getMaxBigStringLength() {
        return MAX_BIG_STRING_LENGTH;
    }

    /**
     * Defaults to true, unlike the DM counterpart, which defaults to false.
     */
    public static boolean isOracleEnableTableVariable() {
        return oracleEnableTableVariable;
    }

    /**
     * Follows the db.temptable.yas.use_unlogged_table observer; the default is false.
     */
    public static boolean isYasUseNologging() {
        return yasUseNologging;
    }
}
