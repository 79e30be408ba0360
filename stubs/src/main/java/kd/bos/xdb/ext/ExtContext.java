// Stand-in for the sharding engine's per-call execution context: route, connection holder and what it opened.
package kd.bos.xdb.ext;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.ParallelExecuteContext;
import kd.bos.xdb.datasource.ConnectionProvider;

public class ExtContext implements ConnectionProvider {

    private static final ThreadLocal<Deque<ExtContext>> bound = ThreadLocal.withInitial(ConcurrentLinkedDeque::new);

    private final String routeKey;
    private final ParallelConnectionHolder holder;
    private final List<Statement> statements = new ArrayList<>();
    private final List<Connection> connections = new ArrayList<>();

    /** The parallel context is not kept: the stand-in engine runs no statement in parallel. */
    public ExtContext(String routeKey, ParallelConnectionHolder holder, ParallelExecuteContext parallelContext) {
        this.routeKey = routeKey;
        this.holder = holder;
    }

    /** The context most recently bound to this thread, or null. */
    public static ExtContext current() {
        return bound.get().peekLast();
    }

    /**
     * Binds this context to the current thread until the returned closer is closed.
     *
     * @param bind not used by this stand-in
     */
    public ExtContextThreadCloser setupThread(boolean bind) {
        Deque<ExtContext> stack = bound.get();
        stack.addLast(this);
        return new ExtContextThreadCloser(stack, this);
    }

    @Override
    public ParallelConnectionHolder getConnectionHolder() {
        return holder;
    }

    String getRouteKey() {
        return routeKey;
    }

    synchronized Connection requireConnection(boolean forQuery, String sql) throws SQLException {
        Connection con = holder.requireConnection(false, forQuery, false, routeKey, routeKey, sql);
        if (!connections.contains(con)) {
            connections.add(con);
        }
        return con;
    }

    synchronized <S extends Statement> S register(S stmt) {
        statements.add(stmt);
        return stmt;
    }

    /**
     * Closes the statements (and their result sets) opened for this context and hands every connection it took
     * back to the holder for sharing; none is closed (the main connection stays with its owner). Repeated calls do
     * nothing more.
     */
    public synchronized void closeStatements() {
        for (Statement s : statements) {
            try {
                s.close();
            } catch (SQLException e) {
                // the statement is gone either way
            }
        }
        statements.clear();
        for (Connection c : connections) {
            holder.releaseForSharing(routeKey, c);
        }
        connections.clear();
    }
}
