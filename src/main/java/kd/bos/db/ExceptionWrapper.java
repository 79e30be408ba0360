/*
 * Turns a database failure into a KDException in two forms: a detailed one for logging, and one
 * for rethrowing whose detail depends on ShowExceptionMode. A Builder fills in the connection,
 * cause, SQL, parameters and flags. The first call to getLogCause or getRethrowCause runs
 * wrapper() once and caches both results. Causes already classified (SQLState 22007, or a
 * KDException carrying a generic, timeout or duplicate-key code) are mapped directly and skip
 * message building. Otherwise the error code comes from walking the cause chain with per-database
 * rules, and that code picks the SecureExceptionUtil wrapper.
 */
package kd.bos.db;

import com.mysql.cj.exceptions.CJException;
import com.mysql.cj.exceptions.CJTimeoutException;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLTimeoutException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import kd.bos.db.datasource.DBConfig;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.SecureExceptionUtil;
import kd.bos.exception.XDBErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.exception.LimitedSQLException;

/**
 * Help to wrap Exception or Cause to log and rethrow
 */
class ExceptionWrapper {
	private static final Log logger = LogFactory.getLog(ExceptionWrapper.class);

	/**
	 * Log messages keep up to 10240 SQL characters and 1000 parameters, while rethrown DEBUG
	 * messages keep 1024 characters and 50 parameters. The log message is therefore usually the
	 * richer of the two.
	 */
	private static final int SUB_SQL_LENGTH_FOR_RETHROW = 1024;
	private static final int SUB_SQL_LENGTH_FOR_LOG = 1024 * 10;
	static final int SUB_PARAMETER_COUNT_FOR_RETHROW = 50;
	private static final int SUB_PARAMETER_COUNT_FOR_LOG = 1000;

	private DelegateConnection conn;
	private Throwable cause;
	private String sql;
	private Object[] params;

	private boolean logWithSql;
	private boolean logWithParameter;
	private boolean errorLogWithConnection;
	private boolean throwWithConnectionLifeCycle;
	private ShowExceptionMode showExceptionMode;

	/**
	 * causeMessage is set by causeHasWrapped and is never null after it runs. The first
	 * wrapSQLException call sets errorCode, and the second call reuses it instead of classifying
	 * the cause again.
	 */
	private String causeMessage;
	private Throwable logCause;
	private Throwable rethrowCause;
	private ErrorCode errorCode;

	/**
	 * Guards wrapper() so the messages are built at most once, whichever getter is called first.
	 */
	private boolean hasWrapperCause = false;

	private ExceptionWrapper() {
	}

	private void wrapper() {
		if (hasWrapperCause) {
			return;
		}
		// causeHasWrapped must run before the two builders because it fills causeMessage, which
		// both of them read. When it returns true, logCause, rethrowCause and errorCode are
		// already set.
		if (!causeHasWrapped()) {
			wrapperLogCause();
			wrapperRethrowCause();
		}
		hasWrapperCause = true;
	}

	private boolean causeHasWrapped() {
		causeMessage = cause == null ? "" : cause.getMessage();
		if (causeMessage == null) {
			causeMessage = "";
		}
		if (cause instanceof SQLException) {
			SQLException e = (SQLException) cause;
			// Both the logged and the rethrown exception become the same rewrapped exception with
			// a fixed prefix, keeping the original SQLState, vendor code and cause.
			if ("22007".equals(e.getSQLState())) {//invalid_datetime_format
				logCause = rethrowCause = SecureExceptionUtil.wrapSQLException(new SQLException("Input data format error or charset unsupported: " + causeMessage,
						e.getSQLState(), e.getErrorCode(), cause));
				errorCode = BosErrorCode.sQL;
				return true;
			}
		}
		if (cause instanceof KDException) {//already checked exception
			KDException kdException = (KDException) cause;
			// A KDException with one of these codes was already produced by this wrapping, so it
			// is reused as is instead of being wrapped a second time.
			ErrorCode[] hasCheckedErrorCode = {BosErrorCode.sQL, BosErrorCode.sQLRWTimeOut, BosErrorCode.sQLDuplicateKey};
			//checked
			for (ErrorCode code : hasCheckedErrorCode) {
				if (code.equals(kdException.getErrorCode())) {
					rethrowCause = kdException;
					logCause = kdException;
					errorCode = kdException.getErrorCode();
					return true;
				}
			}
		}

		return false;
	}

	public Throwable getLogCause() {
		wrapper();
		return logCause;
	}

