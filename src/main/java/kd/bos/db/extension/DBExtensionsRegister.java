/*
 * Looks up database configurations through a DBExtensions implementation chosen by the
 * db.extension.type system property, which defaults to bos. A lookup failure is treated as fatal
 * and stops the process.
 */
package kd.bos.db.extension;

import java.util.List;
import java.util.concurrent.locks.LockSupport;

import kd.bos.db.datasource.DBConfig;
import kd.bos.extension.ExtensionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DBExtensionsRegister {

    private static final Log logger = LogFactory.getLog(DBExtensionsRegister.class.getSimpleName());
    private static ExtensionFactory<DBExtensions> extensionFactory = ExtensionFactory.getExtensionFacotry(DBExtensions.class);

    private DBExtensionsRegister() {
    }

    private static DBExtensions getExtension() {
        try {
            // The property and the extension are looked up again on every call, so this class
            // caches nothing.
            return extensionFactory.getExtension(System.getProperty("db.extension.type", "bos"));
        } catch (Exception | Error e) {
            logger.error("DBExtensionsRegister init extension implement fail: " + e.getMessage() + ", Starting to exit the service：", e);
            e.printStackTrace();
            // Pauses for one second (1000*1000*1000 nanoseconds) after logging, then exits the JVM
            // with status -1.
            LockSupport.parkNanos(1000*1000*1000);
            System.exit(-1);
        }
        return null;
    }

    public static List<DBConfig> getDBConfigs(String tenantId, String routeKey, String accountId, boolean useCache) {
        // All four arguments are passed unchanged to the extension.
        return getExtension().extendDBConfig(tenantId, routeKey, accountId, useCache);
    }

}
