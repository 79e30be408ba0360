/*
 * Wraps one pooled JDBC connection and stands in for it. It tracks the statements it creates,
 * records written SQL, and counts logical closes against incRef calls. Through the
 * ParallelConnectionHolder methods it also hands out connections for other routes, cached one per
 * route, and extra connections for parallel reads out of a transaction, which are reused once
 * released. The last close out of a transaction passes the work to the context, while realClose
 * releases the statements, the extra connections and the pooled connection together. Most mutable
 * state is guarded by the object's own monitor; the life-cycle log has a lock of its own.
 */
package kd.bos.db.tx;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.datasource.DBConfig;
import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.datasource.DBType;

/**
 * 事务管理的数据库连接：包装一个连接池连接。<br>
 * close是逻辑关闭（按引用计数）：事务中的连接在事务结束时才提交/回滚并归还连接池，事务外的连接在最后一次close时归还。
 */
public class DelegateConnection implements Connection, ParallelConnectionHolder {

    /**
     * Shared by all instances; incrementAndGet gives the first connection id 1 and each later one
     * the next number.
     */
    private static final AtomicLong idseq = new AtomicLong();

    /** 记录的写SQL条数上限，用于出错信息 */
    private static final int MAX_WRITE_SQL = 50;

    private final long id = idseq.incrementAndGet();
    private final TXContext ctx;
    private final Connection con;
    private final String routeKey;
    private final boolean readOnly;
    private final DBConfig dbConfig;
    private final DBType dbType;
    private final ParallelConnectionSupplier pcs;
    private final ShardingArchiveConnectionSupplier acs;
    /**
     * The mode the pooled connection had when it was wrapped, read before the constructor switches
     * it; realClose restores it so the pool gets the connection back as it lent it.
     */
    private final boolean initAutoCommit;

    /**
     * Insertion order is kept, so realClose closes statements oldest first; entries leave through
     * removeStatement.
     */
    private final Set<DelegateStatement> statements = new LinkedHashSet<>();
    /**
     * One connection per other route, keyed by the trimmed, lower-cased route, so "ARC" and "arc"
     * share an entry.
     */
    private final Map<String, Connection> archiveConMap = new HashMap<>();
    /**
     * Every extra parallel-read connection handed out; idleParallelCons holds the subset released
     * and ready for reuse.
     */
    private final List<Connection> parallelCons = new ArrayList<>();
    private final LinkedList<Connection> idleParallelCons = new LinkedList<>();
    /**
     * Holds at most MAX_WRITE_SQL entries; later writes still set writed but are not stored.
     */
    private final List<String> writeSqlList = new ArrayList<>(2);
    /**
     * Guarded by its own lock rather than this, so logging never waits on the connection's
     * monitor.
     */
    private final StringBuilder lifeCycle = new StringBuilder();

    /**
     * Raised by incRef for each hand-out and lowered by close; out of a transaction, the close
     * that brings it to zero hands the connection to the context.
     */
    private int refCount;
    /**
     * Only addWrited sets this, and nothing in this class clears it.
     */
    private boolean writed;
    /** 事务外：最近一次写之后已提交或回滚过 */
    private boolean implicitDone;
    /**
     * True while the wrapper itself is lent through requireConnection; extra query connections are
     * given out only while it is set.
     */
    private boolean mainInUse;
    private boolean realClosed;
    /** 连接独占的上下文（事务外取连接时创建），随连接最终关闭而结束 */
    private boolean endCtxOnClose;
    private String currentSchema;

    DelegateConnection(TXContext ctx, Connection con, String routeKey, boolean readOnly, DBConfig dbConfig,
            ParallelConnectionSupplier pcs, ShardingArchiveConnectionSupplier acs) throws SQLException {
        this.ctx = ctx;
        this.con = con;
        this.routeKey = routeKey;
        this.readOnly = readOnly;
        this.dbConfig = dbConfig;
        this.pcs = pcs;
        this.acs = acs;
        try {
            this.dbType = DBTypeTransUtils.trans(dbConfig.getDBType());
            // Read before any change so that initAutoCommit records the original mode, not the one
            // set here.
            boolean autoCommit = con.getAutoCommit();
            // A transaction commits or rolls back all of its work at its end.
            if (ctx.isInTX() && autoCommit) {
                con.setAutoCommit(false);
            }
            this.initAutoCommit = autoCommit;
        } catch (SQLException | RuntimeException e) {
            // No wrapper exists after a failed construction to release the pooled connection, so
            // it is closed here before rethrowing.
            con.close();
            throw e;
        }
        logLifeCycle("create");
    }

