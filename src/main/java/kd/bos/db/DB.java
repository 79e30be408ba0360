/*
 * Static entry point that hands each database call to a BaseDB implementation chosen per call. A
 * thread-local test override comes first, then the XDB implementation when sharding is enabled for
 * the current request's account, and otherwise the plain one. Many operations share one path:
 * DBGovern.entry, a rewrite of SELECT SQL for logical archive tables, a trace span and audit
 * record tagged with route, SQL and clipped parameters, and then delegation to that
 * implementation. Writes open an internal transaction when none is active and close it afterwards.
 * SqlBuilder overloads generate the SQL, collect the temporary tables it uses in a context, and
 * release them after the call, or for a DataSet when it is closed. Configuration observers in the
 * static block keep the sharding switch and account list current.
 */
package kd.bos.db;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.util.JdbcConstants;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.bundle.Resources;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.archive.DBArchiveRuntime;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.db.extract.ExtractQuery;
import kd.bos.db.govern.DBGovern;
import kd.bos.db.pktemptable.manager.impl.TemptableCleaner;
import kd.bos.db.pktemptable.utils.TableVariableUtil;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.splittingread.RW;
import kd.bos.db.splittingread.RWImpl;
import kd.bos.db.splittingread.SplittingReadConfig;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.db.sql.visitor.LogicArchiveTableVisitor;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.SecureExceptionUtil;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.temptable.facade.TemptableFacade;
import kd.bos.xdb.temptable.facade.TemptableFacadeContext;
import kd.bos.xdb.temptable.facade.TemptableFacadeContexts;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据库操作入口。
 */
@SdkPublic
public final class DB {

    /**
     * Logger for SQL parse failures in the logical archive rewrite; getImpl logs its own failures
     * through a separate logger named by tracer_type.
     */
    private static final Log log = LogFactory.getLog(DB.class.getName());

    /**
     * Per-thread implementation set only inside __call; getImpl returns it ahead of any
     * configuration, and isXDBEnable treats an XDBImpl held here as enabled.
     */
    private static final ThreadLocal<BaseDB> thDBImplForTest = new ThreadLocal<>();

    /**
     * Trace type for every span this class creates; traceParameter also checks it before adding
     * parameter tags, and getImpl uses it as its logger name.
     */
    @SdkInternal
    public static final String tracer_type = "DB";
    @SdkInternal
    public static final String tracer_dogetconnection = "dogetconnection";
    @SdkInternal
    public static final String audit_name = "db_cost";
    /**
     * Tag key for clipped parameter text; the table-existence checks reuse it to record the table
     * name.
     */
    @SdkInternal
    public static final String tracer_parameter = "parameter";

    /**
     * Tag passed to TX.required when a write opens its own transaction because none is active on
     * the thread.
     */
    private static final String INTERNAL_TX_TAG = "db-internal";
    private static final String TRACER_ALGOKEY = "algo";
    private static final String TRACER_DBROUTEKEY = "route";
    private static final String TRACER_SQL = "sql";
    private static final String TRACER_OPTION = "option";

    /**
     * Holds the xdb.enable setting delivered by the static observer; when true, isXDBEnable
     * decides per request account.
     */
    private static boolean enableSharding = false;

    /**
     * Accounts that get XDB while enableSharding is on; an empty set admits every account. The
     * observer replaces it only for a non-empty value, so an empty value keeps the previous set.
     */
    private static Set<String> enableAccountIds = new HashSet<>();

    /**
     * Stack trace text of the first failure inside getImpl; it is reused as the message of every
     * later failure, so the first root cause stays in the logs.
     */
    private static String dbImplExceptionInInitializerError;

    /// region 查询类型

    public static <T> T query(DBRoute dbRoute, String sql, ResultSetHandler<T> rh) {
        return query(dbRoute, sql, (Object[]) null, rh);
    }