	public Throwable getRethrowCause() {
		wrapper();
		return rethrowCause;
	}

	private void wrapperLogCause() {
		// The log form is built the same way in every ShowExceptionMode and keeps the source cause
		// in its chain.
		StringBuilder msg = new StringBuilder(4 * 1024);
		appendErrorLogWithConnection(msg);
		msg.append(causeMessage);
		appendContextAndStack(msg);
		appendSubSQL(msg, SUB_SQL_LENGTH_FOR_LOG);
		appendSubParameter(msg, SUB_PARAMETER_COUNT_FOR_LOG);
		appendConnectionLifeCycle(msg);
		logCause = wrapSQLException(cause, msg.toString(), true);
	}

	private void wrapperRethrowCause() {
		StringBuilder msg = new StringBuilder(4 * 1024);
		String dbException = "Database execute exception.";
		// DEBUG mirrors the log form with tighter limits. SAFE gives only the fixed text, with no
		// cause chain. STRICT and any other mode add request context and the TX state to the fixed
		// text, still without the source cause.
		switch (showExceptionMode) {
			case DEBUG:
				appendErrorLogWithConnection(msg);
				msg.append(causeMessage);
				appendContextAndStack(msg);
				appendSubSQL(msg, SUB_SQL_LENGTH_FOR_RETHROW);
				appendSubParameter(msg, SUB_PARAMETER_COUNT_FOR_RETHROW);
				appendConnectionLifeCycle(msg);
				rethrowCause = wrapSQLException(cause, msg.toString(), true);
				break;
			case SAFE:
				msg.append(dbException);
				rethrowCause = wrapSQLException(cause, msg.toString(), false);
				break;
			case STRICT:
			default:
				msg.append(dbException);
				appendContextAndStack(msg);
				rethrowCause = wrapSQLException(cause, msg.toString(), false);
				break;
		}
	}


	private void appendErrorLogWithConnection(StringBuilder msg) {
		// The DBConfig is read before the flag is checked, so conn must be set even when
		// connection details are not wanted.
		DBConfig dbconfig = conn.getDBConfig();
		if(errorLogWithConnection){
			// [${tenantId}@${routeKey}, ${user}@${ip}:${port}/${schema}]
			msg.append('[')
					.append(dbconfig.getTenantId())
					.append('@')
					.append(dbconfig.getRouteKey())
					.append(", ")
					.append(dbconfig.getUser())
					.append('@')
					.append(dbconfig.getIp())
					.append(':')
					.append(dbconfig.getPort())
					.append('/')
					.append(dbconfig.getSchema())
					.append("] ");
		}
	}

	private void appendContextAndStack(StringBuilder msg) {
		// The request context appears in the log and in DEBUG and STRICT rethrows, giving tenant,
		// account, the stack where the context was set (if recorded), and the current TX context.
		RequestContextInfo rc = RequestContextInfo.get();
		msg.append("\nRequestContext: tenantId=").append(rc.getTenantId()).append(", accountId=").append(rc.getAccountId());
		String setStack = RequestContextInfo.getRequestContextSetStack();
		if (setStack != null) {
			msg.append("\nRequestContext.setStack: ").append(setStack);
		}
		msg.append("\nTX: ").append(TX.__getTXContext());
	}

	private void appendSubSQL(StringBuilder msg, int subLength) {
		// Example: a 2000-character SQL with a limit of 1024 keeps its first 1024 characters
		// followed by " ...". sql must be non-null whenever logWithSql is true.
		if(logWithSql){
			String subSQL = sql.length() <= subLength
					? sql
					: sql.substring(0, subLength) + " ...";
			msg.append("\nSQL: ");
			msg.append(subSQL);
		}
	}

	private void appendParameter(Object[] tmpParams, StringBuilder msg) {
		if(logWithParameter){
			msg.append("\nParameters: ");
			// Null parameters print as "[]". Otherwise strings are quoted first so they can be
			// told apart from numbers and nulls.
			if (tmpParams == null) {
				msg.append("[]");
			}else{
				msg.append(Arrays.deepToString(deepHandleStringObjects(tmpParams)));
			}
		}
	}
	private Object[] deepHandleStringObjects(Object[] objects){
		// quote strings, recursing into Object and String arrays
		Object[] tmp = Arrays.copyOf(objects, objects.length);
		for(int i = 0; i < objects.length; i++){
			Object o = tmp[i];
			if(o instanceof String){
				tmp[i] = "'" + o + "'";
			}else if(o != null && o.getClass().isArray()){
				try {
					Class<?> componentType = o.getClass().getComponentType();
					// Only arrays whose component type is exactly Object or String are recursed
					// into. Other arrays, such as Integer[] or int[], are left for deepToString to
					// print without quotes.
					if (componentType == Object.class) {
						tmp[i] = deepHandleStringObjects((Object[]) o);
					} else if (componentType == String.class) {
						tmp[i] = deepHandleStringObjects(Arrays.stream((String[]) o).toArray());
					}
				}
				catch (Exception e){
					logger.error("DB deepHandleStringObjects error:" + e.getMessage(), e);
				}
			}
		}
		return tmp;
	}

