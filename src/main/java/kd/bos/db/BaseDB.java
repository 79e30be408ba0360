/*
 * Supplies the shared machinery that concrete database engines build on. It routes each SQL
 * statement to a pooled connection, runs queries and releases their connections, and reads table,
 * column, index and key metadata across many SQL dialects. Every query path goes through
 * getConnection, which checks the calling thread, picks a route key from the SQL's main table,
 * waits on sharding state and records writes against the current transaction before returning a
 * connection. The final query method then wraps the abstract queryImpl in route-key and read-only
 * hint contexts. Logging, error wrapping and batch splitting read instance flags that init binds
 * to live configuration keys, while thread-local flags and static caches are shared across all
 * instances.
 */
package kd.bos.db;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.api.Probe;
import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.audit.sql.SqlAuditor;
import kd.bos.bundle.Resources;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.extension.DBExtensionsRegister;
import kd.bos.db.extract.ExtractQuery;
import kd.bos.db.meta.MetaFactory;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.stat.DBStat;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.RWTableInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXImplicitObject;
import kd.bos.exception.KDExceptionKit;
import kd.bos.exception.SecureExceptionUtil;
import kd.bos.ksql.CONSTANT;
import kd.bos.ksql.schema.KSQLSchemaContext;
import kd.bos.ksql.shell.timeout.context.ThreadRouteKeyContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.TraceSpanImpl;
import kd.bos.trace.tracer.TracerImpl;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.LRUCacheMap;
import kd.bos.util.ThreadLocals;
import kd.bos.util.hint.SQLHintContext;
import kd.bos.util.hint.SQLHintUtils;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBLog;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 * Subclasses supply statement execution through the abstract methods, while this class owns
 * connection acquisition, SQL logging, error wrapping and metadata lookups. init must run before
 * the configuration-driven flags start tracking their keys.
 */
abstract class BaseDB {
	protected static final Log log = LogFactory.getLog("DB");
	// trace
	protected static final String tracer_con = "con";
	/**
	 * Span name that getConnection uses when it opens its trace span; tracer_con above is the tag
	 * that carries the connection summary built in traceConnection.
	 */
	protected static final String tracer_getconnection = "getconnection";
	protected static final String tracer_result_handle = "result_handle";

	private static final String SQL_HINT_TEMPLATE = "/*+%s*/";
	private static final String DIALECT_PREFIX = "/*dialect*/";
	/**
	 * Cached prefix length (11 characters), used to strip any number of repeated prefixes from the
	 * SQL.
	 */
	private static final int DIALECT_PREFIX_LENGTH = DIALECT_PREFIX.length();
	/**
	 * Read through Boolean.getBoolean, so this is a JVM system property that must equal "true"; it
	 * is not one of the configuration keys observed in init.
	 */
	private static final String SQL_WITH_ALGO_KEY = "db.sql.withAlgoKey";
	/**
	 * Audit key under which getConnection records how many tables each statement touches.
	 */
	private static final String audit_sql_table_count = "sql,sql_table_count";

	/**
	 * Text placed at the start of every cost message in logSQLCost; it is empty unless a subclass
	 * sets it.
	 */
	protected String dbLogTag = "";

	/**
	 * Per-thread switch that checkAccessible tests before every connection request. It starts
	 * true, and after setAccessible(false) every later query or update on that thread fails with
	 * IllegalArgumentException.
	 */
	private static final ThreadLocal<AtomicBoolean> thAccessible = ThreadLocals
			.create(() -> new AtomicBoolean(true));

	/**
	 * 使用独立的数据库连接执行查询和更新
	 */
	private static final ThreadLocal<AtomicBoolean> thQueryAlone = ThreadLocals
			.create(() -> new AtomicBoolean(false));

	/**
	 * Static and shared by every instance; when set, logSQLCost sends messages here instead of the
	 * DB log.
	 */
	protected static SqlLogger sqlLogger;

	/**
	 * Shared fetch size of 5000 rows that subclasses can use.
	 */
	protected static final int fetch_size = 5000;

	// 查询超时，秒，默认5分钟
	protected static final String query_timeout_seconds = "db.query.timeout";
	/**
	 * Default query timeout in seconds (300 = 5 minutes); query_timeout_seconds holds the name of
	 * the matching setting.
	 */
	protected int queryTimeoutSeconds = 300;

	// 是否输出执行的SQL
	protected boolean enableOutSQL = false;
	// 启用后SQL含连接信息
	protected boolean errorLogWithConnection = false;
	// logWithSql含sql
	private boolean logWithSql = true;
	// logWithParameter 含参数
	private boolean logWithParameter = false;
	// 启用后throw的异常信息含连接声明周期信息
	private boolean throwWithConnectionLifeCycle = false;

	// 默认log sql，可throw
	private boolean sqlLogError = true;
	// 是否回滚后无写操作
	private boolean checkRollbackedWrite = false;

	/**
	 * Only consulted for DM: while false, getJDBCDataTypes returns an empty map, so FieldInfo
	 * entries for DM columns get no JDBC type.
	 */
	private boolean getDMJDBCDataTypes = false;

	/**
	 * Largest number of parameter rows per chunk in splitExecuteBatch; the observer in init clamps
	 * configured values into 500..10000.
	 */
	private int batchExecuteSplitSize = 5000;

	// ExceptionWrapper toString时, sql显示与否的开关.
	private ExceptionWrapper.ShowExceptionMode showExceptionMode = ExceptionWrapper.ShowExceptionMode.STRICT;


	/**
	 * Registers one observer per flag so that each field follows its configuration key. The
	 * current field value is passed as the default, so fields keep their declared values until a
	 * key is set.
	 */
	protected void init() {
		ConfigurationUtil.observeBoolean("db.dm.getJDBCDataTypes", getDMJDBCDataTypes,
				v -> this.getDMJDBCDataTypes = v);
		ConfigurationUtil.observeBoolean("db.checkRollbackedWrite", checkRollbackedWrite,
				v -> this.checkRollbackedWrite = v);
		ConfigurationUtil.observeBoolean("db.sql.out", enableOutSQL, v -> this.enableOutSQL = v);
		ConfigurationUtil.observeBoolean("db.sql.logError", sqlLogError, v -> this.sqlLogError = v);
		ConfigurationUtil.observeBoolean("db.sql.out.withSql", logWithSql, v -> this.logWithSql = v);
		ConfigurationUtil.observeBoolean("db.sql.out.withParameter", logWithParameter,
				v -> this.logWithParameter = v);
		ConfigurationUtil.observeBoolean("db.error.log.withconnection", errorLogWithConnection,
				v -> this.errorLogWithConnection = v);
		ConfigurationUtil.observeBoolean("db.error.throw.withConnectionLifeCycle",
				throwWithConnectionLifeCycle, v -> this.throwWithConnectionLifeCycle = v);
		ConfigurationUtil.observeInteger("db.batchExecuteSplitSize", this.batchExecuteSplitSize,
				obj -> {
					Integer value = obj;
					// Clamping example: a configured 20000 becomes 10000 and a configured 100
					// becomes 500, each with a warning, so the applied split size stays within
					// 500..10000.
					if (value > 10000) {
						value = 10000;
						log.warn("db.batchExecuteSplitSize value is greater than 10000, will be reset to 10000.");
					}
					if (value < 500) {
						value = 500;
						log.warn("db.batchExecuteSplitSize value is less than 500, will be reset to 500.");
					}
					this.batchExecuteSplitSize = value;
				});
		// The default text is "debug". A null value maps to STRICT, and any text other than "safe"
		// or "strict" (compared trimmed and case-insensitively) falls through to DEBUG.
		ConfigurationUtil.observeString("db.error.throw.showExceptionMode", "debug", modeText -> {
			if (modeText == null) {
				this.showExceptionMode = ExceptionWrapper.ShowExceptionMode.STRICT;
			} else if ("safe".equalsIgnoreCase(modeText.trim())) {
				this.showExceptionMode = ExceptionWrapper.ShowExceptionMode.SAFE;
			} else if ("strict".equalsIgnoreCase(modeText.trim())) {
				this.showExceptionMode = ExceptionWrapper.ShowExceptionMode.STRICT;
			} else if ("debug".equalsIgnoreCase(modeText.trim())) {
				this.showExceptionMode = ExceptionWrapper.ShowExceptionMode.DEBUG;
			} else {
				this.showExceptionMode = ExceptionWrapper.ShowExceptionMode.DEBUG;
			}

		});
	}

