/*
 * Holds one database connection setup: address, credentials, database type, pool tuning values and
 * tenant, account and route identity. Each instance takes a number from a process-wide counter.
 * Instances come from data center account records (loadFromDataCenter, then findInDataCenter, then
 * fromDBInstance, with accounts cached per tenant and account) or from the of factories. A static
 * replacement list filled by __replaceDataCenter is checked before the data center records.
 * getSharingId and getDBShardedIdentity build lazily cached keys, which canSharing and
 * canSharingDB compare to decide whether two setups share connections or one database instance.
 */
package kd.bos.db.datasource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bundle.Resources;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.db.DBType;
import kd.bos.db.adaptation.DatabaseAdaptationFactorys;
import kd.bos.db.splittingread.SplittingReadConfig;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.ksql.CONSTANT;
import kd.bos.security.KDCallerInfo;
import kd.bos.security.KDReflection;
import kd.bos.security.PermissionManager;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 描述一个数据库连接配置（数据库的配置信息及连接池配置信息）
 */
public final class DBConfig {
    /**
     * oracle 是否要把连接配置成达梦
     */
    public static final String oracle_5236_as_dm = "oracle_5236_as_dm";
    /**
     * pg是否要配置成GS
     */
    public static final String pg_as_gs = "pg_as_gs";

    /**
     * pg是否要配置成GS100
     */
    public static final String pg_as_gs100 = "pg_as_gs100";
    
    /**
     * Global configuration keys that getMCDBInfo reads for the driver class and the encoded URL of
     * the MC connection.
     */
    private static final String MCDBDriverKey = "mcdbdriver_ksql";
    private static final String MCDBUrlKey = "mcdburl_ksql";
    /**
     * Entries added by __replaceDataCenter and searched by findInDataCenter before any data center
     * record; entries whose tenant and account are both null act as templates.
     */
    private static final List<DBConfig> replaceDBConfigList = new ArrayList<>();

    /**
     * Source of id; each construction that passes the security checks takes the next value,
     * starting at 1.
     */
    private static final AtomicInteger idSeq = new AtomicInteger();
    /**
     * 数据库中用户登陆后默认的工作模式
     */
    private String schema;

    /**
     * Schema创建后默认的工作模式
     */
    private String mode;

    /**
     * 数据库机器的ip地址
     */
    private String ip;

    /**
     * 数据库的端口
     */
    private int port;
    /**
     * 配置唯一id
     */
    private final int id;
    /**
     * 数据库的驱动类的类名
     */
    private String driver;
    /**
     * 数据库连接url
     */
    private String url;

    /**
     * 连接数据库的用户
     */
    private String user;

    /**
     * 连接数据库的密码
     */
    private String password;

    /**
     * 数据库的类型
     */
    private DBType dbType;

    /**
     * 连接池调优参数 KSQL PoolInitialSize
     */
    private int poolInitialSize = 2;

    /**
     * 连接池调优参数 KSQL PoolMaxIdle
     */
    private int poolMaxIdle = 1;

    /**
     * 连接池调优参数 KSQL PoolMinIdle
     */
    private int poolMinIdle = 1;

    /**
     * 连接池调优参数 KSQL PoolMaxActive
     */
    private int poolMaxActive = 100;

    /**
     * 连接池调优参数 KSQL PoolMaxWait
     */
    private int poolMaxWait = 60000;

    /**
     * 租户标识
     */
    private String tenantId;

    /**
     * 路由key
     */
    private String routeKey;

    /**
     * 账号表key
     */
    private String accountId;

    /**
     * 标识数据库实例是否只读
     */
    private boolean readOnly;


    /**
     * 相对负载比例
     */
    private int loadFactor = 0;

    /**
     * 是否集群
     */
    private boolean isCluster;

    /**
     * 集群url
     */
    private String clusterDbUrl;

    /**
     * 默认的连接属性
     */
    private Properties defaultProperties = new Properties();

    /**
     * Cached on the first getSharingId call and never recomputed afterwards; copyAs carries the
     * cached value over into copies.
     */
    private String sharingId = null;
    
    /**
     * Cached on the first getDBShardedIdentity call; copyAs does not copy it, so each copy
     * computes its own.
     */
    private String dbShardedIdentity = null;