	private void appendSubParameter(StringBuilder msg, int subLength) {
		// Example: 60 parameters with a limit of 50 prints the first 50 as "[p1, ..., p50]", and
		// the insert before the closing bracket turns this into "[p1, ..., p50, ...]".
		if(params != null && params.length > subLength){
			Object[] subParameter = Arrays.copyOf(params, subLength);
			appendParameter(subParameter, msg);
			// params [......, ...]
			if (logWithParameter) {
				msg.insert(msg.length() - 1, ", ...");
			}
		}else{
			appendParameter(params, msg);
		}
	}

	/**
	 * Appends the connection life cycle when the connection was closed unexpectedly.
	 */
	private void appendConnectionLifeCycle(StringBuilder msg) {
		if(throwWithConnectionLifeCycle){
			// The life-cycle text is added only when the cause message contains one of these two
			// phrases and throwWithConnectionLifeCycle is set.
			if (causeMessage.contains("unexpected end of stream") || causeMessage.contains("Server has closed the connection")) {
				msg.append('\n').append(conn.getLifeCycleMessage());
			}
		}
	}

	private KDException wrapSQLException(Throwable cause, String msg, boolean retainSourceCause) {
		SQLException e;
		// With retainSourceCause the new SQLException keeps the cause's SQLState and vendor code
		// (taken from CJException when it is a MySQL driver exception) and chains the cause.
		// Without it, only the message survives.
		if(retainSourceCause){
			if (cause instanceof SQLException) {
				SQLException sqlException = (SQLException) cause;
				e = new SQLException(msg, sqlException.getSQLState(), sqlException.getErrorCode(), cause);
			} else if (cause instanceof CJException) {
				CJException cjEx = (CJException) cause;
				e = new SQLException(msg, cjEx.getSQLState(), cjEx.getVendorCode(), cause);
			} else {
				e = new SQLException(msg, cause);
			}
		} else {
			e = new SQLException(msg);
		}

		if (errorCode == null) {
			errorCode = sqlException2ErrorCode(cause, conn.getDBType());
		}
		// Timeout, duplicate key and the three XDB codes each get a dedicated wrapper, and any
		// other code falls through to the generic one.
		if (errorCode == BosErrorCode.sQLRWTimeOut) {
			return SecureExceptionUtil.wrapSQLTimeoutException(e);
		}
		if (errorCode == BosErrorCode.sQLDuplicateKey) {
			return SecureExceptionUtil.wrapDuplicateKeyException(e);
		}
		if (errorCode == XDBErrorCode.exceedShardingTableQueryLimit) {
			return SecureExceptionUtil.wrapExceedShardingTbQueryLimitException(e);
		}
		if (errorCode == XDBErrorCode.xdbMultiDBWrited) {
			return SecureExceptionUtil.wrapXdbMultiDBWrited(e);
		}
		if (errorCode == XDBErrorCode.xdbRouteInconsistency) {
			return SecureExceptionUtil.wrapXdbRouteInconsistency(e);
		}
		if (errorCode != null) {
			return SecureExceptionUtil.wrapSQLException(errorCode, e);
		} else {
			return SecureExceptionUtil.wrapSQLException(e);
		}
	}

	private ErrorCode eachThrowable(Throwable cause, Function<Throwable, ErrorCode> opt) {
		// A null cause or a null rule gives the generic sQL code without walking the chain.
		if (opt == null || cause == null) {
			return BosErrorCode.sQL;
		}
		// The identity set stops the walk when a cause chain loops back on itself.
		Set<Throwable> his = new HashSet<>();
		for (Throwable c = cause; c != null; c = c.getCause()) {
			if (!his.add(c)) {
				break;
			}
			// On each link, the standard JDBC timeout and integrity-violation types and
			// LimitedSQLException are checked before the database-specific rule. The first match
			// anywhere in the chain wins, and the generic sQL code is returned when nothing
			// matches.
			if (c instanceof SQLTimeoutException) {
				return BosErrorCode.sQLRWTimeOut;
			}
			if (c instanceof SQLIntegrityConstraintViolationException) {
				return BosErrorCode.sQLDuplicateKey;
			}
			if (c instanceof LimitedSQLException){
				return ((LimitedSQLException)c).getErrorCode();
			}
			ErrorCode r = opt.apply(c);
			if (r != null) {
				return r;
			}
		}
		return BosErrorCode.sQL;
	}

