// Stand-in for the sharding engine's per-thread stack of temp-table facade contexts.
package kd.bos.xdb.temptable.facade;

public final class TemptableFacadeContexts {

    private static final ThreadLocal<TemptableFacadeContext> current = new ThreadLocal<>();

    private TemptableFacadeContexts() {
    }

    /**
     * @param tag the caller's name for the context (not used by this stand-in)
     */
    public static TemptableFacadeContext create(String tag) {
        TemptableFacadeContext ctx = new TemptableFacadeContext(current.get());
        current.set(ctx);
        return ctx;
    }

    public static TemptableFacadeContext get() {
        return current.get();
    }

    /** Pops ctx, and any context opened above it and left open, back to ctx's parent. */
    static void remove(TemptableFacadeContext ctx) {
        for (TemptableFacadeContext c = current.get(); c != null; c = c.getParent()) {
            if (c == ctx) {
                if (ctx.getParent() == null) {
                    current.remove();
                } else {
                    current.set(ctx.getParent());
                }
                return;
            }
        }
    }
}
