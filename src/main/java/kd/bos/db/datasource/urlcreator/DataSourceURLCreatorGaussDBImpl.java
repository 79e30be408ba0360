/*
 * Builds openGauss JDBC URLs wrapped in the ksql driver prefix, from a cluster address or a single
 * host and port. Read-only cluster connections prefer secondaries. The URL gets the whitelisted
 * pairs from the db.pg append system properties, then fixed cursor-fetch defaults. Because
 * appendURL keeps existing keys, a configured defaultRowFetchSize applies and the default 5000 is
 * skipped.
 */
package kd.bos.db.datasource.urlcreator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dc.api.model.DBInstance;

public class DataSourceURLCreatorGaussDBImpl extends DataSourceURLCreatorBase {

    private static final String PG_URL_APPEND = System.getProperty("db.pg.url.append", "");
    private static final String PG_CLUSTER_URL_APPEND = System.getProperty("db.pg.cluster.url.append", "");
    /**
     * Passed through toMap, so the pairs come out sorted: defaultRowFetchSize first, then
     * useCursorFetch.
     */
    private final static String defaultAppender = "useCursorFetch=true&defaultRowFetchSize=5000";
    // Only these properties from the append settings are added to the URL
    private static final Set<String> WHITE_LIST = new HashSet<>();
    static {
        // ssl
        WHITE_LIST.add("ssl");
        WHITE_LIST.add("sslfactory");
        WHITE_LIST.add("sslfactoryarg");
        WHITE_LIST.add("sslmode");
        WHITE_LIST.add("sslNegotiation");
        WHITE_LIST.add("sslcert");
        WHITE_LIST.add("sslkey");
        WHITE_LIST.add("sslrootcert");
        WHITE_LIST.add("sslhostnameverifier");
        WHITE_LIST.add("sslpasswordcallback");
        WHITE_LIST.add("sslpassword");
        WHITE_LIST.add("sslResponseTimeout");
        // debug
        WHITE_LIST.add("loggerLevel");
        WHITE_LIST.add("loggerFile");
        // Other
        WHITE_LIST.add("logUnclosedConnections");
        WHITE_LIST.add("channelBinding");
        WHITE_LIST.add("tcpNoDelay");
        WHITE_LIST.add("tcpKeepAlive");
        // This key is whitelisted only in the GaussDB and PostgreSQL creators. That lets the
        // properties override the 5000 default added in createConnectionURL.
        WHITE_LIST.add("defaultRowFetchSize");
    }

    @Override
    public String createConnectionURL(DBInstance db) {
        String url = "";
        if (db.isCluster()) {
            url= generateClusterUrl(db);
        } else {
            url=generateURL(db);
        }
        // The defaults are applied last, so any key already set by the base URL or the properties
        // is left as is.
        url=appendURL(url,toMap(defaultAppender));
        return url;
    }

    private String generateClusterUrl(DBInstance dbInstance) {
        String url="jdbc:ksql:com.huawei.opengauss.jdbc.Driver:dbtype=gaussdb:jdbc:opengauss://" + dbInstance.getClusterDbUrl()+"/"+dbInstance.getDBInsatnce();
        if (dbInstance.isReadOnly()) {
            // Read-only cluster connections use preferSecondary, and all others use master.
            url+="?targetServerType=preferSecondary";
        } else {
            url+="?targetServerType=master";
        }
        url = appendURL(url,toMapWithWhiteList(PG_CLUSTER_URL_APPEND,WHITE_LIST));
        return url;
    }
    
    public String generateURL(DBInstance dbInstance){
        String url="jdbc:ksql:com.huawei.opengauss.jdbc.Driver:dbtype=gaussdb:jdbc:opengauss://" + dbInstance.getDbip()+":"+dbInstance.getDbport()+"/"+dbInstance.getDBInsatnce();
        url = appendURL(url,toMapWithWhiteList(PG_URL_APPEND,WHITE_LIST));
        return url;
    }
}
