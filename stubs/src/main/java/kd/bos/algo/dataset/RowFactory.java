// Stand-in for the platform's row reader: reads the ResultSet's current row by the RowMeta's types.
package kd.bos.algo.dataset;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public final class RowFactory {

    private RowFactory() {
    }

    /** Reads the row the cursor is on; does not move the cursor. */
    public static Row createRow(RowMeta rowMeta, ResultSet rs) throws SQLException {
        Object[] values = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = read(rs, i + 1, rowMeta.getField(i).getDataType());
        }
        return new AbstractRow(rowMeta, values) {
        };
    }

    private static Object read(ResultSet rs, int column, DataType type) throws SQLException {
        Object v;
        if (type == DataType.StringType) {
            return rs.getString(column);
        } else if (type == DataType.IntegerType) {
            v = rs.getInt(column);
        } else if (type == DataType.LongType) {
            v = rs.getLong(column);
        } else if (type == DataType.BooleanType) {
            v = rs.getBoolean(column);
        } else if (type == DataType.DoubleType) {
            v = rs.getDouble(column);
        } else if (type == DataType.BigDecimalType) {
            return rs.getBigDecimal(column);
        } else if (type == DataType.TimestampType) {
            return rs.getTimestamp(column);
        } else {
            return rs.getObject(column);
        }
        return rs.wasNull() ? null : v;
    }
}