	private ErrorCode mysqlException2ErrorCode(Throwable cause) {
		return eachThrowable(cause, throwable -> {
			if (throwable instanceof CJTimeoutException) {
				return BosErrorCode.sQLRWTimeOut;
			}
			// Vendor codes are read from the MySQL driver exception or from a JDBC SQLException,
			// and -1 matches none of the codes below. Example: a wrapper around an SQLException
			// with code 1062 maps to sQLDuplicateKey on the inner link.
			int vendorCode = -1;
			if (throwable instanceof CJException) {
				CJException cj = (CJException) throwable;
				vendorCode = cj.getVendorCode();
			} else if (throwable instanceof SQLException) {
				SQLException sqlEx = (SQLException) throwable;
				vendorCode = sqlEx.getErrorCode();
			}
			//区分超时错误
			if (vendorCode == 1317 || vendorCode == 1205) {
				return BosErrorCode.sQLRWTimeOut;
			}
			if (vendorCode == 1062){
				return BosErrorCode.sQLDuplicateKey;
			}
			if (vendorCode == 1146){
				return BosErrorCode.sQLTableNotExist;
			}
			return null;
		});
	}

	private ErrorCode oracleException2ErrorCode(Throwable cause) {
		return eachThrowable(cause, throwable -> {
			// Batch failures are matched only by message prefix. Plain SQLExceptions use the
			// vendor codes 1013 and 942, and the duplicate key is matched by message prefix.
			if (throwable instanceof BatchUpdateException) {
				if (throwable.getMessage().startsWith("ORA-01013")) { //ORA-01013: user requested cancel of current operation
					return BosErrorCode.sQLRWTimeOut;
				}
				if (throwable.getMessage().startsWith("ORA-00001")) { //ORA-00001: 违反唯一约束条件
					return BosErrorCode.sQLDuplicateKey;
				}
			} else if (throwable instanceof SQLException) {
				//区分超时错误
				SQLException sqlEx = (SQLException) throwable;
				if (sqlEx.getErrorCode() == 1013) {
					return BosErrorCode.sQLRWTimeOut;
				}
				if (throwable.getMessage().startsWith("ORA-00001")) {
					return BosErrorCode.sQLDuplicateKey;
				}
				if (sqlEx.getErrorCode() == 942) {
					return BosErrorCode.sQLTableNotExist;
				}
			}
			return null;
		});
	}

	private ErrorCode vastbaseException2ErrorCode(Throwable cause) {
		// Matched on SQLState, ignoring case, with the same mapping as PostgreSQL below.
		return eachThrowable(cause, throwable -> {
			if (throwable instanceof SQLException) {
				SQLException sqlEx = (SQLException) throwable;
				if ("57014".equalsIgnoreCase(sqlEx.getSQLState())) {
					return BosErrorCode.sQLRWTimeOut;
				}
				if ("23505".equalsIgnoreCase(sqlEx.getSQLState())) {
					return BosErrorCode.sQLDuplicateKey;
				}
				if ("42P01".equalsIgnoreCase(sqlEx.getSQLState())) {
					return BosErrorCode.sQLTableNotExist;
				}
			}
			return null;
		});
	}


	private ErrorCode pgException2ErrorCode(Throwable cause) {
		return eachThrowable(cause, throwable -> {
			if (throwable instanceof SQLException) {
				SQLException sqlEx = (SQLException) throwable;
				if ("57014".equalsIgnoreCase(sqlEx.getSQLState())) {
					return BosErrorCode.sQLRWTimeOut;
				}
				if ("23505".equalsIgnoreCase(sqlEx.getSQLState())) {
					return BosErrorCode.sQLDuplicateKey;
				}
				if ("42P01".equalsIgnoreCase(sqlEx.getSQLState())) {
					return BosErrorCode.sQLTableNotExist;
				}
			}
			return null;
		});
	}

