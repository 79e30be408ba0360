/*
 * Keeps a per-thread stack of contexts linked by outer. create pushes one; close marks a context
 * closed and then pops every closed context from the top, so out-of-order closes still leave the
 * thread clear.
 */
package kd.bos.db.sharding;

/**
 * While open on a thread, ShardingManager.loadShardingConfigs loads nothing there.
 */
public final class SkipLoadShardingConfigContext implements AutoCloseable {

    private static final ThreadLocal<SkipLoadShardingConfigContext> current = new ThreadLocal<>();

    private final SkipLoadShardingConfigContext outer;
    private boolean closed;

    private SkipLoadShardingConfigContext(SkipLoadShardingConfigContext outer) {
        this.outer = outer;
    }

    public static SkipLoadShardingConfigContext create() {
        SkipLoadShardingConfigContext ctx = new SkipLoadShardingConfigContext(current.get());
        current.set(ctx);
        return ctx;
    }

    public static SkipLoadShardingConfigContext get() {
        return current.get();
    }

    @Override
    public void close() {
        closed = true;
        SkipLoadShardingConfigContext c = current.get();
        // For example, open A and then B, and close A first: B is on top and not closed, so B
        // stays current. Closing B then pops both B and A, leaving null.
        while (c != null && c.closed) {
            c = c.outer;
        }
        current.set(c);
    }
}