    /**
     * SQL is rewritten for logical archive tables before the span and audit are created, so both
     * record the rewritten text. They close when the implementation returns or throws.
     */
    public static <T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> rh) {
        DBGovern.entry();

        sql = modifyLogicArchiveTableSql(sql, dbRoute);
        try (TraceSpan ts = Tracer.create(tracer_type, "query");
            Auditable audit = Audit.audit(audit_name, "query", sql)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            traceParameter(ts, params);
            return getImpl().<T> query(dbRoute, sql, params, rh, ts);
        }
    }

    /**
     * 执行查询操作并将结果集返回为内存数据集。
     * 
     * @param algoKey 内存数据集算法命名空间
     * @param dbRoute 数据库路由
     * @param sql 执行的SQL查询
     * @return 包含结果集数据的数据集，注意：一定要关闭！
     */
    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql) {
        return queryDataSet(algoKey, dbRoute, sql, (Object[]) null, null);
    }

    /**
     * 执行查询操作并将结果集返回为内存数据集。
     * 
     * @param algoKey 内存数据集算法命名空间
     * @param dbRoute 数据库路由
     * @param sql 执行的SQL查询
     * @param params 参数值
     * @return 包含结果集数据的数据集，注意：一定要关闭！
     */
    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
        return queryDataSet(algoKey, dbRoute, sql, params, null);
    }

    /**
     * 执行查询操作并将结果集返回为内存数据集。
     * 
     * @param algoKey 内存数据集算法命名空间
     * @param dbRoute 数据库路由
     * @param sql 执行的SQL查询
     * @param params 参数值
     * @param queryMeta 元数据
     * @return 包含结果集数据的数据集，注意：一定要关闭！
     */
    @SdkInternal
    static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params, QueryMeta queryMeta) {
        DBGovern.entry();

        // Same rewrite-then-trace order as query. The DataSet is returned after the span and audit
        // have closed and stays open until the caller closes it.
        sql = modifyLogicArchiveTableSql(sql, dbRoute);
        try (TraceSpan ts = Tracer.create(tracer_type, "queryDataSet");
            Auditable audit = Audit.audit(audit_name, "queryDataSet", sql)) {
            ts.addTag(TRACER_ALGOKEY, TRACER_ALGOKEY);
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            traceParameter(ts, params);
            return getImpl().queryDataSet(algoKey, dbRoute, sql, params, queryMeta, ts);
        }
    }

    /**
     * 执行查询操作并将结果集返回为探测式内存数据集。
     * 
     * @param algoKey 内存数据集算法命名空间
     * @param dbRoute 数据库路由
     * @param sql 执行的SQL查询
     * @param params 参数值，没有时传null
     * @param peekingSize 认为可接受的内存数据集大小（条）
     * @param queryMeta 元数据
     * @return 包含结果数据的数据集，注意：一定要关闭！
     */
    @SdkInternal
    static PeekingDataSet queryPeekingDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params,
        int peekingSize, QueryMeta queryMeta) {
        DBGovern.entry();

        sql = modifyLogicArchiveTableSql(sql, dbRoute);
        try (TraceSpan ts = Tracer.create(tracer_type, "queryPeekingDataSet");
            Auditable audit = Audit.audit(audit_name, "queryPeekingDataSet", sql)) {
            ts.addTag(TRACER_ALGOKEY, TRACER_ALGOKEY);
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            traceParameter(ts, params);
            // peekingSize goes to the implementation unchanged and is also recorded as an option,
            // e.g. "peekingSize=1000".
            ts.addTag(TRACER_OPTION, "peekingSize=" + peekingSize);
            return getImpl().queryPeekingDataSet(algoKey, dbRoute, sql, params, peekingSize, queryMeta, ts);
        }
    }

    /**
     * 用单独连接执行查询。
     */
    @SdkInternal
    public static <T> T queryAlone(Callable<T> query) {
        return getImpl().<T> queryAlone(query);
    }

    /// endregion

    /// region 写操作类型

    public static int update(DBRoute dbRoute, String sql) {
        return update(dbRoute, sql, (Object[]) null);
    }

    public static int update(DBRoute dbRoute, String sql, Object[] params) {
        DBGovern.entry();

        // With no active transaction, an internal one tagged db-internal is opened here and closed
        // in finally whether the statement succeeds or throws; inside a caller's transaction h
        // stays null and that transaction is left alone.
        TXHandle h = TX.inTX() ? null : TX.required(INTERNAL_TX_TAG);
        try (TraceSpan ts = Tracer.create(tracer_type, "update");
            Auditable audit = Audit.audit(audit_name, "update", sql)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            traceParameter(ts, params);
            return getImpl().update(dbRoute, sql, params, ts);
        } finally {
            if (h != null) {
                h.close();
            }
        }
    }

    public static int update(DBRoute dbRoute, SqlBuilder sb) {
        DBGovern.entry();

        // Temp tables created while generating the SQL are gathered in this context and released
        // in finally, after the write has run or failed, before the context itself is closed.
        final TemptableFacadeContext temptableContext = TemptableFacadeContexts.create("DB.update");
        try {
            // The handler calls the String overload, so the generated SQL passes through the same
            // governance, tracing and transaction steps as a direct update.
            return executeSqlBuilder(dbRoute, sb, temptableContext, false,
                (sql, param, ts) -> DB.update(dbRoute, sql, param));
        } finally {
            __releaseTemptable(temptableContext.getTableList());
            temptableContext.close();
        }
    }

    public static boolean execute(DBRoute dbRoute, String sql) {
        return execute(dbRoute, sql, (Object[]) null);
    }

    public static boolean execute(DBRoute dbRoute, String sql, Object[] params) {
        DBGovern.entry();

        // Same flow as update(DBRoute, String, Object[]), with the logical archive rewrite applied
        // first; the boolean comes straight from the implementation.
        sql = modifyLogicArchiveTableSql(sql, dbRoute);
        TXHandle h = TX.inTX() ? null : TX.required(INTERNAL_TX_TAG);
        try (TraceSpan ts = Tracer.create(tracer_type, "execute");
            Auditable audit = Audit.audit(audit_name, "execute", sql)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            traceParameter(ts, params);
            return getImpl().execute(dbRoute, sql, params, ts);
        } finally {
            if (h != null) {
                h.close();
            }
        }
    }

    /**
     * 批量执行带参数的SQL语句。
     * 
     * @param dbRoute 指定哪个数据库服务器
     * @param sql 带'?'的模板类型的sql语句
     * @param paramsList 每次执行的参数，不能为空
     * @return 批量执行的更新计数
     * @see java.sql.Statement#executeBatch()
     */
    public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
        DBGovern.entry();

        sql = modifyLogicArchiveTableSql(sql, dbRoute);
        // Null or empty lists are rejected before any transaction, span or audit is opened, so a
        // bad call leaves nothing to close.
        if (paramsList == null || paramsList.isEmpty()) {
            throw new IllegalArgumentException("executeBatch paramsList can not be empty.");
        }
        TXHandle h = TX.inTX() ? null : TX.required(INTERNAL_TX_TAG);
        try (TraceSpan ts = Tracer.create(tracer_type, "executeBatch");
            Auditable audit = Audit.audit(audit_name, "executeBatch", sql)) {
            int batchSize = paramsList.size();
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            // Records the row count as an option, e.g. three parameter rows give "batchSize=3".
            ts.addTag(TRACER_OPTION, "batchSize=" + batchSize);
            if (batchSize > 0 && Tracer.isTracing() && TraceConfig.isTypeEnable(tracer_type) && TraceConfig
                .isTagEnable(tracer_type, tracer_parameter)) {
                // Each row is an Object[], so traceParameter prints nested arrays and keeps at
                // most the first 50 rows; with 120 rows only rows 1 to 50 are traced.
                traceParameter(ts, paramsList.toArray());
            }
            return getImpl().executeBatch(dbRoute, sql, paramsList, ts);
        } finally {
            if (h != null) {
                h.close();
            }
        }
    }

    public static boolean execute(DBRoute dbRoute, SqlBuilder sb) {
        DBGovern.entry();

        final TemptableFacadeContext temptableContext = TemptableFacadeContexts.create("DB.execute");
        try {
            return executeSqlBuilder(dbRoute, sb, temptableContext, false,
                (sql, param, ts) -> DB.execute(dbRoute, sql, param));
        } finally {
            __releaseTemptable(temptableContext.getTableList());
            temptableContext.close();
        }
    }

    public static <T> T query(DBRoute dbRoute, SqlBuilder sb, ResultSetHandler<T> rh) {
        DBGovern.entry();

        // The handler consumes the result set inside executeSqlBuilder, so the temp tables can be
        // released in finally once it returns.
        TemptableFacadeContext temptableContext = TemptableFacadeContexts.create("DB.query");
        try {
            return executeSqlBuilder(dbRoute, sb, temptableContext, true,
                (sql, param, ts) -> DB.query(dbRoute, sql, param, rh));
        } finally {
            __releaseTemptable(temptableContext.getTableList());
            temptableContext.close();
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, SqlBuilder sb) {
        DBGovern.entry();

        TemptableFacadeContext temptableContext = TemptableFacadeContexts.create("DB.queryDataSet");
        DataSet dataSet = null;
        try {
            dataSet = executeSqlBuilder(dbRoute, sb, temptableContext, true,
                (sql, param, ts) -> DB.queryDataSet(algoKey, dbRoute, sql, param));
        } finally {
            // A null dataSet means generation or the query threw, so the temp tables are released
            // at once; otherwise release waits for the DataSet's afterClosed callback, keeping the
            // tables in place while the caller reads it.
            if (dataSet == null) {
                __releaseTemptable(temptableContext.getTableList());
            } else {
                // The list is taken before the context is closed below, and the listener holds
                // this reference.
                final List<TemptableFacade> temptableFacadeList = temptableContext.getTableList();
                dataSet.addListener(new DataSet.Listener() {
                    @Override
                    public void afterClosed() {
                        __releaseTemptable(temptableFacadeList);
                    }
                });
            }
            temptableContext.close();
        }
        return dataSet;
    }

    /**
     * Shared core of the SqlBuilder overloads. isQuery decides whether an internal transaction is
     * needed. The builder produces SQL and parameters for this route, its temp tables go into the
     * caller's context for release, and the handler runs the statement under an execute_SqlBuilder
     * span.
     */
    private static <R> R executeSqlBuilder(DBRoute dbRoute, SqlBuilder sb, TemptableFacadeContext temptableContext,
        boolean isQuery, SqlBuilderHandler<R> sqlBuilderHandler) {
        TXHandle h = null;
        // Only writes open a transaction here; queries run without one.
        if (!isQuery && !TX.inTX()) {
            h = TX.required(INTERNAL_TX_TAG);
        }

        try {
            // When the builder uses temp tables, the thread context allows them, and this database
            // type cannot use table variables, the thread's read/write context is forced into
            // write mode before the SQL is generated.
            if (sb.isUseTempTable() && ThreadReadWriteContext.isAllowUseTempTable() && !(TableVariableUtil
                .allowUseTableVariable(getDBType(dbRoute)))) {
                ThreadReadWriteContext.forceSetWriteMode();
            }
        } catch (Exception ex) {
            // This check sits outside the main try below, so its finally would not run; the handle
            // is closed here before rethrowing to avoid leaving the internal transaction open.
            if (h != null) {
                h.close();
            }
            throw ex;
        }

        try (TraceSpan ts = Tracer.create(tracer_type, "execute_SqlBuilder")) {
            SqlObject so = sb.genSQLObject(dbRoute);
            // 逻辑归档表替换
            so.setSql(modifyLogicArchiveTableSql(so.getSql(), dbRoute));
            // Registered before the handler runs, so the caller releases these tables even when
            // the statement fails.
            temptableContext.addAll(so.getTempTableReleaseList());
            return sqlBuilderHandler.handle(so.getSql(), so.getParams(), ts);
        } catch (Exception e) {
            // SQLExceptions are wrapped through SecureExceptionUtil; every other exception
            // propagates unchanged.
            if (e instanceof SQLException) {
                throw SecureExceptionUtil.wrapSQLException((SQLException)e);
            } else {
                throw e;
            }
        } finally {
            if (h != null) {
                h.close();
            }
        }
    }

    /// endregion

    /// region 读写分离

    @Deprecated
    @SdkInternal
    public static ThreadReadWriteContext beginThreadRead() {
        return ThreadReadWriteContext.createRead();
    }

    @SdkInternal
    public static ThreadReadWriteContext beginThreadWrite() {
        return ThreadReadWriteContext.createWrite();
    }

    @Deprecated
    @SdkInternal
    public static ThreadReadWriteContext beginThreadAutoReadWrite() {
        return ThreadReadWriteContext.createAutoReadWrite();
    }

    @SdkInternal
    public static ThreadReadWriteContext beginThreadRead(String key) {
        return ThreadReadWriteContext.createRead(key);
    }

    @SdkInternal
    public static ThreadReadWriteContext beginThreadAutoReadWrite(String key) {
        return ThreadReadWriteContext.createAutoReadWrite(key);
    }

    @SdkInternal
    public static void endThreadReadWrite() {
        // Closes whatever context is bound to this thread; does nothing when none is bound.
        ThreadReadWriteContext ctx = ThreadReadWriteContext.get();
        if (ctx != null) {
            ctx.close();
        }
    }

    @SdkInternal
    public static List<ExtractQuery> extractQuery(DBRoute dbRoute, String sql, Object[] params) throws SQLException {
        try (TraceSpan ts = Tracer.create(tracer_type, "extractQuery");
            Auditable audit = Audit.audit(audit_name, "extractQuery", sql)) {
            // The span and audit record the SQL as passed in; only the text handed to the
            // implementation goes through the archive rewrite.
            ts.addTag(TRACER_ALGOKEY, TRACER_ALGOKEY);
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            traceParameter(ts, params);
            sql = modifyLogicArchiveTableSql(sql, dbRoute);
            return getImpl().extractQuery(dbRoute, sql, params, ts);
        }
    }

    /// endregion

    /// region 操作

    /**
     * 创建批量执行操作类。
     * 
     * @param dbRoute 指定哪个数据库服务器
     * @param sql 带'?'的模板类型的sql语句
     * @return 批量执行操作类
     */
    @Deprecated
    @SdkInternal
    public static PreparedBatch prepareBatch(DBRoute dbRoute, String sql) {
        DBGovern.entry();

        try (TraceSpan ts = Tracer.create(tracer_type, "prepareBatch");
             Auditable audit = Audit.audit(audit_name, "prepareBatch", sql)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            // The rewrite runs after the tags are added, so the trace shows the caller's SQL. The
            // returned batch object outlives the span and audit closed at the end of this block.
            sql = modifyLogicArchiveTableSql(sql, dbRoute);
            return getImpl().prepareBatch(dbRoute, sql, ts, audit);
        }
    }

    /**
     * 返回JDBC PreparedStatement，<b>要在使用完成后立即调用close()关闭</b>。
     */
    @Deprecated
    @SdkInternal
    public static PreparedStatement prepareStatement(DBRoute dbRoute, String sql) {
        DBGovern.entry();

        try (TraceSpan ts = Tracer.create(tracer_type, "prepareStatement");
             Auditable audit = Audit.audit(audit_name, "prepareStatement", sql)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            // Same order as prepareBatch: tags take the original SQL, and the implementation gets
            // the rewritten one.
            sql = modifyLogicArchiveTableSql(sql, dbRoute);
            return getImpl().preparedStatement(dbRoute, sql, ts, audit);
        }
    }

    /**
     * 设置查询语句超时限制。
     * 
     * @param seconds 超时时间（秒）
     * @return 超时限定
     */
    public static QueryTimeout timeout(int seconds) {
        // Builds the timeout object through the current implementation, so XDB and non-XDB calls
        // may return different QueryTimeout objects.
        return getImpl().timeout(seconds);
    }

    @SdkInternal
    public static String getWrittenRouteKey() {
        return TX.getWrittenRouteKey();
    }

    /**
     * 获得数据库类型
     */
    public static DBType getDBType(DBRoute dbRoute) {
        return getImpl().getDBType(dbRoute);
    }

    /**
     * 获得数据库名称
     * 
     * @param dbRoute 数据库路由
     * @return 数据库名称
     */
    public static String getDatabaseName(DBRoute dbRoute) {
        // The connection comes from TX by route key and is closed by try-with-resources once the
        // schema name is read.
        try (Connection con = TX.__getConnectionSkipWriteArchiveCheck(dbRoute.getRouteKey(), false)) {
            if (con instanceof DelegateConnection) {
                return ((DelegateConnection)con).getDBConfig().getSchema();
            } else {
                // Wrapped connections are unwrapped to reach the DelegateConnection that carries
                // the DB configuration.
                return con.unwrap(DelegateConnection.class).getDBConfig().getSchema();
            }
        } catch (Exception e) {
            // Any failure, including a failed unwrap, becomes a KDException with the sQL error
            // code and the original message as its argument.
            throw new KDException(e, BosErrorCode.sQL, new Object[]{e.getMessage()});
        }
    }

    /**
     * 获得表的主键。
     * 
     * @param dbRoute 指定哪个数据库服务器
     * @param table 要获取主键的表名
     * @return 表主键列表
     */
    @SdkInternal
    public static List<String> getPrimaryKeys(DBRoute dbRoute, String table) {
        DBGovern.entry();

        // Metadata lookups use the span name "query", and the SQL tag holds a label with the table
        // instead of a statement, e.g. "getPrimaryKeys: t_order".
        try (TraceSpan ts = Tracer.create(tracer_type, "query");
            Auditable audit = Audit.audit(audit_name, "getPrimaryKeys", table)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, "getPrimaryKeys: " + table);
            return getImpl().getPrimaryKeys(dbRoute, table, ts);
        }
    }

    /**
     * 获取表的索引信息。
     * 
     * @param dbRoute 指定哪个数据库服务器
     * @param table 要获取索引信息的表名
     * @return 表的索引信息
     */
    @SdkInternal
    public static List<IndexInfo> getIndexInfo(DBRoute dbRoute, String table) {
        DBGovern.entry();

        // Same tagging scheme as getPrimaryKeys, labelled "getIndexInfo: " plus the table name.
        try (TraceSpan ts = Tracer.create(tracer_type, "query");
            Auditable audit = Audit.audit(audit_name, "getIndexInfo", table)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, "getIndexInfo: " + table);
            return getImpl().getIndexInfo(dbRoute, table, ts);
        }
    }

    /**
     * 获取表的字段信息。
     * 
     * @param dbRoute 指定哪个数据库服务器
     * @param table 要获取字段信息的表名
     * @return 表的字段信息
     */
    @SdkInternal
    public static List<FieldInfo> getFieldInfo(DBRoute dbRoute, String table) {
        DBGovern.entry();

        // Same tagging scheme, labelled "getFieldInfo: " plus the table name.
        try (TraceSpan ts = Tracer.create(tracer_type, "query");
            Auditable audit = Audit.audit(audit_name, "getFieldInfo", table)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, "getFieldInfo: " + table);
            return getImpl().getFieldInfo(dbRoute, table, ts);
        }
    }

    /**
     * 获得表的字段名。
     * 
     * @param dbRoute 指定哪个数据库服务器
     * @param table 要获取字段信息的表名
     * @return 表列名
     */
    @SdkInternal
    public static List<String> getColumnNames(DBRoute dbRoute, String table) {
        DBGovern.entry();

        // Same tagging scheme, labelled "getColumnNames: " plus the table name.
        try (TraceSpan ts = Tracer.create(tracer_type, "query");
            Auditable audit = Audit.audit(audit_name, "getColumnNames", table)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, "getColumnNames: " + table);
            return getImpl().getColumnNames(dbRoute, table, ts);
        }
    }

    /**
     * 检查字段是否允许空值
     * 
     * @param dbRoute 指定哪个数据库服务器
     * @param tableName 表名
     * @param columnName 字段名
     */
    @SdkInternal
    public static boolean columnIsNullable(DBRoute dbRoute, String tableName, String columnName) {
        DBGovern.entry();

        // Every exception, checked or unchecked, reaches the caller as a RuntimeException whose
        // cause is the original.
        try {
            try (TraceSpan ts = Tracer.create(tracer_type, "query");
                Auditable audit = Audit.audit(audit_name, "columnIsNullable", tableName)) {
                ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
                ts.addTag(TRACER_SQL, "columnIsNullable: " + tableName);
                return getImpl().columnIsNullable(dbRoute, tableName, columnName, ts);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 判断表是否存在
     * 
     * @param dbRoute 指定哪个数据库服务器
     * @param tableName 表名
     * @return 存在返回true,不存在返回false
     */
    public static boolean exitsTable(DBRoute dbRoute, String tableName) {
        DBGovern.entry();
        try (TraceSpan ts = Tracer.create(tracer_type, "exitsTable");
            Auditable audit = Audit.audit(audit_name, "exitsTable", tableName)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(tracer_parameter, tableName);
            // The table name goes under the parameter tag rather than the SQL tag because no SQL
            // is passed in.
            return getImpl().exitsTable(dbRoute, tableName, ts);
        }
    }

    /**
     * 判断列在表中是否存在
     * 
     * @param dbRoute 指定哪个数据库服务器
     * @param tableName 表名
     * @param columnName 列名
     * @return true 存在， false 不存在
     */
    public static boolean existColumn(DBRoute dbRoute, String tableName, String columnName) {
        DBGovern.entry();

        try (TraceSpan ts = Tracer.create(tracer_type, "existColumn");
            Auditable audit = Audit.audit(audit_name, "existColumn", tableName, columnName)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(tracer_parameter, tableName);
            return getImpl().existColumn(dbRoute, tableName, columnName, ts);
        }
    }

    /**
     * 返回指定路由关联的数据库的表列表。
     * 
     * @param dbRoute 指定哪个数据库服务器
     * @return 返回指定路由关联的数据库的表列表
     */
    @SdkInternal
    public static List<String> getTables(DBRoute dbRoute) {
        DBGovern.entry();

        // One label serves as span name, audit action and parameter tag value.
        String traceTag = "getTables";
        try (TraceSpan ts = Tracer.create(tracer_type, traceTag);
            Auditable audit = Audit.audit(audit_name, traceTag)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(tracer_parameter, traceTag);
            return getImpl().getTables(dbRoute, ts);
        }
    }

    /**
     * 判断表是否存在，供表管理使用。
     * 
     * @param dbRoute 指定哪个数据库服务器
     * @param tableName 表名
     * @return 存在返回true,不存在返回false
     */
    @SdkInternal
    public static boolean exitsTableForManager(DBRoute dbRoute, String tableName) {
        DBGovern.entry();
        try (TraceSpan ts = Tracer.create(tracer_type, "exitsTableForManager");
            Auditable audit = Audit.audit(audit_name, "exitsTableForManager", tableName)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(tracer_parameter, tableName);
            // Same tagging as exitsTable, delegated to the implementation's table-manager variant.
            return getImpl().exitsTableForManger(dbRoute, tableName, ts);
        }
    }

    /**
     * 分表时返回对应的原型表名。
     */
    @Deprecated
    @SdkInternal
    public static String getProtoTableNameIfShardingTable(String tableName) {
        return getImpl().getProtoTableNameIfShardingTable(tableName);
    }

    /**
     * 分表时返回对应的原始分片表名。
     */
    @SdkInternal
    public static String getOriginalsnapTableNameIfShardingTable(String tableName) {
        // Resolved by the current implementation, so the result depends on whether XDB is chosen
        // for this call.
        return getImpl().getOriginalsnapTableNameIfShardingTable(tableName);
    }

    /**
     * 检查给定的表是否存在索引
     * 
     * @param dbRoute 数据库路由
     * @param tableName 表名
     * @param indexName 索引名
     * @return 检查结果
     */
    @SdkInternal
    public static boolean exitsIndex(DBRoute dbRoute, String tableName, String indexName) {
        DBGovern.entry();
        try (TraceSpan ts = Tracer.create(tracer_type, "existsIndex")) {
            try (Auditable audit = Audit.audit(audit_name, "existsIndex", tableName)) {
                ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
                ts.addTag(tracer_parameter, tableName);
                // Chosen first: choosing XDBImpl sets the engine up, which XDB.isSharding needs.
                BaseDB impl = getImpl();
                // For sharded tables the index list is read from the table named by
                // getOriginalsnapTableNameIfShardingTable and matched here, instead of calling the
                // implementation's existsIndex.
                if (XDB.get().isSharding(tableName)) {
                    List<IndexInfo> list = getIndexInfo(dbRoute, getOriginalsnapTableNameIfShardingTable(tableName));
                    // 去掉索引名中最后一个'$'及其后缀
                    Function<String, String> unwrapName = x -> {
                        int p = x.lastIndexOf('$');
                        return p == -1 ? x : x.substring(0, p);
                    };
                    // The requested name and each listed name are both unwrapped, e.g. requested
                    // "IDX_BILL$5" matches listed "idx_bill$0" because both become idx_bill apart
                    // from case.
                    indexName = unwrapName.apply(indexName);
                    for (IndexInfo ii : list) {
                        if (unwrapName.apply(ii.getIndexName()).equalsIgnoreCase(indexName)) {
                            return true;
                        }
                    }
                    // No match among the listed indexes gives false.
                    return false;
                }
                // Non-sharded tables use the implementation chosen above.
                return impl.existsIndex(dbRoute, tableName, indexName, ts);
            }
        }
    }

    @SdkInternal
    public static boolean isUseTheSameDatabase(String... dbRoutes) {
        return getImpl().isUseTheSameDatabase(dbRoutes);
    }

    @Deprecated
    @SdkInternal
    public static int genIntId(String tableName) {
        // Always throws; only the long and string id methods return ids.
        throw new UnsupportedOperationException(
            Resources.get("bos-dbengine", "DB_1", "不支持genIntId，请用genLongId。"));
    }

    @Deprecated
    @SdkInternal
    public static int[] genIntIds(String tableName, int count) {
        throw new UnsupportedOperationException(
                Resources.get("bos-dbengine", "DB_2", "不支持genIntIds，请用genLongIds。"));
    }

    @SdkInternal
    public static long genLongId(String tableName) {
        // Delegates to ID.genLongId, the same call genGlobalLongId makes.
        return ID.genLongId();
    }

    @SdkInternal
    public static long[] genLongIds(String tableName, int count) {
        // count goes straight to ID.genLongIds, which decides how it handles zero or negative
        // values.
        return ID.genLongIds(count);
    }

    @SdkInternal
    public static String genStringId(String tableName) {
        return ID.genStringId();
    }

    @SdkInternal
    public static String[] genStringIds(String tableName, int count) {
        return ID.genStringIds(count);
    }

    @SdkInternal
    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    @SdkInternal
    public static long[] genGlobalLongIds(int count) {
        return ID.genLongIds(count);
    }

    @SdkInternal
    public static boolean isXDBEnable() {
        // With sharding on, a thread without a RequestContextInfo never gets XDB.
        if (enableSharding) {
            RequestContextInfo rc = RequestContextInfo.get();
            if (rc == null) {
                return false;
            }
            // Example: with accountids "100,200", account 100 gets XDB and account 300 does not;
            // with no ids configured every account with a request context does.
            return enableAccountIds.isEmpty() || enableAccountIds.contains(rc.getAccountId());
        }

        // With sharding off, only a __call override holding an XDBImpl reports enabled.
        BaseDB thDB = thDBImplForTest.get();
        return null != thDB && thDB instanceof XDBImpl;
    }

    @SdkInternal
    public static boolean isSharded(String tableName) {
        // With XDB disabled no table counts as sharded. Otherwise configs are loaded (non-forced)
        // first, and a missing or disabled config gives false. getImpl sets the engine up on its
        // first choice of XDBImpl, which XDBConfig.isXDBEnabled needs.
        getImpl();
        if (XDBConfig.isXDBEnabled()) {
            ShardingManager.get().loadShardingConfigs(false);
            ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(tableName);
            return config != null && config.isEnabled();
        }
        return false;
    }

    @SdkInternal
    public static boolean isSqlOut() {
        return getImpl().isSqlOut();
    }

    @SdkInternal
    public static boolean isSplittingReadEnable() {
        return SplittingReadConfig.isSplittingReadEnable();
    }

    @SdkInternal
    public static boolean isSplittingAutoReadWrite() {
        return SplittingReadConfig.isSplittingAutoReadWrite();
    }

    /**
     * 设置是否输出sql。
     */
    @SdkInternal
    public static void setSqlOut(boolean sqlOut) {
        getImpl().setSqlOut(sqlOut);
    }

    /**
     * 设置自定义sql logger。
     */
    @SdkInternal
    public static void setSqlLogger(SqlLogger sqlLogger) {
        // Set on BaseDB directly, not through getImpl, so the implementation chosen for a call
        // plays no part.
        BaseDB.setSqlLogger(sqlLogger);
    }

    @SdkInternal
    public static void __setAccessible(boolean accessible) {
        getImpl().setAccessible(accessible);
    }

    /**
     * 使用指定上下文执行回调操作。
     * 
     * @param dbRoute 路由
     * @param readOnly 是否是读库
     * @param tablemanagerCallable 操作回调
     * @return 回调的操作结果
     */
    @SdkInternal
    public static <T> T __setupExtContextForUsingXdbTableManager(DBRoute dbRoute, boolean readOnly,
        Callable<T> tablemanagerCallable) throws Exception {
        // The span covers the whole callable, which runs with the implementation's extra context
        // for this route and readOnly flag.
        try (TraceSpan ts = Tracer.create(tracer_type, "setupExtContextForUsingXdbTableManager")) {
            return getImpl().callWithExtContext(dbRoute, readOnly, tablemanagerCallable);
        }
    }

    /**
     * 局部指定使用db还是xdb，仅用于测试目的。
     */
    @SdkInternal
    public static <T> T __call(boolean xdb, Callable<T> callable) throws Exception {
        // The override applies to the current thread only and is removed in finally, so an
        // exception from the callable still clears it.
        thDBImplForTest.set(xdb ? XDBImpl.getInstance() : DBImpl.getInstance());
        try {
            return callable.call();
        } finally {
            thDBImplForTest.remove();
        }
    }

    @SdkInternal
    public static void __setIgnoreCheckThreadGetMaxConnectionCount(boolean b){
        TX.__setIgnoreCheckThreadGetMaxConnectionCount(b);
    }

    public static RW rw() {
        // A new RWImpl for each call; no instance is shared.
        return new RWImpl();
    }

    @SdkInternal
    public static boolean isEnableSharding() {
        return enableSharding;
    }

    @SdkInternal
    public static void setEnableSharding(boolean enableSharding) {
        // The xdb.enable observer in the static block also writes this field, so a later
        // configuration delivery replaces a value set here.
        DB.enableSharding = enableSharding;
    }

    static {
        // Defaults are false and the empty string; each callback writes its field whenever the
        // configuration utility delivers a value.
        ConfigurationUtil.observeBoolean("xdb.enable", false,
            v -> enableSharding = v);
        ConfigurationUtil.observeString("xdb.enable.accountids", "", v -> {
            if (v != null && v.length() > 0) {
                // Split on commas without trimming, so "a, b" yields "a" and " b", and only exact
                // account id matches count.
                enableAccountIds = new HashSet<>(Arrays.asList(v.split(",")));
            }
        });
    }

    /**
     * Chooses the implementation for one call. The thread override wins, then XDBImpl when
     * isXDBEnable is true, otherwise DBImpl. Any Throwable here, including an initializer error
     * from either singleton, is logged and rethrown as a RuntimeException.
     */
    private static BaseDB getImpl() {
        try {
            BaseDB thDB = thDBImplForTest.get();
            BaseDB ret = null != thDB ? thDB : (isXDBEnable() ? XDBImpl.getInstance() : DBImpl.getInstance());
            if (ret instanceof XDBImpl) {
                // Sharding configs are loaded, non-forced, each time XDBImpl is chosen, so callers
                // get the implementation with its configs in place.
                ShardingManager.get().loadShardingConfigs(false);
            }
            return ret;
        } catch (Throwable e) {
            // Only the first failure's stack trace is kept; later failures log and throw with that
            // same text while still attaching their own cause.
            if (dbImplExceptionInInitializerError == null) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                dbImplExceptionInInitializerError = sw.toString();
            }
            LogFactory.getLog(tracer_type).error(dbImplExceptionInInitializerError, e);
            throw new RuntimeException(dbImplExceptionInInitializerError, e);
        }
    }

    /**
     * Adds a clipped parameter tag only when tracing is active and both the DB type and its
     * parameter tag are enabled; a null array adds nothing.
     */
    private static void traceParameter(TraceSpan ts, Object... parameter) {
        if (parameter != null && Tracer.isTracing() && TraceConfig.isTypeEnable(tracer_type) && TraceConfig
            .isTagEnable(tracer_type, tracer_parameter)) {
            StringBuilder s = new StringBuilder(4096);
            // Only the first 50 values are formatted, e.g. 60 parameters trace as the first 50.
            if (parameter.length > 50) {
                Object[] interceptParameter = Arrays.copyOf(parameter, 50);
                s.append(Arrays.deepToString(interceptParameter));
            } else {
                s.append(Arrays.deepToString(parameter));
            }
            // deepToString wraps values in brackets, so length 2 is "[]" and no tag is added;
            // otherwise the outer brackets are stripped, e.g. "[1, abc]" becomes "1, abc".
            if (s.length() > 2) {
                String p = s.toString().substring(1, s.length() - 1);
                // 只跟踪参数前4096长度，后面的参数不跟踪
                if (p.length() > 4096) {
                    p = p.substring(0, 4096) + "...";
                }
                ts.addTag(tracer_parameter, p);
            }
        }
    }

    /**
     * Rewrites table names in a SELECT for logical archive routing; any other case returns the SQL
     * unchanged. It applies only when the thread's ArchiveRoute is effective, targets this route,
     * and resolves to a different real archive key.
     */
    private static String modifyLogicArchiveTableSql(String sql, DBRoute dbRoute) {
        ArchiveRoute ar = ArchiveRoute.get();
        if (ar == null || !ar.isEffective()) {
            return sql;
        }
        String routeKey = dbRoute.getRouteKey();
        // Calls on other routes are not rewritten, even with an active archive route.
        if (!routeKey.equals(ar.getRouteKey())) {
            return sql;
        }
        String archiveRouteKey = ar.getArchiveRouteKey();
        LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute.of(archiveRouteKey);
        // LogicArchiveRoute turns the archive key into the real archive key compared below and
        // supplies the suffix the visitor appends.
        archiveRouteKey = logicArchiveRoute.getRealArchiveKey();

        if (routeKey.equals(archiveRouteKey)) { // 如果路由信息相同，直接走
            return sql;
        }
        SQLStatement sqlStatement = null;
        try {
            // Parsed with the MySQL dialect, and only the first statement is used. A parse failure
            // is logged and leaves sqlStatement null, which the next check returns unchanged.
            sqlStatement = SQLUtils.parseStatements(sql, JdbcConstants.MYSQL).get(0);
        } catch (Exception e) {
            log.error("DB modifyLogicArchiveTableSql parse sql error:" + e.getMessage(), e);
        }
        if (!(sqlStatement instanceof SQLSelectStatement)) {
            return sql; // 归档逻辑只会对查询语句进行修改
        }
        // Archive configs are loaded, non-forced, before the visitor walks the tree.
        DBArchiveRuntime.get().loadArchiveConfigs(false);
        LogicArchiveTableVisitor visitor = new LogicArchiveTableVisitor(logicArchiveRoute.getLogicSuffix());
        sqlStatement.accept(visitor);
        // The SQL is regenerated from the modified tree, so its formatting may differ from the
        // input even where no table changed.
        return SQLUtils.toSQLString(sqlStatement);
    }

    /**
     * Releases temp tables collected by the SqlBuilder overloads; null or empty lists do nothing.
     */
    static void __releaseTemptable(List<TemptableFacade> temptableFacades) {
        if (temptableFacades == null || temptableFacades.isEmpty()) {
            return;
        }
        List<TemptableFacade> temptableFacadeList = new ArrayList<>(temptableFacades);
        // The copy fixes the cleaner's list even if the caller's list changes later, which matters
        // when cleaning waits for commit.
        TemptableCleaner cleaner = new TemptableCleaner(temptableFacadeList);
        // 先清了数据
        cleaner.cleanData();
        if (TX.inTX()) {
            // 提交事务时清理临时表
            TX.addCommitListener(cleaner);
        } else {
            // 立即清理临时表
            cleaner.clean();
        }
    }
}
