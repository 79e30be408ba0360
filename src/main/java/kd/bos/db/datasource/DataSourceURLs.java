/*
 * Builds JDBC connection URLs for the supported DBType values. Each URL starts with a
 * "jdbc:ksql:<driver class>:dbtype=<name>:" prefix, followed by the driver's own URL. genURL and
 * genClusterUrl first build a base URL in genURL0, either from a host and port or from a
 * comma-separated cluster address list, and then add query parameters through appendURL.
 * Parameters come from three sources: system-property strings filtered through per-type key
 * whitelists, cluster defaults, and hard-coded per-type defaults. appendURL never replaces a key
 * that is already present, so the order of the appendURL calls sets precedence and earlier sources
 * win. Every setting in the static fields is read from system properties once, at class load.
 */
package kd.bos.db.datasource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

import kd.bos.bundle.Resources;
import kd.bos.db.DBType;
import kd.bos.util.StringUtils;

public class DataSourceURLs {
	/**
	 * Read once at class load and defaults to true, so the MySQL driver is used unless the
	 * property is "false", in which case isUseMariaDbDriver returns true.
	 */
	private static boolean useMysqlDbDriver = Boolean.parseBoolean(System.getProperty("datasource.mysql", "true"));

	/**
	 * Only the value "5" selects the alternate TiDB driver in genURL0; any other value, including
	 * the default "8", produces the MySQL driver URL.
	 */
	private static String TIDB_JDBC_DRIVER_VERSION = System.getProperty("db.tidb.jdbc_driver_version", "8");

	/**
	 * Chooses the allowLoadLocalInfile value written by the MySQL and TiDB default parameter
	 * strings; the TDSQL defaults always use true.
	 */
	private static final boolean allowLoadLocalInfile = Boolean
			.parseBoolean(System.getProperty("db.mysql.url.allowLoadLocalInfile", "true"));

	/**
	 * Used twice in the DM cluster URL: as the host part and as the parameter name whose value is
	 * the bracketed address list.
	 */
	public static final String dmClusterServerName = System.getProperty("db.dm.cluster.serverName", "dmrw");

	/**
	 * Raw "k=v&k=v" strings from properties; getAppendURL passes each one through its type's
	 * whitelist, so keys outside the whitelist are dropped.
	 */
	private static final String MYSQL_URL_APPEND = System.getProperty("db.mysql.url.append", "");

	private static final String PG_URL_APPEND = System.getProperty("db.pg.url.append", "");

	private static final String ORACLE_URL_APPEND = System.getProperty("db.oracle.url.append", "");

	private static final String SQLSERVER_URL_APPEND = System.getProperty("db.sqlserver.url.append", "");

	private static final String DM_URL_APPEND = System.getProperty("db.dm.url.append", "");
	private static final boolean dmUsePrepareOptimize = Boolean
			.parseBoolean(System.getProperty("db.dm.url.prepareOptimize", "false"));
	private static final boolean dmUseLog = Boolean.parseBoolean(System.getProperty("db.dm.url.useLog", "false"));
	/**
	 * The log directory falls back to the JVM temp directory; getDefaultDMSqlAppendURL adds log
	 * settings only when dmUseLog is set and this value is non-empty.
	 */
	private static final String dmLogDir = System.getProperty("db.dm.url.logDir", System.getProperty("java.io.tmpdir"));
	private static final String dmLogLever = System.getProperty("db.dm.url.logLevel", "all");

	/**
	 * When true (the default), the SQLServer URL gets encrypt=false and
	 * trustServerCertificate=true in its ';' form rather than as query parameters.
	 */
	public static final boolean sqlServerUnusedTLS = Boolean
			.parseBoolean(System.getProperty("db.sqlserver.url.unusedTLS", "true"));

	/**
	 * Key whitelists; getAppendURL0 keeps a property-supplied parameter only if its key is in the
	 * matching set.
	 */
	private static final Set<String> MYSQL_APPEND_WHITE_LIST = new CopyOnWriteArraySet<>();

	private static final Set<String> PG_APPEND_WHITE_LIST = new CopyOnWriteArraySet<>();