	// 必须在执行查询、更新的环境中使用
	<T> T queryAlone(Callable<T> query) {
		// Runs the task with thQueryAlone set, so getConnection asks TX for an alone connection.
		// Nested calls find the flag already set and run directly, so only the outermost call
		// resets it to false. Any Throwable, checked exceptions included, leaves this method as a
		// runtime exception.
		try {
			if (thQueryAlone.get().get()) {
				return query.call();
			} else {
				try {
					thQueryAlone.get().set(true);
					return query.call();
				} finally {
					thQueryAlone.get().set(false);
				}
			}
		} catch (Throwable e) {
			throw ExceptionUtil.asRuntimeException(e);
		}
	}

	/**
	 * Subclass hook that builds the QueryTimeout for the given number of seconds.
	 */
	abstract QueryTimeout timeout(int timeoutSeconds);

	/**
	 * Both context objects are closed in finally blocks. If the query has already failed, an error
	 * thrown while closing is attached as suppressed, so the original failure is the one that
	 * propagates.
	 */
	final <T> QueryResult<T> query(DBRoute dbRoute, DelegateConnection con, boolean close, String sql,
			ResultSetHandler<T> rsh, boolean convertResultSet, Object... params) {
		// Binds the route key to a thread context for the whole call; the outer finally closes it.
		ThreadRouteKeyContext context = ThreadRouteKeyContext.create(dbRoute.getRouteKey());
		Throwable primary = null;
		try {
			// A connection whose DBConfig is read-only runs the query inside a read-only SQL hint
			// context that is closed before returning; any other connection goes straight to
			// queryImpl below.
			if (con.getDBConfig().isReadOnly()) {
				SQLHintContext dbReadOnlyHint = SQLHintContext.createDBReadOnlyHint();
				Throwable bodyFailure = null;
				try {
					return queryImpl(dbRoute, con, close, sql, rsh, convertResultSet, params);
				} catch (Throwable t) {
					bodyFailure = t;
					throw t;
				} finally {
					if (dbReadOnlyHint != null) {
						if (bodyFailure != null) {
							try {
								dbReadOnlyHint.close();
							} catch (Throwable suppressed) {
								bodyFailure.addSuppressed(suppressed);
							}
						} else {
							dbReadOnlyHint.close();
						}
					}
				}
			}
			return queryImpl(dbRoute, con, close, sql, rsh, convertResultSet, params);
		} catch (Throwable t) {
			primary = t;
			throw t;
		} finally {
			if (context != null) {
				if (primary != null) {
					try {
						context.close();
					} catch (Throwable suppressed) {
						primary.addSuppressed(suppressed);
					}
				} else {
					context.close();
				}
			}
		}
	}

	/**
	 * Does the actual execution. Callers pass close=true when they release the result right away,
	 * and false when a returned DataSet keeps the result set open.
	 */
	abstract <T> QueryResult<T> queryImpl(DBRoute dbRoute, DelegateConnection con, boolean close, String sql,
			ResultSetHandler<T> rsh, boolean convertResultSet, Object... params);

	abstract int update(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts);

	abstract int update(DBRoute dbRoute, DelegateConnection con, boolean close, String sql, Object... params);

	abstract boolean execute(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts);

