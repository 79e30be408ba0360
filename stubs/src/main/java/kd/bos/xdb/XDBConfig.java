// Stand-in for the sharding engine's configuration: keeps the settings and components the host registers that the
// engine stand-in reads; the others are accepted and not kept.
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
    private static volatile ShardingConfigProvider shardingConfigProvider = new DefaultShardingConfigProvider();
    private static volatile BooleanSupplier xdbEnable;
    private static volatile IntSupplier governTimeout;

    private volatile int queryTimeoutSeconds = 300;
    private volatile int queryFetchSize = 5000;
    private volatile boolean devMode;
    private volatile KSQLTransfer kSqlTransfer;

    private XDBConfig() {
    }

    public static XDBConfig get() {
        return instance;
    }

    public static void setup(TableManagerFactory tmf, ShardingSQLCacheFactory sscf, ShardingConfigProvider scp,
            Object unused, Supplier<XDBExternal> externalFactory) {
        XDBConfig.tableManagerFactory = tmf;
        XDBConfig.shardingConfigProvider = scp;
    }

    public static void setupDLock(Function<String, Closeable> dlock) {
    }

    public static void setupIDGenner(IDGenner idGenner) {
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
    }

    public void setShardingSameGroupTable(boolean shardingSameGroupTable) {
    }

    public boolean isDevMode() {
        return devMode;
    }

    public void setDevMode(boolean devMode) {
        this.devMode = devMode;
    }

    public void setPkSeg(boolean pkSeg) {
    }

    public void setModMax(int modMax) {
    }

    public void setEnableLogShardingSQL(boolean enableLogShardingSQL) {
    }

    public void setEnableLogNoShardingSQL(boolean enableLogNoShardingSQL) {
    }

    public void setEnableLogStat(boolean enableLogStat) {
    }

    public void setSingleParallelSize(int singleParallelSize) {
    }

    public void setForceParallelConn(boolean forceParallelConn) {
    }

    public void setEnableParallelExecute(boolean enableParallelExecute) {
    }

    public void setUseKSQL(boolean useKSQL) {
    }

    public KSQLTransfer getKSqlTransfer() {
        return kSqlTransfer;
    }

    public void setKSqlTransfer(KSQLTransfer kSqlTransfer) {
        this.kSqlTransfer = kSqlTransfer;
    }

    public void setSpaceAsEmptyString(boolean spaceAsEmptyString) {
    }
}
