package kd.bos.db;

import java.util.Locale;

/**
 * 数据库路由。路由键不区分大小写，以'.'分级，例如"fi.ar"的上级是"fi"。
 */
public final class DBRoute {

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    /**
     * The key is trimmed and lower-cased, the form data source configs and transactions use.
     */
    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey.trim().toLowerCase(Locale.ENGLISH));
    }

    public static String getRouteKey(DBRoute dbRoute) {
        return dbRoute == null ? null : dbRoute.routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public boolean isRoot() {
        return routeKey.indexOf('.') < 0;
    }

    /**
     * The route one level up; a root route is its own parent.
     */
    public DBRoute parent() {
        int p = routeKey.lastIndexOf('.');
        return p < 0 ? this : new DBRoute(routeKey.substring(0, p));
    }

    /**
     * A route made by of() sends every table to its own key.
     */
    public boolean hasEmptyTableRouteKey() {
        return true;
    }

    public String getTableRouteKey(String mainTable) {
        return routeKey;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DBRoute && routeKey.equals(((DBRoute) obj).routeKey);
    }

    @Override
    public int hashCode() {
        return routeKey.hashCode();
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
