// Stand-in for the sharding engine's per-database parameter filler.
package kd.bos.xdb.parameter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.datasource.DBType;

public class ParameterFiller {

    public void set(PreparedStatement ps, Object value, int index) throws SQLException {
        ParameterSetter.set(ps, value, index);
    }

    public void set(PreparedStatement ps, Object value, int index, int sqlType) throws SQLException {
        ParameterSetter.set(ps, value, index, sqlType);
    }

    public void fillBatch(DBType dbType, boolean unused, PreparedStatement ps, List<Object[]> rows) throws SQLException {
        ParameterSetter.fillBatch(unused, ps, rows);
    }
}
