/*
 * Calls the management center over HTTP and turns its JSON replies into Account, DBInstance and
 * WebClientFiles objects. callMcApiService builds the URL from the "mc.server.url" property, adds
 * an access token when the app id and secret properties are set, posts the request and drops the
 * cached token on a 401 reply. getMCAPIInfo sits on top of it, requires errorcode 100 and returns
 * the reply's "data". getAccount turns one data center map from such data into an Account,
 * decoding passwords and appending an optional report instance read from a system property.
 */
package kd.bos.dc.utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.mc.impl.LoginMCServiceApiImpl;
import kd.bos.dc.mc.impl.LoginMCServiceDbImpl;
import kd.bos.dc.mc.impl.LoginMCServiceZKImpl;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.webclient.File;
import kd.bos.mc.webclient.WebClientFiles;
import kd.bos.security.KDCallerInfo;
import kd.bos.security.KDReflection;
import kd.bos.security.PermissionManager;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.DBResources;

import org.apache.commons.lang3.ObjectUtils;

public class MCApiUtil {
    private static final String REPORT_STR = "report";
    private static Log logger = LogFactory.getLog(MCApiUtil.class);

	/**
	 * Distributed cache of access tokens, stored under the region key MC_AUTH_LOGIN_APPID with the
	 * app id as entry key; getMcAccessToken fills it and a 401 reply in callMcApiService removes
	 * the entry.
	 */
	private static final DistributeSessionlessCache cache = CacheFactory
			.getCommonCacheFactory()
			.getDistributeSessionlessCache("LOGIN_MC_DATA", new DistributeCacheHAPolicy(true, true));

	/**
	 * Names of the system properties holding the app id and app secret; both must be non-empty for
	 * token login to be used.
	 */
	private static final String MC_AUTH_LOGIN_APPID = "mc_auth_login_appId";
	public static final String MC_AUTH_LOGIN_APPVAL = "mc_auth_login_appVal";