	private static final Set<String> ORACLE_APPEND_WHITE_LIST = new CopyOnWriteArraySet<>();

	private static final Set<String> SQLSERVER_APPEND_WHITE_LIST = new CopyOnWriteArraySet<>();

	private static final Set<String> DM_APPEND_WHITE_LIST = new CopyOnWriteArraySet<>();

	/**
	 * Cluster parameter defaults, filtered by the cluster whitelists that the static block below
	 * fills.
	 */
	private static final String DM_CLUSTER_URL_APPEND = System.getProperty("db.dm.cluster.url.append",
			"rwSeparate=0&rwPercent=0&login_mode=1");

	private static final String PG_CLUSTER_URL_APPEND = System.getProperty("db.pg.cluster.url.append",
			"targetServerType=primary");

	private static final String GAUSSDB_CLUSTER_URL_APPEND = System.getProperty("db.gaussdb.cluster.url.append",
			"targetServerType=master");

	private static final Set<String> DM_CLUSTER_APPEND_WHITE_LIST = new CopyOnWriteArraySet<>();

	private static final Set<String> PG_CLUSTER_APPEND_WHITE_LIST = new CopyOnWriteArraySet<>();

	private static final Set<String> GAUSSDB_CLUSTER_APPEND_WHITE_LIST = new CopyOnWriteArraySet<>();
	/**
	 * Gates the cursor-fetch defaults that getDefaultAppendURL gives the PostgreSQL family.
	 */
	private static boolean pgUseCursorFetch = true;
	static {
		DataSourceURLs.MYSQL_APPEND_WHITE_LIST.add("disableMariaDbDriver");
		DataSourceURLs.MYSQL_APPEND_WHITE_LIST.add("rewriteBatchedStatements");

		// Key lists are split on commas without trimming, so a space around a key becomes part of
		// it and that key will then never match.
		String dmClusterWriteListKeys = System.getProperty("db.dm.cluster.url.writeListKeys",
				"rwSeparate,rwPercent,login_mode");
		// The length check matters because splitting an empty string yields one empty key, which
		// would otherwise enter the whitelist.
		if (dmClusterWriteListKeys.length() > 0) {
			DM_CLUSTER_APPEND_WHITE_LIST.addAll(Arrays.asList(dmClusterWriteListKeys.split(",")));
		}

		String pgClusterWriteListKeys = System.getProperty("db.pg.cluster.url.writeListKeys", "targetServerType");
		if (pgClusterWriteListKeys.length() > 0) {
			PG_CLUSTER_APPEND_WHITE_LIST.addAll(Arrays.asList(pgClusterWriteListKeys.split(",")));
		}
		String gsClusterWriteListKeys = System.getProperty("db.gaussdb.cluster.url.writeListKeys", "targetServerType");
		if (gsClusterWriteListKeys.length() > 0) {
			GAUSSDB_CLUSTER_APPEND_WHITE_LIST.addAll(Arrays.asList(gsClusterWriteListKeys.split(",")));
		}
	}

	public static boolean isPgUseCursorFetch() {
		return pgUseCursorFetch;
	}

	public static boolean isUseMariaDbDriver() { return !useMysqlDbDriver; }

	public static String getTiDBJDBCDriverVersion() {
		return TIDB_JDBC_DRIVER_VERSION;
	}

	public static boolean isTiDBUseDriver5(){
		return "5".equals(getTiDBJDBCDriverVersion());
	}

	public static boolean isAllowLoadLocalInfile(){
		return allowLoadLocalInfile;
	}

	/**
	 * The call order sets precedence: whitelisted property parameters are appended before the type
	 * defaults. For example, db.mysql.url.append="rewriteBatchedStatements=false" keeps false, and
	 * the default rewriteBatchedStatements=true is then skipped.
	 */
	public static String genURL(DBType dbType, String ip, int port, String db) {
		String url = genURL0(dbType, ip, port, db, false, null);
		url = appendURL(url, getAppendURL(dbType));
		url = appendURL(url, getDefaultAppendURL(dbType));
		return url;
	}

