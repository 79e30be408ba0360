/*
 * Copies a collection of key values into a temp table's FID column through the SQL Server driver's
 * bulk-copy API, reached entirely by reflection. insert looks up the driver types by name, unwraps
 * the driver connection, and hands writeToServer a dynamic proxy whose handler, Rows, serves the
 * values one row at a time. Rows picks the column type from the first value and walks a single
 * iterator, so each insert call streams the collection once.
 */
package kd.bos.db.temptable.pk;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.DelegateConnection;

/**
 * Loads values into the FID column of a temp table with the SQL Server driver's bulk copy. The
 * driver is reached by name, so this works only where it is on the class path; callers fall back
 * to batch inserts on any exception.
 */
public class SQLServerBulkInsert {

    private static final String DRIVER_PACKAGE = "com.microsoft.sqlserver.jdbc.";

    private final DelegateConnection con;

    private final String pkTable;

    private final Collection<?> values;

    private final DBRoute route;

    public SQLServerBulkInsert(DelegateConnection con, String pkTable, Collection<?> values, DBRoute route) {
        this.con = con;
        this.pkTable = pkTable;
        this.values = values;
        this.route = route;
    }

    public void insert() throws Exception {
        // The early return is needed, not just cheap: Rows reads the first value when it is built,
        // and that would throw on an empty collection.
        if (values.isEmpty()) {
            return;
        }
        Class<?> recordType = Class.forName(DRIVER_PACKAGE + "ISQLServerBulkRecord");
        Class<?> bulkCopyType = Class.forName(DRIVER_PACKAGE + "SQLServerBulkCopy");
        Object record = Proxy.newProxyInstance(recordType.getClassLoader(), new Class<?>[]{recordType}, new Rows());
        con.addWrited("/*bulk copy*/INSERT INTO " + pkTable + "(FID)");
        // The bulk-copy constructor takes the driver's own connection, so the delegate is
        // unwrapped to it.
        Connection sqlServerConnection = (Connection) con.unwrap(Class.forName(DRIVER_PACKAGE + "SQLServerConnection"));
        Object bulkCopy = bulkCopyType.getConstructor(Connection.class).newInstance(sqlServerConnection);
        try {
            bulkCopyType.getMethod("setDestinationTableName", String.class).invoke(bulkCopy, pkTable);
            // Source column 1, the only ordinal the record reports, goes to destination column
            // FID.
            bulkCopyType.getMethod("addColumnMapping", int.class, String.class).invoke(bulkCopy, 1, "FID");
            bulkCopyType.getMethod("writeToServer", recordType).invoke(bulkCopy, record);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // The reflective wrapper is removed so that the message and cause carry the driver's
            // own error.
            throw new IllegalStateException("Bulk copy into " + pkTable + " on " + route.getRouteKey() + " fail: "
                    + e.getTargetException().getMessage(), e.getTargetException());
        } finally {
            // Runs on success and on failure, so the bulk-copy object is closed either way.
            bulkCopyType.getMethod("close").invoke(bulkCopy);
        }
    }

    /**
     * The values as a one-column bulk record.
     */
    private final class Rows implements InvocationHandler {

        /**
         * Chosen from the first value only. A Number first gives BIGINT with precision 19, the
         * digit count of Long.MAX_VALUE, and anything else gives NVARCHAR.
         */
        private final boolean isLong = values.iterator().next() instanceof Number;

        private final Iterator<?> iterator = values.iterator();

        private Object current;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "getColumnOrdinals":
                    return Collections.singleton(1);
                case "getColumnName":
                    return "FID";
                case "getColumnType":
                    return isLong ? Types.BIGINT : Types.NVARCHAR;
                case "getPrecision":
                    return isLong ? 19 : maxLength();
                // Each next advances the shared iterator, and getRowData returns the value fetched
                // last, so the driver sees one row per value in iteration order.
                case "next":
                    if (!iterator.hasNext()) {
                        return false;
                    }
                    current = iterator.next();
                    return true;
                case "getRowData":
                    return new Object[]{current};
                // Proxy routes hashCode, equals and toString through this handler too, and they
                // are answered with identity semantics.
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "BulkRecord(" + pkTable + ")";
                default:
                    // Other interface methods get false for a boolean return, 0 for an int return,
                    // and null otherwise.
                    return defaultValue(method.getReturnType());
            }
        }

        /**
         * The longest String.valueOf text, at least 1. For example, "ab" and "abcd" give 4. It is
         * recomputed on each getPrecision call.
         */
        private int maxLength() {
            int max = 1;
            for (Object value : values) {
                max = Math.max(max, String.valueOf(value).length());
            }
            return max;
        }

        private Object defaultValue(Class<?> type) {
            if (type == boolean.class) {
                return false;
            }
            if (type == int.class) {
                return 0;
            }
            return null;
        }
    }
}
