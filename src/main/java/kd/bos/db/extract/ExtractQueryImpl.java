/*
 * Holds a route, SQL text and parameter array, and its getters return the same references it was
 * built with.
 */
package kd.bos.db.extract;

import java.util.Arrays;

import kd.bos.db.DBRoute;

public class ExtractQueryImpl implements ExtractQuery {

    private final DBRoute dbRoute;

    private final String sql;

    private final Object[] params;

    public ExtractQueryImpl(DBRoute dbRoute, String sql, Object[] params) {
        this.dbRoute = dbRoute;
        this.sql = sql;
        this.params = params;
    }

    @Override
    public DBRoute getDBRoute() {
        return dbRoute;
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public Object[] getParams() {
        return params;
    }

    @Override
    public String toString() {
        // Arrays.toString renders each parameter and prints "null" for a null array, so the string
        // form works even without parameters.
        return "ExtractQuery{route=" + dbRoute + ", sql=" + sql + ", params=" + Arrays.toString(params) + "}";
    }
}
