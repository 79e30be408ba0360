package kd.bos.db.archive;

/**
 * Allows, on the current thread, writes to the archive data of a route while an ArchiveRoute
 * maps it. Contexts nest; close restores the outer one.
 */
public final class WriteArchiveContext implements AutoCloseable {

    private static final ThreadLocal<WriteArchiveContext> current = new ThreadLocal<>();

    private final String routeKey;
    private final WriteArchiveContext outer;
    private boolean closed;

    private WriteArchiveContext(String routeKey, WriteArchiveContext outer) {
        this.routeKey = ArchiveRoute.normalize(routeKey);
        this.outer = outer;
    }

    public static WriteArchiveContext create(String routeKey) {
        WriteArchiveContext ctx = new WriteArchiveContext(routeKey, current.get());
        current.set(ctx);
        return ctx;
    }

    public static WriteArchiveContext get() {
        return current.get();
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public void close() {
        closed = true;
        WriteArchiveContext c = current.get();
        while (c != null && c.closed) {
            c = c.outer;
        }
        current.set(c);
    }
}
