package kd.bos.db.datasource;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Logs data-source change events (password changes, watched config keys) to their own logger.
 */
public final class DataSourceChangedLogger {

    private static final Log log = LogFactory.getLog(DataSourceChangedLogger.class);

    private DataSourceChangedLogger() {
    }

    public static void log(String msg) {
        log.info(msg);
    }
}