    private void logLifeCycle(String event) {
        synchronized (lifeCycle) {
            // Each event adds a line such as "create@<time> thread=<name>", so getLifeCycleMessage
            // shows the order of events and the threads involved.
            lifeCycle.append('\n').append(event).append('@').append(new Date()).append(" thread=")
                    .append(Thread.currentThread().getName());
        }
    }

    public long id() {
        return id;
    }

    public TXContext getCtx() {
        return ctx;
    }

    public boolean inTX() {
        return ctx.isInTX();
    }

    public Propagation getTXPropagation() {
        return ctx.propagation();
    }

    public DBConfig getDBConfig() {
        return dbConfig;
    }

    @Override
    public DBType getDBType() {
        return dbType;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public boolean currentIsUseForReadOnly() {
        return readOnly;
    }

    public String getSimpleURL() throws SQLException {
        String url = con.getMetaData().getURL();
        // Everything from the first '?' on is cut off, so driver options are not shown; a null URL
        // comes back as null.
        int p = url == null ? -1 : url.indexOf('?');
        return p < 0 ? url : url.substring(0, p);
    }

    public void setCurrentSchema(String schema) {
        this.currentSchema = schema;
    }

    public String getLifeCycleMessage() {
        synchronized (lifeCycle) {
            return "[LifeCycle of " + this + "]" + lifeCycle;
        }
    }

    /**
     * Each hand-out must be paired with one close, or the connection stays open out of a
     * transaction.
     */
    synchronized void incRef() {
        refCount++;
    }

    /**
     * Set for a context created only for this connection, so close ends that context after the
     * connection is released.
     */
    void endContextOnClose() {
        this.endCtxOnClose = true;
    }

    public synchronized void addWrited(String sql) {
        writed = true;
        // A new write is uncommitted again, so the final close must not treat earlier commits as
        // covering it.
        implicitDone = false;
        if (writeSqlList.size() < MAX_WRITE_SQL) {
            writeSqlList.add(sql);
        }
    }

    public boolean isWrited() {
        return writed;
    }

    public List<String> getWriteSqlList() {
        // Returns the live list, not a copy.
        return writeSqlList;
    }

    public Map<String, Connection> getArchiveConMap() {
        return archiveConMap;
    }

    /**
     * Only realClose sets this; logical closes leave it false.
     */
    public boolean hasCallClosed() {
        return realClosed;
    }

    synchronized List<DelegateStatement> getOpenStatements() {
        // Returns a copy, so callers can iterate it while statements are removed from the set.
        return new ArrayList<>(statements);
    }

    synchronized void removeStatement(DelegateStatement stmt) {
        statements.remove(stmt);
    }

    private synchronized <T extends DelegateStatement> T track(T stmt) {
        // Registers the statement so that realClose and the streamed-result skipping before commit
        // can reach it.
        statements.add(stmt);
        return stmt;
    }

    /**
     * Sets autocommit on the pooled connection, also inside a transaction.
     */
    public void __setAutoCommit(boolean autoCommit) throws SQLException {
        // Reads the mode first so the driver is not called when nothing changes.
        if (con.getAutoCommit() != autoCommit) {
            con.setAutoCommit(autoCommit);
        }
    }

    /**
     * A transaction owns the commit mode of its connections, so this applies out of one only.
     */
    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Inside a transaction the call is ignored without error.
        if (!inTX()) {
            __setAutoCommit(autoCommit);
        }
    }

    /**
     * Does nothing in autocommit mode.
     */
    @Override
    public void commit() throws SQLException {
        if (!con.getAutoCommit()) {
            con.commit();
            // Records that the work written so far has been finished, and the last close out of a
            // transaction receives this flag.
            implicitDone = true;
        }
    }

    /**
     * Does nothing in autocommit mode.
     */
    @Override
    public void rollback() throws SQLException {
        if (!con.getAutoCommit()) {
            con.rollback();
            implicitDone = true;
        }
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        // Unlike the other rollback, this leaves implicitDone as it is.
        con.rollback(savepoint);
    }

    @Override
    public void close() throws SQLException {
        close(false);
    }

