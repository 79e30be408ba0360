// Stand-in for the sharding engine's configuration: holds the settings and components the host registers.
package kd.bos.xdb;

import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import kd.bos.xdb.ext.KSQLTransfer;
import kd.bos.xdb.id.IDGenner;
import kd.bos.xdb.sharding.config.DefaultShardingConfigProvider;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.sql.ShardingSQLCacheFactory;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableManagerFactory;
import kd.bos.xdb.util.Closeable;

public final class XDBConfig {

    private static final XDBConfig instance = new XDBConfig();

    private static final String PARAM_USE_OPENGAUSS_FILLER = "xdb.param.useOpenGaussFiller";

    private static volatile TableManagerFactory tableManagerFactory;
    private static volatile ShardingSQLCacheFactory shardingSQLCacheFactory;
    private static volatile ShardingConfigProvider shardingConfigProvider = new DefaultShardingConfigProvider();
    private static volatile Supplier<XDBExternal> externalFactory;
    private static volatile Function<String, Closeable> dlock;
    private static volatile IDGenner idGenner;
    private static volatile BooleanSupplier xdbEnable;
    private static volatile IntSupplier governTimeout;

    private volatile int queryTimeoutSeconds = 300;
    private volatile int queryFetchSize = 5000;
    private volatile boolean enableSharding;
    private volatile boolean shardingSameGroupTable;
    private volatile boolean devMode;
    private volatile boolean pkSeg;
    private volatile int modMax;
    private volatile boolean enableLogShardingSQL;
    private volatile boolean enableLogNoShardingSQL;
    private volatile boolean enableLogStat;
    private volatile int singleParallelSize;
    private volatile boolean forceParallelConn;
    private volatile boolean enableParallelExecute;
    private volatile boolean useKSQL;
    private volatile KSQLTransfer kSqlTransfer;
    private volatile boolean spaceAsEmptyString;

    private XDBConfig() {
    }

    public static XDBConfig get() {
        return instance;
    }

    public static void setup(TableManagerFactory tmf, ShardingSQLCacheFactory sscf, ShardingConfigProvider scp,
            Object unused, Supplier<XDBExternal> externalFactory) {
        XDBConfig.tableManagerFactory = tmf;
        XDBConfig.shardingSQLCacheFactory = sscf;
        XDBConfig.shardingConfigProvider = scp;
        XDBConfig.externalFactory = externalFactory;
    }

    public static void setupDLock(Function<String, Closeable> dlock) {
        XDBConfig.dlock = dlock;
    }

    public static void setupIDGenner(IDGenner idGenner) {
        XDBConfig.idGenner = idGenner;
    }

    public static void setupXDBEnable(BooleanSupplier xdbEnable) {
        XDBConfig.xdbEnable = xdbEnable;
    }

    public static void setupGovernTimeout(IntSupplier governTimeout) {
        XDBConfig.governTimeout = governTimeout;
    }

    public static boolean isXDBEnabled() {
        BooleanSupplier s = xdbEnable;
        return s != null && s.getAsBoolean();
    }

    public static ShardingConfigProvider getShardingConfigProvider() {
        return shardingConfigProvider;
    }

    public static TableManager getTableManager() {
        return tableManagerFactory.getTableManager();
    }

    /** Seconds the host's request governance still allows; unlimited before it registers. */
    public static int getGovernTimeout() {
        IntSupplier s = governTimeout;
        return s == null ? Integer.MAX_VALUE : s.getAsInt();
    }

    public static boolean paramUseOpenGaussFiller() {
        return Boolean.getBoolean(PARAM_USE_OPENGAUSS_FILLER);
    }

    public int getQueryTimeoutSeconds() {
        return queryTimeoutSeconds;
    }

    public void setQueryTimeoutSeconds(int queryTimeoutSeconds) {
        this.queryTimeoutSeconds = queryTimeoutSeconds;
    }

    public int getQueryFetchSize() {
        return queryFetchSize;
    }

    public void setQueryFetchSize(int queryFetchSize) {
        this.queryFetchSize = queryFetchSize;
    }

    public void setEnableSharding(boolean enableSharding) {
        this.enableSharding = enableSharding;
    }

    public void setShardingSameGroupTable(boolean shardingSameGroupTable) {
        this.shardingSameGroupTable = shardingSameGroupTable;
    }

    public boolean isDevMode() {
        return devMode;
    }

    public void setDevMode(boolean devMode) {
        this.devMode = devMode;
    }

    public void setPkSeg(boolean pkSeg) {
        this.pkSeg = pkSeg;
    }

    public void setModMax(int modMax) {
        this.modMax = modMax;
    }

    public void setEnableLogShardingSQL(boolean enableLogShardingSQL) {
        this.enableLogShardingSQL = enableLogShardingSQL;
    }

    public void setEnableLogNoShardingSQL(boolean enableLogNoShardingSQL) {
        this.enableLogNoShardingSQL = enableLogNoShardingSQL;
    }

    public void setEnableLogStat(boolean enableLogStat) {
        this.enableLogStat = enableLogStat;
    }

    public void setSingleParallelSize(int singleParallelSize) {
        this.singleParallelSize = singleParallelSize;
    }

    public void setForceParallelConn(boolean forceParallelConn) {
        this.forceParallelConn = forceParallelConn;
    }

    public void setEnableParallelExecute(boolean enableParallelExecute) {
        this.enableParallelExecute = enableParallelExecute;
    }

    public void setUseKSQL(boolean useKSQL) {
        this.useKSQL = useKSQL;
    }

    public KSQLTransfer getKSqlTransfer() {
        return kSqlTransfer;
    }

    public void setKSqlTransfer(KSQLTransfer kSqlTransfer) {
        this.kSqlTransfer = kSqlTransfer;
    }

    public void setSpaceAsEmptyString(boolean spaceAsEmptyString) {
        this.spaceAsEmptyString = spaceAsEmptyString;
    }
}
