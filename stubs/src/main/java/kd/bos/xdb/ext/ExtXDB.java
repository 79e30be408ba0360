// Stand-in for the sharding engine's executor: runs each statement once on the connection of its route (no shard split).
package kd.bos.xdb.ext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.temptable.facade.TemptableFacadeContext;
import kd.bos.xdb.temptable.facade.TemptableFacadeContexts;
import kd.bos.xdb.temptable.manager.TemptableFacadeResolver;
import kd.bos.xdb.temptable.manager.TemptableManager;

public final class ExtXDB {

    private static final ThreadLocal<Timeout> thTimeout = new ThreadLocal<>();

    private ExtXDB() {
    }

    public static ResultSet query(ExtContext ctx, String sql) throws SQLException {
        return query(ctx, sql, (Object[]) null);
    }

    /**
     * The returned result set stays open; its statement is closed by ctx.closeStatements().
     */
    public static ResultSet query(ExtContext ctx, String sql, Object... params) throws SQLException {
        ExtContextThreadCloser c = ctx.setupThread(true);
        try {
            String rsql = resolveTemptable(ctx, sql);
            Connection con = ctx.requireConnection(true, rsql);
            Statement stmt = prepare(ctx, con, rsql, params);
            stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
            stmt.setFetchSize(XDBConfig.get().getQueryFetchSize());
            if (stmt instanceof PreparedStatement) {
                ((PreparedStatement) stmt).execute();
            } else {
                stmt.execute(rsql);
            }
            return stmt.getResultSet();
        } finally {
            c.close();
        }
    }

    public static int update(ExtContext ctx, String sql) throws SQLException {
        return update(ctx, sql, (Object[]) null);
    }

    public static int update(ExtContext ctx, String sql, Object... params) throws SQLException {
        ExtContextThreadCloser c = ctx.setupThread(true);
        try {
            String rsql = resolveTemptable(ctx, sql);
            Statement stmt = prepare(ctx, ctx.requireConnection(false, rsql), rsql, params);
            if (stmt instanceof PreparedStatement) {
                return ((PreparedStatement) stmt).executeUpdate();
            }
            return stmt.executeUpdate(rsql);
        } finally {
            c.close();
        }
    }

    public static int[] executeBatch(ExtContext ctx, String sql) throws SQLException {
        return executeBatch(ctx, sql, Collections.emptyList());
    }

    /**
     * No rows: runs the SQL once without parameters; one row: a single execute; more: a JDBC batch.
     */
    public static int[] executeBatch(ExtContext ctx, String sql, List<Object[]> paramsList) throws SQLException {
        ExtContextThreadCloser c = ctx.setupThread(true);
        try {
            String rsql = resolveTemptable(ctx, sql);
            Connection con = ctx.requireConnection(false, rsql);
            if (paramsList.isEmpty()) {
                Statement stmt = prepare(ctx, con, rsql, null);
                stmt.execute(rsql);
                return new int[] { stmt.getUpdateCount() };
            }
            if (paramsList.size() == 1) {
                PreparedStatement ps = (PreparedStatement) prepare(ctx, con, rsql, paramsList.get(0));
                ps.execute();
                return new int[] { ps.getUpdateCount() };
            }
            PreparedStatement ps = ctx.register(con.prepareStatement(rsql));
            ps.setQueryTimeout(queryTimeoutSeconds());
            ParameterSetter.fillBatch(false, ps, paramsList);
            return ps.executeBatch();
        } finally {
            c.close();
        }
    }

    public static <T> T call(ExtContext ctx, Callable<T> callable) throws Exception {
        ExtContextThreadCloser c = ctx.setupThread(true);
        try {
            return callable.call();
        } finally {
            c.close();
        }
    }

    /**
     * The statement as the route's database runs it: translated from KSQL and marked as dialect SQL.
     */
    public static List<SQLInfo> extractSQLs(ExtContext ctx, String sql, Object[] params) throws SQLException {
        ExtContextThreadCloser c = ctx.setupThread(true);
        try {
            String dialectSQL = "/*dialect*/"
                    + XDBConfig.get().getKSqlTransfer().trans(sql, ctx.getConnectionHolder().getDBType());
            return Collections.singletonList(new SQLInfo(dialectSQL, params));
        } finally {
            c.close();
        }
    }

    /**
     * A thread-scoped timeout; closing it restores the one it replaced.
     */
    public static QueryTimeout timeout(int seconds) {
        Timeout t = new Timeout(seconds, thTimeout.get());
        thTimeout.set(t);
        return t;
    }

    private static String resolveTemptable(ExtContext ctx, String sql) {
        TemptableFacadeContext tctx = TemptableFacadeContexts.get();
        if (tctx == null || tctx.isTableListEmpty()) {
            return sql;
        }
        return new TemptableFacadeResolver(tctx, TemptableManager.get()).resolve(ctx.getRouteKey(), sql);
    }

    /** A read-only forward statement registered with ctx: prepared and bound when there are params. */
    private static Statement prepare(ExtContext ctx, Connection con, String sql, Object[] params) throws SQLException {
        Statement stmt;
        if (params == null || params.length == 0) {
            stmt = ctx.register(con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY));
        } else {
            PreparedStatement ps = ctx.register(
                    con.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY));
            for (int i = 0; i < params.length; i++) {
                ParameterSetter.set(ps, params[i], i + 1);
            }
            stmt = ps;
        }
        stmt.setQueryTimeout(queryTimeoutSeconds());
        return stmt;
    }

    private static int queryTimeoutSeconds() {
        Timeout t = thTimeout.get();
        int seconds = t != null ? t.getSeconds() : XDBConfig.get().getQueryTimeoutSeconds();
        return Math.min(seconds, XDBConfig.getGovernTimeout());
    }

    private static final class Timeout implements QueryTimeout {

        private final int seconds;
        private final Timeout parent;

        Timeout(int seconds, Timeout parent) {
            this.seconds = seconds;
            this.parent = parent;
        }

        @Override
        public int getSeconds() {
            return seconds;
        }

        @Override
        public void close() {
            if (parent != null) {
                thTimeout.set(parent);
            } else {
                thTimeout.remove();
            }
        }
    }
}