	private ErrorCode sqlServerException2ErrorCode(Throwable cause) {
		return eachThrowable(cause, throwable -> {
			if (throwable instanceof SQLException) {
				SQLException sqlEx = (SQLException) throwable;
				// A duplicate key matches either vendor code 2627 or SQLState 23000, so any
				// SQLException carrying 23000 is reported as a duplicate key.
				if ("HY008".equalsIgnoreCase(sqlEx.getSQLState())) {
					return BosErrorCode.sQLRWTimeOut;
				}
				if (sqlEx.getErrorCode() == 2627) {
					return BosErrorCode.sQLDuplicateKey;
				}
				if ("23000".equalsIgnoreCase(sqlEx.getSQLState())) {
					return BosErrorCode.sQLDuplicateKey;
				}
				if ("S0002".equalsIgnoreCase(sqlEx.getSQLState())) {
					return BosErrorCode.sQLTableNotExist;
				}
			}
			return null;
		});
	}

	private ErrorCode dmException2ErrorCode(Throwable cause) {
		return eachThrowable(cause, throwable -> {
			if (throwable instanceof SQLException) {
				SQLException sqlEx = (SQLException) throwable;
				// Matched on negative vendor codes only, and SQLState is not consulted.
				if (sqlEx.getErrorCode() == -608) {
					return BosErrorCode.sQLRWTimeOut;
				}
				if (sqlEx.getErrorCode() == -6602) {
					return BosErrorCode.sQLDuplicateKey;
				}
				if (sqlEx.getErrorCode() == -2106) {
					return BosErrorCode.sQLTableNotExist;
				}
			}
			return null;
		});
	}

	private ErrorCode sqlException2ErrorCode(Throwable cause, kd.bos.xdb.datasource.DBType dbType) {
		// The top-level JDBC type checks apply to every database type. Types without a rule here,
		// such as tidb or gs, get the generic sQL code without their cause chain being walked.
		if (cause instanceof SQLTimeoutException) {
			return BosErrorCode.sQLRWTimeOut;
		}
		if (cause instanceof SQLIntegrityConstraintViolationException) {
			return BosErrorCode.sQLDuplicateKey;
		}
		if (dbType == kd.bos.xdb.datasource.DBType.mysql) {
			return mysqlException2ErrorCode(cause);
		}
		if (dbType == kd.bos.xdb.datasource.DBType.oracle) {
			return oracleException2ErrorCode(cause);
		}
		if (dbType == kd.bos.xdb.datasource.DBType.sqlserver) {
			return sqlServerException2ErrorCode(cause);
		}
		if (dbType == kd.bos.xdb.datasource.DBType.postgresql) {
			return pgException2ErrorCode(cause);
		}
		if (dbType == kd.bos.xdb.datasource.DBType.dm) {
			return dmException2ErrorCode(cause);
		}
		if (dbType == kd.bos.xdb.datasource.DBType.vastbase) {
			return vastbaseException2ErrorCode(cause);
		}
		return BosErrorCode.sQL;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	/**
	 * Every setter writes straight into the one wrapper instance, and build() returns that same
	 * instance. Using the builder after build() therefore changes an already returned wrapper.
	 */
	static class Builder {
		private ExceptionWrapper wrapper = new ExceptionWrapper();

		public Builder setConn(DelegateConnection conn) {
			wrapper.conn = conn;
			return this;
		}

		public Builder setCause(Throwable cause) {
			wrapper.cause = cause;
			return this;
		}

		public Builder setSql(String sql) {
			wrapper.sql = sql;
			return this;
		}

		public Builder setParams(Object[] params) {
			wrapper.params = params;
			return this;
		}

		public Builder setLogWithSql(boolean logWithSql) {
			wrapper.logWithSql = logWithSql;
			return this;
		}

		public Builder setLogWithParameter(boolean logWithParameter) {
			wrapper.logWithParameter = logWithParameter;
			return this;
		}

		public Builder setErrorLogWithConnection(boolean errorLogWithConnection) {
			wrapper.errorLogWithConnection = errorLogWithConnection;
			return this;
		}

		public Builder setThrowWithConnectionLifeCycle(boolean throwWithConnectionLifeCycle) {
			wrapper.throwWithConnectionLifeCycle = throwWithConnectionLifeCycle;
			return this;
		}

		public Builder setShowExceptionMode(ShowExceptionMode mode) {
			wrapper.showExceptionMode = mode;
			return this;
		}

		public ExceptionWrapper build() {
			return wrapper;
		}
	}

	enum ShowExceptionMode {
		SAFE,//only return a common exception
		STRICT,//return exception cause message and context
		DEBUG,//append connection info and SQL info, large performance cost because SQL/Parameter append need deepToString. only for Debug.
	}
}