	/**
	 * Uses a five-second timeout. KDExceptions pass through unchanged; any other failure is logged
	 * and wrapped as loginMCServerFailed with the api path and message.
	 */
	public static Object getMCAPIInfo(final String api, final boolean appJson, final Map<String, String> header,
			final Map<String, Object> data) {
		PermissionManager.check();
		try {
			return getMCAPIInfo(api, appJson, header, data, 5);
		} catch (KDException ex) {
			throw ex;
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, LoginErrorCode.loginMCServerFailed,
					new Object[]{String.format("api=%s error=%s", api, e.getMessage())});
		}
	}

	private static void forbidCustomerCalling() {
		if (KDReflection.isEnableSecurity()) {
			KDCallerInfo caller = KDReflection.getCallerClassUntilNot(new Class[]{LoginMCServiceApiImpl.class,
					LoginMCServiceDbImpl.class, LoginMCServiceZKImpl.class});
			if (KDReflection.isCustomerClass(caller.getCallerClass())) {
				String msg = DBResources.getString("禁止调用MCApiUtil: ", "MCApiUtil_2", "bos-dbengine")
						+ caller.getCallerClass().getName() + "#" + KDReflection.getCallerMethodName(caller.getCallStackDepth());
				throw KDReflection.securityException(msg);
			}
		}
	}

	/**
	 * With appJson false the content type stays empty, so callMcApiService takes its plain post
	 * branch, which does not receive the timeout.
	 */
	public static Object getMCAPIInfo(final String api, final boolean appJson, final Map<String, String> header,
			final Map<String, Object> data, int timeout) {
		PermissionManager.check();
		try {
			String contentType = "";
			if(appJson ){
				contentType = "application/json";
			}
			String resp = callMcApiService(api, contentType, header, data, timeout);
			if(StringUtils.isEmpty(resp)){
				throw new KDException(LoginErrorCode.loginMCServerFailed,
						new Object[] {DBResources.getString("调用租户管理中心失败,无有效数据。URL:%1$s，参数:%2$s", "MCApiUtil_0", "bos-dbengine", new Object[]{api,
								(data == null ? "" : data.toString())})});
			}
			Map<String,Object> reply = JSONUtils.cast(resp, HashMap.class, true);

			// The errorcode value is cast to Integer. Example: {"errorcode":100,"data":[...]}
			// returns the list, while {"errorcode":500,"description":"busy"} throws with error
			// code "500" and the description in the message.
			if (100 != ((Integer)reply.get("errorcode")).intValue()) {
				throw new KDException(new ErrorCode(String.valueOf(reply.get("errorcode")), ""),
						new Object[]{String.format(DBResources.getString("调用租户中心数据失败,原因:%s", "MCApiUtil_1", "bos-dbengine"), reply.get("description"))});
			}
			return reply.get("data");
		} catch (KDException ex) {
			throw ex;
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, LoginErrorCode.loginMCServerFailed,
					new Object[]{String.format("api=%s error=%s", api, e.getMessage())});
		}
	}

	/**
	 * Copies the dcid, isv, keys and tenant id values, then converts each entry of "files" into a
	 * File. A missing or non-list "files" value or a non-map entry fails inside the try block and
	 * is reported as a data format error with code "1" and the underlying message.
	 */
	public static WebClientFiles getWebClientFiles(final Map<String, Object> newMap) {
		WebClientFiles webClientFiles = new WebClientFiles();
		webClientFiles.setDcid(getString(newMap.get("dcid")));
		webClientFiles.setIsv(getString(newMap.get("isv")));
		webClientFiles.setKeys(getString(newMap.get("keys")));
		//获取租户ID
		webClientFiles.setTenantId(getString(newMap.get("tenantId")));
		List<Map<String, Object>> fileList = null;
		try {
			fileList = (List<Map<String, Object>>) newMap.get("files");
			List<File> lastFileList = new ArrayList<File>(fileList.size());
			//转换前端文件列表
			for(Map<String, Object> fileMap : fileList){				
				File file = new File();
				file.setDestPath(getString(fileMap.get("destPath")));
				file.setFileServerPath(getString(fileMap.get("fileServerPath")));
				file.setName(getString(fileMap.get("name")));
				file.setNeedUpdate(getBoolean(fileMap.get("needUpdate")));
				file.setServerType(getString(fileMap.get("serverType")));
				lastFileList.add(file);
			}
			webClientFiles.setFiles(lastFileList);			
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(new ErrorCode("1", DBResources.getString("示例云管理中心数据格式不正确:", "MCApiUtil_3", "bos-dbengine") + e.getMessage()));
		}

		return webClientFiles;
	}

	/**
	 * Builds an Account from a data center entry: scalar fields first, then a checking pass and a
	 * building pass over "instancelist", and last the optional report instance. A missing instance
	 * list gives an account whose list holds at most the report instance.
	 */
	public static Account getAccount(final Map<String, Object> accountMap) {
		PermissionManager.check();

		Account account = new Account();
		account.setAccountId(getString(accountMap.get("datacenterid")));
		account.setAccountName(getString(accountMap.get("datacentername")));
		account.setAccountNumber(getString(accountMap.get("datacenternumber")));
		account.setDefault(getBoolean(accountMap.get("isdefault")));

		// String.valueOf is used here rather than getString, so a missing eid is stored as the
		// text "null".
		account.setEid(String.valueOf(accountMap.get("eid")));
		account.setKeyFile(getString(accountMap.get("keyfile")));
		account.setSsoPlugin(getString(accountMap.get("ssoplugin")));
		// Likewise a missing usersourcetype becomes the text "null", which
		// Account.getAllSourceTypes sees as non-blank and returns as {"null"} instead of its {"2"}
		// default.
		account.setUserSourceType(String.valueOf(accountMap.get("usersourcetype")));
		account.setVersion(getString(accountMap.get("version")));
		account.setYzjOrgNo(getString(accountMap.get("yzjorgno")));
		account.setYzjUrl(getString(accountMap.get("yzjurl")));
		account.setYzjWeb(getString(accountMap.get("yzjweb")));
		account.setProductVersion(getString(accountMap.get("productversion")));
		//是否读写分离
		account.setSplittingRead(getBoolean(accountMap.get("dbreadonly")));
		account.setDtsEnable(getBoolean(accountMap.get("isdtsenable")));
		account.setDocDomain(getString(accountMap.get("dcDomain")));
		List<Map<String, Object>> instanceList = null;
		try {
			// An "instancelist" value that is not a List, or holds non-map elements, throws
			// ClassCastException in this block; the loop builds nothing, but iterating forces the
			// element casts, and the failure is rethrown as the format error with code "1" before
			// any instance exists.
			instanceList = (List<Map<String, Object>>) accountMap.get("instancelist");

			if (instanceList != null) {
				//校验分库实例列表的数据格式
				for (Map<String, Object> instanceMap : instanceList) {
					getString(instanceMap.get("routekey"));
					getString(instanceMap.get("readonly"));
					getString(instanceMap.get("dbinsatnce"));
				}
			}
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(new ErrorCode("1",
					DBResources.getString("示例云管理中心数据格式不正确", "MCApiUtil_4", "bos-dbengine")));
		}
		List<DBInstance> dbList = new ArrayList<DBInstance>();
		if (instanceList != null) {
			for (Map<String, Object> instanceMap : instanceList) {
				String routeKey = getString(instanceMap.get("routekey"));
				String readOnly = getString(instanceMap.get("readonly"));
				String dbInsatnce = getString(instanceMap.get("dbinsatnce"));
				DBInstance instance = new DBInstance();
				instance.setRouteKey(routeKey);
				instance.setDBInsatnce(dbInsatnce);
				instance.setReadOnly(readOnly);
				String dbSchema = getString(instanceMap.get("dbschema"));
				instance.setDbSchema(dbSchema);
				instance.setDbip(getString(instanceMap.get("dbip")));
				// The password arrives encoded and goes through Encrypters.decode; with no
				// password the instance keeps its default.
				if (instanceMap.get("dbpassword") != null) {
					instance.setDbpassword(Encrypters.decode(getString(instanceMap.get("dbpassword"))));
				}
				// The port may arrive as text or as an Integer; any other type, such as a decimal
				// number, leaves the port unset.
				if (instanceMap.get("dbport") instanceof String) {
					instance.setDbport(getString(instanceMap.get("dbport")));
				} else if (instanceMap.get("dbport") instanceof Integer) {
					instance.setDbport(String.valueOf(instanceMap.get("dbport")));
				}
				instance.setDbuser(getString(instanceMap.get("dbuser")));
				instance.setDbtype(String.valueOf(instanceMap.get("dbtype")));
				if (instanceMap.get("loadfactor") != null) {
					try {
						instance.setLoadFactor((Integer) instanceMap.get("loadfactor"));
					} catch (NumberFormatException e) {
						logger.warn(e);
					}
				}
				instance.setClusterDbUrl(getString(instanceMap.get("dburl")));
				instance.setCluster(getBoolean(instanceMap.get("isCluster")));
				// Default connection properties arrive as text in Properties format, one key=value
				// per line, so "a=1\nb=2" gives two entries. A read error is logged and whatever
				// was loaded is still set.
				if(instanceMap.get("defaultproperties")!=null) {
				    Properties defaultProperties=new Properties();
				    try {
                        defaultProperties.load(new StringReader(String.valueOf(instanceMap.get("defaultproperties"))));
                    } catch (IOException e) {
                        logger.warn(e);
                    }
				    instance.setDefaultProperties(defaultProperties);
				}
				dbList.add(instance);
			}
		}
		//获取report的数据库连接
		DBInstance reportDBInstance = getReportDBInstance(account.getAccountId());
		if(null != reportDBInstance){
			dbList.add(reportDBInstance);
		}
		account.setDBInstanceList(dbList);

		return account;
	}

	/**
	 * Builds a read-write report instance with route key "dw.report" from the JSON in the system
	 * property "qing_dw_" plus the account id. Only type "greenplum" is accepted, and url,
	 * username, password and instance must all be non-empty. Every failure, including the
	 * KDExceptions thrown below and JSON errors, is caught, logged and turned into null, so
	 * account loading goes on without a report instance.
	 */
	private static DBInstance getReportDBInstance(String accountId) {
		try {
			if(!StringUtils.isNotEmpty(accountId)){
				return null;
			}
			String qingDW = System.getProperty("qing_dw_" + accountId);
			if(!StringUtils.isNotEmpty(qingDW)){
				return null;
			}
			Map paramMap = (Map<String, String>) JSONUtils.cast(qingDW, Map.class, new Class[]{String.class, String.class});
			DBInstance reportDbInstance = new DBInstance();
			String type = (String) paramMap.get("type");
			String url = (String) paramMap.get("url");
			String userName = (String) paramMap.get("username");
			String passWord = (String) paramMap.get("password");
			String instance = (String) paramMap.get("instance");
			if("greenplum".equals(type)){
				if(StringUtils.isEmpty(userName) || StringUtils.isEmpty(passWord) || StringUtils.isEmpty(url) || StringUtils.isEmpty(instance)){
					throw new KDException(BosErrorCode.paramError, new Object[] {"the param of url/username/password/instance can not be empty!"});
				}
				reportDbInstance.setDbtype("104");
				reportDbInstance.setDbuser(userName);
				reportDbInstance.setDbpassword(Encrypters.decode(passWord));
				reportDbInstance.setDBInsatnce(instance);//dbname
				reportDbInstance.setDbSchema("report");
				reportDbInstance.setRouteKey("dw.report");
				reportDbInstance.setReadOnly("0");
				// A url with a colon is split at its first colon: "dwhost:5432" gives ip "dwhost",
				// port "5432" and a non-cluster instance; a url without one is kept only as the
				// cluster URL.
				int urlSplitIndex = url.indexOf(":");
				if(urlSplitIndex != -1){
					reportDbInstance.setDbip(url.substring(0, urlSplitIndex));
					reportDbInstance.setDbport(url.substring(urlSplitIndex + 1));
					reportDbInstance.setCluster(false);
				}else{
					reportDbInstance.setCluster(true);
				}
				reportDbInstance.setClusterDbUrl(url);
			}else{
				throw new KDException(BosErrorCode.paramError, new Object[] {"the qing_dw type is not supported!"});
			}
			return reportDbInstance;
		} catch (Throwable t) {
			logger.error("parse qing_dw error!", t);
			return null;
		}
	}

	public static String getString(final Object object) {
		return object == null ? null : String.valueOf(object);
	}

	/**
	 * Only a Boolean or a String counts; a number such as 1 gives false, and Boolean.parseBoolean
	 * makes "TRUE" true and "yes" false.
	 */
	private static boolean getBoolean(final Object object) {
		boolean returnBoolan = false;
		if (object != null) {
			if ((object instanceof Boolean)) {
				returnBoolan = ((Boolean) object).booleanValue();
			} else if ((object instanceof String)) {
				returnBoolan = Boolean.parseBoolean((String) object);
			}
		}
		return returnBoolan;
	}

	/**
	 * Timeout in seconds: the "mc.server.timeout" property when it is all digits, else 40. "30"
	 * gives 30, "30s" gives 40, and a digit string too large for int throws in parseInt and is
	 * swallowed, giving 40.
	 */
	public static int getCustTimeout() {
		int timeout = 40; // 默认值
		try {
			String timeOut = System.getProperty("mc.server.timeout");
			if (StringUtils.isNumeric(timeOut)) {
				timeout = Integer.parseInt(timeOut);
			}
		} catch (Exception e) {

		}
		return timeout;
	}

	/**
	 * Returns the cached token for the configured app id, or logs in at mcServer + "/api/login.do"
	 * with the fixed user "cosmic", the app id and the secret, then caches the reply's
	 * data.access_token for 3600. A reply without "data" throws with the reply text; an empty
	 * reply returns the empty token, which callMcApiService then leaves out of the header.
	 */
	private static String getMcAccessToken(String mcServer) throws Exception{
    	String appId = System.getProperty(MC_AUTH_LOGIN_APPID);
    	String token = (String)cache.get(MC_AUTH_LOGIN_APPID,appId);
    	if (StringUtils.isEmpty(token)) {
    		Map<String, String> headerParam = new HashMap<>(8);
    		Map<String, Object> body = new HashMap<>(8);
    		body.put("user", "cosmic");
    		body.put("usertype", "UserName");
    		body.put("appId", appId);
    		String appSecuret = System.getProperty(MC_AUTH_LOGIN_APPVAL);
    		// The secret property may hold plain or encrypted text; only encrypted text is
    		// decoded.
    		if (Encrypters.isEncrypted(appSecuret)) {
				appSecuret = Encrypters.decode(appSecuret);
			}
    		body.put("appSecuret", appSecuret);
    		String resp = HttpClientUtils
    				.postAppJson(mcServer + "/api/login.do", headerParam, body, 5000, 6000);
    		if (StringUtils.isNotEmpty(resp)) {
    			 Map<String,Object> result = JSONUtils.cast(resp, HashMap.class, true);
    			if (result.get("data") == null) {
    				logger.info(resp);
    				throw new KDException(LoginErrorCode.loginBizException, new Object[] {resp});
    			}
    			Map<String, Object> tokenData = (Map<String, Object>) result.get("data");
    			token = tokenData.get("access_token").toString();
    			cache.put(MC_AUTH_LOGIN_APPID, appId, token, 3600);
    		}
    	}
		return token;
	}

	public static boolean enableMcAuthLogin() {
		boolean flag = false;
		String appId = System.getProperty(MC_AUTH_LOGIN_APPID);
		String appSecuret = System.getProperty(MC_AUTH_LOGIN_APPVAL);
		if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(appSecuret)) {
			flag = true;
		}
		return flag;
	}


	/**
	 * db引擎通用调用管理中心API
	 */
	public static String callMcApiService(String api, String contentType, Map<String, String> header,
			Map<String, Object> params, int timeOut) {
		// Needs the "mc.server.url" property, which is put in front of api to form the URL. With
		// token login on, the token goes into header as "accessToken": a null or empty header is
		// replaced by a new map, while a non-empty one supplied by the caller is changed in place.
		PermissionManager.check();
		String resp = "";
		String mcserver = System.getProperty("mc.server.url");
		if (mcserver == null) {
			throw new KDException(LoginErrorCode.loginConfigMissingKey, new Object[] {"mc.server.url"});
		}
		try {
			if (enableMcAuthLogin()) {
				String acceessToken = getMcAccessToken(mcserver);
				if (StringUtils.isNotEmpty(acceessToken)) {
					if (ObjectUtils.isEmpty(header)) {
						header = new HashMap<>(8);
					}
					header.put("accessToken", acceessToken);
				}
			}

			String url = mcserver + api;

			// Timeouts are seconds times 1000, the second one a second longer: timeOut 5 gives
			// 5000 and 6000. "application/json" posts params as a JSON body, "text/json" posts
			// them as text from JSONUtils, and any other type, empty included, uses the plain post
			// without timeouts.
			if("application/json".equalsIgnoreCase(contentType)){
				resp = HttpClientUtils.postAppJson(url, header, params, (1000) * timeOut,
						(1000) * (timeOut + 1));
			}else if("text/json".equalsIgnoreCase(contentType)){
				resp = HttpClientUtils.postjson(url, header, JSONUtils.toString(params), (1000) * timeOut, (1000) * (timeOut + 1));

			}else{
				resp = HttpClientUtils.post(url, header, params);
			}

			if(StringUtils.isNotEmpty(resp)){
				Map<String, Object> reply = JSONUtils.cast(resp, HashMap.class, true);
				// A reply with errorCode "401" is treated as a rejected token: its cache entry is
				// removed so the next call logs in again, and this call fails with the reply text.
				if("401".equals(reply.get("errorCode"))) {
					String appId = System.getProperty(MC_AUTH_LOGIN_APPID);
					cache.remove(MC_AUTH_LOGIN_APPID, appId);
					throw new KDException(LoginErrorCode.loginBizException, new Object[] {resp});
				}
			}
			return resp;
		} catch (KDException ex) {
			throw ex;
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, LoginErrorCode.loginMCServerFailed,
					new Object[]{String.format("api=%s error=%s", api, e.getMessage())});
		}
	}

	/**
	 * db引擎通用调用管理中心API
	 */
	public static String callMcApiService(String api, String contentType, Map<String, String> header,
			Map<String, Object> params) {
		// Same as the five-argument form with a five-second timeout.
		PermissionManager.check();
		return callMcApiService(api, contentType, header, params, 5);

	}
}
