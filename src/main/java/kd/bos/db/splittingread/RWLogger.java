/*
 * Gates splitting-read logging: info needs both the isLogDebugInfo switch and info level, warn
 * needs only warn level, and getLogger serves errors without a gate.
 */
package kd.bos.db.splittingread;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

final class RWLogger {

	private final static Log logger = LogFactory.getLog(RWLogger.class);

	static void info(String msg, Object... args) {
		if (SplittingReadConfig.isLogDebugInfo() && logger.isInfoEnabled()) {
			logger.info(msg, args);
		}
	}

	static void warn(String msg, Object... args) {
		if (logger.isWarnEnabled())
			logger.warn(msg, args);
	}

	static Log getLogger() {
		return logger;
	}

}
