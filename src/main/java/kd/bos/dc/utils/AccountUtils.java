/*
 * Keeps per-process caches of tenants and their accounts, and turns an account's database instance
 * into JDBC connection properties. A tenant's accounts are loaded from the configuration-center
 * service. When a configured data source exists, each account's instances are then overlaid, route
 * key by route key, with configured ones, and the result is cached in a concurrent map keyed by
 * tenant ID. Lookups by account ID, domain, default flag or eid read that cache, and a tenant is
 * reloaded once when an account is missing. A tenant listener registered at class load keeps both
 * caches and the data sources in step with account additions and removals. Many public methods
 * call PermissionManager.check() first.
 */
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.bundle.Resources;
import kd.bos.db.DBType;
import kd.bos.db.datasource.ConfiguredDataSource;
import kd.bos.db.datasource.ConfiguredDataSources;
import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.url.DcUrlServiceManager;
import kd.bos.dc.url.UrlServiceInterface;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.instance.Instance;
import kd.bos.ksql.CONSTANT;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.security.PermissionManager;
import kd.bos.tenant.TenantInfo;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import kd.bos.util.StringUtils;

public class AccountUtils {

	private static Log logger = LogFactory.getLog(AccountUtils.class);

	/**
	 * Maps a tenant ID to that tenant's account list. getAllAccounts fills entries lazily and
	 * updateAccountList replaces them whole, while removeAccounts edits a cached list in place.
	 */
	private static Map<String, List<Account>> datacenerMap = new ConcurrentHashMap<>();

	/**
	 * Replaced as a whole, never changed in place, so a list handed out earlier stays as it was.
	 */
	private static volatile List<TenantInfo> allTenantList = new ArrayList<>();

	/**
	 * Resolves a tenant's domain URL for matching accounts by docDomain; getDomainUrl fetches the
	 * default service again if this is null.
	 */
	private static UrlServiceInterface urlService = DcUrlServiceManager.getDefaultService();

