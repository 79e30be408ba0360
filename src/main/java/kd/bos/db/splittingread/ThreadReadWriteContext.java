package kd.bos.db.splittingread;

/**
 * The thread's read/write mode for splitting reads: read (replica), write (primary) or auto
 * (replica when the tables allow it). Contexts nest; close restores the outer one.
 */
public final class ThreadReadWriteContext implements AutoCloseable {

    private static final ThreadLocal<ThreadReadWriteContext> current = new ThreadLocal<>();

    private final ThreadReadWriteContext outer;
    private SplittingReadWriteMode mode;
    private boolean closed;

    private ThreadReadWriteContext(SplittingReadWriteMode mode, ThreadReadWriteContext outer) {
        this.mode = mode;
        this.outer = outer;
    }

    private static ThreadReadWriteContext create(SplittingReadWriteMode mode, String key) {
        RWLogger.info("begin thread {} context: key={}", mode, key);
        ThreadReadWriteContext ctx = new ThreadReadWriteContext(mode, current.get());
        current.set(ctx);
        return ctx;
    }

    public static ThreadReadWriteContext createRead() {
        return create(SplittingReadWriteMode.read, null);
    }

    public static ThreadReadWriteContext createRead(String key) {
        return create(SplittingReadWriteMode.read, key);
    }

    public static ThreadReadWriteContext createWrite() {
        return create(SplittingReadWriteMode.write, null);
    }

    public static ThreadReadWriteContext createAutoReadWrite() {
        return create(SplittingReadWriteMode.auto, null);
    }

    public static ThreadReadWriteContext createAutoReadWrite(String key) {
        return create(SplittingReadWriteMode.auto, key);
    }

    /**
     * The innermost open context of the thread, or null.
     */
    public static ThreadReadWriteContext get() {
        return current.get();
    }

    /**
     * The mode connections are taken in. Read becomes write while splitting read is off for the
     * current account.
     */
    public SplittingReadWriteMode getMode() {
        if (mode == SplittingReadWriteMode.read && !SplittingReadConfig.isSplittingReadEnable()) {
            return SplittingReadWriteMode.write;
        }
        return mode;
    }

    /**
     * False only in read mode with the read_force temp-table strategy: the SQL then keeps its IN
     * lists instead of temp tables, which exist on the primary only.
     */
    public static boolean isAllowUseTempTable() {
        ThreadReadWriteContext ctx = current.get();
        return ctx == null || ctx.mode != SplittingReadWriteMode.read
                || SplittingReadConfig.getTempTableInReadWriteContextStrategy()
                        != SplittingReadConfig.TempTableInReadWriteContextStrategy.READ_FORCE;
    }

    /**
     * Switches the current context, if any, to write, so temp tables are used on the primary.
     */
    public static void forceSetWriteMode() {
        ThreadReadWriteContext ctx = current.get();
        if (ctx != null) {
            ctx.mode = SplittingReadWriteMode.write;
        }
    }

    @Override
    public void close() {
        closed = true;
        ThreadReadWriteContext c = current.get();
        while (c != null && c.closed) {
            c = c.outer;
        }
        current.set(c);
    }
}