	abstract int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramrs, TraceSpan ts);

	abstract DefaultPreparedBatch prepareBatch(DBRoute dbRoute, String sql, TraceSpan ts, Auditable auditable);

	abstract PreparedStatement preparedStatement(DBRoute dbRoute, String sql, TraceSpan ts, Auditable auditable);

	abstract <T> T callWithExtContext(DBRoute dbRoute, boolean extract, Callable<T> task) throws Exception;

	abstract List<ExtractQuery> extractQuery(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts)
			throws SQLException;

	/**
	 * Returns true when either the original snapshot name or the prototype name is listed in
	 * KSQL_USERTABLES; the second query runs only if the first finds nothing. For a non-sharding
	 * table both names equal tableName. A null or empty name gives false without touching the
	 * database.
	 */
	boolean exitsTable(DBRoute dbRoute, String tableName, TraceSpan ts) {
		if (tableName == null || tableName.length() == 0) {
			return false;
		}
		// TiDB names are looked up in upper case, so "t_bd_user" becomes "T_BD_USER"; other types
		// use the name as given.
		if (getDBType(dbRoute) == DBType.TiDB) {
			tableName = tableName.toUpperCase(Locale.ENGLISH);
		}
		// 原始表或原型表存在任一即可
		String oriTableName = getOriginalsnapTableNameIfShardingTable(tableName);
		String protoTableName = getProtoTableNameIfShardingTable(tableName);
		String tableSql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME=?";
		return query(dbRoute, tableSql, new Object[] { oriTableName }, rs -> rs.next(), ts)
				|| query(dbRoute, tableSql, new Object[] { protoTableName }, rs -> rs.next(), ts);
	}

	/**
	 * Runs the raw "show tables" statement and keeps every non-null name except those starting
	 * with temp_ or tmp_ in any case; "TMP_X" is dropped but "mytmp_x" is kept. The linked list is
	 * copied to an ArrayList before it is returned.
	 */
	List<String> getTables(DBRoute dbRoute, TraceSpan ts) {
		String sql = "show tables";
		return query(dbRoute, sql, null, rs -> {
			List<String> result = new LinkedList<>();
			while (rs.next()) {
				String tableName = rs.getString(1);
				if (tableName == null) {
					continue;
				}
				String tableNameLowerCase = tableName.toLowerCase();

				// 过滤掉以 tmp_ 或 temp_ 开头的表
				if (tableNameLowerCase.startsWith("temp_") || tableNameLowerCase.startsWith("tmp_")) {
					continue;
				}
				result.add(tableName);
			}
			return new ArrayList<>(result);
		}, ts);
	}

	/**
	 * Like exitsTable but with no TiDB case change and no sharding name mapping, so the name is
	 * matched exactly as passed.
	 */
	boolean exitsTableForManger(DBRoute dbRoute, String tableName, TraceSpan ts) {
		if (tableName == null || tableName.length() == 0)
			return false;
		String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME=?";
		return query(dbRoute, sql, new Object[] { tableName }, rs -> rs.next(), ts);
	}

	/**
	 * Looks up the pair in KSQL_INDEXES, using the original snapshot name when the table has an
	 * enabled sharding config; an empty table name gives false.
	 */
	boolean existsIndex(DBRoute dbRoute, String tableName, String indexName, TraceSpan ts) {
		if (tableName == null || tableName.length() == 0) {
			return false;
		}
		tableName = getOriginalsnapTableNameIfShardingTable(tableName);
		String sql = "SELECT 1 FROM KSQL_INDEXES  WHERE KSQL_TABNAME=? and KSQL_INDNAME=?";
		return query(dbRoute, sql, new Object[] { tableName, indexName }, rs -> rs.next(), ts);
	}

	/**
	 * Opens and closes one connection per route and compares the sharing ids of their DBConfigs.
	 * Fewer than two routes, or routes that all report one id, give true; routes A and B both
	 * reporting "s1" leave a set of size 1, so the result is true.
	 */
	boolean isUseTheSameDatabase(String... dbRoutes) {
		if (dbRoutes == null || dbRoutes.length < 2) {
			return true;
		}
		Set<String> ids = new HashSet<>();
		for (String dbRoute : dbRoutes) {
			try (DelegateConnection con = (DelegateConnection) TX.__getConnectionSkipWriteArchiveCheck(dbRoute,
					false)) {
				ids.add(con.getDBConfig().getSharingId());
			} catch (SQLException e) {
				throw SecureExceptionUtil.wrapSQLException(e);
			}
		}
		return ids.size() < 2;
	}

	<T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> rh, TraceSpan ts) {
		// Takes a connection for this SQL and runs with close=true and result-set conversion on.
		// Any resource still held is released together with its connection before only the
		// handler's result is returned.
		DelegateConnection con = getConnection(dbRoute, sql, ts);
		QueryResult<T> ret = query(dbRoute, con, true, sql, rh, true, params);
		if (ret.getResource() != null) {
			ret.getResource().closeWithConnection();
		}
		return ret.getResult();
	}

	/**
	 * Returns a DataSet that stays backed by the open result set. The query runs with close=false
	 * and no conversion, the handler converts through QueryMeta, and the connection is released
	 * only when the caller closes the DataSet, through the listener added below.
	 */
	DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params, QueryMeta queryMeta,
			TraceSpan ts) {
		DelegateConnection con = getConnection(dbRoute, sql, ts);
		// The hint is added after getConnection has already parsed the SQL, so routing and write
		// detection see the text without the hint.
		sql = getSqlWithAlgoKey(algoKey, sql);
		QueryResult<DataSet> ret = query(dbRoute, con, false, sql, rs -> {
			// createOrFixQueryMeta builds or adjusts row metadata from the live result set and the
			// connection's database type; the DataSet reads the converted result set.
			QueryMeta qm = QueryMeta.createOrFixQueryMeta(queryMeta, rs, con.getDBConfig().getDBType());
			rs = qm.convertResultSet(rs);
			return Algo.create(algoKey).createDataSet(rs, qm.getRowMeta());
		}, false, params);
		DataSet ds = ret.getResult();
		ds.addListener(new DataSet.Listener() {
			@Override
			public void afterClosed() {
				if (ret.getResource() != null) {
					ret.getResource().closeWithConnection();
				}
			}
		});
		return ds;
	}

	/**
	 * Works like queryDataSet but wraps the result in a PeekingDataSet with the given fetchSize.
	 * When there is no remaining DataSet the resource is closed at once; otherwise closing the
	 * remaining DataSet releases the connection.
	 */
	PeekingDataSet queryPeekingDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params, int fetchSize,
			QueryMeta queryMeta, TraceSpan ts) {
		DelegateConnection con = getConnection(dbRoute, sql, ts);
		sql = getSqlWithAlgoKey(algoKey, sql);
		QueryResult<PeekingDataSet> ret = query(dbRoute, con, false, sql, rs -> {
			QueryMeta qm = QueryMeta.createOrFixQueryMeta(queryMeta, rs, con.getDBConfig().getDBType());
			rs = qm.convertResultSet(rs);
			return new PeekingDataSet(algoKey, rs, qm.getRowMeta(), fetchSize);
		}, false, params);
		PeekingDataSet ds = ret.getResult();
		if (ds.getRemaining() != null) {
			ds.getRemaining().addListener(new DataSet.Listener() {
				@Override
				public void afterClosed() {
					if (ret.getResource() != null) {
						ret.getResource().closeWithConnection();
					}
				}
			});
		} else if (ret.getResource() != null) {
			ret.getResource().closeWithConnection();
		}
		return ds;
	}

	private String getSqlWithAlgoKey(String algoKey, String sql) {
		if (!Boolean.getBoolean(SQL_WITH_ALGO_KEY)) {
			return sql;
		}

		if (null == algoKey || "".equals(algoKey.trim())) {
			log.warn("AlgoKey is null or empty.", new Throwable("AlgoKey_Empty_Stack"));
			return sql;
		}

		if (algoKey.length() > 128) {
			// 太长可以忽略，不影响功能.打个日志记录下有问题的algoKey，完善即可.
			log.warn("AlgoKey is too long:{} .", algoKey);
			return sql;
		}

		algoKey = algoKeyFilter(algoKey);

		boolean isDialect = false;
		// Trimming happens only from here on, so a disabled or rejected key returns the SQL
		// untrimmed while hinted SQL comes back trimmed.
		sql = sql.trim();
		if (sql.startsWith(DIALECT_PREFIX)) {
			isDialect = true;
			sql = sql.substring(DIALECT_PREFIX_LENGTH);
			while (sql.startsWith(DIALECT_PREFIX)) { // 把多个 /*dialect*/ 去掉.
				sql = sql.substring(DIALECT_PREFIX_LENGTH);
			}
		}

		if (isDialect) {
			return DIALECT_PREFIX + String.format(SQL_HINT_TEMPLATE, algoKey) + sql;
		} else {
			return String.format(SQL_HINT_TEMPLATE, algoKey) + sql;
		}
	}

	private String algoKeyFilter(String algoKey) {
		byte[] bytes = algoKey.getBytes();
		byte[] result = new byte[bytes.length];
		int length = 0;
		for (final byte b : bytes) {
			boolean allow = (b >= (byte) 'a' && b <= (byte) 'z');
			allow |= (b >= (byte) 'A' && b <= (byte) 'Z');
			allow |= (b >= (byte) '0' && b <= (byte) '9');
			allow |= (b == (byte) '_');
			allow |= (b == (byte) '.');
			allow |= (b == (byte) '$');
			if (allow) {
				result[length++] = b;
			}
		}

		return new String(Arrays.copyOf(result, length));
	}

	/**
	 * Sets the per-thread flag that checkAccessible reads; the value stays on the thread until it
	 * is set again.
	 */
	void setAccessible(boolean accessible) {
		AtomicBoolean b = thAccessible.get();
		b.set(accessible);
	}

	/**
	 * Called from checkThreadContext at the start of getConnection, so a disabled thread fails
	 * before any connection is taken.
	 */
	void checkAccessible(String sql) {
		if (!thAccessible.get().get())
			throw new IllegalArgumentException(
					Resources.get("bos-dbengine", "AbstractDBImpl_0", "[%1$s]线程, DB已被设置为不可使用: %2$s",
							Thread.currentThread(), sql));
	}

	/**
	 * Updates both the field and the db.sql.out system property.
	 */
	void setSqlOut(boolean sqlOut) {
		System.setProperty("db.sql.out", String.valueOf(sqlOut));
		this.enableOutSQL = sqlOut;
	}

	boolean isSqlOut() {
		return this.enableOutSQL;
	}

	boolean isErrorLogWithConnection() {
		return errorLogWithConnection;
	}

	public boolean isThrowWithConnectionLifeCycle() {
		return this.throwWithConnectionLifeCycle;
	}

	/**
	 * Static: replacing the logger affects every instance and XDB logging at the same time.
	 */
	static void setSqlLogger(SqlLogger sqlLogger) {
		BaseDB.sqlLogger = sqlLogger;
		XDBLog.setSqlLogger(sqlLogger);
	}

	/**
	 * Acquires the connection for one statement. The steps run in order: thread checks, recording
	 * the SQL in DBStat, choosing the route key, auditing, taking the connection from TX, sharding
	 * waits and write bookkeeping, schema switching, and tracing. Any exception is rethrown as a
	 * runtime exception.
	 */
	protected DelegateConnection getConnection(DBRoute dbRoute, String sql, TraceSpan ts) {
		try (TraceSpan tts = Tracer.create("DB", tracer_getconnection)) {
			checkThreadContext(sql);

			Probe.touch("db");
			DBStat dbStat = DBStat.get();
			if (dbStat != null) {
				dbStat.getSQLList().add(sql);
			}

			try {

				if (dbRoute == null) {
					throw new IllegalArgumentException(Resources.get("bos-dbengine", "AbstractDBImpl_1",
							"dbRoute不能为null, sql=") + sql);
				}

				// RWTableInfo parses the SQL for its main table, all its tables and whether it
				// writes; these values drive the route key, the read-only argument passed to TX
				// and the sharding waits.
				RWTableInfo si = RWTableInfo.parseRWTableInfo(sql);

				String routeKey;
				// When hasEmptyTableRouteKey is true, the route's own key is used. Otherwise the
				// main table's route key is used, falling back to the route key when the SQL has
				// no main table.
				if (dbRoute.hasEmptyTableRouteKey()) {
					routeKey = dbRoute.getRouteKey();
				} else if (si.getMainTable() != null) {
					routeKey = dbRoute.getTableRouteKey(si.getMainTable());
				} else {
					routeKey = dbRoute.getRouteKey();
				}

				final DBShardingRuntime dbShardingRuntime = DBShardingRuntime.get();
				String[] tableNames = si.getAllTables().toArray(new String[si.getAllTables().size()]);
				// Audits only when both the global audit and this key are enabled, recording the
				// table count with zero timings.
				if (Audit.isEnable() && Audit.isEnable(BaseDB.audit_sql_table_count)) {
					Audit.auditDirect(BaseDB.audit_sql_table_count, tableNames.length, 0L, 0L, sql);
				}

				DelegateConnection con;
				// Under queryAlone the connection comes from TX.__getAloneConnection instead of
				// __getConnection; in both cases the read-only argument is the negation of the
				// write flag.
				if (thQueryAlone.get().get()) {
					con = (DelegateConnection) TX.__getAloneConnection(routeKey, !si.isWritedSQL(), si.getMainTable(),
							tableNames);
				} else {
					con = (DelegateConnection) TX.__getConnection(routeKey, !si.isWritedSQL(), si.getMainTable(),
							tableNames);
				}

				TXImplicitObject.initConnectSetImplicitOutOfTX(con);

				// A write waits until its tables are writable and is recorded on the connection.
				// Inside a transaction it is also rejected when checkRollbackedWrite is on and the
				// transaction is rollback-only, rejected when TX reports writes to several
				// databases, and then the root handle is told that a write duration has begun.
				if (si.isWritedSQL()) {
					dbShardingRuntime.waitForWriteable(tableNames);
					con.addWrited(sql);
					if (TX.inTX()) {
						if (checkRollbackedWrite && TX.__getTXContext().isRollback()) {
							throw new IllegalStateException(
									"Current transaction has been marked as rollback-only, can not continue to execute writable sql: "
											+ sql);
						}
						try {
							TX.__checkMultiDBWrited();
						} catch (Exception ex) {
							String msg = "Can not write to multiple databases within the same transaction, sql: " + sql;
							throw new RuntimeException(msg, ex);
						}
						TX.__getTransRootTXHandle().__beginOfWrittedDuration();
					}
				} else {
					// Reads instead wait until every table is readable in the sharding runtime.
					dbShardingRuntime.waitForReadable(tableNames);
				}

				// set schema and search_path
				if (CONSTANT.CONNECTION_SHARD) {
					setKSQLSchemaContext(routeKey, con, sql);
				}

				traceConnection(con, si.isWritedSQL(), tts);
				return con;
			} catch (Exception ex) {
				throw KDExceptionKit.wrapRuntimeException(ex);
			}

		}
	}

	/**
	 * Adds a tag such as "inTX=true, propagation=..., sql_rw=w, con_rw=rw, url=..." only while
	 * tracing is on and both the DB type and the con tag are enabled. If the URL lookup fails, the
	 * exception message takes the URL's place.
	 */
	private void traceConnection(DelegateConnection con, boolean writedSQL, TraceSpan tts) {
		if (Tracer.isTracing() && TraceConfig.isTypeEnable("DB")
				&& TraceConfig.isTagEnable("DB", tracer_con)) {
			String url;
			try {
				url = con.getSimpleURL();
			} catch (SQLException e) {
				url = e.getMessage();
			}
			String tagValue = "inTX=" + con.inTX() + ", propagation=" + con.getTXPropagation() + ", sql_rw="
					+ (writedSQL ? "w" : "r") + ", con_rw=" + (con.currentIsUseForReadOnly() ? "r" : "rw") + ", url="
					+ url;
			tts.addTag(tracer_con, tagValue);
		}
	}

	/**
	 * MySQL, TDSQL and TiDB switch by schema name, and PostgreSQL switches by mode. For dialect
	 * SQL the connection runs "use <schema>" or "set search_path to <mode>" directly, and for all
	 * four types the thread's KSQLSchemaContext records the route key and schema. Other types
	 * clear that context, and a missing DBConfig leaves everything untouched.
	 */
	private void setKSQLSchemaContext(String routeKey, DelegateConnection connection, String sql) throws SQLException {
		RequestContextInfo contextInfo = RequestContextInfo.get();
		DBConfig dbConfig = getDBConfig(contextInfo, routeKey);
		if (dbConfig == null) {
			return;
		}

		DBType dbType = dbConfig.getDBType();
		if (dbType == DBType.MySQL || dbType == DBType.PostgreSQL || dbType == DBType.TDSQL || dbType == DBType.TiDB) {
			String schema = dbType == DBType.MySQL || dbType == DBType.TDSQL || dbType == DBType.TiDB
					? dbConfig.getSchema()
					: dbConfig.getMode();
			if (sql.trim().startsWith(DIALECT_PREFIX)) {
				String changeSql = ((dbType == DBType.MySQL || dbType == DBType.TDSQL || dbType == DBType.TiDB)
						? "use "
						: "set search_path to ");
				connection.setCurrentSchema(schema);
				try (Statement statement = connection.createStatement()) {
					statement.execute(DIALECT_PREFIX + changeSql + schema);
				}
			}
			KSQLSchemaContext schemaContext = KSQLSchemaContext.getOrCreate();
			schemaContext.setRouteKey(routeKey);
			schemaContext.setSchema(schema);
			schemaContext.setChangeSchema(true);
			connection.setCurrentSchema(schema);
		} else {
			KSQLSchemaContext.clear();
		}
	}

	/**
	 * Static cache shared by all instances and keyed "tenant#account#routeKey"; this class only
	 * adds entries to it.
	 */
	private static final Map<String, DBConfig> dbConfigCache = new ConcurrentHashMap<>();

	/**
	 * Takes the first DBConfig returned for the key and caches it; tenant "t1", account "a1" and
	 * route "sys" give the key "t1#a1#sys". An empty result returns null without caching, so the
	 * lookup runs again on the next call.
	 */
	private DBConfig getDBConfig(RequestContextInfo contextInfo, String routeKey) {
		String tenantId = contextInfo.getTenantId();
		String accountId = contextInfo.getAccountId();
		String key = tenantId + "#" + accountId + "#" + routeKey;
		DBConfig config = dbConfigCache.get(key);
		if (config == null) {
			List<DBConfig> configs = DBExtensionsRegister.getDBConfigs(tenantId, routeKey, accountId, true);
			if (configs.isEmpty()) {
				return null;
			}
			config = configs.get(0);
			dbConfigCache.put(key, config);
		}
		return config;
	}

	/**
	 * The managed-thread check runs when bos.checkThreadContext is unset or exactly "true", and
	 * any other value skips it; the accessible check always runs first.
	 */
	private void checkThreadContext(String sql) {
		checkAccessible(sql);
		String str = System.getProperty("bos.checkThreadContext");
		if (str != null && !"true".equals(str))
			return;

		if (!ManagedThreadFeature.isManaged()) {
			String msg = "[" + Thread.currentThread()
					+ "] Please use the thread pool utils (kd.bos.threads.ThreadPools) to create thread to access the database, sql: "
					+ sql;
			if (ManagedThreadFeature.isTraceManagedThreadFeatureEnabled()) {
				msg += "\n" + ManagedThreadFeature.getAndRemoveManagedThreadTrace();
			}
			throw new RuntimeException(msg);
		}
	}

	/**
	 * Wraps the cause with the SQL, the parameters, the connection and the current log and display
	 * flags. When sqlLogError is on it logs the wrapper's log form, then returns the form to throw
	 * and leaves the throw to the caller.
	 */
	protected Throwable rethrow(DelegateConnection conn, Throwable cause, String sql, Object... params) {
		ExceptionWrapper.Builder builder = ExceptionWrapper.newBuilder();
		builder.setCause(cause).setConn(conn).setSql(sql).setParams(params)
				.setErrorLogWithConnection(this.errorLogWithConnection)
				.setThrowWithConnectionLifeCycle(this.throwWithConnectionLifeCycle).setLogWithSql(this.logWithSql)
				.setLogWithParameter(this.logWithParameter).setShowExceptionMode(this.showExceptionMode);
		ExceptionWrapper wrapper = builder.build();
		if (sqlLogError) {
			log.error(wrapper.getLogCause());
		}
		return wrapper.getRethrowCause();
	}

	/**
	 * Closes with the caller's rollback choice and ignores SQLException, so a close failure does
	 * not replace an earlier error.
	 */
	protected void close(DelegateConnection conn, boolean shouldRollback) {
		if (conn != null) {
			try {
				conn.close(shouldRollback);
			} catch (SQLException e) {
				// 关闭时的异常忽略
			}
		}
	}

	/**
	 * Skips a result set that is null or already closed, and ignores close errors.
	 */
	protected void close(ResultSet rs) {
		try {
			if (rs != null && !rs.isClosed()) {
				rs.close();
			}
		} catch (SQLException e) {
			// 关闭时的异常忽略
		}
	}

	/**
	 * Same rule for statements: a null or closed statement is skipped, and close errors are
	 * ignored.
	 */
	protected void close(Statement stmt) {
		try {
			if (stmt != null && !stmt.isClosed()) {
				stmt.close();
			}
		} catch (SQLException e) {
			// 关闭时的异常忽略
		}
	}

	/**
	 * Hands the SQL text to SqlAuditor.
	 */
	protected void audit(String sql) {
		SqlAuditor.auditAll(sql);
	}

	/**
	 * Formats at most 200 parameters and wraps strings in quotes: ["a", 5, null] gives 'a',5,null.
	 * With 250 parameters, the first 200 are followed by "...(250)".
	 */
	private String toParameterString(Object[] params) {
		if (params == null || params.length == 0)
			return "";
		else {
			int len = Math.min(200, params.length);
			StringBuilder s = new StringBuilder(len * 8);
			for (int i = 0; i < len; i++) {
				if (i > 0)
					s.append(',');
				if (params[i] instanceof String)
					s.append('\'').append(params[i]).append('\'');
				else
					s.append(params[i]);
			}
			if (len < params.length)
				s.append("...(").append(params.length).append(')');
			return s.toString();
		}
	}

	/**
	 * Parameters reach the log only while logWithParameter is on; otherwise null is passed and the
	 * list form logs the SQL alone.
	 */
	protected void logSQLCost(DBRoute dbRoute, DelegateConnection con, String sql, Object[] params, long ts) {
		logSQLCost(dbRoute, con, sql, logWithParameter ? Collections.singletonList(params) : null, ts);
	}

	/**
	 * Builds one message from the tag, both route keys, the connection id, a readonly marker, cost
	 * details from the current trace span, the active SQL hints and the SQL, followed by up to 20
	 * parameter rows. ts is the start time in milliseconds. Nothing is built unless a custom
	 * logger is set or info logging is enabled.
	 */
	protected void logSQLCost(DBRoute dbRoute, DelegateConnection con, String sql, List<Object[]> paramsList, long ts) {
		if (sqlLogger != null || log.isInfoEnabled()) {
			long ms = System.currentTimeMillis() - ts;
			boolean readonly = con.getDBConfig().isReadOnly();
			StringBuilder msg = new StringBuilder(dbLogTag).append("----sql@").append(dbRoute.getRouteKey()).append("->")
					.append(con.getRouteKey()).append("#con").append(con.id());
			if (readonly) {
				msg.append("(readonly)");
			}
			msg.append("----\r\n");
			TraceSpan traceSpan = TracerImpl.getCurrent();
			if (traceSpan instanceof TraceSpanImpl) {
				try {
					appendCostDetail(ms, msg, (TraceSpanImpl) traceSpan);
				} catch (Exception e) {
					log.error("DB append cost detail error:" + e.getMessage(), e);
				}
			}
			msg.append(SQLHintUtils.getSQLHints()).append(sql);
			if (logWithParameter && paramsList != null && paramsList.size() > 0) {
				int i = 0;
				for (Object[] params : paramsList) {
					if (params != null && params.length > 0) {
						msg.append("\r\n").append(toParameterString(params));
					}
					// After the 20th row the total row count is appended and the loop stops, so 35
					// rows log 20 rows and then "...(35)"; exactly 20 rows also get "...(20)".
					if (++i == 20) {
						msg.append("\r\n...(").append(paramsList.size()).append(')');
						break;
					}
				}
			}
			msg.append("\r\n");
			if (sqlLogger != null) {
				sqlLogger.logMessage(msg.toString());
			} else {
				log.info(msg.toString());
			}
		}
	}

	private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Writes the span's cost and the current time, then the per-method costs, with the span's own
	 * type listed first. That entry is then removed from the span's map, so later calls on the
	 * same span no longer show it.
	 */
	private void appendCostDetail(long ms, StringBuilder msg, TraceSpanImpl traceSpan) {
		msg.append("#cost:").append(traceSpan.getCost()).append("ms,time is:")
				.append(dateTimeFormatter.format(LocalDateTime.now())).append(",");
		LRUCacheMap<String, LRUCacheMap<String, Integer>> treeCostMap = traceSpan.getTreeCostMap();
		if (!treeCostMap.isEmpty()) {
			msg.append(" include(");
			appendMethodCost(msg, treeCostMap.get(traceSpan.getType()));
			treeCostMap.remove(traceSpan.getType());
			treeCostMap.forEach((k, v) -> {
				msg.append(", ");
				appendMethodCost(msg, v);
			});
			msg.append(" ...)");
		}
		msg.append("\r\n");
	}

	/**
	 * Joins entries as "name:Nms" separated by commas, so {parse=3, exec=12} becomes "parse:3ms,
	 * exec:12ms"; a null or empty map adds nothing.
	 */
	private void appendMethodCost(StringBuilder msg, LRUCacheMap<String, Integer> nameCostMap) {
		if (nameCostMap == null || nameCostMap.isEmpty()) {
			return;
		}
		AtomicInteger n = new AtomicInteger();
		nameCostMap.forEach((k, v) -> {
			if (n.getAndIncrement() > 0) {
				msg.append(", ");
			}
			msg.append(k).append(':').append(v).append("ms");
		});
	}

	/**
	 * Builds FieldInfo from the column metadata of the dialect's MetaFactory. Each column's data
	 * type, upper-cased, is mapped to a java.sql.Types code when the driver reports that type
	 * name; unmatched types get no JDBC type. An empty table name gives an empty list.
	 */
	protected List<FieldInfo> getFieldInfo(DBRoute dbRoute, String tableName, TraceSpan ts) {
		if (tableName == null || tableName.length() == 0) {
			return Collections.emptyList();
		}
		List<FieldInfo> ret = new ArrayList<>(16);
		tableName = getOriginalsnapTableNameIfShardingTable(tableName);
		List<Column> columns = MetaFactory.getMeta(DB.getDBType(dbRoute)).queryColumns(dbRoute, tableName);
		Map<String, Integer> jdbcDataTypes = getJDBCDataTypes(dbRoute);
		for (Column column : columns) {
			FieldInfo fieldInfo = new FieldInfo();
			fieldInfo.setFieldName(column.getColumnName());
			fieldInfo.setDataType(column.getDataType());
			fieldInfo.setFieldId(column.getColumnId());
			fieldInfo.setDataLength(column.getDataLength());
			fieldInfo.setDataPrecision(column.getDataPrecision());
			fieldInfo.setDataScale(column.getDataScale());
			fieldInfo.setDataDefault(column.getDataDefault());
			fieldInfo.setNullable(column.isNullable());
			fieldInfo.setFieldComment(column.getColumnComment());
			if (jdbcDataTypes.containsKey(fieldInfo.getDataType().toUpperCase(Locale.ENGLISH))) {
				fieldInfo.setJDBCDataType(jdbcDataTypes.get(fieldInfo.getDataType().toUpperCase(Locale.ENGLISH)));
			}
			ret.add(fieldInfo);
		}
		return ret;
	}

	/**
	 * Picks a dialect query that returns column name and data type, with the table name bound as
	 * its single parameter instead of spliced into the text. Types not listed, such as ClickHouse,
	 * raise a RuntimeException.
	 */
	private String getFieldInfoQuerySql(DBType dbType, String tableName) {
		if (DBType.Oracle == dbType || DBType.DM == dbType || DBType.OceanBase_Oracle == dbType) {
			return "/*dialect*/SELECT COLUMN_NAME, DATA_TYPE FROM USER_TAB_COLUMNS WHERE TABLE_NAME = ?";
		} else if (DBType.MySQL == dbType || DBType.TDSQL == dbType || DBType.TiDB == dbType) {
			return "/*dialect*/SELECT column_name,data_type FROM information_schema.COLUMNS WHERE table_name = ? AND table_schema = SCHEMA ()";
		} else if (DBType.PostgreSQL == dbType || DBType.GaussDB == dbType || DBType.KingBase == dbType
				|| DBType.Vastbase == dbType || DBType.Gbase == dbType || DBType.Gauss200 == dbType
				|| DBType.Greenplum == dbType) {
			return "/*dialect*/SELECT column_name,data_type FROM information_schema.columns WHERE table_name = ?";
		} else if (DBType.SQLServer == dbType) {
			return "/*dialect*/select B.name as column_name, T.name as data_type from sys.tables A inner join sys.columns B ON B.object_id = A.object_id INNER JOIN sys.types T on B.user_type_id = T.user_type_id LEFT JOIN sys.extended_properties C ON C.major_id = B.object_id AND C.minor_id = B.column_id LEFT JOIN sys.syscomments D ON D.id = B.default_object_id WHERE A.name = ?";
		} else if (DBType.YasDB == dbType) {
			return "/*dialect*/SELECT COLUMN_NAME, DATA_TYPE FROM USER_TAB_COLUMNS WHERE TABLE_NAME = ?";
		} else if (DBType.HANA == dbType) {
			return "/*dialect*/SELECT COLUMN_NAME, DATA_TYPE_NAME FROM SYS.TABLE_COLUMNS WHERE SCHEMA_NAME = CURRENT_SCHEMA AND TABLE_NAME=?";
		} else {
			throw new RuntimeException("dbType " + dbType.name() + " not supported yet!");
		}
	}

	/**
	 * Reads index rows through a dialect query and groups them by index name, adding columns in
	 * row order. For a descending column that has an expression, the expression with double quotes
	 * removed replaces the column name. The list is built from HashMap values, so index order does
	 * not follow the query's ORDER BY.
	 */
	protected List<IndexInfo> getIndexInfo(DBRoute dbRoute, String tableName, TraceSpan ts) {
		if (tableName == null || tableName.length() == 0) {
			return Collections.emptyList();
		}
		tableName = getOriginalsnapTableNameIfShardingTable(tableName);
		DBType dbType = getDBType(dbRoute);
		try (DataSet ds = queryDataSet("getIndexInfo", dbRoute, getIndexInfoQuerySql(dbType, tableName),
				new Object[] { metaQueryTableName(dbType, tableName) }, null, ts)) {
			Map<String, IndexInfo> retMap = new HashMap<>(8);
			while (ds.hasNext()) {
				Row row = ds.next();
				String indexName = row.getString(0);
				String fieldName = row.getString(1);
				String sortType = row.getString(2);
				String descColumnName = row.getString(3);
				IndexInfo existIndexInfo = retMap.get(indexName);
				if (descColumnName != null && "DESC".equals(sortType)) {
					fieldName = descColumnName.replace("\"", "");
				}
				if (existIndexInfo != null) {
					existIndexInfo.addIndexFieldInfo(new IndexInfo.IndexFieldInfo(fieldName, sortType));
					continue;
				}
				List<IndexInfo.IndexFieldInfo> indexFieldInfo = new ArrayList<>(8);
				indexFieldInfo.add(new IndexInfo.IndexFieldInfo(fieldName, sortType));
				retMap.put(indexName, new IndexInfo(indexName, indexFieldInfo));
			}
			return new ArrayList<>(retMap.values());
		} catch (Exception e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}

	/**
	 * Every query returns four columns (index name, column, ASC/DESC, descending expression or a
	 * null filler), and getIndexInfo reads them by position.
	 */
	private String getIndexInfoQuerySql(DBType dbType, String tableName) {
		if (DBType.Oracle == dbType || DBType.DM == dbType || DBType.OceanBase_Oracle == dbType) {
			return "/*dialect*/SELECT uidx.index_name as index_name, uidxc.column_name as column_name, uidxc.descend as sort_type, uie.column_expression as desc_column_name"
					+ " FROM USER_INDEXES uidx,USER_IND_COLUMNS uidxc LEFT JOIN user_ind_expressions uie ON uie.index_name = uidxc.index_name AND uie.column_position = uidxc.column_position "
					+ "WHERE uidx.table_name=uidxc.table_name AND uidx.index_name = uidxc.index_name AND uidx.table_name= ?"
					+ " ORDER BY uidx.uniqueness DESC";
		} else if (DBType.MySQL == dbType || DBType.TDSQL == dbType || DBType.TiDB == dbType) {
			return "/*dialect*/SELECT INDEX_NAME, COLUMN_NAME, if(`COLLATION`='A','ASC','DESC') SORT_TYPE, null as PLACE_HOLDER "
					+ "FROM INFORMATION_SCHEMA.STATISTICS WHERE TABLE_SCHEMA = SCHEMA() AND (TABLE_NAME = ?)";
		} else if (DBType.PostgreSQL == dbType || DBType.GaussDB == dbType || DBType.KingBase == dbType
				|| DBType.Vastbase == dbType || DBType.Gbase == dbType || DBType.Gauss200 == dbType
				|| DBType.Greenplum == dbType) {
			return "/*dialect*/SELECT c2.relname AS index_name, pg_get_indexdef (c2.oid,(i.keys ).n, FALSE) AS COLUMN_NAME, CASE i.indoption [ (i.keys ).n - 1 ] & 1 WHEN 1 THEN 'DESC' ELSE 'ASC' END AS sort_type, NULL AS place_holder "
					+ "FROM pg_class c1 JOIN ( SELECT i.indexrelid, i.indrelid, i.indoption, information_schema._pg_expandarray (i.indkey) AS keys FROM pg_index i ) i ON (c1.oid = i.indrelid) "
					+ "JOIN pg_class c2 ON (c2.oid = i.indexrelid) JOIN pg_am am ON (c2.relam = am.oid)"
					+ " WHERE c1.relname = ?";
		} else if (DBType.YasDB == dbType) {
			return "/*dialect*/SELECT uidx.index_name as index_name, uidxc.column_name as column_name, uidxc.descend as sort_type, uie.column_expression as desc_column_name"
					+ " FROM USER_INDEXES uidx LEFT JOIN USER_ind_expressions uie ON uie.index_name = uidx.index_name,USER_IND_COLUMNS uidxc "
					+ "WHERE uidx.table_name=uidxc.table_name AND uidx.index_name = uidxc.index_name AND uidx.table_name= ?"
					+ " ORDER BY uidx.uniqueness DESC";
		} else if (DBType.HANA == dbType) {
			return "/*dialect*/SELECT INDEX_NAME, COLUMN_NAME, CASE WHEN ASCENDING_ORDER='TRUE' THEN 'ASC' ELSE 'DESC' END, NULL AS PLACE_HOLD  FROM SYS.INDEX_COLUMNS WHERE SCHEMA_NAME = CURRENT_SCHEMA AND TABLE_NAME = ? AND CONSTRAINT IS NULL";
		} else {
			throw new RuntimeException("dbType " + dbType.name() + " not supported yet!");
		}
	}

	/**
	 * Adjusts the table name's case for each catalog. The MySQL family uses the name as given, the
	 * PostgreSQL family lower case with the default locale, ClickHouse lower case, and HANA and
	 * all other types upper case; "T_Bd" becomes "t_bd" for PostgreSQL and "T_BD" for Oracle.
	 */
	private String metaQueryTableName(DBType dbType, String tableName) {
		if (DBType.MySQL == dbType || DBType.TDSQL == dbType || DBType.TiDB == dbType) {
			return tableName;
		} else if (DBType.PostgreSQL == dbType || DBType.GaussDB == dbType || DBType.KingBase == dbType
				|| DBType.Vastbase == dbType || DBType.Gbase == dbType || DBType.Gauss200 == dbType
				|| DBType.Greenplum == dbType) {
			return tableName.toLowerCase();
		} else if (DBType.ClickHouse == dbType) {
			return tableName.toLowerCase(Locale.ENGLISH);
		} else if (DBType.HANA == dbType) {
			return tableName.toUpperCase(Locale.ENGLISH);
		}
		return tableName.toUpperCase();
	}

	/**
	 * 如果是启用的分片表，返回其原型表名，否则返回原表名
	 * 
	 * @param tableName 表名
	 * @return 原型表名
	 */
	@Deprecated
	String getProtoTableNameIfShardingTable(String tableName) {
		// When XDB is off or the table has no enabled sharding config, the name is returned
		// unchanged.
		if (DB.isXDBEnable()) {
			ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(tableName);
			if (config != null && config.isEnabled()) {
				return TableName.of(tableName).getPrototypeTable();
			}
		}
		return tableName;
	}

	/**
	 * 如果是启用的分片表，返回其原始快照表名，否则返回原表名
	 * 
	 * @param tableName 表名
	 * @return 原始快照表名
	 */
	String getOriginalsnapTableNameIfShardingTable(String tableName) {
		// Same rule as the prototype lookup above, but an enabled sharding table yields its
		// original snapshot table name.
		if (DB.isXDBEnable()) {
			ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(tableName);
			if (config != null && config.isEnabled()) {
				return TableName.of(tableName).getOriginalsnapTable();
			}
		}
		return tableName;
	}

	/**
	 * @see DB#getDBType
	 */
	public DBType getDBType(DBRoute dbRoute) {
		// Opens a connection on the route only to read its type, closing it on exit. Each
		// lowercase connection type maps to one DBType, and any other type raises a
		// RuntimeException that names the type and the product.
		try (Connection con = TX.__getConnectionSkipWriteArchiveCheck(dbRoute.getRouteKey(), false)) {
			switch (((DelegateConnection) con).getDBType()) {
			case dm:
				return DBType.DM;
			case gs:
				return DBType.GS;
			case gs100:
				return DBType.GS100;
			case mysql:
				return DBType.MySQL;
			case oracle:
				return DBType.Oracle;
			case postgresql:
				return DBType.PostgreSQL;
			case sqlserver:
				return DBType.SQLServer;
			case gaussdb:
				return DBType.GaussDB;
			case kingbase:
				return DBType.KingBase;
			case vastbase:
				return DBType.Vastbase;
			case tdsql:
				return DBType.TDSQL;
			case gbase:
				return DBType.Gbase;
			case tidb:
				return DBType.TiDB;
			case yasdb:
				return DBType.YasDB;
			case oceanbase_oracle:
				return DBType.OceanBase_Oracle;
			case greenplum:
				return DBType.Greenplum;
			case clickhouse:
				return DBType.ClickHouse;
			case hana:
				return DBType.HANA;
			default:
				throw new RuntimeException(Resources.get("bos-dbengine", "DB_0", "不支持数据库类型: ")
						+ ((DelegateConnection) con).getDBType() + "/" + con.getMetaData()
								.getDatabaseProductName().toLowerCase());
			}
		} catch (SQLException e) {
			throw SecureExceptionUtil.wrapSQLException(e);
		}
	}

	/**
	 * Picks a dialect query that yields primary key column names. The Oracle-family and
	 * PostgreSQL-family queries order by key position, and the ClickHouse query returns the
	 * table's primary_key value as one row.
	 */
	private String getPrimaryKeysQuerySql(DBType dbType, String tableName) {
		if (DBType.Oracle == dbType || DBType.DM == dbType || DBType.OceanBase_Oracle == dbType) {
			return "/*dialect*/select col.column_name from user_constraints con, user_cons_columns col where con.constraint_name = col.constraint_name and con.constraint_type='P' and col.table_name = ?"
					+ " order by position";
		} else if (DBType.MySQL == dbType || DBType.TDSQL == dbType || DBType.TiDB == dbType) {
			return "/*dialect*/select column_name from information_schema.columns where table_name = ?"
					+ " and TABLE_SCHEMA = schema() and column_key = 'PRI'";
		} else if (DBType.PostgreSQL == dbType || DBType.GaussDB == dbType || DBType.KingBase == dbType
				|| DBType.Vastbase == dbType || DBType.Gbase == dbType || DBType.Greenplum == dbType) {
			return "/*dialect*/select kcu.column_name as key_column from information_schema.table_constraints tco join information_schema.key_column_usage kcu on kcu.constraint_name = tco.constraint_name and kcu.constraint_schema = tco.constraint_schema and kcu.constraint_name = tco.constraint_name where tco.constraint_type = 'PRIMARY KEY' and kcu.table_name = ?"
					+ " order by kcu.ordinal_position";
		} else if (DBType.SQLServer == dbType) {
			return "/*dialect*/select c.name from sysindexes i join sysindexkeys k on i.id = k.id and i.indid = k.indid join sysobjects o on i.id = o.id join syscolumns c on i.id=c.id and k.colid = c.colid where o.xtype = 'U' and exists(select 1 from sysobjects where xtype = 'PK' and name = i.name) and o.name= ?";
		} else if (DBType.YasDB == dbType) {
			return "/*dialect*/select col.column_name from user_constraints con, user_cons_columns col where con.constraint_name = col.constraint_name and con.constraint_type='P' and col.table_name = ?";
		} else if (DBType.HANA == dbType) {
			return "/*dialect*/SELECT COLUMN_NAME FROM SYS.INDEX_COLUMNS WHERE SCHEMA_NAME = CURRENT_SCHEMA AND TABLE_NAME = ? AND CONSTRAINT = 'PRIMARY KEY'";
		} else if (DBType.ClickHouse == dbType) {
			return "/*dialect*/SELECT primary_key FROM system.tables WHERE  table = ?";
		} else {
			throw new RuntimeException("dbType " + dbType.name() + " not supported yet!");
		}
	}

	/**
	 * Collects the first column of each row in query order. An empty name gives an empty list, and
	 * an unsupported type fails as a wrapped runtime exception.
	 */
	protected List<String> getPrimaryKeys(DBRoute dbRoute, String tableName, TraceSpan ts) {
		if (tableName == null || tableName.length() == 0) {
			return Collections.emptyList();
		}
		tableName = getOriginalsnapTableNameIfShardingTable(tableName);
		DBType dbType = getDBType(dbRoute);
		try (DataSet ds = queryDataSet("getPrimaryKeys", dbRoute, getPrimaryKeysQuerySql(dbType, tableName),
				new Object[] { metaQueryTableName(dbType, tableName) }, null, ts);) {
			List<String> ret = new ArrayList<>(1);
			while (ds.hasNext()) {
				Row row = ds.next();
				ret.add(row.getString(0));
			}
			return ret;
		} catch (Exception e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}

	/**
	 * 查询表的字段名集合
	 */
	protected List<String> getColumnNames(DBRoute dbRoute, String table, TraceSpan ts) {
		// Reads column names from KSQL_USERCOLUMNS in row order; after sharding mapping, the table
		// name is matched exactly as passed.
		table = getOriginalsnapTableNameIfShardingTable(table);
		String sql = "SELECT KSQL_COL_NAME FROM KSQL_USERCOLUMNS WHERE KSQL_TABNAME =?";
		return query(dbRoute, sql, new Object[] { table }, new ResultSetHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws Exception {
				List<String> columnNames = new ArrayList<>(16);
				while (rs.next()) {
					columnNames.add(rs.getString(1));
				}
				return columnNames;
			}
		}, ts);
	}

	/**
	 * True when any column matches the name case-insensitively and is nullable; a column that does
	 * not exist gives false.
	 */
	public boolean columnIsNullable(DBRoute dbRoute, String tableName, String columnName, TraceSpan ts) {
		tableName = getOriginalsnapTableNameIfShardingTable(tableName);
		List<Column> columns = MetaFactory.getMeta(DB.getDBType(dbRoute)).queryColumns(dbRoute, tableName);
		List<Column> nullableColumns = columns.stream()
				.filter((column -> column.getColumnName().equalsIgnoreCase(columnName) && column.isNullable()))
				.collect(Collectors.toList());
		return !nullableColumns.isEmpty();
	}

	/**
	 * A case-insensitive name match decides existence. The columns are queried before the checks,
	 * then a null column name or a table with no columns gives false.
	 */
	final boolean existColumn(DBRoute dbRoute, String tableName, String columnName, TraceSpan ts) {
		tableName = getOriginalsnapTableNameIfShardingTable(tableName);
		List<Column> columns = MetaFactory.getMeta(DB.getDBType(dbRoute)).queryColumns(dbRoute, tableName);
		if (columnName == null || columns.isEmpty()) {
			return false;
		}
		return !columns.stream().filter((column -> column.getColumnName() != null
				&& column.getColumnName().equalsIgnoreCase(columnName))).collect(Collectors.toList()).isEmpty();
	}

	/**
	 * 如果超过最大更新数量， 则分组更新
	 */
	protected int[] splitExecuteBatch(List<Object[]> paramsList, SplitExecuteBatch execute) throws SQLException {
		// Splits a large list into consecutive chunks of batchExecuteSplitSize rows and
		// concatenates each chunk's counts in order. With size 5000 and 12000 rows, chunks of
		// 5000, 5000 and 2000 run in turn and the result has 12000 entries. If a later chunk
		// fails, the exception propagates after the earlier chunks have already run.
		if (this.batchExecuteSplitSize <= 0 || paramsList.size() <= this.batchExecuteSplitSize) {
			return execute.apply(paramsList);
		}
		// Lists.partition returns views of paramsList, so the list must not change while the
		// chunks run.
		List<List<Object[]>> shardList = Lists.partition(paramsList, this.batchExecuteSplitSize);
		List<int[]> shardExecuteResult = new ArrayList<>(shardList.size());
		int totalCount = 0;
		for (List<Object[]> param : shardList) {
			int[] r = execute.apply(param);
			totalCount += r.length;
			shardExecuteResult.add(r);
		}
		int[] result = new int[totalCount];
		int pos = 0;
		for (int[] shardResult : shardExecuteResult) {
			System.arraycopy(shardResult, 0, result, pos, shardResult.length);
			pos += shardResult.length;
		}
		return result;
	}

	/**
	 * Executes one chunk and returns its per-row counts; a SQLException passes through
	 * splitExecuteBatch to its caller.
	 */
	@FunctionalInterface
	protected interface SplitExecuteBatch {
		int[] apply(List<Object[]> paramsList) throws SQLException;
	}

	/**
	 * Static cache shared by all instances, holding one type map per database type.
	 */
	private static final Map<DBType, Map<String, Integer>> allDataTypeMap = new ConcurrentHashMap<>(1);

	/**
	 * 获取数据库类型和标准jdbc类型的映射关系
	 * 
	 * @param dbRoute 路由键
	 * @return key -> 数据库类型， value -> 标准jdbc类型
	 * @see java.sql.Types
	 */
	private Map<String, Integer> getJDBCDataTypes(DBRoute dbRoute) {
		// Builds a map, per database type, from upper-cased driver type names to java.sql.Types
		// codes using DatabaseMetaData.getTypeInfo; a type name that appears twice keeps its last
		// code. DM gets a new empty map unless getDMJDBCDataTypes is on. putIfAbsent keeps the
		// first map cached when two threads build one at the same time, though each thread returns
		// the map it built.
		DBType dbType = DB.getDBType(dbRoute);
		if (!getDMJDBCDataTypes && dbType == DBType.DM) {
			return new HashMap<>(0);
		}
		Map<String, Integer> dataTypeMap = allDataTypeMap.get(dbType);
		if (dataTypeMap != null) {
			return dataTypeMap;
		}
		log.info("========2. in  getJDBCDataTypes");
		dataTypeMap = new HashMap<>(16);
		try (Connection connection = TX.__getConnectionSkipWriteArchiveCheck(dbRoute.getRouteKey(), false)) {
			try (ResultSet typeInfo = connection.getMetaData().getTypeInfo()) {
				log.info("========3. in  getJDBCDataTypes");
				while (typeInfo.next()) {
					String typeName = typeInfo.getString("TYPE_NAME");
					typeName = typeName.toUpperCase(Locale.ENGLISH);
					int dataType = typeInfo.getInt("DATA_TYPE");
					dataTypeMap.put(typeName, dataType);
				}
				log.info("========4. in  getJDBCDataTypes");
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		log.info("========5. in  getJDBCDataTypes");
		allDataTypeMap.putIfAbsent(dbType, dataTypeMap);
		return dataTypeMap;
	}

}
