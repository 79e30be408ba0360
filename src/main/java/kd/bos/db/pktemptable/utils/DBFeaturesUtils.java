/*
 * Caches, per route, tenant and account, whether a MySQL-type server has local_infile on. The
 * first call for a key runs SHOW VARIABLES, and later calls only read the map.
 */
package kd.bos.db.pktemptable.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server features asked once per database and remembered.
 */
public final class DBFeaturesUtils {

    private static final Logger log = LoggerFactory.getLogger(DBFeaturesUtils.class);

    private static final Map<String, Boolean> LOAD_DATA_INFILE = new ConcurrentHashMap<>();

    private DBFeaturesUtils() {
    }

    /**
     * True when the MySQL server accepts LOAD DATA LOCAL INFILE (variable local_infile is ON).
     * Any failure counts as not supported.
     */
    public static boolean supportedLoadDataInfile(DBRoute route) {
        RequestContextInfo rc = RequestContextInfo.get();
        // The key reads tenant and account from the thread's request context, so a context must be
        // set, and one route is queried separately per account.
        String key = route.getRouteKey() + '#' + rc.getTenantId() + '#' + rc.getAccountId();
        // computeIfAbsent also stores the false returned on failure, so a failed query is not
        // retried for that key.
        return LOAD_DATA_INFILE.computeIfAbsent(key, k -> {
            try {
                return DB.query(route,
                        PKTempTableMetaUtils.wrapDialectNoShardingSQL("SHOW VARIABLES LIKE 'local_infile'"),
                        rs -> {
                            // No row means the variable is absent, which counts as unsupported.
                            if (!rs.next()) {
                                return false;
                            }
                            String value = rs.getString(2);
                            // Column 2 is the variable's value; either ON, in any case, or 1
                            // counts as enabled.
                            return "ON".equalsIgnoreCase(value) || "1".equals(value);
                        });
            } catch (Exception e) {
                log.warn("Query local_infile on {} fail, msg={}", route.getRouteKey(), e.getMessage());
                return false;
            }
        });
    }
}
