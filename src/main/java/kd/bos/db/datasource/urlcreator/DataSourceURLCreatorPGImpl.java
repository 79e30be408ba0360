/*
 * Builds PostgreSQL JDBC URLs wrapped in the ksql driver prefix, for either a cluster address or a
 * single host and port. Parameters are appended in a fixed order: whitelisted pairs from the db.pg
 * append system properties, then currentSchema when CONSTANT.CONNECTION_SHARD is set, then the
 * cursor-fetch defaults. Since appendURL never replaces an existing key, earlier sources take
 * precedence over later ones.
 */
package kd.bos.db.datasource.urlcreator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dc.api.model.DBInstance;
import kd.bos.ksql.CONSTANT;

public class DataSourceURLCreatorPGImpl extends DataSourceURLCreatorBase {

    private static final String PG_URL_APPEND = System.getProperty("db.pg.url.append", "");
    private static final String PG_CLUSTER_URL_APPEND = System.getProperty("db.pg.cluster.url.append", "");
    /**
     * Parsed by toMap, which sorts keys, so defaultRowFetchSize is appended before useCursorFetch.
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
        // Whitelisting lets the db.pg properties set the fetch size. The 5000 default is then
        // skipped.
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
        // With connection sharding on, the schema is fixed in the URL. This matches
        // createShardingId adding schema and mode to PostgreSQL ids under the same flag.
        if (CONSTANT.CONNECTION_SHARD) {
            url=appendURL(url,toMap("currentSchema=" + db.getDbSchema()));
        }
        url=appendURL(url,toMap(defaultAppender));
        return url;
    }

    private String generateClusterUrl(DBInstance dbInstance) {
        String url="jdbc:ksql:org.postgresql.Driver:dbtype=postgresql:jdbc:postgresql://" + dbInstance.getClusterDbUrl()+"/"+dbInstance.getDBInsatnce();
        if (dbInstance.isReadOnly()) {
            // Read-only cluster connections use preferSecondary, and all others use primary.
            url+="?targetServerType=preferSecondary";
        } else {
            url+="?targetServerType=primary";
        }
        // The query is already open with targetServerType, so the whitelisted pairs follow with
        // '&'.
        url = appendURL(url,toMapWithWhiteList(PG_CLUSTER_URL_APPEND,WHITE_LIST));

        return url;
    }

    public String generateURL(DBInstance dbInstance){
        String url="jdbc:ksql:org.postgresql.Driver:dbtype=postgresql:jdbc:postgresql://" + dbInstance.getDbip()+":"+dbInstance.getDbport()+"/"+dbInstance.getDBInsatnce();
        // Uses the non-cluster property, db.pg.url.append, instead of the cluster one.
        url = appendURL(url,toMapWithWhiteList(PG_URL_APPEND,WHITE_LIST));
        return url;
    }
}
