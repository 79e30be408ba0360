/*
 * Runs SQL for the database layer through one shared instance: queries, updates, single and
 * multi-row batches, reusable prepared batches and extract queries. Each run first rewrites the
 * SQL for the temp-table facade, then logs and audits it. It uses a plain Statement when there are
 * no parameters and a PreparedStatement otherwise, and applies the timeout and fetch settings
 * before executing. Afterwards the statement is closed. The connection is closed when the caller
 * asked for it, or after a failure outside a transaction, in which case it is closed with the
 * rollback flag. Timeouts come from a per-thread stack of scopes, capped by the governance request
 * timeout.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.audit.sql.ForbidHardSQL;
import kd.bos.db.extract.ExtractQuery;
import kd.bos.db.extract.ExtractQueryImpl;
import kd.bos.db.govern.DBTimeoutHandler;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXImplicitObject;
import kd.bos.exception.KDExceptionKit;
import kd.bos.exception.SecureExceptionUtil;
import kd.bos.ksql.shell.timeout.context.ThreadRouteKeyContext;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.DisCardUtil;
import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.merge.WrapCloseResultSet;
import kd.bos.xdb.parameter.ParameterFillerFactory;
import kd.bos.xdb.temptable.facade.TemptableFacadeContext;
import kd.bos.xdb.temptable.facade.TemptableFacadeContexts;
import kd.bos.xdb.temptable.manager.TemptableFacadeResolver;
import kd.bos.xdb.temptable.manager.TemptableManager;

public final class DBImpl extends BaseDB {

    /**
     * Eager singleton; the private constructor runs init once, when the class loads.
     */
    private final static DBImpl self = new DBImpl();

    /**
     * Current thread's innermost timeout scope; each TimeoutImpl links to the scope it replaced,
     * so this acts as a stack.
     */
    private final static ThreadLocal<QueryTimeout> thTimeout = new ThreadLocal<>();

    public static DBImpl getInstance() {
        return self;
    }

    private DBImpl() {
        init();
    }

    /**
     * super.init runs first so the base settings exist before the observer below starts
     * overwriting queryTimeoutSeconds, which defaults to 300 and is used whenever the thread has
     * no timeout scope.
     */
    @Override
    protected void init() {
        super.init();
        //按配置设置SpaceAsEmptyString
        SpaceAsEmptyString.setupSpaceAsEmptyStringByConfig();

        //监听查询超时配置
        ConfigurationUtil.observeInteger("db.query.timeout", 300, (Integer val) -> queryTimeoutSeconds = val);
    }


    /**
     * Returns the raw result set with the connection still open; the caller must close the
     * returned set to release the statement and connection.
     */
    public ResultSet queryExtracted(DBRoute dbRoute, String sql, final Object[] params, TraceSpan ts) {
        DelegateConnection con = getConnection(dbRoute, sql, ts);
        // close=false makes queryImpl hand the cleanup to a QueryResource instead of closing; the
        // identity handler returns the converted result set itself.
        QueryResult<ResultSet> ret = query(dbRoute, con, false, sql, rs -> rs, true,  params);
        try {
            // Closing the returned result set also closes the QueryResource, if any, and with it
            // the statement, implicit transaction object and connection.
            return new WrapCloseResultSet(ret.getResult(), () -> {
                //noinspection resource
                if (ret.getResource() != null) {
                    ret.getResource().closeWithConnection();
                }
            }, false);
        } catch (SQLException e) {
            throw SecureExceptionUtil.wrapSQLException(e);
        }
    }


    @Override
    int update(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) {
        // Opens a connection for this call and passes closeConn=true, so it is always released
        // once the update finishes.
        return update(dbRoute, getConnection(dbRoute, sql, ts), true, sql, params);
    }

    /**
     * Reports whether any update count is positive; counts of {0} or {-1} (a result set or unknown
     * count) give false.
     */
    @Override
    boolean execute(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) {
        List<Object[]> paramsList;
        // A null or empty params array becomes an empty list, which executeBatch runs as a plain
        // Statement; otherwise it is one parameter row.
        if (params != null && params.length > 0) {
            paramsList = new ArrayList<>(1);
            paramsList.add(params);
        } else {
            paramsList = Collections.emptyList();
        }
        int[] uc = executeBatch(dbRoute, sql, paramsList, ts);
        for (int c : uc) {
            if (c > 0) return true;
        }
        return false;
    }

    @Override
    int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList, TraceSpan ts) {
        return executeBatch(dbRoute, getConnection(dbRoute, sql, ts), true, sql, paramsList);
    }

    /**
     * Executes a query and hands the result set to rsh, returning the result together with a
     * QueryResource when the connection is kept open.
     */
    @Override
    <T> QueryResult<T> queryImpl(
            final DBRoute dbRoute,
            final DelegateConnection con,
            boolean close,
            String sql,
            ResultSetHandler<T> rsh,
            boolean convertResultSet,
            Object... params
    ) {
        //临时表
        sql = handleTemptableFacade(dbRoute.getRouteKey(), sql);
        // May return null; when it is not null, it is released together with the statement in
        // whichever cleanup path runs.
        TXImplicitObject.ImplicitObject implicitObject = con.getCtx().getImplicitObject().handleImplicitTransaction(sql, con);
        boolean rollback = false;

        @SuppressWarnings("resource") QueryResource resource = null;

        try {
            Statement stmt = null;
            ResultSet rs = null;
            T result = null;
            long ts = System.currentTimeMillis();

            try {
                if (sqlLogger != null) sqlLogger.logSQL(sql, params);

                if (Audit.isEnable()) audit(sql);

                // The no-parameter branch uses a plain Statement, and only this branch calls
                // ForbidHardSQL.audit after executing.
                if (params == null || params.length == 0) {

                    stmt = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                    stmt.setQueryTimeout(getQueryTimeoutSeconds());
                    stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
                    stmt.setFetchSize(fetch_size);

                    // 如果ResultSetHandler为ExResultSetHandler接口，则走handle(stmt),否则走handle(stmt.getResultSet(), 再考虑第一个为UpdateCount的情况
                    if (rsh instanceof ExResultSetHandler) {
                        // The flag tells the extended handler whether the first result is a result
                        // set or an update count, so it can walk the results itself.
                        boolean firstIsResultSet = stmt.execute(sql);

                        try (TraceSpan ts1 = Tracer.create("DB", "result_handle")
                        ) {
                            result = ((ExResultSetHandler<T>) rsh).handle(firstIsResultSet, stmt, con);
                        }
                    } else {
                        stmt.execute(sql);
                        rs = stmt.getResultSet();
                        try (TraceSpan ts2 = Tracer.create("DB", "result_handle")
                        ) {
                            if (convertResultSet) {
                                // When requested, the result set is wrapped through QueryMeta for
                                // the connection's database type before the handler reads it.
                                rs = QueryMeta.createOrFixQueryMeta(null, rs, con.getDBConfig().getDBType()).convertResultSet(rs);
                            }
                            result = rsh.handle(rs);
                        }

                    }

                    if (Audit.isEnable()) {
                        ForbidHardSQL.audit(sql);
                    }

                } else {

                    stmt = con.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

                    stmt.setQueryTimeout(getQueryTimeoutSeconds());
                    stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
                    stmt.setFetchSize(fetch_size);
                    fillStatement((PreparedStatement) stmt, params, con);

                    if (rsh instanceof ExResultSetHandler) {
                        boolean firstIsResultSet = ((PreparedStatement) stmt).execute();

                        try (TraceSpan ts1 = Tracer.create("DB", "result_handle")
                        ) {
                            result = ((ExResultSetHandler<T>) rsh).handle(firstIsResultSet, stmt, con);
                        }
                    } else {
                        ((PreparedStatement) stmt).execute();
                        rs = stmt.getResultSet();
                        try (TraceSpan ts2 = Tracer.create("DB", "result_handle")
                        ) {
                            if (convertResultSet) {
                                rs = QueryMeta.createOrFixQueryMeta(null, rs, con.getDBConfig().getDBType()).convertResultSet(rs);
                            }
                            result = rsh.handle(rs);
                        }
                    }
                }

            } catch (Throwable e) {
                // The result set and statement are closed here at once; the finally block closes
                // them again, and rethrow turns the error into the exception thrown.
                rollback = true;
                close(rs);
                close(stmt);
                throw rethrow(con, e, sql, params);
            } finally {
                if (enableOutSQL) {
                    logSQLCost(dbRoute, con, sql, params, ts);
                }
                // Reads as close || (rollback && !TX.inTX()). With close=false and a failure
                // inside a transaction, the connection stays open for the transaction, and only
                // the statement and implicit object are released via the resource below.
                if (close || rollback && !TX.inTX()) {
                    if (implicitObject != null) {
                        implicitObject.release();
                    }
                    close(rs);
                    close(stmt);
                    close(con, rollback);

                } else {
                    //如果不关闭则把释放动作交给resource
                    ResultSet frs = rs;
                    Statement fstmt = stmt;
                    // The resource keeps the connection and defers releasing the implicit object,
                    // result set and statement; queryExtracted closes it together with the
                    // connection.
                    resource = new QueryResource(con, sql, () ->
                    {
                        if (implicitObject != null) {
                            implicitObject.release();
                        }
                        close(frs);
                        close(fstmt);
                    });
                    // A failed query returns no result to hold them, so they are released now.
                    if (rollback) {
                        resource.close();
                    }
                }
            }
            // resource is null when everything was already closed in this call.
            return new QueryResult<>(result, resource);
        } catch (Throwable e) {
            // Wraps every failure, including the exception built by rethrow, as a runtime
            // exception.
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    @Override
    int update(
            DBRoute dbRoute,
            DelegateConnection conn,
            boolean closeConn,
            String sql,
            Object... params
    ) {
        // Makes the route key visible to the thread for the duration of the update; the context
        // closes on every exit.
        try (ThreadRouteKeyContext context = ThreadRouteKeyContext.create(dbRoute.getRouteKey())) {
            //临时表
            sql = handleTemptableFacade(dbRoute.getRouteKey(), sql);
            boolean rollback = false;
            Statement stmt = null;
            int rows = 0;
            long ts = System.currentTimeMillis();
            try {

                if (sqlLogger != null) sqlLogger.logSQL(sql, params);

                if (Audit.isEnable()) audit(sql);

                // With no parameters executeUpdate runs on a plain Statement and no fetch settings
                // are applied; otherwise the parameters are bound to a PreparedStatement.
                if (params == null || params.length == 0) {

                    // 参数为空时按Statement执行
                    stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

                    stmt.setQueryTimeout(getQueryTimeoutSeconds());
                    rows = stmt.executeUpdate(sql);

                    if (Audit.isEnable()) {
                        ForbidHardSQL.audit(sql);
                    }

                } else {

                    stmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

                    stmt.setQueryTimeout(getQueryTimeoutSeconds());
                    stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
                    stmt.setFetchSize(fetch_size);

                    fillStatement((PreparedStatement) stmt, params, conn);
                    rows = ((PreparedStatement) stmt).executeUpdate();
                }

            } catch (Throwable e) {
                rollback = true;
                throw rethrow(conn, e, sql, params);
            } finally {
                if (enableOutSQL) {
                    logSQLCost(dbRoute, conn, sql, params, ts);
                }
                // The statement is always closed. The connection is closed only if requested, or
                // after a failure outside a transaction.
                close(stmt);
                if (closeConn || (rollback && !TX.inTX())) {
                    close(conn, rollback);
                }
            }
            return rows;
        } catch (Throwable e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }


    @Override
    DefaultPreparedBatch prepareBatch(DBRoute dbRoute, String sql, TraceSpan ts, Auditable audit) {
        return prepareBatch(dbRoute, getConnection(dbRoute, sql, ts), true, sql, ts, audit);
    }

    /**
     * Wraps one prepared statement for repeated use: callers bind with setParams or setParam, then
     * addBatch and executeBatch, optionally commitCurrent, and finally close. Any failed step sets
     * rollback, so close rolls the connection back.
     */
    private DefaultPreparedBatch prepareBatch(
            final DBRoute dbRoute,
            final DelegateConnection conn,
            boolean closeConn,
            final String sql,
            final TraceSpan ts,
            final Auditable audit
    ) {
        try {

            // Shared between the batch's close and the creation-failure path, so cleanup happens
            // at most once.
            final AtomicBoolean closed = new AtomicBoolean(false);
            try {
                PreparedStatement stmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                stmt.setQueryTimeout(getQueryTimeoutSeconds());
                stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
                stmt.setFetchSize(fetch_size);

                return new DefaultPreparedBatch(stmt) {

                    private boolean rollback = false;

                    @Override
                    public void addBatch() {
                        try {
                            stmt.addBatch();
                        } catch (Throwable e) {
                            rollback = true;
                            throw KDExceptionKit.wrapRuntimeException(e);
                        }
                    }

                    @Override
                    public int[] executeBatch() {
                        long ts = System.currentTimeMillis();
                        // Logged without parameter values, since the rows were bound earlier
                        // through setParams or setParam.
                        if (sqlLogger != null) BaseDB.sqlLogger.logSQL(sql);
                        if (Audit.isEnable()) audit(sql);
                        try {
                            return stmt.executeBatch();
                        } catch (Throwable e) {
                            rollback = true;
                            throw KDExceptionKit.wrapRuntimeException(rethrow(conn, e, sql, (Object[]) null));
                        } finally {
                            if (enableOutSQL) {
                                logSQLCost(dbRoute, conn, sql, (List<Object[]>) null, ts);
                            }
                        }
                    }

                    @Override
                    public void commitCurrent() {
                        try {
                            conn.commit();
                            rollback = false;
                        } catch (Throwable e) {
                            throw KDExceptionKit.wrapRuntimeException(e);
                        }
                    }

                    @Override
                    public void close() {
                        // compareAndSet makes close idempotent; the audit and trace span are
                        // closed even if closing the statement or connection throws.
                        if (closed.compareAndSet(false, true)) {
                            try {
                                DBImpl.this.close(stmt);
                                if (closeConn || (rollback && !TX.inTX())) {
                                    DBImpl.this.close(conn, rollback);
                                }
                            } catch (Throwable e) {
                                throw KDExceptionKit.wrapRuntimeException(e);
                            } finally {
                                audit.close();
                                ts.close();
                            }
                        }
                    }

                    @Override
                    public void setParams(Object[] params) {
                        try {
                            fillStatement(stmt, params, conn);
                        } catch (Throwable e) {
                            rollback = true;
                            throw KDExceptionKit.wrapRuntimeException(e);
                        }
                    }

                    @Override
                    public void setParam(int index, Object param) {
                        try {
                            DBImpl.this.fillStatement(stmt, index, param, conn);
                        } catch (Throwable e) {
                            rollback = true;
                            throw KDExceptionKit.wrapRuntimeException(e);
                        }
                    }
                };
            } catch (Throwable e) {
                // If preparing the statement fails, the connection is closed with rollback unless
                // it belongs to a running transaction that the caller keeps open.
                if (!closed.get()) {
                    if (closeConn || (!TX.inTX())) {
                        close(conn, true);
                    }
                    audit.close();
                    ts.close();
                }
                throw rethrow(conn, e, sql);
            }
        } catch (Throwable e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    /**
     * Opens a connection and prepares a statement on it, then logs and audits the SQL once at
     * preparation time rather than at each execution.
     */
    @SuppressWarnings("RedundantThrows")
    @Override
    PreparedStatement preparedStatement(final DBRoute dbRoute, final String sql, final TraceSpan ts, final Auditable audit) {
        try {
            final DelegateConnection conn = getConnection(dbRoute, sql, ts);
            PreparedStatement stmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            stmt.setQueryTimeout(getQueryTimeoutSeconds());
            stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
            stmt.setFetchSize(fetch_size);

            if (sqlLogger != null) BaseDB.sqlLogger.logSQL(sql);
            if (Audit.isEnable()) audit(sql);

            // Only executeBatch is overridden, so that its duration is logged when output of SQL
            // cost is enabled.
            return new AutoCloseConnPrepareStatement(stmt, conn) {
                @Override
                public int[] executeBatch() throws SQLException {
                    if (enableOutSQL) {
                        long ts = System.currentTimeMillis();
                        int[] ret = super.executeBatch();
                        logSQLCost(dbRoute, conn, sql, (List<Object[]>) null, ts);
                        return ret;
                    } else {
                        return super.executeBatch();
                    }
                }
            };
        } catch (Exception ex) {
            throw KDExceptionKit.wrapRuntimeException(ex);
        } finally {
            // The audit scope ends as soon as the statement is prepared, whether or not
            // preparation succeeded; errors from closing it are discarded.
            closeIgnoredException(audit);
        }
    }

    /**
     * Closes the given resource and discards any exception, so cleanup cannot mask the main
     * result.
     */
    private void closeIgnoredException(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception ignored) {
            DisCardUtil.discard();
        }

    }

    //独立批量执行
    private int[] executeBatch(
            DBRoute dbRoute,
            DelegateConnection conn,
            boolean closeConn,
            String sql,
            List<Object[]> paramsList
    ) {
        // The route key is set for the thread while the batch runs. The null check below throws
        // inside this try block, so the outer catch still wraps it.
        try (ThreadRouteKeyContext context = ThreadRouteKeyContext.create(dbRoute.getRouteKey())) {
            //临时表
            sql = handleTemptableFacade(dbRoute.getRouteKey(), sql);

            if (paramsList == null) throw new IllegalArgumentException("ExecuteBatch's paramsList can not be null.");

            boolean rollback = false;

            Statement stmt = null;
            long ts = System.currentTimeMillis();
            try {
                if (sqlLogger != null) sqlLogger.logSQL(sql, new Object[]{paramsList});

                if (Audit.isEnable()) audit(sql);

                // N=0 runs the SQL once on a plain Statement; N=1 binds the single row and
                // executes it; N>1 hands the list to splitExecuteBatch, which fills and runs each
                // shard. The first two return one-element arrays whose count is -1 if the SQL
                // produced a result set.
                final int N = paramsList.size();

                if (N == 0) {

                    stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                    stmt.setQueryTimeout(getQueryTimeoutSeconds());
                    stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
                    stmt.setFetchSize(fetch_size);
                    stmt.execute(sql);
                    if (Audit.isEnable()) {
                        ForbidHardSQL.audit(sql);
                    }
                    return new int[]{stmt.getUpdateCount()};
                } else {
                    stmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                    stmt.setQueryTimeout(getQueryTimeoutSeconds());
                    stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
                    stmt.setFetchSize(fetch_size);

                    if (N == 1) {
                        Object[] params = paramsList.get(0);
                        fillStatement((PreparedStatement) stmt, params, conn);
                        ((PreparedStatement) stmt).execute();
                        return new int[]{stmt.getUpdateCount()};
                    } else {

                        // 多组参数分片批量填充并执行
                        Statement finalStmt = stmt;
                        return splitExecuteBatch(paramsList, shardParamsList -> {
                            // The configuration picks between the database-type-specific filler
                            // and the generic ParameterSetter; both bind every row of the shard as
                            // batch entries.
                            if (XDBConfig.paramUseOpenGaussFiller()) {
                                ParameterFillerFactory.get(conn.getDBType()).fillBatch(conn.getDBType(), false, (PreparedStatement) finalStmt, shardParamsList);
                            } else {
                                ParameterSetter.fillBatch(false, (PreparedStatement) finalStmt, shardParamsList);
                            }
                            return finalStmt.executeBatch();
                        });
                    }
                }

            } catch (Throwable e) {
                rollback = true;
                // Each parameter row becomes one element of the array passed to rethrow for the
                // error message.
                throw rethrow(conn, e, sql, paramsList.toArray());
            } finally {
                if (enableOutSQL) {
                    logSQLCost(dbRoute, conn, sql, paramsList, ts);
                }
                close(stmt);
                if (closeConn || (rollback && !TX.inTX())) {
                    close(conn, rollback);
                }
            }

        } catch (Throwable e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    /**
     * Runs the callable directly; this implementation adds no extra context, and readOnly is
     * ignored.
     */
    @Override
    <T> T callWithExtContext(DBRoute dbRoute, boolean readOnly, Callable<T> callable) throws Exception {
        return callable.call();
    }

    /**
     * index is zero-based and JDBC positions are one-based, so index 0 binds position 1. A null
     * value is bound with setNull as Types.NULL, and a binding error is rethrown with its
     * position, value and class.
     */
    private void fillStatement(PreparedStatement stmt, final int index, final Object param, DelegateConnection conn) throws SQLException {
        if (param != null) {
            try {
                if (XDBConfig.paramUseOpenGaussFiller()) {
                    ParameterFillerFactory.get(conn.getDBType()).set(stmt, param, index + 1);
                } else {
                    ParameterSetter.set(stmt, param, index + 1);
                }
            } catch (SQLException e) {
                String msg = "ParameterSetter.set error: pos=" + (index + 1) + ",value=" + param + ", type=" + param.getClass().getName();
                throw SecureExceptionUtil.wrapSQLException(new SQLException(msg, e));
            }
        } else {
            stmt.setNull(index + 1, Types.NULL);
        }

    }

    /**
     * params must not be null; each caller checks for null or empty before calling.
     */
    private void fillStatement(PreparedStatement stmt, final Object[] params, DelegateConnection conn) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            fillStatement(stmt, i, params[i], conn);
        }
    }

    @Override
    List<ExtractQuery> extractQuery(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) throws SQLException {
        try (DelegateConnection con = getConnection(dbRoute, sql, ts)) {
            List<ExtractQuery> ret = new ArrayList<>(1);
            String dialectSQL = "/*dialect*/" + KSqlTransferImpl.instance.trans(sql, con.getDBType());
            ret.add(new ExtractQueryImpl(dbRoute, dialectSQL, params));
            return ret;
        }
    }


    // 处理临时表门面
    private String handleTemptableFacade(String routeKey, String sql) {
        TemptableFacadeContext context = TemptableFacadeContexts.get();
        if (context == null || context.isTableListEmpty()) {
            return sql;
        } else {
            TemptableFacadeResolver resolver = new TemptableFacadeResolver(context, TemptableManager.get());
            return resolver.resolve(routeKey, sql);
        }
    }

    /**
     * Pushes a new scope whose parent is the current one; callers should close scopes in reverse
     * order, for example with try-with-resources, so the right parent is restored.
     */
    @Override
    QueryTimeout timeout(int seconds) {
        TimeoutImpl timeoutImpl = new TimeoutImpl(seconds, thTimeout.get());
        thTimeout.set(timeoutImpl);
        return timeoutImpl;
    }

    /**
     * Takes the smaller of the governance request limit and the thread's scope or configured
     * timeout; a request limit of 60 with the configured 300 gives 60.
     */
    private int getQueryTimeoutSeconds() {

        int webRequestTimeout = DBTimeoutHandler.handleGovRequestTimeout();

        int queryTimeout = (thTimeout.get() != null) ? thTimeout.get().getSeconds() : queryTimeoutSeconds;

        return Math.min(webRequestTimeout, queryTimeout);
    }

    /**
     * One timeout scope: seconds is returned by getSeconds, and parent is what close restores.
     */
    private static class TimeoutImpl implements QueryTimeout {

        private int seconds;
        private QueryTimeout parent;

        public TimeoutImpl(int seconds, QueryTimeout parent) {
            this.seconds = seconds;
            this.parent = parent;
        }

        /**
         * Restores the enclosing scope, or clears the thread-local when this was the outermost, so
         * the configured timeout applies again.
         */
        @Override
        public void close() {
            if (parent != null) {
                DBImpl.thTimeout.set(parent);
            } else {
                DBImpl.thTimeout.remove();
            }
        }

        @Override
        public int getSeconds() {
            return seconds;
        }
    }

}
