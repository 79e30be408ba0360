/*
 * Provides static access to one shared DataSourceManager. Every public method first calls
 * PermissionManager.check(), and most then delegate to the manager or to the route group it
 * returns for a tenant, route key and account. The class initializer registers pool gauges, runs
 * custom data source setup and, under a ZK config center, starts the password watcher.
 * getDBConfigs merges writable configs with read-only configs that pass the blinking wait check,
 * and reads extension-registered configs when connection sharding is on.
 * getAllDBInstanceDataSource builds one JDBC URL and credential row per distinct host and port
 * across every account of the current environment.
 */
package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.db.DBType;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.blinking.BlinkingAWait;
import kd.bos.db.blinking.BlinkingAWaitFactory;
import kd.bos.db.extension.DBExtensionsRegister;
import kd.bos.db.tx.TX;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.ksql.CONSTANT;
import kd.bos.metric.MetricSystem;
import kd.bos.security.PermissionManager;

/**
 * DataSourceFactory
 *
 */
public final class DataSourceFactory {

	public static final String datasource_trace_name = "datasource";
	public static final String datasource_audit_name = "datasource";
	public static final String datasource_type = "datasource.type";
	public static final String datasource_mariadb = "datasource.mariadb";
	public static final String DATA_SOURCE_MYSQL = "datasource.mysql";
	public static final String datasource_metric_connection_threadstack = "datasource.metric.connection.threadstack";
    
    public static final String datasource_config = "datasource.config";

    /**
     * Single manager shared by every call in this JVM; its initializer sits above the static
     * block, so it already exists when that block runs.
     */
    private static DataSourceManager dsm = new DataSourceManager();
    
    static {

    	// Failures here are swallowed so class initialization still finishes; an exception
    	// escaping a static initializer would make this class unusable for the rest of the JVM's
    	// life.
    	try {
	    	MetricSystem.registerGauge("kd.metrics.datasource.ActiveConnectionCount", ()->{
	    		// Each gauge read recomputes totals across all pools on demand rather than caching
	    		// a value.
	    		return dsm.statTotalPoolStatus().getActive();
	    	});
    	
	    	MetricSystem.registerGauge("kd.metrics.datasource.MaxConnectionTotal", ()->{
	    		return dsm.statTotalPoolStatus().getMaxTotal();
	    	});
    	}catch(Throwable t) {
    		// metrics are optional
    	}
    	
    	// Unlike the watcher below, this runs for every config-center type.
    	InitCustomDataSource.init();
    	// The password watch observes the config-center keys, so it runs in that form only.
    	if ("ZK".equalsIgnoreCase(System.getProperty("mc.type"))) {
    		PWDChangedWatcher.startWatch();
    	}
    }

    /**
     * 注册数据源, 只注册一次
     *
     */
    public static void registDataSourceIfNotExists(String routeKey, DBType dbType,
            String ip, int port, String db,
            String user, String pwd, Properties props) {
        PermissionManager.check();
        // Tenant and account are taken from the current request context before delegating to the
        // full overload.
        RequestContextInfo rci = RequestContextInfo.get();
        registDataSourceIfNotExists(rci.getTenantId(), rci.getAccountId(), routeKey, dbType, ip, port, db, user,
                pwd, props);
    }

    /**
     * 注册数据源, 只注册一次
     *
     */
    public static void registDataSourceIfNotExists(String tenantId, String accountId,
            String routeKey, DBType dbType, String ip,
            int port, String db, String user, String pwd,
            Properties dataSourceProperties) {
        PermissionManager.check();
        dsm.registDataSourceIfNotExists(tenantId, accountId, routeKey, dbType, ip, port, db,
                user, pwd, dataSourceProperties);
    }

    /**
     *
     * @return DataSourceInfo, must close it after use.
     */
    public static DataSourceInfo getDataSource(String tenantId, String routeKey, String accountId, boolean readOnly) {
        PermissionManager.check();
        // The group picks a writable or read-only data source; closing the returned holder lowers
        // its sharing count.
        return dsm.getGroup(tenantId, routeKey, accountId).serve(readOnly);
    }

    /**
     * Return whether a read db is online.
     */
    public static boolean isReadOnlyDBAvailable(String tenantId, String routeKey, String accountId) {
        PermissionManager.check();
        return dsm.getGroup(tenantId, routeKey, accountId).isReadOnlyDBAvailable();
    }

    public static String getSharedRouteKey(String tenantId, String routeKey, String accountId) {
        PermissionManager.check();
        return dsm.getSharedRouteKey(tenantId, routeKey, accountId);
    }

    public static void destoryDataSource(String tenantId, String routeKey, String accountId) {
        PermissionManager.check();
        dsm.destoryGroup(tenantId, routeKey, accountId);
    }

