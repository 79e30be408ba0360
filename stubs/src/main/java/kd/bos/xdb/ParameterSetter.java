// Stand-in for the sharding engine's JDBC parameter binder.
package kd.bos.xdb;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import kd.bos.xdb.ext.SelfSetParameter;

public final class ParameterSetter {

    private ParameterSetter() {
    }

    public static void set(PreparedStatement ps, Object value, int index) throws SQLException {
        set(ps, value, index, Types.OTHER);
    }

    /**
     * @param sqlType a java.sql.Types value; Types.OTHER leaves the type to the value
     */
    public static void set(PreparedStatement ps, Object value, int index, int sqlType) throws SQLException {
        if (value instanceof SelfSetParameter) {
            ((SelfSetParameter) value).setValue(ps, index);
        } else if (value == null) {
            ps.setNull(index, sqlType == Types.OTHER ? Types.NULL : sqlType);
        } else if (value instanceof Object[]) {
            Object[] arr = (Object[]) value;
            ps.setArray(index, ps.getConnection().createArrayOf(arrayElementType(arr, sqlType), arr));
        } else if (value instanceof java.util.Date && !(value instanceof java.sql.Date || value instanceof java.sql.Time
                || value instanceof Timestamp)) {
            ps.setTimestamp(index, new Timestamp(((java.util.Date) value).getTime()));
        } else if (sqlType == Types.OTHER) {
            ps.setObject(index, value);
        } else {
            ps.setObject(index, value, sqlType);
        }
    }

    /**
     * Binds each row's values at positions 1..n and adds the row to the statement's batch.
     *
     * @param unused not used by this stand-in
     */
    public static void fillBatch(boolean unused, PreparedStatement ps, List<Object[]> rows) throws SQLException {
        for (Object[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                set(ps, row[i], i + 1);
            }
            ps.addBatch();
        }
    }

    private static String arrayElementType(Object[] arr, int sqlType) {
        switch (sqlType) {
            case Types.VARCHAR:
                return "varchar";
            case Types.BIGINT:
                return "bigint";
            case Types.INTEGER:
                return "integer";
            default:
                break;
        }
        Object first = null;
        for (Object o : arr) {
            if (o != null) {
                first = o;
                break;
            }
        }
        if (first instanceof Long) {
            return "bigint";
        } else if (first instanceof Integer) {
            return "integer";
        } else if (first instanceof BigDecimal) {
            return "numeric";
        }
        return "varchar";
    }
}
