/*
 * Builds Gauss200 JDBC URLs wrapped in the ksql driver prefix. It uses either a cluster address
 * with a targetServerType chosen by read-only status, or a single host and port. The URL then gets
 * only the whitelisted pairs from the db.pg.cluster.url.append or db.pg.url.append system
 * properties. No default fetch settings are added.
 */
package kd.bos.db.datasource.urlcreator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dc.api.model.DBInstance;

public class DataSourceURLCreatorGauss200Impl extends DataSourceURLCreatorBase {

    /**
     * Both properties are read once, at class initialisation, so changing them later has no
     * effect. An empty value adds nothing.
     */
    private static final String PG_URL_APPEND = System.getProperty("db.pg.url.append", "");
    private static final String PG_CLUSTER_URL_APPEND = System.getProperty("db.pg.cluster.url.append", "");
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
    }

    @Override
    public String createConnectionURL(DBInstance db) {
        String url = "";
        if (db.isCluster()) {
            url= generateClusterUrl(db);
        } else {
            url=generateURL(db);
        }
        return url;
    }

    private String generateClusterUrl(DBInstance dbInstance) {
        // The cluster URL always starts its own query with targetServerType. Appended settings
        // therefore follow with '&', and any targetServerType given in the properties is skipped.
        String url="jdbc:ksql:com.huawei.gauss200.jdbc.Driver:dbtype=gauss200:jdbc:gaussdb://" + dbInstance.getClusterDbUrl()+"/"+dbInstance.getDBInsatnce();
        if (dbInstance.isReadOnly()) {
            // Read-only instances go to a slave node, and all others go to the master.
            url+="?targetServerType=slave";
        } else {
            url+="?targetServerType=master";
        }
        url = appendURL(url,toMapWithWhiteList(PG_CLUSTER_URL_APPEND,WHITE_LIST));
        return url;
    }
    
    public String generateURL(DBInstance dbInstance){
        // A single instance is addressed by host:port. With no whitelisted settings, the URL has
        // no query at all.
        String url="jdbc:ksql:com.huawei.gauss200.jdbc.Driver:dbtype=gauss200:jdbc:gaussdb://" + dbInstance.getDbip()+":"+dbInstance.getDbport()+"/"+dbInstance.getDBInsatnce();
        url = appendURL(url,toMapWithWhiteList(PG_URL_APPEND,WHITE_LIST));
        return url;
    }
}