    public static List<DBConfig> getReadOnlyDBConfigs(String tenantId, String routeKey, String accountId) {
        PermissionManager.check();
        return dsm.getGroup(tenantId, routeKey, accountId).getReadOnlyDBConfigs();
    }

    public static DBConfig getDBConfig(String tenantId, String routeKey, String accountId) {
        PermissionManager.check();
        // The writable config is read from the holder that serve(false) returns.
        return dsm.getGroup(tenantId, routeKey, accountId).serve(false).getDBConfig();
    }

    /**
     * Collects the writable config plus the read-only configs that are up to date for the given tables.
     */
    public static Set<DBConfig> getDBConfigs(String tenantId, String routeKey, String accountId, String... useTables) {
        PermissionManager.check();
        // Collects writable configs first and may then add read-only ones; the set removes
        // duplicate configs.
        Set<DBConfig> set = new HashSet<DBConfig>(3);
        if (CONSTANT.CONNECTION_SHARD) {
            List<DBConfig> dbConfigs = DBExtensionsRegister.getDBConfigs(tenantId, routeKey, accountId, false);
        for (DBConfig dbConfig : dbConfigs) {
            // Only these types take part in sharded collection, and only their writable configs
            // are added here; read-only ones are handled further down.
            if (dbConfig.getDBType() == DBType.MySQL || dbConfig.getDBType() == DBType.PostgreSQL
                    || dbConfig.getDBType() == DBType.TDSQL || dbConfig.getDBType() == DBType.TiDB
                    || dbConfig.getDBType() == DBType.GaussDB) {
                    if (!dbConfig.isReadOnly()) {
                    set.add(dbConfig);
                }
            } else {
                // Any other type drops everything gathered so far and falls back to the group's
                // single writable config; for a list of a writable MySQL config followed by an
                // Oracle config, the MySQL entry is added, then cleared, leaving just the group
                // config.
                set.clear();
                set.add(getDBConfig(tenantId, routeKey, accountId));
                break;
            }
        }
        } else {
            set.add(getDBConfig(tenantId, routeKey, accountId));
        }
		// Read-only configs are considered only when the transaction layer allows querying these
		// tables on a read-only database.
		if (TX.__canQueryOnReadOnlyDB(tenantId, routeKey, accountId, useTables)) {
            List<DBConfig> readOnlyDbConfigs = getReadOnlyDBConfigs(tenantId, routeKey, accountId);
            if (CONSTANT.CONNECTION_SHARD) {
                // In shard mode the list is rebuilt from the extension register; this type list
                // has no GaussDB, so a GaussDB config falls back to the group's read-only list.
                readOnlyDbConfigs.clear();
                List<DBConfig> dbConfigs = DBExtensionsRegister.getDBConfigs(tenantId, routeKey, accountId, false);
                for (DBConfig dbConfig : dbConfigs) {
                    if (dbConfig.getDBType() == DBType.MySQL || dbConfig.getDBType() == DBType.PostgreSQL
                            || dbConfig.getDBType() == DBType.TDSQL || dbConfig.getDBType() == DBType.TiDB) {
            	if (dbConfig.isReadOnly()) {
                            readOnlyDbConfigs.add(dbConfig);
            	}
                    } else {
                        readOnlyDbConfigs = getReadOnlyDBConfigs(tenantId, routeKey, accountId);
                        break;
                    }
                }
            }
			// With no read-only candidates, the result holds only the writable configs found
			// above.
			if (!readOnlyDbConfigs.isEmpty()) {
            // Repeated table names collapse to one entry.
            Set<String> tableSet = new HashSet<String>(useTables.length);
            for (String table : useTables) {
                tableSet.add(table);
            }
            BlinkingAWait ba = BlinkingAWaitFactory.getBlinkingAWaitor();
            for (DBConfig conf : readOnlyDbConfigs) {
                // A read-only config is added only when isLastAt returns true for the full table
                // set; others are left out of the result.
                if (ba.isLastAt(conf, tableSet)) {
                    set.add(conf);
                }
            }
        }
		}
            
        return set;
    }

    public static DataSourceInfo getSplittingReadDataSourceInfo(Set<DBConfig> dbConfigSet) {
        PermissionManager.check();
        return dsm.getSplittingReadDataSourceInfo(dbConfigSet);
    }

    public static String dumpStatus(boolean withDetail) {
        PermissionManager.check();
        return dsm.dumpStatus(withDetail);
    }

    public static Map<String, Object> dumpStatusMap(boolean withDetail) {
        PermissionManager.check();
        return dsm.dumpStatusMap(withDetail);
    }

    public static Map<String, Map<String, Object>> dumpDetailStatus() {
        PermissionManager.check();
        return dsm.dumpDetailStatus();
    }

    /**
     * Package-private access for this package, with no permission check.
     */
    static DataSourceManager getDataSourceManager() {
        return dsm;
    }

