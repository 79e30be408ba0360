// Stand-in for the KSQL layer's per-thread route key of the running statement (used in its log lines).
package kd.bos.ksql.shell.timeout.context;

public final class ThreadRouteKeyContext implements AutoCloseable {

    private static final ThreadLocal<ThreadRouteKeyContext> CURRENT = new ThreadLocal<>();

    private final String routeKey;
    private final ThreadRouteKeyContext previous;

    private ThreadRouteKeyContext(String routeKey) {
        this.routeKey = routeKey;
        this.previous = CURRENT.get();
        CURRENT.set(this);
    }

    public static ThreadRouteKeyContext create(String routeKey) {
        return new ThreadRouteKeyContext(routeKey);
    }

    /** The route key of the innermost open context of this thread, or null. */
    public static String getRouteKey() {
        ThreadRouteKeyContext context = CURRENT.get();
        return context == null ? null : context.routeKey;
    }

    @Override
    public void close() {
        if (CURRENT.get() == this) {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
