/*
 * Keeps a per-thread stack of contexts linked by outer. DBShardingRuntime.waitFor returns at once
 * while get is non-null. close pops every closed context from the top, so out-of-order closes
 * still clear the thread.
 */
package kd.bos.db.sharding.tablerw;

/**
 * While open on a thread, table read/write limits do not make that thread wait.
 */
public final class DBAnyRWContext implements AutoCloseable {

    private static final ThreadLocal<DBAnyRWContext> current = new ThreadLocal<>();

    private final DBAnyRWContext outer;
    private boolean closed;

    private DBAnyRWContext(DBAnyRWContext outer) {
        this.outer = outer;
    }

    public static DBAnyRWContext create() {
        DBAnyRWContext ctx = new DBAnyRWContext(current.get());
        current.set(ctx);
        return ctx;
    }

    public static DBAnyRWContext get() {
        return current.get();
    }

    @Override
    public void close() {
        closed = true;
        DBAnyRWContext c = current.get();
        // For example, if A is opened and then B, closing A leaves B current. Closing B afterwards
        // pops both and sets null.
        while (c != null && c.closed) {
            c = c.outer;
        }
        current.set(c);
    }
}
