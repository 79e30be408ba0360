/*
 * Keeps each thread's current TXContext in a ThreadLocal and is the entry point for both
 * transaction scopes and connections. required joins a running transaction by raising its
 * reference count. requiresNew and notSupported push a new context whose parent is the previous
 * current one, and ended pops back to that parent when the handle closes. Connection requests go
 * to the current context. When there is none, or an alone connection is asked for, the request
 * goes to a fresh implicit NOT_SUPPORTED context that the connection ends when it is closed.
 * Routes marked force-master on the thread are copied into every context created here.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.WriteArchiveContext;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.datasource.DataSourceInfo;
import kd.bos.db.datasource.DataSourceInfoProvider;
import kd.bos.db.splittingread.SplittingReadConfig;
import kd.bos.db.splittingread.SplittingReadWriteMode;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.util.ThreadLocals;

/**
 * 事务声明入口。用法：
 * <pre>
 * try (TXHandle h = TX.required("tag")) {
 *     ...
 * } // 结束时提交；h.markRollback()或事务中SQL出错则回滚
 * </pre>
 * 每个线程有一个当前事务上下文；事务外取得的连接各用一个独立的非事务上下文，随连接关闭而结束。
 */
public final class TX {

    /**
     * Tags of the implicit contexts created for connections taken outside a context, or taken
     * alone.
     */
    private static final String TAG_IMPLICIT = "Implicit-transaction";

    private static final String TAG_ALONE = "Alone-transaction";

    /**
     * Only the innermost context; outer ones are reached through the parent passed at creation.
     */
    private static final ThreadLocal<TXContext> thCurrent = ThreadLocals.create();

    /** 线程上标记为强制走主库的路由，新建的上下文都带上；线程上的事务全部结束或平台托管的运行结束时清除 */
    private static final ThreadLocal<Set<String>> thForceMasterRoutes = ThreadLocals.create(HashSet::new);

    private static final DataSourceInfoProvider provider = new DataSourceInfoProvider() {
        @Override
        public DataSourceInfo getDataSourceInfo(String tenantId, String routeKey, String accountId, boolean readOnly) {
            // The readOnly flag picks between the read-only and read-write data source for the
            // route.
            return DataSourceFactory.getDataSource(tenantId, routeKey, accountId, readOnly);
        }

        /**
         * In the normalised form TXContext keys its managers by, so a shared key maps to itself.
         */
        @Override
        public String getSharedRouteKey(String tenantId, String routeKey, String accountId) {
            // Example: " Sys " and "sys" both yield "sys", so they share one manager.
            return DataSourceFactory.getSharedRouteKey(tenantId, routeKey, accountId).trim().toLowerCase(Locale.ENGLISH);
        }
    };

    private TX() {
    }

    /**
     * A thread can have a current context that is not a transaction, for example inside
     * notSupported.
     */
    public static boolean inTX() {
        TXContext ctx = thCurrent.get();
        return ctx != null && ctx.isInTX();
    }

    /**
     * Joins the current transaction, or begins a new one when there is none.
     */
    public static TXHandle required(String tag) {
        TXContext current = thCurrent.get();
        // Joining creates no context: the handle shares the current one. Per TXHandle.close, the
        // context only really ends when its last holder closes.
        if (current != null && current.isInTX()) {
            current.incRefCount(tag);
            return new TXHandle(current);
        }
        // current may be a non-transactional context; it becomes the new transaction's parent.
        return begin(Propagation.REQUIRED, current, tag);
    }

    public static TXHandle requiresNew() {
        // The tag defaults to the enum name.
        return requiresNew(Propagation.REQUIRES_NEW.name());
    }

    public static TXHandle requiresNew(String tag) {
        return begin(Propagation.REQUIRES_NEW, thCurrent.get(), tag);
    }

    public static TXHandle notSupported() {
        return notSupported(Propagation.NOT_SUPPORTED.name());
    }

    public static TXHandle notSupported(String tag) {
        return begin(Propagation.NOT_SUPPORTED, thCurrent.get(), tag);
    }

    /**
     * The handle is set on the context before the context becomes current, so
     * __getTransRootTXHandle can find it.
     */
    private static TXHandle begin(Propagation propagation, TXContext parent, String tag) {
        TXContext ctx = newContext(propagation, parent, tag, false);
        TXHandle handle = new TXHandle(ctx);
        ctx.setHandle(handle);
        thCurrent.set(ctx);
        return handle;
    }

    /**
     * implicit is true only for the connection-scoped contexts built in getConnection.
     */
    private static TXContext newContext(Propagation propagation, TXContext parent, String tag, boolean implicit) {
        TXContext ctx = new TXContext(propagation, parent, tag, implicit);
        for (String routeKey : thForceMasterRoutes.get()) {
            ctx.setRouteForceMaster(routeKey);
        }
        return ctx;
    }