	/**
	 * Returns the base URL with no extra parameters beyond those some types embed directly (DM,
	 * SQLServer, HANA, Greenplum). When isCluster is true, dbUrl holds "host:port,host:port";
	 * types with no cluster branch ignore it and use ip and port.
	 */
	private static String genURL0(DBType dbType, String ip, int port, String db, boolean isCluster, String dbUrl) {
		switch (dbType) {
		case Oracle:
			if (isCluster) {
				StringBuilder sb = new StringBuilder();
				sb.append(
						"jdbc:ksql:oracle.jdbc.driver.OracleDriver:dbtype=oracle10:jdbc:oracle:thin:@(DESCRIPTION=(ENABLE=BROKEN)(LOAD_BALANCE=on)(FAILOVER=on)(ADDRESS_LIST=");
				// Each entry must have the form "host:port"; an entry with no colon throws
				// ArrayIndexOutOfBoundsException at ipPort[1]. For example, "h1:1521,h2:1521"
				// produces two ADDRESS elements inside ADDRESS_LIST.
				String[] allIpPort = dbUrl.split(",");
				for (String singleIpPort : allIpPort) {
					String[] ipPort = singleIpPort.split(":");
					sb.append("(ADDRESS=(PROTOCOL=tcp)(HOST=").append(ipPort[0]).append(")(PORT=").append(ipPort[1])
							.append("))");
				}
				sb.append(")(CONNECT_DATA=(SERVICE_NAME=").append(db).append(")))");
				return sb.toString();
			} else {
				return "jdbc:ksql:oracle.jdbc.driver.OracleDriver:dbtype=oracle10:jdbc:oracle:thin:@" + ip + ":" + port
						+ "/" + db;
			}
		case MySQL:
			String url;
			if (isUseMariaDbDriver()) {
				// The MariaDB form takes the cluster list as-is, in place of host:port.
				url = "jdbc:ksql:org.mariadb.jdbc.Driver:dbtype=mysql:jdbc:mariadb://" + (isCluster ? dbUrl : ip + ":" + port) + "/" + db;
			} else {
				if (isCluster) {
					url = "jdbc:ksql:com.mysql.cj.jdbc.Driver:dbtype=mysql:jdbc:mysql://" + dbUrl + "/" + db;
				} else {
					url = "jdbc:ksql:com.mysql.cj.jdbc.Driver:dbtype=mysql:jdbc:mysql://" + ip + ":" + port + "/" + db;
				}
			}
			return url;
		case Gbase:
			if (isCluster) {
				return "jdbc:ksql:org.gbase.Driver:dbtype=gbase:jdbc:gbase://" + dbUrl + "/" + db;
			} else {
				return "jdbc:ksql:org.gbase.Driver:dbtype=gbase:jdbc:gbase://" + ip + ":" + port + "/" + db;
			}
		case PostgreSQL:
			if (isCluster) {
				return "jdbc:ksql:org.postgresql.Driver:dbtype=postgresql:jdbc:postgresql://" + dbUrl + "/" + db;
			} else {
				return "jdbc:ksql:org.postgresql.Driver:dbtype=postgresql:jdbc:postgresql://" + ip + ":" + port + "/"
						+ db;
			}
		case GS:
			return "jdbc:ksql:org.postgresql.Driver:dbtype=gs:jdbc:postgresql://" + ip + ":" + port + "/" + db;
		case GS100:
			return "jdbc:ksql:com.huawei.gauss.jdbc.ZenithDriver:dbtype=gs100:jdbc:zenith:@" + ip + ":" + port;
		case GaussDB:
			if (isCluster) {
				return "jdbc:ksql:com.huawei.opengauss.jdbc.Driver:dbtype=gaussdb:jdbc:opengauss://" + dbUrl + "/"
						+ db;
			} else {
				return "jdbc:ksql:com.huawei.opengauss.jdbc.Driver:dbtype=gaussdb:jdbc:opengauss://" + ip + ":" + port
						+ "/" + db;
			}
		case Gauss200:
			if (isCluster) {
				return "jdbc:ksql:com.huawei.gauss200.jdbc.Driver:dbtype=gauss200:jdbc:gaussdb://" + dbUrl + "/" + db;
			} else {
				return "jdbc:ksql:com.huawei.gauss200.jdbc.Driver:dbtype=gauss200:jdbc:gaussdb://" + ip + ":" + port
						+ "/" + db;
			}
		case DM:
			if (isCluster) {
				// The DM cluster form names the server group and its address list but leaves out
				// the db argument.
				return "jdbc:ksql:dm.jdbc.driver.DmDriver:dbtype=dm:jdbc:dm://" + dmClusterServerName + "?"
						+ dmClusterServerName + "=(" + dbUrl + ")";
			} else {
				// Standalone DM puts schema and compatibleMode into the base URL; later appends
				// cannot override them, because appendURL skips keys that already exist.
				return "jdbc:ksql:dm.jdbc.driver.DmDriver:dbtype=dm:jdbc:dm://" + ip + ":" + port + "/" + db
						+ "?schema=" + db + "&compatibleMode=oracle";
			}
		case SQLServer:
			return "jdbc:ksql:com.microsoft.sqlserver.jdbc.SQLServerDriver:dbtype=sqlserver:jdbc:sqlserver://" + ip
					+ ":" + port + ";DatabaseName=" + db
					+ (sqlServerUnusedTLS ? ";encrypt=false;trustServerCertificate=true" : "");
		case KingBase:
			return "jdbc:ksql:com.kingbase8.Driver:dbtype=kingbase:jdbc:kingbase8://" + ip + ":" + port + "/" + db;
		case Vastbase:
			return "jdbc:ksql:cn.com.vastbase.Driver:dbtype=vastbase:jdbc:vastbase://" + ip + ":" + port + "/" + db;
		case TDSQL:
			if (isCluster) {
				return "jdbc:ksql:com.tencentcloud.tdsql.mysql.cj.jdbc.Driver:dbtype=tdsql:jdbc:tdsql-mysql:loadbalance://" + dbUrl + "/"
						+ db;
			} else {
				return "jdbc:ksql:com.tencentcloud.tdsql.mysql.cj.jdbc.Driver:dbtype=tdsql:jdbc:tdsql-mysql://" + ip + ":" + port + "/"
						+ db;
			}
		case TiDB:
			if (isTiDBUseDriver5()) {
				return "jdbc:ksql:com.kingdee.tidb.mysql.jdbc.Driver:dbtype=tidb:jdbc:tidb-mysql://" + ip + ":" + port
						+ "/" + db;
			} else {
				return "jdbc:ksql:com.mysql.cj.jdbc.Driver:dbtype=tidb:jdbc:mysql://" + ip + ":" + port + "/" + db;
			}
		case YasDB:
			if (isCluster) {
				return "jdbc:ksql:com.yashandb.jdbc.Driver:dbtype=yasdb:jdbc:yasdb://" + dbUrl + "/" + db;
			} else {
				return "jdbc:ksql:com.yashandb.jdbc.Driver:dbtype=yasdb:jdbc:yasdb://" + ip + ":" + port + "/" + db;
			}
		case OceanBase_Oracle:
			if (isCluster) {
				return "jdbc:ksql:com.oceanbase.jdbc.Driver:dbtype=oceanbase_oracle:jdbc:oceanbase://" + dbUrl + "/"
						+ db;
			} else {
				return "jdbc:ksql:com.oceanbase.jdbc.Driver:dbtype=oceanbase_oracle:jdbc:oceanbase://" + ip + ":" + port
						+ "/" + db;
			}
		case HANA:
			return "jdbc:ksql:com.sap.db.jdbc.Driver:dbtype=hana:jdbc:sap://" + ip + ":" + port + "/?databaseName="
					+ db;
		case Greenplum:
			if (isCluster) {
				return "jdbc:ksql:com.pivotal.jdbc.GreenplumDriver:dbtype=greenplum:jdbc:pivotal:greenplum://" + dbUrl
						+ ";;DatabaseName=" + db;
			} else {
				return "jdbc:ksql:com.pivotal.jdbc.GreenplumDriver:dbtype=greenplum:jdbc:pivotal:greenplum://" + ip + ":"
						+ port + ";;DatabaseName=" + db;
			}
		case ClickHouse:
			return "jdbc:ksql:com.clickhouse.jdbc.ClickHouseDriver:dbtype=clickhouse:jdbc:clickhouse://" + ip + ":" + port + "/" + db;
		default:
			// Unsupported types fail with a localized message that includes the arguments, using
			// the built-in text when no resource is found.
			String msg =
					Resources.get("bos-dbengine", "DataSourceURLs_0", "[数据中心实例]不支持的数据库类型：") + dbType
							+ ", ip=" + ip + ", port=" + port + ", db=" + db;
			throw new RuntimeException(msg);
		}
	}