    /**
     * Logical close, one per hand-out of the connection. Inside a transaction, shouldRollback
     * marks the transaction for rollback, and the connection stays open until the transaction
     * ends. Out of a transaction the last close commits or rolls back written work and returns the
     * connection to the pool.
     */
    public void close(boolean shouldRollback) throws SQLException {
        synchronized (this) {
            // Closes beyond the hand-out count, or after realClose, are ignored.
            if (realClosed || refCount <= 0) {
                return;
            }
            if (shouldRollback && ctx.isInTX()) {
                TXContext current = TX.__getTXContext();
                // The rollback mark goes to the thread's current context when it shares this
                // connection's transaction root, and otherwise to this connection's own context.
                boolean sameTX = current != null && current.getTransRoot() == ctx.getTransRoot();
                (sameTX ? current : ctx).setRollback(true);
            }
            // Inside a transaction the connection stays open even at a count of zero, because the
            // transaction's end closes it.
            if (--refCount > 0 || ctx.isInTX()) {
                return;
            }
        }
        try {
            // Runs after the monitor is released, so the context's work does not hold this
            // connection's lock; implicitDone tells it whether written work was already committed
            // or rolled back.
            ctx.tryCloseOutTXConnection(this, shouldRollback, implicitDone);
        } finally {
            // The finally block ends the owned context even when closing fails.
            if (endCtxOnClose) {
                ctx.end();
            }
        }
    }

    /**
     * Closes the open statements and the extra connections, puts back the autocommit mode the
     * pooled connection came with (discarding work not committed by then) and returns it to the
     * pool. Later calls do nothing.
     */
    public void realClose() throws SQLException {
        List<Connection> others;
        synchronized (this) {
            if (realClosed) {
                return;
            }
            // Set first under the lock, so a second or concurrent call returns at the check above.
            realClosed = true;
            // The extra connections are copied and the collections cleared under the lock, then
            // closed outside it.
            others = new ArrayList<>(archiveConMap.values());
            others.addAll(parallelCons);
            archiveConMap.clear();
            parallelCons.clear();
            idleParallelCons.clear();
        }
        logLifeCycle("realClose");
        // Statements are closed before any connection is closed, and errors are ignored so that
        // every resource is still reached.
        for (DelegateStatement stmt : getOpenStatements()) {
            closeQuietly(stmt);
        }
        for (Connection c : others) {
            closeQuietly(c);
        }
        try {
            if (!con.getAutoCommit()) {
                // Uncommitted work is rolled back before the old autocommit mode is restored,
                // because under JDBC switching autocommit on commits a transaction that is still
                // open.
                con.rollback();
            }
            if (con.getAutoCommit() != initAutoCommit) {
                con.setAutoCommit(initAutoCommit);
            }
        } finally {
            // Closing in finally returns the connection to the pool even when the rollback or the
            // mode change throws.
            con.close();
        }
    }