    /**
     * Called when ctx has ended: its parent becomes current, if ctx was the current one.
     */
    static void ended(TXContext ctx, TXContext parent) {
        // If another context was pushed later and is still current, the thread's current context
        // is left alone.
        if (thCurrent.get() != ctx) {
            return;
        }
        // When the outermost context ends, both thread locals are cleared, so force-master marks
        // last only until then.
        if (parent == null) {
            thCurrent.remove();
            thForceMasterRoutes.remove();
        } else {
            thCurrent.set(parent);
        }
    }

    public static TXContext __getTXContext() {
        return thCurrent.get();
    }

    /**
     * Requires a current context on the thread.
     */
    public static TXHandle __getTransRootTXHandle() {
        return thCurrent.get().getTransRoot().getHandle();
    }

    /**
     * 检查当前事务是否写了多个数据库，是则抛出异常
     */
    public static void __checkMultiDBWrited() {
        TXContext ctx = thCurrent.get();
        // Does nothing when the thread has no context.
        if (ctx != null) {
            ctx.__peekTMRoot().checkMultiDBWrited();
        }
    }

    public static String getWrittenRouteKey() {
        TXContext ctx = thCurrent.get();
        // Null when the thread has no context.
        return ctx == null ? null : ctx.getWrittenRouteKey();
    }

    public static void addCommitListener(CommitListener listener) {
        // Requires a current context on the thread.
        thCurrent.get().addCommitListener(listener);
    }

    /**
     * 当前线程上指定路由的请求强制走主库，对当前及之后新建的事务上下文有效
     */
    public static void __setRouteForceMaster(String routeKey) {
        // The route is stored for contexts created later and also applied to the current one right
        // away.
        thForceMasterRoutes.get().add(routeKey);
        TXContext ctx = thCurrent.get();
        if (ctx != null) {
            ctx.setRouteForceMaster(routeKey);
        }
    }

    public static void __setIgnoreCheckThreadGetMaxConnectionCount(boolean ignore) {
        TXContext.setIgnoreCheckThreadGetMaxConnectionCount(ignore);
    }

    public static boolean __canQueryOnReadOnlyDB(String tenantId, String routeKey, String accountId, String... useTables) {
        TXContext ctx = thCurrent.get();
        if (ctx != null) {
            return ctx.canQueryOnReadOnlyDB(tenantId, routeKey, accountId, provider, useTables);
        }
        // Without a context, only the global splitting-read switch and its per-account and
        // per-table rule decide.
        return SplittingReadConfig.isSplittingReadEnable() && SplittingReadConfig.allowSplittingRead(accountId, useTables);
    }

    public static Connection __getConnection(String routeKey, boolean readOnly, String mainTable, String... tables) {
        return getConnection(false, routeKey, readOnly, mainTable, tables);
    }

    public static DelegateConnection __getConnection(String routeKey, boolean readOnly) {
        return getConnection(false, routeKey, readOnly, null);
    }

    /**
     * 取连接，不检查归档数据是否允许修改
     */
    public static Connection __getConnectionSkipWriteArchiveCheck(String routeKey, boolean readOnly) {
        // The archive-check context is closed as soon as the connection has been obtained, so the
        // skip covers only getConnection.
        try (WriteArchiveContext ignored = WriteArchiveContext.create(routeKey)) {
            return getConnection(false, routeKey, readOnly, null);
        }
    }

    /**
     * 取一个不参与当前事务的独立连接
     */
    public static Connection __getAloneConnection(String routeKey, boolean readOnly, String mainTable, String... tables) {
        // Never uses the current context, so the connection is always detached from any running
        // transaction.
        return getConnection(true, routeKey, readOnly, mainTable, tables);
    }

    private static DelegateConnection getConnection(boolean alone, String routeKey, boolean readOnly, String mainTable,
            String... tables) {
        // Tenant and account always come from the request context; only the route is given by the
        // caller.
        RequestContextInfo rc = RequestContextInfo.get();
        TXContext ctx = alone ? null : thCurrent.get();
        boolean detached = ctx == null;
        if (detached) {
            ctx = newContext(Propagation.NOT_SUPPORTED, null, alone ? TAG_ALONE : TAG_IMPLICIT, true);
        }
        try {
            DelegateConnection con = ctx.getConnection(rc.getTenantId(), routeKey, rc.getAccountId(), readOnly,
                    getThreadRWMode(), provider, mainTable, tables);
            // The detached context belongs to this connection alone, so closing the connection
            // ends it.
            if (detached) {
                con.endContextOnClose();
            }
            return con;
        } catch (RuntimeException e) {
            // If no connection came back, nothing else would end the detached context, so it is
            // ended here before rethrowing.
            if (detached) {
                ctx.end();
            }
            throw e;
        }
    }

    /**
     * A thread-level read/write context takes precedence; otherwise the global config chooses
     * between auto and write.
     */
    private static SplittingReadWriteMode getThreadRWMode() {
        ThreadReadWriteContext rw = ThreadReadWriteContext.get();
        if (rw != null) {
            return rw.getMode();
        }
        return SplittingReadConfig.isSplittingAutoReadWrite() ? SplittingReadWriteMode.auto : SplittingReadWriteMode.write;
    }
}
