package kd.bos.db.archive;

import java.util.Locale;

/**
 * Maps, on the current thread, reads of one route to an archive route:
 * <code>try (ArchiveRoute r = ArchiveRoute.mapRoute("fi", "fi_arc1")) { DB.query(...) }</code>.
 * Mappings nest; close restores the outer one.
 */
public final class ArchiveRoute implements AutoCloseable {

    private static final ThreadLocal<ArchiveRoute> current = new ThreadLocal<>();

    private final String routeKey;
    private final String archiveRouteKey;
    private final ArchiveRoute outer;
    private boolean closed;

    private ArchiveRoute(String routeKey, String archiveRouteKey, ArchiveRoute outer) {
        this.routeKey = normalize(routeKey);
        this.archiveRouteKey = normalize(archiveRouteKey);
        this.outer = outer;
    }

    static String normalize(String key) {
        return key == null ? null : key.trim().toLowerCase(Locale.ENGLISH);
    }

    public static ArchiveRoute mapRoute(String routeKey, String archiveRouteKey) {
        ArchiveRoute ar = new ArchiveRoute(routeKey, archiveRouteKey, current.get());
        current.set(ar);
        return ar;
    }

    /**
     * The innermost open mapping of the thread, or null.
     */
    public static ArchiveRoute get() {
        return current.get();
    }

    /**
     * The archive route the current mapping gives routeKey, or routeKey itself.
     */
    public static String getMapRoute(String routeKey) {
        ArchiveRoute ar = current.get();
        if (ar != null && ar.isEffective() && ar.routeKey.equals(normalize(routeKey))) {
            return ar.archiveRouteKey;
        }
        return routeKey;
    }

    public boolean isEffective() {
        return !closed && archiveRouteKey != null && !archiveRouteKey.isEmpty();
    }

    public String getRouteKey() {
        return routeKey;
    }

    public String getArchiveRouteKey() {
        return archiveRouteKey;
    }

    @Override
    public void close() {
        closed = true;
        ArchiveRoute c = current.get();
        while (c != null && c.closed) {
            c = c.outer;
        }
        current.set(c);
    }
}