    /**
     * The permission check runs first, and when security is enabled any caller identified as a
     * customer class is rejected, with stack frames inside DBConfig skipped. The id is taken only
     * after both checks pass, so a rejected construction uses no number.
     */
    public DBConfig() {
        PermissionManager.check();
        if (KDReflection.isEnableSecurity()) {
            KDCallerInfo caller = KDReflection.getCallerClassUntilNot(DBConfig.class);
            if (KDReflection.isCustomerClass(caller.getCallerClass())) {
                String msg = Resources.get("bos-dbengine", "DBConfig_0", "禁止创建DBConfig: ") + caller.getCallerClass().getName() + '#'
                        + KDReflection.getCallerMethodName(caller.getCallStackDepth());
                throw KDReflection.securityException(msg);
            }
        }
        this.id = idSeq.incrementAndGet();
    }

    public String getSchema() {
        return schema;
    }

    public String getMode() {
        return mode;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getDriver() {
        return driver;
    }

    public String getUrl() {
        return url;
    }

    public int getPoolMaxActive() {
        return poolMaxActive;
    }

    public int getPoolInitialSize() {
        return poolInitialSize;
    }

    public int getPoolMaxWait() {
        return poolMaxWait;
    }

    public int getPoolMaxIdle() {
        return poolMaxIdle;
    }

    public int getPoolMinIdle() {
        return poolMinIdle;
    }

    public String getTenantId() {
        return tenantId;
    }

    /**
     * Trims and lowercases the key so route matching ignores case and spaces; for example " Sys "
     * is stored as "sys".
     */
    void setRouteKey(String routeKey) {
        this.routeKey = (routeKey == null ? null : routeKey.trim().toLowerCase());
    }

    public String getRouteKey() {
        return routeKey;
    }

    public String getAccountId() {
        return accountId;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public int getLoadFactor() {
        return loadFactor;
    }

    /**
     * Unlike the other getters, the user and password getters require PermissionManager.check to
     * pass.
     */
    public String getUser() {
        PermissionManager.check();
        return user;
    }

    void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        PermissionManager.check();
        return password;
    }

    public String getClusterDbUrl() {
        return clusterDbUrl;
    }

    public boolean isCluster() {
        return isCluster;
    }

    /**
     * Returns the live Properties object, not a copy; copies made by copyAs share this same
     * object.
     */
    public Properties getDefaultProperties() {
        return defaultProperties;
    }

    public int getId() {
        return id;
    }

    public final String getSharingId() {
        if (sharingId == null) {
            int queryIndex = url.indexOf('?');
            String urlId;
            if (queryIndex == -1) {
                urlId = url;
            } else {
                urlId = url.substring(0, queryIndex);
            }
            sharingId = (tenantId + '#' + urlId + '#' + accountId).toLowerCase();
            if (dbType == DBType.Oracle || dbType == DBType.DM || dbType == DBType.GS100) {//数据库用户名作为连接key的一部分
                sharingId = sharingId + '#' + user.toLowerCase();
            } else if (schema != null && (dbType == DBType.PostgreSQL || dbType == DBType.GS || dbType == DBType.GaussDB || dbType == DBType.Gauss200 || dbType == DBType.Greenplum)) {
                sharingId = sharingId + '#' + schema.toLowerCase();
                if(CONSTANT.CONNECTION_SHARD && dbType == DBType.PostgreSQL && mode != null) {
                    sharingId = sharingId + '#' + mode.toLowerCase();
                }
                if (isCluster) {
                    if (readOnly) {
                        sharingId = sharingId + '#' + "readonly";
                    }
                }
            } 
            else if (dbType == DBType.HANA) {
                // HANA and ClickHouse add schema, mode and user without lowercasing them, and a
                // null field shows up as the text "null".
                sharingId = sharingId + '#' + schema + '#' + mode + '#' + user;
            }
            else if (dbType == DBType.ClickHouse) {
                sharingId = sharingId + '#' + schema + '#' + mode + '#' + user;
            }
        }
        return sharingId;
    }
    /**
     * 识别来源：URL#USER
     */
    private String getDBShardedIdentity() {
        if (dbShardedIdentity == null) {
            int queryIndex;
            if (dbType == DBType.MySQL) {// MySQL独立出database，会在url中带出database信息，不考虑参数中的database
                queryIndex = url.indexOf(schema);
            } else {
                queryIndex = url.indexOf('?');
            }
            if (queryIndex == -1) {
                this.dbShardedIdentity = url.toLowerCase();
            } else {
                this.dbShardedIdentity = url.substring(0, queryIndex).toLowerCase();
            }
            this.dbShardedIdentity = this.dbShardedIdentity + '#' + user.toLowerCase();
        }
        return this.dbShardedIdentity;
    }
    /**
     * 判断是否为同一个DB数据库实例，如是则可进行分库数据访问
     */
    public final boolean canSharingDB(DBConfig dbConfig) {
        // Matches on server address plus user only, so two MySQL setups that differ only in
        // database name count as the same instance here but not in canSharing.
        return getDBShardedIdentity().equals(dbConfig.getDBShardedIdentity());
    }

    public boolean canSharing(DBConfig conf) {
        return getSharingId().equals(conf.getSharingId());
    }

    public DBType getDBType() {
        return dbType;
    }

    @Override
    public String toString() {
        // Shows only the id and the URL, so the user and password are not printed.
        return id + "#" + url;
    }

    /**
     * A setup with both tenantId and accountId null counts as a template: findInDataCenter copies
     * it for any tenant and account.
     */
    private boolean isTemplate() {
        return accountId == null && tenantId == null;
    }

    private DBConfig copyAs(String tenantId, String accountId) {
        // Goes through the public constructor, so the copy passes the same permission and caller
        // checks and gets a new id.
        DBConfig ret = new DBConfig();
        ret.schema = schema;
        ret.mode = mode;
        ret.ip = ip;
        ret.port = port;
        ret.driver = driver;
        ret.url = url;
        ret.user = user;
        ret.password = password;
        ret.dbType = dbType;
        ret.poolInitialSize = poolInitialSize;
        ret.poolMaxIdle = poolMaxIdle;
        ret.poolMinIdle = poolMinIdle;
        ret.poolMaxActive = poolMaxActive;
        ret.poolMaxWait = poolMaxWait;
        ret.tenantId = tenantId;
        ret.routeKey = routeKey;
        ret.accountId = accountId;
        ret.readOnly = readOnly;
        ret.loadFactor = loadFactor;
        ret.isCluster = isCluster;
        ret.clusterDbUrl = clusterDbUrl;
        ret.defaultProperties = defaultProperties;
        // The cached sharing key is copied as it stands, so it is not rebuilt from the new
        // tenantId and accountId if the source had already computed it.
        ret.sharingId = sharingId;
        return ret;
    }

    /**
     * 从数据中心加载数据库配置信息
     * 
     * @param tenantId 租户id，不能为空
     * @param routeKey 路由key
     * @param accountId 帐套id，不能为空
     * @param useCache 是否使用缓存版本数据
     * @return 返回数据库配置信息
     * @throws IllegalArgumentException tenantId 或 accountId为空时抛出
     */
    public static List<DBConfig> loadFromDataCenter(String tenantId, String routeKey, String accountId, boolean useCache) {
        PermissionManager.check();
        if (tenantId == null || tenantId.trim().length() == 0) {
            throw new IllegalArgumentException(Resources.get("bos-dbengine", "DBConfig_1", "租户id不能为空。"));
        }

        if (accountId == null || accountId.trim().length() == 0) {
            throw new IllegalArgumentException(Resources.get("bos-dbengine", "DBConfig_2", "accountId不能为空。"));
        }

        try (TraceSpan ts = Tracer.create("datasource", "loadFromDataCenter")) {
            ts.addTag("tenantId", tenantId);
            ts.addTag("routeKey", routeKey);
            ts.addTag("accountId", accountId);

            // routeKey is not validated here, but it must be non-null because findInDataCenter
            // lowercases it.
            return findInDataCenter(tenantId, routeKey, accountId, useCache);
        }

    }

    /**
     * Accounts cached per lowercase "tenantId#accountId" key, shared by every lookup in the
     * process.
     */
    private static Map<String, Account> accountCacheMap = new ConcurrentHashMap<>();

    /**
     * The returned account must carry exactly the requested id (compared with case), or a
     * RuntimeException is thrown. A matching account is passed to SplittingReadConfig.turnAccount
     * before it is returned.
     */
    private static Account loadAccount(String tenantId, String accountId) {
        try (TraceSpan ts = Tracer.create("datasource", "loadAccount")) {
            Account account = AccountUtils.getCorrectAccount(accountId, tenantId);
            if (!accountId.equals(account.getAccountId())) {
                String msg = Resources.get("bos-dbengine", "DBConfig_3", "AccountID不匹配：查询=%1$s，返回=%2$s", accountId, account.getAccountId());
                throw new RuntimeException(msg);
            }
            SplittingReadConfig.turnAccount(account);
            return account;
        }
    }

    /**
     * Collects setups for one route key. Matching replacement entries win outright: if any match,
     * data center instances are not read. Otherwise each instance of the account whose trimmed
     * route key equals the requested one (ignoring case) is converted. The result may be empty.
     */
    private static List<DBConfig> findInDataCenter(String tenantId, String routeKey, String accountId, boolean useCache) {

        String accountCacheKey = (tenantId + '#' + accountId).toLowerCase();
        Account account;
        if (useCache) {
            account = accountCacheMap.get(accountCacheKey);
            if (account == null) {
                // The second lookup inside the lock means threads that both missed the cache do
                // not load the same account twice.
                synchronized (accountCacheMap) {
                    account = accountCacheMap.get(accountCacheKey);
                    if (account == null) {
                        account = loadAccount(tenantId, accountId);
                        accountCacheMap.put(accountCacheKey, account);
                    }
                }
            }
        } else {
            // Without the cache the account is always reloaded, and the fresh copy replaces any
            // cached one for later cached calls.
            account = loadAccount(tenantId, accountId);
            accountCacheMap.put(accountCacheKey, account);
        }

        List<DBConfig> ret = new ArrayList<>(8);
        String lrouteKey = routeKey.toLowerCase(Locale.ENGLISH);
        if (!replaceDBConfigList.isEmpty()) {
            for (DBConfig config : replaceDBConfigList) {
                // A route key of "*" matches every requested route. Other keys are already
                // lowercase because setRouteKey lowercases them.
                String curRouteKey = config.getRouteKey() == null ? "" : config.getRouteKey().trim();
                if ("*".equals(curRouteKey) || lrouteKey.equals(curRouteKey)) {
                    // Templates are copied with the requested tenant and account. Other entries
                    // are used only if both match exactly.
                    if (config.isTemplate()) {
                        config = config.copyAs(tenantId, accountId);
                    } else if (!tenantId.equals(config.getTenantId()) || !accountId.equals(config.getAccountId())) {
                        continue;
                    }
                    ret.add(config);
                }
            }
            if (!ret.isEmpty()) {
                return ret;
            }
        }
        for (DBInstance db : account.getDBInstanceList()) {
            String curRouteKey = (db.getRouteKey() == null ? "" : db.getRouteKey().trim());
            if (!lrouteKey.equals(curRouteKey.toLowerCase(Locale.ENGLISH)))
                continue;
            DBConfig dbc = fromDBInstance(db, tenantId, accountId);
            ret.add(dbc);
        }
        return ret;

    }

    /**
     * Turns a data center instance into a setup. The numeric type code picks the DBType, and
     * system properties can redirect some codes. For example, code "0" on port 5236 with
     * -Doracle_5236_as_dm=true becomes DM. Some types also take mode from the instance's schema
     * field. An unknown code throws a RuntimeException naming the code, tenant, account and route.
     */
    static DBConfig fromDBInstance(DBInstance db, String tenantId, String accountId) {
        DBConfig dbc = new DBConfig();
        dbc.readOnly = db.isReadOnly();
        dbc.setRouteKey((db.getRouteKey() == null ? "" : db.getRouteKey().trim()).toLowerCase());
        dbc.accountId = accountId;
        dbc.tenantId = tenantId;
        dbc.loadFactor = db.getLoadFactor();
        dbc.user = db.getDbuser();
        dbc.password = db.getDbpassword();
        dbc.schema = db.getDBInsatnce();
        dbc.ip = db.getDbip();
        // A port that is not numeric makes Integer.parseInt throw NumberFormatException.
        dbc.port = Integer.parseInt(db.getDbport());
        dbc.driver = "kd.bos.ksql.shell.Driver";
        dbc.isCluster = db.isCluster();
        dbc.clusterDbUrl = db.getClusterDbUrl();

        switch (db.getDbtype()) {
            case "0":
                if ((dbc.port == 5236 && Boolean.getBoolean(oracle_5236_as_dm))) {
                    dbc.dbType = DBType.DM;
                } else {
                    dbc.dbType = DBType.Oracle;
                }
                break;
            case "2":
                dbc.dbType = DBType.MySQL;
                break;
            case "1":
                // When both flags are set, code "1" becomes GS because pg_as_gs is tested first.
                // Only the plain PostgreSQL result gets a mode.
                if (Boolean.getBoolean(pg_as_gs)) {
                    dbc.dbType = DBType.GS;
                } else if (Boolean.getBoolean(pg_as_gs100)) {
                    dbc.dbType = DBType.GS100;
                } else {
                    dbc.dbType = DBType.PostgreSQL;
                    dbc.mode = db.getDbSchema();
                }
                break;
            case "6":
                dbc.dbType = DBType.SQLServer;
                break;
            case "3":
                dbc.dbType = DBType.DM;
                break;
            // For code "4", pg_as_gs100 wins over pg_as_gs. The second check after the branch sets
            // GS100 again whenever that flag is on.
            case "4":
                if (Boolean.getBoolean(pg_as_gs100)) {
                    dbc.dbType = DBType.GS100;
                } else if (Boolean.getBoolean(pg_as_gs)) {
                    dbc.dbType = DBType.GS;
                } else {
                    dbc.dbType = DBType.PostgreSQL;
                    dbc.mode = db.getDbSchema();
                }
                if (Boolean.getBoolean(pg_as_gs100)) {
                    dbc.dbType = DBType.GS100;
                }
                break;
            case "5":
                // Code "5" is GS100 unless pg_as_gs is set, in which case it becomes GS.
                dbc.dbType = DBType.GS100;
                if (Boolean.getBoolean(pg_as_gs)) {
                    dbc.dbType = DBType.GS;
                }
                break;
            case "103":
                dbc.dbType = DBType.Gauss200;
                break;
            case "101":
                dbc.dbType = DBType.HANA;
                dbc.mode = db.getDbSchema();
                break;
            case "14":
                dbc.dbType = DBType.GaussDB;
                break;
            case "15":
                dbc.dbType = DBType.KingBase;
                break;
            case "16":
                dbc.dbType = DBType.Vastbase;
                break;
            case "105":
                dbc.dbType = DBType.ClickHouse;
                dbc.mode = db.getDbSchema();
                break;
            case "104":
                dbc.dbType = DBType.Greenplum;
                dbc.mode = db.getDbSchema();
                break;
            case "17":
                dbc.dbType = DBType.TDSQL;
                break;
            case "18":
                dbc.dbType = DBType.Gbase;
                break;
            case "19":
                dbc.dbType = DBType.TiDB;
                break;
            case "20":
                dbc.dbType = DBType.YasDB;
                break;
            case "21":
                dbc.dbType = DBType.OceanBase_Oracle;
                break;
            default:
                String msg = Resources.get("bos-dbengine", "DBConfig_5", "数据中心实例的数据库类型不正确：") + db.getDbtype() + ", tenantId=" + tenantId
                        + ", accountId=" + accountId + ", routeKey=" + db.getRouteKey();
                throw new RuntimeException(msg);
        }
        // mode goes into the URL only for PostgreSQL with CONNECTION_SHARD on, and for single-host
        // HANA and Greenplum. Cluster setups build the URL from clusterDbUrl instead of ip and
        // port.
        if (dbc.isCluster) {
            if (CONSTANT.CONNECTION_SHARD && dbc.dbType == DBType.PostgreSQL) {
                dbc.url = DataSourceURLs.genClusterUrl(dbc.dbType, dbc.clusterDbUrl, dbc.schema, dbc.mode);
            } else {
                dbc.url = DataSourceURLs.genClusterUrl(dbc.dbType, dbc.clusterDbUrl, dbc.schema);
            }
        } else {
            if(CONSTANT.CONNECTION_SHARD && dbc.dbType == DBType.PostgreSQL) {
                dbc.url = DataSourceURLs.genURL(dbc.dbType, dbc.ip, dbc.port, dbc.schema, dbc.mode);
            }else if(dbc.dbType == DBType.HANA || dbc.dbType == DBType.Greenplum) {
                dbc.url = DataSourceURLs.genURL(dbc.dbType, dbc.ip, dbc.port, dbc.schema, dbc.mode);
            }
            else {
                dbc.url = DataSourceURLs.genURL(dbc.dbType, dbc.ip, dbc.port, dbc.schema);
            }
        }
        // Connection properties from the instance are added to any that are already present.
        dbc.defaultProperties.putAll(db.getDefaultProperties());
        // For PostgreSQL and GaussDB the URL built above is replaced by the one from the
        // adaptation factory's URL creator for that type.
        if (dbc.getDBType() == DBType.PostgreSQL || dbc.getDBType() == DBType.GaussDB) {
            dbc.url = DatabaseAdaptationFactorys.getFactory().getDataSourceURLCreator(dbc.getDBType()).createConnectionURL(db);
        }
        return dbc;
    }

    /**
     * Only driver and url are filled; every other field keeps its default value. The URL is stored
     * encoded in configuration and decoded here.
     */
    private static DBConfig getMCDBInfo() {
        PermissionManager.check();
        DBConfig dbInfo = new DBConfig();

        dbInfo.driver = ConfigurationFactory.getGlobalConfiguration()
                .getProperty(MCDBDriverKey);

        String url = ConfigurationFactory.getGlobalConfiguration()
                .getProperty(MCDBUrlKey);

        dbInfo.url = Encrypters.decode(url);

        return dbInfo;
    }

    /**
     * Loads the driver class by name and opens one JDBC connection directly through DriverManager,
     * with no pool. The caller owns the connection and must close it.
     */
    public static Connection getMCConnection() throws Exception {
        PermissionManager.check();
        DBConfig mcDBInfo = getMCDBInfo();
        Class.forName(mcDBInfo.driver);
        return DriverManager.getConnection(mcDBInfo.url);
    }

    static DBConfig of(String tenantId, String accountId, String routeKey, DBType dbType, String ip, int port, String db, String schema, String user,
            String pwd, Properties dataSourceProperties, int loadFactor, boolean readOnly) {
        // Fixes isCluster to false and clusterDbUrl to null.
        return of(tenantId, accountId, routeKey, dbType, ip, port, db, schema, user, pwd, dataSourceProperties, loadFactor, readOnly, false, null);
    }

    static DBConfig of(String tenantId, String accountId, String routeKey, DBType dbType, String ip, int port, String db, String user, String pwd,
            Properties dataSourceProperties, int loadFactor, boolean readOnly) {
        // Like the overload above but with a null mode.
        return of(tenantId, accountId, routeKey, dbType, ip, port, db, null, user, pwd, dataSourceProperties, loadFactor, readOnly, false, null);
    }

    /**
     * Parameter db goes into the schema field and parameter schema into mode. mode is not used
     * when the URL is built. The early readOnly and loadFactor values are overwritten by the
     * arguments at the end.
     */
    static DBConfig of(String tenantId, String accountId, String routeKey, DBType dbType, String ip, int port, String db, String schema, String user,
            String pwd, Properties dataSourceProperties, int loadFactor, boolean readOnly, boolean isCluster, String clusterDbUrl) {
        DBConfig dbc = new DBConfig();
        dbc.readOnly = false;
        dbc.setRouteKey(routeKey);
        dbc.accountId = accountId;
        dbc.tenantId = tenantId;
        dbc.loadFactor = 1;
        dbc.user = user;
        dbc.password = pwd;
        dbc.schema = db;
        dbc.mode = schema;
        dbc.ip = ip;
        dbc.port = port;
        dbc.driver = "kd.bos.ksql.shell.Driver";
        dbc.dbType = dbType;
        dbc.url = isCluster ? DataSourceURLs.genClusterUrl(dbc.dbType, clusterDbUrl, dbc.schema) : DataSourceURLs.genURL(dbc.dbType, dbc.ip,
                dbc.port, dbc.schema);
        if (dataSourceProperties != null) {
            dbc.defaultProperties.putAll(dataSourceProperties);
        }
        dbc.loadFactor = loadFactor;
        dbc.readOnly = readOnly;
        return dbc;
    }

    /**
     * When security is enabled, rejects callers identified as customer classes, with stack frames
     * in DataSourceInfo and InitCustomDataSource skipped. Entries are appended to those already
     * held and stay for the life of the process.
     */
    static void __replaceDataCenter(List<DBConfig> list) {
        // 禁止客户代码替换数据中心的数据源配置
        if (KDReflection.isEnableSecurity()) {
            KDCallerInfo caller = KDReflection.getCallerClassUntilNot(DataSourceInfo.class, InitCustomDataSource.class);
            if (KDReflection.isCustomerClass(caller.getCallerClass())) {
                String msg = Resources.get("bos-dbengine", "DBConfig_6", "禁止自定义数据源: ") + caller.getCallerClass().getName() + '#'
                        + KDReflection.getCallerMethodName(caller.getCallStackDepth());
                throw KDReflection.securityException(msg);
            }
        }
        replaceDBConfigList.addAll(list);
    }

}