	/**
	 * Parses any query after the first '?' into the set of existing keys and appends only keys
	 * that are new, so the first source to set a key wins. For example, "jdbc:...//h:3306/d?a=1"
	 * with {a=2,b=3} gives "...?a=1&b=3".
	 */
	public static String appendURL(String url, Map<String, String> appendMap) {
		// 查看是否包含参数
		int p = url.indexOf('?');
		Map<String, String> existsMap;
		if (p != -1) {
			// 已经存在参数设置
			existsMap = toMap(url.substring(p + 1));
		} else {
			existsMap = new HashMap<>();
		}
		StringBuilder sb = new StringBuilder(url);
		// URLs whose options use ';' (SQLServer, Greenplum) contain no '?', so added parameters
		// open a new '?' section after them.
		char link = p == -1 ? '?' : '&';
		for (Entry<String, String> entry : appendMap.entrySet()) {
			String key = entry.getKey();
			if (!existsMap.containsKey(key)) {
				// 添加至
				sb.append(link).append(key).append('=').append(entry.getValue());
				// After the first append the separator must be '&', even when the URL started
				// without a '?'.
				link = '&';
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the full genURL result, then adds currentSchema, or for Greenplum a
	 * ';initializationString' that sets search_path. The second getAppendURL pass adds nothing
	 * new, because genURL already appended those keys.
	 */
	public static String genURL(DBType dbType, String ip, int port, String db, String schema) {
		String url = genURL(dbType, ip, port, db);
		url = appendURL(url, getAppendURL(dbType));
		Map<String, String> append = new HashMap<>(8);
		if (DBType.Greenplum == dbType) {
			// Greenplum's schema is written straight into the ';' section, so the empty map passed
			// to appendURL below leaves the URL unchanged.
			url = url + ";initializationString=set search_path to " + schema;
		} else {
			append.put("currentSchema", schema);
		}
		url = appendURL(url, append);
		return url;
	}

	public static String appendURL(String url, String appendURL) {
		return appendURL(url, toMap(appendURL));
	}

	/**
	 * Strips one leading '&' or '?', splits on '&', and splits each pair at its first '=', so
	 * "a=b=c" maps a to "b=c". Pairs without '=' or ending in '=' are dropped, a repeated key
	 * keeps its last value, and an empty string gives an empty map. The TreeMap sorts keys, which
	 * fixes the order in which appendURL writes them.
	 */
	private static Map<String, String> toMap(String appendURL) {
		if (appendURL.startsWith("&") || appendURL.startsWith("?")) {
			appendURL = appendURL.substring(1);
		}
		Map<String, String> map = new TreeMap<>();
		String[] ps = appendURL.split("&");
		for (String s : ps) {
			int eq = s.indexOf('=');
			if (eq != -1 && eq != s.length() - 1) {
				map.put(s.substring(0, eq), s.substring(eq + 1));
			}
		}
		return map;
	}

	/**
	 * Hard-coded defaults per type; any type not listed gets an empty map. PostgreSQL, KingBase,
	 * GaussDB and Vastbase share the cursor-fetch defaults.
	 */
	public static Map<String, String> getDefaultAppendURL(DBType dbType) {
		if (dbType == DBType.MySQL) {
			return toMap(getDefaultMySqlAppendURL());
		} else if (dbType == DBType.DM) {
			return toMap(getDefaultDMSqlAppendURL());
		} else if (dbType == DBType.PostgreSQL || dbType == DBType.KingBase || dbType == DBType.GaussDB
				|| dbType == DBType.Vastbase) {
			if (pgUseCursorFetch) {
				return toMap(getDefaultPostgreSqlAppendURL());
			}
			return new HashMap<>();
		} else if (dbType == DBType.TDSQL) {
			return toMap(getDefaultTDSqlAppendURL());
		} else if (dbType == DBType.TiDB) {
			return toMap(getDefaultTiDBAppendURL());
		} else if(dbType == DBType.Gbase) {
			return toMap(getDefaultGbaseppendURL());
		} else if (dbType == DBType.OceanBase_Oracle) {
			return toMap(getDefaultOBSqlAppendURL());
		} else if (dbType == DBType.ClickHouse) {
			return toMap(getDefaultClickHouseAppendURL());
		}
		return new HashMap<>();
	}

	/**
	 * Only MySQL, PostgreSQL, Oracle, SQLServer and DM read an append property; every other type
	 * gets an empty map.
	 */
	public static Map<String, String> getAppendURL(DBType dbType) {
		if (dbType == DBType.MySQL) {
			return getAppendURL0(MYSQL_URL_APPEND, MYSQL_APPEND_WHITE_LIST);
		}
		if (dbType == DBType.PostgreSQL) {
			return getAppendURL0(PG_URL_APPEND, PG_APPEND_WHITE_LIST);
		}
		if (dbType == DBType.Oracle) {
			return getAppendURL0(ORACLE_URL_APPEND, ORACLE_APPEND_WHITE_LIST);
		}
		if (dbType == DBType.SQLServer) {
			return getAppendURL0(SQLSERVER_URL_APPEND, SQLSERVER_APPEND_WHITE_LIST);
		}
		if (dbType == DBType.DM) {
			return getAppendURL0(DM_URL_APPEND, DM_APPEND_WHITE_LIST);
		}
		return new HashMap<>();
	}

	/**
	 * Only DM, PostgreSQL and GaussDB have cluster parameters; genClusterUrl applies these instead
	 * of getAppendURL.
	 */
	public static Map<String, String> getClusterAppendURL(DBType dbType) {
		if (dbType == DBType.DM) {
			return getAppendURL0(DM_CLUSTER_URL_APPEND, DM_CLUSTER_APPEND_WHITE_LIST);
		}
		if (dbType == DBType.PostgreSQL) {
			return getAppendURL0(PG_CLUSTER_URL_APPEND, PG_CLUSTER_APPEND_WHITE_LIST);
		}
		if (dbType == DBType.GaussDB) {
			return getAppendURL0(GAUSSDB_CLUSTER_URL_APPEND, GAUSSDB_CLUSTER_APPEND_WHITE_LIST);
		}
		return new HashMap<>();
	}

	/**
	 * Returns a new map holding only whitelisted keys. For example,
	 * "rewriteBatchedStatements=false&foo=1" checked against the MySQL list keeps only
	 * rewriteBatchedStatements.
	 */
	private static Map<String, String> getAppendURL0(String url, Set<String> whiteList) {
		Map<String, String> map = toMap(url);
		Map<String, String> allow = new HashMap<>(map.size());
		for (Entry<String, String> entry : map.entrySet()) {
			if (whiteList.contains(entry.getKey())) {
				allow.put(entry.getKey(), entry.getValue());
			}
		}
		return allow;
	}

	/**
	 * serverTimezone is read from its property on every call, unlike the class-level settings. The
	 * result joins common, the allowLoadLocalInfile flag and the fetch settings, in that order.
	 */
	public static String getDefaultMySqlAppendURL() {
		String serverTimezone = System.getProperty("mysql.serverTimezone", "Asia/Shanghai");
		String common =
				"serverTimezone=" + serverTimezone + "&zeroDateTimeBehavior=round&useUnicode=true&characterEncoding=UTF-8&rewriteBatchedStatements=true";

		String fetch =
				"&allowMultiQueries=true&defaultFetchSize=1000&useCursorFetch=true&useServerPrepStmts=true&cachePrepStmts=false&prepStmtCacheSize=5&prepStmtCacheSqlLimit=4096";
		String batch = "&useServerPrepStmts=false&useCompression=true";
		String allowLoadLocalInfileUrl = "&allowLoadLocalInfile=true";
		if(!allowLoadLocalInfile){
			allowLoadLocalInfileUrl = "&allowLoadLocalInfile=false";
		}
		return common + allowLoadLocalInfileUrl + fetch;
	}
	public static String getDefaultTDSqlAppendURL() {
		return "allowMultiQueries=true&allowLoadLocalInfile=true";
	}
	/**
	 * Same assembly as the MySQL defaults, with fewer settings: common, then the local-infile
	 * flag, then the statement options.
	 */
	public static String getDefaultTiDBAppendURL() {
		String common =
				"zeroDateTimeBehavior=round";

		String allowLoadLocalInfileUrl = "&allowLoadLocalInfile=true";
		if(!allowLoadLocalInfile){
			allowLoadLocalInfileUrl = "&allowLoadLocalInfile=false";
		}
		String fetch =
				"&allowMultiQueries=true&rewriteBatchedStatements=true&useServerPrepStmts=true";
		return common + allowLoadLocalInfileUrl + fetch;
	}

	public static String getDefaultGbaseppendURL() {
		return "batchMode=off&useCursorFetch=true&defaultRowFetchSize=5000";
	}

	/**
	 * With prepareOptimize off and logging on, the string starts with '&', which toMap strips so
	 * the pairs still parse. With both options off it returns "", which becomes an empty map.
	 */
	public static String getDefaultDMSqlAppendURL() {
		StringBuilder ret = new StringBuilder();
		if (dmUsePrepareOptimize) {
			ret.append("prepareOptimize=true");
		}
		if (dmUseLog && StringUtils.isNotEmpty(dmLogDir)) {
			ret.append("&logLevel=").append(dmLogLever).append("&logDir=").append(dmLogDir);
		}
		return ret.toString();
	}

	public static String getDefaultPostgreSqlAppendURL() {
		return "useCursorFetch=true&defaultRowFetchSize=5000";
	}
	public static String getDefaultClickHouseAppendURL() {
		//单位为毫秒
		return "socket_timeout=600000";
	}

	/**
	 * Adds currentSchema after the cluster URL. For MySQL the three-argument form has already
	 * appended the defaults, so the second append only adds keys that are still absent.
	 */
	public static String genClusterUrl(DBType dbType, String clusterDbUrl, String db, String schema) {
		String url = genClusterUrl(dbType, clusterDbUrl, db);
		Map<String, String> append = new HashMap<>(8);
		append.put("currentSchema", schema);
		url = appendURL(url, append);
		if (dbType == DBType.MySQL) {
			url = appendURL(url, getDefaultAppendURL(dbType));
		}
		return url;
	}

	/**
	 * Passes null for ip and -1 for port, so only types with a cluster branch in genURL0 use the
	 * address list. Cluster parameters go first; only MySQL also gets type defaults here.
	 */
	public static String genClusterUrl(DBType dbType, String clusterDbUrl, String db) {
		String url = genURL0(dbType, null, -1, db, true, clusterDbUrl);
		url = appendURL(url, getClusterAppendURL(dbType));
		if (dbType == DBType.MySQL) {
			url = appendURL(url, getDefaultAppendURL(dbType));
		}
		return url;
	}

	/**
	 * OceanBase_Oracle defaults, which genURL applies through getDefaultAppendURL but
	 * genClusterUrl does not.
	 */
	public static String getDefaultOBSqlAppendURL() {
		return "pool=true&useBulkStmts=true&rewriteBatchedStatements=true&useServerPrepStmts=true&usePieceData=true&useCursorFetch=true&defaultFetchSize=1000";
	}
}