	static {
		// The listener acts on additions only when system property mc.type equals ZK, ignoring
		// case. The steps run in a fixed order: refresh tenants, reload the account cache, then
		// build data sources from the accounts just cached. An exception is logged, and a
		// failing step skips the steps after it.
		TenantListenerManager.addTenantListener(new TenantListener() {

			@Override
			public void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo) {
				try {
					String typeString = System.getProperty("mc.type");
					// An unset property gives null, which the literal-first comparison treats as
					// no match, so nothing is updated.
					if ("ZK".equalsIgnoreCase(typeString)) {
						updateTenant(tenantListenerInfo);
						// updateAccountList bypasses the computeIfAbsent cache, so getAllAccounts
						// in the next step sees the reloaded list with the new accounts.
						updateAccountList(tenantListenerInfo.getTenantnumber());
						initialAllDatasourceOfTenant(tenantListenerInfo.getTenantnumber());
					}
				} catch (Exception e) {
					logger.error("added accounts of tenant " + tenantListenerInfo.getTenantnumber() + " failed: "
							+ e.getMessage(), e);
				}
			}

			private void initialAllDatasourceOfTenant(String tenantId) {
				// updateAccountList has just filled this tenant's entry, so this returns that list
				// without another service call, after the permission check.
				List<Account> accountList = getAllAccounts(tenantId);
				if (accountList != null) {
					for (Account currentAccount : accountList) {
						// Throws for an account without a usable default instance; that account is
						// logged and the remaining accounts still get theirs.
						try {
							MCDBUtil.initalDataSource(currentAccount, getTenantDBInfo(currentAccount));
						} catch (Exception e) {
							logger.error("datasource of account " + currentAccount.getAccountId() + " failed: "
									+ e.getMessage(), e);
						}
					}
				}
			}

			@Override
			public void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo) {
				// Removal does not check mc.type, unlike addition.
				removeAccounts(tenantListenerInfo);
			}
		});

	}

	/**
	 * Loads a tenant's accounts from the service, then changes the accounts in that same list in
	 * place before returning it for caching.
	 */
	private static List<Account> getAllAccountListInner(String tenantId) {
		// 从配置中心获取
		List<Account> accountList = LoginMCService.create().getAllAccounts(tenantId);
		// 从配置源获取
		ConfiguredDataSource configuredDataSource = ConfiguredDataSources.createConfiguredDataSource();
		// With no configured data source the service list is returned as it came.
		if (configuredDataSource.hasConfiguredDataSource()) {
			for (Account account : accountList) {
				// An account with no configured counterpart keeps the instances the service gave
				// it.
				Account configuredAccount = configuredDataSource.getExtendAccount(tenantId, account.getAccountId());
				if (configuredAccount != null) {
					mergeConfiguredAccount(account, configuredAccount);
				}
			}
		}
		return accountList;
	}

	/**
	 * Overlays configured instances onto the account, grouped by route key. For a route key on
	 * both sides, configured read-write instances replace all of the account's read-write ones,
	 * and configured read-only instances replace all its read-only ones. A kind missing from the
	 * configuration leaves that kind untouched. Example: the account has key A with rw1 and ro1,
	 * and the configuration has A with rw2 and rw3; A becomes ro1, rw2.
	 */
	private static void mergeConfiguredAccount(Account account, Account configuredAccount) {
		// An empty or null configured list leaves the account exactly as loaded.
		if (configuredAccount.getDBInstanceList() == null || configuredAccount.getDBInstanceList().isEmpty()) {
			return;
		}
		Map<String, List<DBInstance>> instanceMap = expandDBInstance(account);
		Map<String, List<DBInstance>> configuredInstanceMap = expandDBInstance(configuredAccount);
		// entry.getValue() is a list built by expandDBInstance, so the removals and additions
		// below change only this grouping; the account's list is rebuilt from it at the end.
		for (Map.Entry<String, List<DBInstance>> entry : instanceMap.entrySet()) {
			List<DBInstance> configuredDBInstanceList = configuredInstanceMap.get(entry.getKey());
			if (configuredDBInstanceList == null || configuredDBInstanceList.isEmpty()) {
				continue;
			}
			List<DBInstance> readwriteList = configuredDBInstanceList.stream().filter(i -> !i.isReadOnly())
					.collect(Collectors.toList());
			List<DBInstance> readonlyList = configuredDBInstanceList.stream().filter(DBInstance::isReadOnly)
					.collect(Collectors.toList());
			List<DBInstance> source = entry.getValue();
			if (!readwriteList.isEmpty()) {
				List<DBInstance> removeList = source.stream().filter(i -> !i.isReadOnly()).collect(Collectors.toList());
				source.removeAll(removeList);
			}
			if (!readonlyList.isEmpty()) {
				List<DBInstance> removeList = source.stream().filter(DBInstance::isReadOnly)
						.collect(Collectors.toList());
				source.removeAll(removeList);
			}
			if (!readwriteList.isEmpty()) {
				// Only the first configured read-write instance is added, so a route key ends up
				// with at most one configured read-write instance.
				source.add(readwriteList.get(0));
			}
			if (!readonlyList.isEmpty()) {
				source.addAll(readonlyList);
			}
		}
		// Route keys that only the configuration has are added with all their instances,
		// read-write and read-only alike.
		for (Map.Entry<String, List<DBInstance>> entry : configuredInstanceMap.entrySet()) {
			if (!instanceMap.containsKey(entry.getKey())) {
				instanceMap.put(entry.getKey(), entry.getValue());
			}
		}
		// The rebuilt list follows HashMap iteration order, so instances from different route keys
		// can come out in a different order than they were loaded.
		List<DBInstance> instanceList = new ArrayList<>(128);
		for (List<DBInstance> value : instanceMap.values()) {
			instanceList.addAll(value);
		}
		account.setDBInstanceList(instanceList);
	}

	/**
	 * Groups instances by route key and keeps their list order within each key; a null route key
	 * forms its own group, since HashMap allows one null key. It reads getDBInstanceList without a
	 * null check, so the account's list must be set.
	 */
	private static Map<String, List<DBInstance>> expandDBInstance(Account account) {
		HashMap<String, List<DBInstance>> instanceMap = new HashMap<>(account.getDBInstanceList().size());
		for (DBInstance dbInstance : account.getDBInstanceList()) {
			List<DBInstance> list = instanceMap.computeIfAbsent(dbInstance.getRouteKey(), k -> new ArrayList<>());
			list.add(dbInstance);
		}
		return instanceMap;
	}

	/**
	 * Holds the Account.class lock shared with updateTenant and updateAccountList. Nothing happens
	 * when the tenant has no cache entry.
	 */
	private static void removeAccounts(TenantListenerInfo tenantListenerInfo) {
		synchronized (Account.class) {
			List<Account> oldList = datacenerMap.get(tenantListenerInfo.getTenantnumber());
			if (oldList != null) {
				// Only the removed accounts lose their data sources.
				for (Account account : tenantListenerInfo.getAccountList()) {
					MCDBUtil.removeDataSouce(account.getAccountId());
				}
				// This is the same list object getAllAccounts hands out, so earlier holders see
				// the removal; removeAll matches accounts by equals.
				oldList.removeAll(tenantListenerInfo.getAccountList());
				// An emptied list stays in the map, so getAllAccounts keeps returning it empty
				// instead of reloading through computeIfAbsent.
				if (oldList.size() == 0 && allTenantList != null) {
					// A copy is changed and then put in place, so readers of the old list are
					// not disturbed.
					List<TenantInfo> tenants = new ArrayList<>(allTenantList);
					for (TenantInfo tenantInfo : tenants) {
						// Only the first tenant with a matching ID is removed. The break ends the
						// loop right after the remove, because continuing to iterate after
						// changing the list can throw ConcurrentModificationException.
						if (tenantListenerInfo.getTenantnumber().equals(tenantInfo.getId())) {
							tenants.remove(tenantInfo);
							break;
						}
					}
					allTenantList = tenants;
				}
			}
		}
	}

	private static void updateTenant(TenantListenerInfo tenantListenerInfo) {
		synchronized (Account.class) {
			// Replaces the whole tenant list under the Account.class lock, so it does not
			// interleave with the copy-and-swap in removeAccounts.
			allTenantList = LoginMCService.create().getWholeTenantsByCurrentEnv();
		}
	}

	/**
	 * Reloads and merges a tenant's accounts and stores the new list even when one is cached.
	 * Lists handed out earlier keep their old contents. The lock is held during the service call,
	 * so this runs one at a time with the listener's updates and removals.
	 */
	public static void updateAccountList(String tenantId) {
		synchronized (Account.class) {
			datacenerMap.put(tenantId, getAllAccountListInner(tenantId));
		}
	}

	/**
	 * 通过租户ID获取其下所有账套信息
	 *
	 * @param tenantId 租户ID，非空
	 * @return 账套信息
	 */
	public static List<Account> getAllAccounts(String tenantId) {
		// A null or blank tenant ID is rejected. Otherwise the first call per tenant loads and
		// merges accounts, and later calls return the cached list object itself, not a copy. If
		// loading throws, nothing is cached and the next call tries again.
		PermissionManager.check();
		if (tenantId != null && tenantId.trim().length() != 0) {
			return datacenerMap.computeIfAbsent(tenantId, AccountUtils::getAllAccountListInner);
		} else {
			throw new KDException(LoginErrorCode.loginWrongAccountException, Resources.get("bos-dbengine",
					"AccountUtils_0", "租户ID不能为空: ") + tenantId);
		}
	}

	/**
	 * 从账套列表中获取指定账套ID的账套数据
	 *
	 * @param accountList 账套列表
	 * @param accountId   账套ID
	 * @return 账套对象
	 */
	public static Account getSingleAccount(List<Account> accountList, String accountId) {
		Account returnCenter = null;
		// A linear search that returns the first account whose ID equals accountId; a null list,
		// an empty ID or no match gives null.
		if (accountList != null && StringUtils.isNotEmpty(accountId)) {
			for (Account center : accountList) {
				if (accountId.equals(center.getAccountId())) {
					returnCenter = center;
					if (logger.isDebugEnabled()) {
						// %S prints the account text in upper case.
						logger.debug(String.format("getSingleAccount得到的数据中心为:%S", center.toString()));
					}
					break;
				}
			}
		}
		return returnCenter;
	}

	/**
	 * 获取账套的DB配置数据库连接信息
	 *
	 * @param currentAccount 账套对象
	 * @return 数据库连接配置信息
	 */
	public static Properties getTenantDBInfo(Account currentAccount) {
		// Builds properties from the account's default instance. A null or host-less instance ends
		// in a KDException from getPropertiesByDBInstance, which passes through unchanged. Other
		// failures, such as an unparsable type code or an unknown one, are logged and wrapped in a
		// KDException that carries the cause's message.
		PermissionManager.check();
		// 常见错误判断
		if (currentAccount == null) {
			throw new KDException(LoginErrorCode.loginBizException, Resources.get("bos-dbengine", "AccountUtils_1",
					"数据中心数据库获取失败，请联系系统管理员检查数据 。。"));
		}

		Properties dbProperties = null;
		try {
			DBInstance instance = currentAccount.getDefaultDBInstance();
			dbProperties = getPropertiesByDBInstance(instance);
			if (dbProperties == null) {
				throw new KDException(LoginErrorCode.loginBizException, Resources.get("bos-dbengine", "AccountUtils_2",
						"数据中心数据库信息获取报错，请联系系统管理员检查数据 。"));
			}
			return dbProperties;
		} catch (KDException ex) {
			throw ex;
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(LoginErrorCode.loginBizException,
					Resources.get("bos-dbengine", "AccountUtils_3", "数据中心数据库信息不完整，请联系系统管理员检查数据 。") + e.getMessage());
		}
	}

	/**
	 * Same as getTenantDBInfo, but picks the instance by route key. Other exceptions are wrapped
	 * without logging and without the cause's message.
	 */
	public static Properties getTenantDBInfoByRoutekey(Account currentAccount, String routeKey) {
		PermissionManager.check();
		// 常见错误判断
		if (currentAccount == null) {
			throw new KDException(LoginErrorCode.loginBizException, Resources.get("bos-dbengine", "AccountUtils_1",
					"数据中心数据库获取失败，请联系系统管理员检查数据 。。"));
		}

		Properties dbProperties = null;
		try {
			DBInstance instance = currentAccount.getDBInstanceByRouteKey(routeKey);
			dbProperties = getPropertiesByDBInstance(instance);
			if (dbProperties == null) {
				throw new KDException(LoginErrorCode.loginBizException, Resources.get("bos-dbengine", "AccountUtils_2",
						"数据中心数据库信息获取报错，请联系系统管理员检查数据 。"));
			}
			return dbProperties;
		} catch (KDException ex) {
			throw ex;
		} catch (Exception e) {
			throw new KDException(LoginErrorCode.loginBizException, Resources.getString("bos-dbengine", "AccountUtils_3",
					"数据中心数据库信息不完整，请联系系统管理员检查数据 。"));
		}
	}

	/**
	 * Maps the instance's numeric type code to a DBType, a JDBC driver class and a URL, then
	 * stores them with the credentials in a new Properties. A null instance or an empty host is
	 * rejected first, even for cluster setups whose URL comes from clusterDbUrl.
	 */
	public static Properties getPropertiesByDBInstance(DBInstance instance) {
		// 创建业务属性
		Properties dbProperties = new Properties();
		if (instance == null || StringUtils.isEmpty(instance.getDbip())) {
			throw new KDException(LoginErrorCode.loginBizException, Resources.getString("bos-dbengine", "AccountUtils_1",
					"数据中心数据库获取失败，请联系系统管理员检查数据 。。"));
		}
		// Integer.parseInt throws NumberFormatException for a null or non-numeric code.
		int dbType = Integer.parseInt(instance.getDbtype());
		String user = instance.getDbuser();
		String ip = instance.getDbip();
		String password = instance.getDbpassword();
		String port = instance.getDbport();
		String dbInstance = instance.getDBInsatnce();
		boolean cluster = instance.isCluster();
		String clusterDbUrl = instance.getClusterDbUrl();
		String driver = "";
		String url = "";
		DBType dbTypeEnum;
		// oracle
		if (dbType == 0) {
			dbTypeEnum = DBType.Oracle;
			driver = "oracle.jdbc.driver.OracleDriver";
			if (cluster) {
				StringBuilder sb = new StringBuilder();
				sb.append(
						"jdbc:oracle:thin:@(DESCRIPTION=(ENABLE=BROKEN)(LOAD_BALANCE=on)(FAILOVER=on)(ADDRESS_LIST=");
				// clusterDbUrl is a comma-separated list of host:port pairs, and each pair becomes
				// one ADDRESS entry. Example: "a:1,b:2" yields two ADDRESS elements. A pair
				// without a colon throws ArrayIndexOutOfBoundsException at ipPort[1].
				String[] allIpPort = clusterDbUrl.split(",");
				for (String singleIpPort : allIpPort) {
					String[] ipPort = singleIpPort.split(":");
					sb.append("(ADDRESS=(PROTOCOL=tcp)(HOST=").append(ipPort[0]).append(")(PORT=").append(ipPort[1])
							.append("))");
				}
				// The service name comes from the schema, not from dbInstance.
				sb.append(")(CONNECT_DATA=(SERVICE_NAME=").append(instance.getDbSchema()).append(")))");
				url = sb.toString();
			} else {
				url = "jdbc:oracle:thin:@" + ip + ":" + port + "/" + dbInstance;
			}
		} else if (dbType == 1) { // postgresql
			// Boolean.getBoolean is true only when the system property's text is "true", in any
			// case. pg_as_gs is checked first, so with both properties set the GS mapping wins.
			if (Boolean.getBoolean("pg_as_gs")) {
				dbTypeEnum = DBType.GS;
				driver = "org.postgresql.Driver";
				url = "jdbc:postgresql://" + ip + ":" + port + "/" + dbInstance;
			} else if (Boolean.getBoolean("pg_as_gs100")) {
				dbTypeEnum = DBType.GS100;
				driver = "com.huawei.gauss.jdbc.ZenithDriver";
				// This URL form carries only host and port, with no database name.
				url = "jdbc:zenith:@" + ip + ":" + port;
			} else {
				dbTypeEnum = DBType.PostgreSQL;
				driver = "org.postgresql.Driver";
				if (cluster) {
					url = "jdbc:postgresql://" + clusterDbUrl + "/" + dbInstance;
				} else {
					url = "jdbc:postgresql://" + ip + ":" + port + "/" + dbInstance;
				}
				// With connection sharding on, the schema is passed as a driver property instead
				// of being put in the URL.
				if (CONSTANT.CONNECTION_SHARD) {
					dbProperties.put("currentSchema", instance.getDbSchema());
				}
			}
		} else if (dbType == 2) { // mysql
			dbTypeEnum = DBType.MySQL;
			if (DataSourceURLs.isUseMariaDbDriver()) {
				driver = "org.mariadb.jdbc.Driver";
				// For a cluster, clusterDbUrl replaces host:port exactly as given.
				url = "jdbc:mariadb://" + (cluster ? clusterDbUrl : ip + ":" + port) + "/" + dbInstance;
			} else {
				driver = "com.mysql.cj.jdbc.Driver";
				if (cluster) {
					url = "jdbc:mysql://" + clusterDbUrl + "/" + dbInstance;
				} else {
					url = "jdbc:mysql://" + ip + ":" + port + "/" + dbInstance;
				}
			}
		} else if (dbType == 3) { // dameng
			dbTypeEnum = DBType.DM;
			driver = "dm.jdbc.driver.DmDriver";
			if (cluster) {
				// The cluster form uses DataSourceURLs.dmClusterServerName both as the host part
				// and as the parameter name, with clusterDbUrl in the parentheses; no database
				// name is added.
				url = "jdbc:dm://" + DataSourceURLs.dmClusterServerName + "?" + DataSourceURLs.dmClusterServerName
						+ "=(" + clusterDbUrl + ")";
			} else {
				url = "jdbc:dm://" + ip + ":" + port + "/" + dbInstance;
				url += "?schema=" + dbInstance + "&" + "compatibleMode=oracle&user=" + user + "&password=" + password;
			}
		} else if (dbType == 4) { // gauss
			// Code 4 maps to DBType.GS unless pg_as_gs100 is set; pg_as_gs has no effect here.
			if (Boolean.getBoolean("pg_as_gs100")) {
				dbTypeEnum = DBType.GS100;
				driver = "com.huawei.gauss.jdbc.ZenithDriver";
				url = "jdbc:zenith:@" + ip + ":" + port;
			} else {
				dbTypeEnum = DBType.GS;
				driver = "org.postgresql.Driver";
				url = "jdbc:postgresql://" + ip + ":" + port + "/" + dbInstance;
			}
		} else if (dbType == 5) { // gauss100
			dbTypeEnum = DBType.GS100;
			driver = "com.huawei.gauss.jdbc.ZenithDriver";
			url = "jdbc:zenith:@" + ip + ":" + port;
		} else if (dbType == 6) {// sqlserver
			dbTypeEnum = DBType.SQLServer;
			driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
			// The encrypt and trust parameters are added only when
			// DataSourceURLs.sqlServerUnusedTLS is set.
			url = "jdbc:sqlserver://" + ip + ":" + port + ";DatabaseName=" + dbInstance
					+ (DataSourceURLs.sqlServerUnusedTLS ? ";encrypt=false;trustServerCertificate=true" : "");
		} else if (dbType == 14) { // GaussDB
			dbTypeEnum = DBType.GaussDB;
			driver = "com.huawei.opengauss.jdbc.Driver";
			if (cluster) {
				url = "jdbc:opengauss://" + clusterDbUrl + "/" + dbInstance;
			} else {
				url = "jdbc:opengauss://" + ip + ":" + port + "/" + dbInstance;
			}
			if (CONSTANT.CONNECTION_SHARD) {
				dbProperties.put("currentSchema", instance.getDbSchema());
			}
		} else if (dbType == 15) { // KingBase
			dbTypeEnum = DBType.KingBase;
			driver = "com.kingbase8.Driver";
			url = "jdbc:kingbase8://" + ip + ":" + port + "/" + dbInstance;
		} else if (dbType == 16) { // VastBase
			dbTypeEnum = DBType.Vastbase;
			driver = "cn.com.vastbase.Driver";
			url = "jdbc:vastbase://" + ip + ":" + port + "/" + dbInstance;
		} else if (dbType == 17) { // TDSQL
			dbTypeEnum = DBType.TDSQL;
			driver = "com.tencentcloud.tdsql.mysql.cj.jdbc.Driver";
			if (cluster) {
				url = "jdbc:tdsql-mysql:loadbalance://" + clusterDbUrl + "/" + dbInstance;
			} else {
				url = "jdbc:tdsql-mysql://" + ip + ":" + port + "/" + dbInstance;
			}
		} else if (dbType == 18) { // Gbase
			dbTypeEnum = DBType.Gbase;
			driver = "org.gbase.Driver";
			if (cluster) {
				url = "jdbc:gbase://" + clusterDbUrl + "/" + dbInstance;
			} else {
				url = "jdbc:gbase://" + ip + ":" + port + "/" + dbInstance;
			}
			if (CONSTANT.CONNECTION_SHARD) {
				dbProperties.put("currentSchema", instance.getDbSchema());
			}
		} else if (dbType == 101) { // Hana
			dbTypeEnum = DBType.HANA;
			driver = "com.sap.db.jdbc.Driver";
			// The schema is used as databaseName, and dbInstance is not part of this URL.
			url = "jdbc:sap://" + ip + ":" + port + "/?databaseName=" + instance.getDbSchema();
		} else if (dbType == 103) { // HuaweiGaussDB
			dbTypeEnum = DBType.Gauss200;
			driver = "com.huawei.gauss200.jdbc.Driver";
			if (cluster) {
				url = "jdbc:gaussdb://" + clusterDbUrl + "/" + dbInstance;
			} else {
				url = "jdbc:gaussdb://" + ip + ":" + port + "/" + dbInstance;
			}
			if (CONSTANT.CONNECTION_SHARD) {
				dbProperties.put("currentSchema", instance.getDbSchema());
			}
		} else if (dbType == 19) { // TiDB
			dbTypeEnum = DBType.TiDB;
			// The DataSourceURLs setting picks between two drivers, and each driver has its own
			// URL prefix.
			if (DataSourceURLs.isTiDBUseDriver5()) {
				driver = "com.kingdee.tidb.mysql.jdbc.Driver";
				url = "jdbc:tidb-mysql://" + ip + ":" + port + "/" + dbInstance;
			} else {
				driver = "com.mysql.cj.jdbc.Driver";
				url = "jdbc:mysql://" + ip + ":" + port + "/" + dbInstance;
			}
		} else if (dbType == 20) { // YASDB
			dbTypeEnum = DBType.YasDB;
			driver = "com.yashandb.jdbc.Driver";
			if (cluster) {
				url = "jdbc:yasdb://" + clusterDbUrl + "/" + dbInstance;
			} else {
				url = "jdbc:yasdb://" + ip + ":" + port + "/" + dbInstance;
			}
		} else if (dbType == 21) {// OceanBase_Oracle
			dbTypeEnum = DBType.OceanBase_Oracle;
			driver = "com.oceanbase.jdbc.Driver";
			url = "jdbc:oceanbase://" + ip + ":" + port + "/" + dbInstance;
		} else if (dbType == 104) {
			dbTypeEnum = DBType.Greenplum;
			driver = "com.pivotal.jdbc.GreenplumDriver";
			if (cluster) {
				url = "jdbc:pivotal:greenplum://" + clusterDbUrl + ";;DatabaseName=" + dbInstance;
			} else {
				url = "jdbc:pivotal:greenplum://" + ip + ":" + port + ";;DatabaseName=" + dbInstance;
			}
			// The schema reaches the session through initializationString, not through a separate
			// property.
			url += ";initializationString=set search_path to " + instance.getDbSchema();
		} else {
			// An unlisted code throws IllegalArgumentException, which the DB info methods wrap in
			// a KDException.
			throw new IllegalArgumentException("Unsupported db instance type: " + dbType);
		}

		// Extra parameters are appended in a fixed order: first the db.url.append system property,
		// then a per-type string chosen by the cluster flag, then, for code 2 only, the default
		// MySQL string. That last one is added even when the MariaDB driver was chosen.
		String appendURL = System.getProperty("db.url.append", "");
		url = DataSourceURLs.appendURL(url, appendURL);
		if (cluster) {
			url = DataSourceURLs.appendURL(url, DataSourceURLs.getClusterAppendURL(dbTypeEnum));
		} else {
			url = DataSourceURLs.appendURL(url, DataSourceURLs.getAppendURL(dbTypeEnum));
		}
		if (dbType == 2) {
			url = DataSourceURLs.appendURL(url, DataSourceURLs.getDefaultMySqlAppendURL());
		}

		// putDBInfo fills the same Properties, so a currentSchema entry set above stays beside the
		// connection keys.
		putDBInfo(driver, url, user, password, dbProperties);

		return dbProperties;
	}

	/**
	 * 装置数据库配置信息参数
	 */
	private static Properties putDBInfo(String driver, String url, String user, String password, Properties props) {
		// The user is stored under both username and user so either key name finds it.
		// Properties.setProperty rejects null, so a null user or password throws
		// NullPointerException here.
		props.setProperty("driverClassName", driver);
		props.setProperty("url", url);
		props.setProperty("username", user);
		props.setProperty("password", password);
		props.setProperty("user", user);
		props.setProperty("password", password);
		return props;
	}

	/**
	 * 获取租户下合适的账套，缓存中找不到时强制重新加载账套列表后再查找。
	 *
	 * @param accountId 账套ID
	 * @param tenantId  租户ID
	 * @return 账套对象
	 * @throws KDException 找不到账套时抛出
	 */
	public static Account getCorrectAccount(String accountId, String tenantId) throws KDException {
		// The cached list is tried first, and the service is asked again only when nothing
		// matches, so a newly added account is found without a restart. With an empty accountId
		// the inner lookup falls back to any account, so a null result then means the tenant has
		// no accounts.
		List<Account> accountList = getAllAccounts(tenantId);
		Account currentAccount = getCorrectAccount(accountId, tenantId, accountList);
		// 找不到时重新从配置中心加载账套列表
		if (currentAccount == null) {
			accountList = getForceReloadAllAccounts(tenantId);
			currentAccount = getCorrectAccount(accountId, tenantId, accountList);
		}
		if (currentAccount == null) {
			// 非数字的账套ID视为格式错误
			if (StringUtils.isNotEmpty(accountId) && !StringUtils.isNumeric(accountId.trim())) {
				throw new KDException(LoginErrorCode.loginBizException, "AccountId format error.");
			}
			// The five placeholders get the account ID, tenant ID, cluster name, app name and
			// instance ID.
			throw new KDException(LoginErrorCode.loginWrongAccountException,
					Resources.get("bos-dbengine", "AccountUtils_4", "%1$s,%2$s没有得到数据中心数据!@%3$s:%4$s:%5$s",
							accountId, tenantId, ClusterUtil.getClusterNameForUsingDataCenter(), Instance.getAppName(),
							Instance.getInstanceId()));
		}
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("得到的数据中心为:%s", currentAccount.toString()));
		}
		return currentAccount;
	}

	/**
	 * 从账套集合中返回合适的账套
	 *
	 * @param accountId   账套ID
	 * @param tenantId    租户ID
	 * @param accountList 账套集合
	 * @return 账套对象
	 * @throws KDException 异常
	 */
	private static Account getCorrectAccount(String accountId, String tenantId, List<Account> accountList)
			throws KDException {
		Account currentAccount;
		if (StringUtils.isNotEmpty(accountId)) {
			currentAccount = getSingleAccount(accountList, accountId);
		} else {
			// 通过域名方式获取，请求的url是http开头，账套是没有http开头的
			String url = removeHttpFromURL(getDomainUrl(tenantId));
			if (accountList != null && StringUtils.isNotEmpty(url)) {
				for (Account account : accountList) {
					if (StringUtils.isNotEmpty(account.getDocDomain()) && url.startsWith(account.getDocDomain())) {
						currentAccount = account;
						return currentAccount;
					}
				}
			}
			currentAccount = getDefaultAccount(accountList);
			if (currentAccount == null) {
				currentAccount = getFirstAccount(accountList);
			}
		}
		return currentAccount;
	}

	/**
	 * 从配置中心获取所有账套信息
	 *
	 * @param tenantId 租户ID
	 * @return 账套数据集
	 */
	private static List<Account> getForceReloadAllAccounts(String tenantId) {
		// updateAccountList replaces the cache entry, so getAllAccounts then returns the freshly
		// loaded list.
		if (tenantId != null && tenantId.trim().length() != 0) {
			updateAccountList(tenantId);
			return getAllAccounts(tenantId);
		}
		throw new IllegalArgumentException("TenantId can not be null or empty.");
	}

	private static String removeHttpFromURL(String url) {
		String returnValue = url;
		if (StringUtils.isNotEmpty(url)) {
			if (url.trim().toLowerCase().startsWith("http://")) {
				returnValue = url.substring(7, url.trim().length());
			} else if (url.trim().toLowerCase().startsWith("https://")) {
				returnValue = url.substring(8, url.trim().length());
			}
		}
		return returnValue;
	}

	private static String getDomainUrl(String tenantId) {
		String url = "";
		// The fetched service is stored, so later calls reuse it.
		if (urlService == null) {
			urlService = DcUrlServiceManager.getDefaultService();
			url = urlService.getDomainContexUrl(tenantId);
		} else {
			url = urlService.getDomainContexUrl(tenantId);
		}
		return url;
	}

	public static Account getAccountById(String accountId) {
		// Scans every account of every tenant and returns the first with this ID, loading any
		// tenant not yet cached. A null accountId never matches, and no match throws KDException.
		PermissionManager.check();
		List<Account> tList = getAllAccountsOfCurrentEnv();
		Account currentAccount = null;
		if (tList != null) {
			for (Account account : tList) {
				if (account.getAccountId().equals(accountId)) {
					currentAccount = account;
					break;
				}
			}
		}
		if (currentAccount == null) {
			throw new KDException(LoginErrorCode.loginBizException, Resources.get("bos-dbengine", "AccountUtils_5",
					"数据中心非法操作!"));
		}
		return currentAccount;
	}

	/**
	 * 获取当前环境的全部账套列表
	 *
	 * @return 账套列表
	 */
	public static List<Account> getAllAccountsOfCurrentEnv() {
		PermissionManager.check();
		// Throws through getAllTenantsByCurrentEnv when the environment has no tenants.
		List<TenantInfo> tenantList = getAllTenantsByCurrentEnv();
		// A new list in tenant order, but the accounts in it are the cached objects themselves.
		List<Account> allList = new ArrayList<>();
		int allSize = 0;

		if (tenantList != null) {
			for (TenantInfo tenantInfo : tenantList) {
				List<Account> accountList = getAllAccounts(tenantInfo.getId());
				if (accountList != null) {
					allSize += accountList.size();
					allList.addAll(accountList);
				}
			}
		}

		return allList;
	}

	/**
	 * 获取当前环境下的全部租户列表
	 *
	 * @return 租户列表
	 */
	public static synchronized List<TenantInfo> getAllTenantsByCurrentEnv() {
		// Loads the tenant list when it is null or empty and returns the shared list itself. An
		// empty result from the service throws and leaves no tenants stored, so the next call asks
		// the service again.
		PermissionManager.check();

		if (allTenantList == null || allTenantList.isEmpty()) {
			allTenantList = LoginMCService.create().getWholeTenantsByCurrentEnv();
			if (allTenantList == null || allTenantList.isEmpty()) {
				throw new KDException(LoginErrorCode.loginBizException,
						Resources.getString("bos-dbengine", "AccountUtils_6", "当前环境没有可用的租户!"));
			}
		}
		return allTenantList;
	}

	public static TenantInfo getTenantByid(String tenantId) {
		PermissionManager.check();
		TenantInfo tenantInfo;
		// Looks in the cached list, and on a miss reloads the whole tenant list once and searches
		// again; a tenant still missing throws.
		tenantInfo = getTenantByidFromAllTenants(tenantId);
		if (tenantInfo != null) {
			return tenantInfo;
		}
		synchronized (AccountUtils.class) {
			allTenantList = LoginMCService.create().getWholeTenantsByCurrentEnv();
		}
		tenantInfo = getTenantByidFromAllTenants(tenantId);
		if (tenantInfo != null) {
			return tenantInfo;
		}
		throw new KDException(LoginErrorCode.loginBizException,
				Resources.get("bos-dbengine", "AccountUtils_7", "tenantId非法操作!"));
	}

	private static TenantInfo getTenantByidFromAllTenants(String id) {
		// A linear scan comparing IDs with equals; the first use may load the tenant list or
		// throw.
		for (TenantInfo tenantInfo : getAllTenantsByCurrentEnv()) {
			if (tenantInfo.getId().equals(id)) {
				return tenantInfo;
			}
		}
		return null;
	}

	/**
	 * 通过eID，获取TenantInfo
	 *
	 * @param eid eID
	 * @return TenantInfo列表
	 */
	public static List<TenantInfo> getTenantInfoByEid(String eid) {
		// Returns each tenant that has at least one account with this eid, once each and in tenant
		// list order. An empty eid gives null rather than an empty list.
		PermissionManager.check();
		List<TenantInfo> returnList = new ArrayList<>();
		if (StringUtils.isEmpty(eid)) {
			return null;
		}
		for (TenantInfo tenantInfo : getAllTenantsByCurrentEnv()) {
			List<Account> list = getAllAccounts(tenantInfo.getId());
			if (list != null) {
				for (Account account : list) {
					if (eid.equals(account.getEid())) {
						if (!returnList.contains(tenantInfo)) {
							returnList.add(tenantInfo);
						}
						break;
					}
				}
			}
		}
		return returnList;
	}

	/**
	 * 通过eID，获取TenantInfo
	 *
	 * @param eids eID列表
	 * @return TenantInfo列表
	 */
	public static List<TenantInfo> getTenantInfoByEids(List<Long> eids) {
		// Each eid's decimal text is compared with the account's eid string, so 42 matches "42"
		// but not "042". The inner break ends only the eid loop, so the remaining accounts are
		// still checked, and contains() keeps each tenant once.
		PermissionManager.check();
		List<TenantInfo> returnList = new ArrayList<>();
		for (TenantInfo tenantInfo : getAllTenantsByCurrentEnv()) {
			List<Account> list = getAllAccounts(tenantInfo.getId());
			if (list != null) {
				for (Account account : list) {
					for (long eid : eids) {
						if (String.valueOf(eid).equals(account.getEid())) {
							if (!returnList.contains(tenantInfo)) {
								returnList.add(tenantInfo);
							}
							break;
						}
					}
				}
			}
		}
		return returnList;
	}

	public static Account getAccountByEid(String eid) {
		// Returns the first matching account, taking tenants in list order. An empty eid gives
		// null, and no match throws KDException.
		PermissionManager.check();

		if (StringUtils.isEmpty(eid)) {
			return null;
		}
		for (TenantInfo tenantInfo : getAllTenantsByCurrentEnv()) {
			List<Account> list = getAllAccounts(tenantInfo.getId());
			if (list != null) {
				for (Account account : list) {
					if (eid.equals(account.getEid())) {
						return account;
					}
				}
			}
		}
		throw new KDException(LoginErrorCode.loginBizException,
				Resources.get("bos-dbengine", "AccountUtils_8", "%s非法操作!", eid));
	}

	/**
	 * 获取集合的第一个账套
	 *
	 * @return 账套
	 */
	private static Account getFirstAccount(List<Account> accountList) {
		if (accountList != null && !accountList.isEmpty()) {
			return accountList.get(0);
		}
		return null;
	}

	/**
	 * 返回默认的账套数据信息
	 *
	 * @param accountList 账套集合
	 * @return 账套对象信息
	 */
	private static Account getDefaultAccount(List<Account> accountList) {
		if (accountList != null) {
			for (Account account : accountList) {
				// Returns the first account flagged default, so a later default in the list is
				// never picked.
				if (account.isDefault()) {
					return account;
				}
			}
		}
		return null;
	}

	/**
	 * 清除数据中心缓存
	 */
	public static void clearAccountCache() {
		// The next getAllAccounts or getAllTenantsByCurrentEnv call reloads from the service. A
		// new empty tenant list is assigned, so lists already handed out keep their contents.
		datacenerMap.clear();
		allTenantList = new ArrayList<>();
	}
}
