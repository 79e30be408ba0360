/*
 * Holds the column labels and data set types of a query result and uses them to adjust values read
 * from it. createOrFixQueryMeta builds the meta from ResultSetMetaData, or keeps a given one whose
 * column count fits. getRowMeta turns it into the RowMeta of a DataSet. convertResultSet wraps the
 * JDBC result set in a dynamic proxy that adjusts one-argument getString and getObject calls. The
 * names and types arrays run in parallel and are indexed from 0, while JDBC columns start at 1.
 */
package kd.bos.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * 查询结果的列元数据（列名、数据集类型），并按其规整结果集取出的值。
 */
public final class QueryMeta {

    private final String[] names;

    private final DataType[] types;

    private QueryMeta(String[] names, DataType[] types) {
        this.names = names;
        this.types = types;
    }

    /**
     * A given meta is kept when it fits the result's column count; otherwise the columns are
     * read from the result set. A null result set keeps the given meta, or gives no columns.
     */
    static QueryMeta createOrFixQueryMeta(QueryMeta given, ResultSet rs, DBType dbType) throws SQLException {
        if (rs == null) {
            return given != null ? given : new QueryMeta(new String[0], new DataType[0]);
        }
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        // Only the column count is compared, so a given meta with the same count is reused even if
        // its labels differ.
        if (given != null && given.names.length == n) {
            return given;
        }
        String[] names = new String[n];
        DataType[] types = new DataType[n];
        for (int i = 0; i < n; i++) {
            // getColumnLabel gives the alias from the select list where one is written.
            names[i] = md.getColumnLabel(i + 1);
            types[i] = getDataType(md, i + 1, dbType);
        }
        return new QueryMeta(names, types);
    }

    private static DataType getDataType(ResultSetMetaData md, int column, DBType dbType) throws SQLException {
        Class<?> cls;
        try {
            // The class is loaded without being initialized; a name that cannot be loaded, or a
            // runtime error from the driver, falls back to Object.
            cls = Class.forName(md.getColumnClassName(column), false, QueryMeta.class.getClassLoader());
        } catch (ClassNotFoundException | RuntimeException e) {
            cls = Object.class;
        }
        // NUMBER columns of Oracle-like databases report BigDecimal even for integers, so
        // integral precisions are narrowed to the integer types.
        if (cls == BigDecimal.class && md.getScale(column) == 0 && (dbType == DBType.Oracle || dbType == DBType.DM
                || dbType == DBType.YasDB || dbType == DBType.OceanBase_Oracle)) {
            // With scale 0, precision 9 gives IntegerType and precision 18 gives LongType.
            // Precision 0, or 19 and above, keeps the BigDecimal mapping, since such values may
            // not fit a long.
            int precision = md.getPrecision(column);
            if (precision > 0 && precision < 10) {
                return DataType.IntegerType;
            } else if (precision >= 10 && precision < 19) {
                return DataType.LongType;
            }
        }
        // Every other column maps by its Java class through DataSetDataType.
        return DataSetDataType.getDataType(cls);
    }

    /**
     * Builds a new RowMeta on each call, with one Field per column in order.
     */
    RowMeta getRowMeta() {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
        return new RowMeta(fields);
    }

    /**
     * Wraps rs so getObject gives values of the column's data set type and, with
     * db.spaceAsEmptyString on (the default), a single space string reads as empty.
     */
    ResultSet convertResultSet(ResultSet rs) {
        if (rs == null) {
            return null;
        }
        // The property is read once per wrapped result set, so a change affects only result sets
        // wrapped after it.
        boolean spaceAsEmpty = Boolean.parseBoolean(System.getProperty("db.spaceAsEmptyString", "true"));
        return (ResultSet) Proxy.newProxyInstance(QueryMeta.class.getClassLoader(), new Class<?>[] { ResultSet.class },
                (proxy, method, args) -> {
                    Object v = invoke(rs, method, args);
                    // Only calls with exactly one argument are adjusted; next(), getObject(int,
                    // Class) and the like return the driver's value unchanged.
                    if (args == null || args.length != 1) {
                        return v;
                    }
                    if ("getString".equals(method.getName())) {
                        return spaceAsEmpty && " ".equals(v) ? "" : v;
                    }
                    if ("getObject".equals(method.getName()) && v != null) {
                        // A label is turned into its 1-based index, so getObject(2) is converted
                        // by types[1].
                        int column = args[0] instanceof String ? rs.findColumn((String) args[0]) : (Integer) args[0];
                        // A column past the known types gets a null type, which leaves only the
                        // Clob and single-space handling.
                        return convert(v, column <= types.length ? types[column - 1] : null, spaceAsEmpty);
                    }
                    return v;
                });
    }

    private static Object invoke(ResultSet rs, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(rs, args);
        } catch (InvocationTargetException e) {
            // Unwrapping the reflection exception lets callers see the driver's own SQLException.
            throw e.getCause();
        }
    }

    private static Object convert(Object v, DataType type, boolean spaceAsEmpty) throws SQLException {
        if (v instanceof Clob) {
            Clob clob = (Clob) v;
            // The whole Clob is read from position 1 into a String and then handled like any other
            // string.
            v = clob.getSubString(1, (int) clob.length());
        }
        if (v instanceof String) {
            return spaceAsEmpty && " ".equals(v) ? "" : v;
        }
        if (v instanceof Number) {
            Number num = (Number) v;
            if (type == DataType.IntegerType) {
                // Numbers are narrowed or widened to the column's type; a BigDecimal 42 from an
                // IntegerType column comes back as Integer 42.
                return num.intValue();
            } else if (type == DataType.LongType) {
                return num.longValue();
            } else if (type == DataType.DoubleType) {
                return num.doubleValue();
            } else if (type == DataType.BigDecimalType && !(v instanceof BigDecimal)) {
                // A BigInteger keeps all its digits; other numbers go through toString, so Double
                // 1.5 becomes BigDecimal 1.5 with no binary rounding.
                return v instanceof BigInteger ? new BigDecimal((BigInteger) v) : new BigDecimal(v.toString());
            }
        } else if (type == DataType.TimestampType && v instanceof java.util.Date && !(v instanceof Timestamp)) {
            // A java.sql.Date or other Date subtype in a timestamp column comes back as a
            // Timestamp with the same milliseconds.
            return new Timestamp(((java.util.Date) v).getTime());
        }
        return v;
    }
}