    private static void closeQuietly(AutoCloseable c) {
        try {
            c.close();
        } catch (Exception e) {
            // 关闭时的异常忽略
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Reports closed after realClose even if the pooled connection itself is still open.
        return realClosed || con.isClosed();
    }

    @Override
    public Statement createStatement() throws SQLException {
        return track(new DelegateStatement(con.createStatement(), this));
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return track(new DelegateStatement(con.createStatement(resultSetType, resultSetConcurrency), this));
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        return track(new DelegateStatement(
                con.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), this));
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return track(new DelegatePreparedStatement(con.prepareStatement(sql), this));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return track(new DelegatePreparedStatement(
                con.prepareStatement(sql, resultSetType, resultSetConcurrency), this));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        return track(new DelegatePreparedStatement(
                con.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), this));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return track(new DelegatePreparedStatement(con.prepareStatement(sql, autoGeneratedKeys), this));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return track(new DelegatePreparedStatement(con.prepareStatement(sql, columnIndexes), this));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return track(new DelegatePreparedStatement(con.prepareStatement(sql, columnNames), this));
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Returns this wrapper when it already fits the requested type, and otherwise asks the
        // pooled connection.
        return iface.isInstance(this) ? iface.cast(this) : con.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || con.isWrapperFor(iface);
    }

    //----------------------------------------- ParallelConnectionHolder

    /**
     * Another route (an archive or sharding route) gets a connection of its own, kept until the
     * end. The own route gets this connection; a query out of a transaction asked for while it is
     * in use gets an extra connection for parallel reading.
     */
    @Override
    public synchronized Connection requireConnection(boolean forManager, boolean forQuery, boolean inTx,
            String dbRoute, String curRoute, String querySQL) throws SQLException {
        // A route that differs from this connection's route, ignoring case, never gets the main
        // connection.
        if (dbRoute != null && !dbRoute.equalsIgnoreCase(routeKey)) {
            String key = dbRoute.trim().toLowerCase(Locale.ENGLISH);
            Connection c = archiveConMap.get(key);
            // A cached connection that has since been closed is replaced with a new one from the
            // archive supplier.
            if (c == null || c.isClosed()) {
                c = acs.getConnection(key);
                archiveConMap.put(key, c);
            }
            return c;
        }
        // A parallel connection is used only when the main one is lent out, the request is a query
        // not meant for the manager, and neither the caller nor this context is in a transaction.
        if (mainInUse && forQuery && !forManager && !inTx && !inTX()) {
            // poll takes from the head of the list, so released connections are reused in the
            // order they were released.
            Connection c = idleParallelCons.poll();
            if (c == null) {
                c = pcs.getConnection();
                parallelCons.add(c);
            }
            return c;
        }
        // In every other case the wrapper itself is returned, even if it is already in use, for
        // example for an update or any request inside a transaction.
        mainInUse = true;
        return this;
    }

    @Override
    public synchronized void releaseForSharing(String dbRoute, Connection c) {
        if (isMainConnection(c)) {
            mainInUse = false;
        } else if (parallelCons.contains(c) && !idleParallelCons.contains(c)) {
            idleParallelCons.add(c);
        }
    }

    /**
     * This connection itself is only released for sharing; it is closed by its own close.
     */
    @Override
    public void closeConnection(String dbRoute, Connection c, boolean rollback) throws SQLException {
        synchronized (this) {
            if (isMainConnection(c)) {
                mainInUse = false;
                return;
            }
            // The connection is dropped from every collection first, so realClose does not close
            // it again.
            parallelCons.remove(c);
            idleParallelCons.remove(c);
            archiveConMap.values().remove(c);
        }
        try {
            // The rollback is skipped in autocommit mode, where there is nothing open to undo, and
            // the connection is closed either way.
            if (rollback && !c.getAutoCommit()) {
                c.rollback();
            }
        } finally {
            c.close();
        }
    }

    @Override
    public synchronized int getHoldingConnections() {
        // The 1 counts this connection itself, so a bare connection reports 1.
        return 1 + archiveConMap.size() + parallelCons.size();
    }

    @Override
    public boolean isMainConnection(Connection c) {
        // Both the wrapper and the pooled connection it wraps count as the main connection.
        return c == this || c == con;
    }

    @Override
    public String toString() {
        return "DelegateConnection#" + id + "{route=" + routeKey + ", readOnly=" + readOnly + ", inTX=" + ctx.isInTX()
                + ", writed=" + writed + ", ref=" + refCount + ", closed=" + realClosed + ", schema=" + currentSchema
                + ", ctx=" + ctx.id() + "}";
    }

    //----------------------------------------- java.sql.Connection

    @Override
    public void abort(Executor executor) throws SQLException {
        // From here on, each method passes straight to the pooled connection and does not touch
        // this wrapper's state.
        con.abort(executor);
    }

    @Override
    public void clearWarnings() throws SQLException {
        con.clearWarnings();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return con.createArrayOf(typeName, elements);
    }

    @Override
    public Blob createBlob() throws SQLException {
        return con.createBlob();
    }

    @Override
    public Clob createClob() throws SQLException {
        return con.createClob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return con.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return con.createSQLXML();
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return con.createStruct(typeName, attributes);
    }

    /**
     * Reports the pooled connection's real mode, which is false inside a transaction after the
     * constructor runs.
     */
    @Override
    public boolean getAutoCommit() throws SQLException {
        return con.getAutoCommit();
    }

    @Override
    public String getCatalog() throws SQLException {
        return con.getCatalog();
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return con.getClientInfo();
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return con.getClientInfo(name);
    }

    @Override
    public int getHoldability() throws SQLException {
        return con.getHoldability();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return con.getMetaData();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return con.getNetworkTimeout();
    }

    @Override
    public String getSchema() throws SQLException {
        return con.getSchema();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return con.getTransactionIsolation();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return con.getTypeMap();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return con.getWarnings();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return con.isReadOnly();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        return con.isValid(timeout);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return con.nativeSQL(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // Callable statements are returned as the driver made them and are not added to the
        // tracked set.
        return con.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return con.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return con.prepareCall(sql);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        con.releaseSavepoint(savepoint);
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        con.setCatalog(catalog);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        con.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        con.setClientInfo(properties);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        con.setHoldability(holdability);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        con.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        // Changes only the pooled connection; the readOnly flag given at construction, reported by
        // currentIsUseForReadOnly, stays the same.
        con.setReadOnly(readOnly);
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return con.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return con.setSavepoint(name);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        // Does not update currentSchema, which only setCurrentSchema sets.
        con.setSchema(schema);
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        con.setTransactionIsolation(level);
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        con.setTypeMap(map);
    }
}