    public static List<String[]> getAllDBInstanceDataSource() {
        PermissionManager.check();
        // Keys are "ip:port" strings; the account met first claims an instance, so its tenant,
        // account and route key go into the row.
        Set<String> instanceContain = new HashSet<>();
        List<String[]> result = new ArrayList<String[]>();
        for (Account account : AccountUtils.getAllAccountsOfCurrentEnv()) {
            for (DBInstance dbInstance : account.getDBInstanceList()) {
            	
                // If two accounts list the same host and port, only the first produces a row and
                // the second is skipped.
                if (!instanceContain.contains(dbInstance.getDbip() + ':' + dbInstance.getDbport())) {
                    instanceContain.add(dbInstance.getDbip() + ':' + dbInstance.getDbport());
					DBType dbType = null;
					// The type code is trimmed before matching; the flags below are read with
					// Boolean.getBoolean, which is true only when the system property equals
					// "true", ignoring case.
					switch (dbInstance.getDbtype().trim()) {
                        case "0":// Oracle
                            // A non-numeric port makes parseInt throw NumberFormatException and
                            // ends the whole listing.
                            if ((Integer.parseInt(dbInstance.getDbport()) == 5236)
                                    && (Boolean.getBoolean("oracle_5236_as_dm"))) {
								dbType = DBType.DM;
							} else {
								dbType = DBType.Oracle;
							}
							break;
                        // Maps to GS100 unless pg_as_gs is set, which turns it into GS.
                        case "5":// GS100
							dbType = DBType.GS100;
							if (Boolean.getBoolean("pg_as_gs")) {
								dbType = DBType.GS;
							}
							break;
                        case "14":// GaussDB
							dbType = DBType.GaussDB;
							break;
                        case "15":// KingBase
							dbType = DBType.KingBase;
							break;
                        case "16":// Vastbase
                        	dbType = DBType.Vastbase;
                            break;
                        case "17":// TDSQL
                            	dbType = DBType.TDSQL;
                                break;
						case "18":// Gbase
							dbType = DBType.Gbase;
							break;
                        case "19":// TiDB
							dbType = DBType.TiDB;
							break;
                        case "20":// YASDB
							dbType = DBType.YasDB;
							break;
                        case "21":// Oceanbase 
                            	dbType = DBType.OceanBase_Oracle;
                                break;
                        // pg_as_gs is checked first, so with both flags set this code yields GS.
                        case "1":// PostgreSQL
							if (Boolean.getBoolean("pg_as_gs")) {
								dbType = DBType.GS;
							} else if (Boolean.getBoolean("pg_as_gs100")) {
								dbType = DBType.GS100;
							} else {
								dbType = DBType.PostgreSQL;
							}
							break;
                        case "2":// MySQL
							dbType = DBType.MySQL;
							break;
                        case "3":// DM
							dbType = DBType.DM;
							break;
                        // Here pg_as_gs100 is checked first, so with both flags set this code
                        // yields GS100.
                        case "4":
							if (Boolean.getBoolean("pg_as_gs100")) {
								dbType = DBType.GS100;
							} else if (Boolean.getBoolean("pg_as_gs")) {
								dbType = DBType.GS;
							} else {
                                dbType = DBType.PostgreSQL;
                            }
                            if (Boolean.getBoolean("pg_as_gs100")) {
                                dbType = DBType.GS100;
                            }
                            break;
                        case "6":// SQLServer
                            dbType = DBType.SQLServer;
                            break;
                        case "101":// HANA
                            dbType = DBType.HANA;
                            break;
                        case "103":// Gauss200
                            dbType = DBType.Gauss200;
                            break;
                        case "104"://GreenPlum
                            dbType = DBType.Greenplum;
                            break;
                        case "105"://ClickHouse
                            dbType = DBType.ClickHouse;
                            break;
                    }
                    // An unmatched code throws, so the caller gets no rows at all, not even those
                    // already built.
                    if (dbType == null) {
                        throw new UnsupportedOperationException(
                                "Parse dbType fail,unknown dbType : " + dbInstance.getDbtype());
                    }
                    String url;
                    // Cluster instances build their URL from the cluster URL, so their port is
                    // never parsed.
                    if (dbInstance.isCluster()) {
                        url = DataSourceURLs.genClusterUrl(dbType, dbInstance.getClusterDbUrl(),
                                dbInstance.getDBInsatnce());
                    } else {
                        url = DataSourceURLs.genURL(dbType, dbInstance.getDbip(), Integer.parseInt(dbInstance.getDbport()),
                                dbInstance.getDBInsatnce());
                    }
                    // Row layout is url, user, password, tenantId, accountId, routeKey.
                    result.add(new String[] { url, dbInstance.getDbuser(), dbInstance.getDbpassword(), account.getTenantId(),
                            account.getAccountId(), dbInstance.getRouteKey() });
                }
            }
        }
        return result;
    }
}
