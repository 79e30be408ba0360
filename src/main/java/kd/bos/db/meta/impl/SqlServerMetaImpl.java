/*
 * Lists the columns of one table in the caller's default schema by joining sys.tables, sys.columns
 * and sys.types. The default constraint and the description come through left joins, so a column
 * without them gets nulls. Rows map to Columns in column_id order, and SQL errors are rethrown
 * wrapped.
 */
package kd.bos.db.meta.impl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.meta.AbstractMeta;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 * Reads column metadata of the default schema from the sys catalog views; the remark is the
 * MS_Description extended property.
 */
public final class SqlServerMetaImpl extends AbstractMeta {

    public static final SqlServerMetaImpl instance = new SqlServerMetaImpl();

    /**
     * max_length counts bytes (-1 for max); for nchar/nvarchar it is halved to characters.
     */
    @Override
    public List<Column> queryColumns(DBRoute dbRoute, String table) {
        // Worked length: nvarchar(50) has max_length 100 bytes and reports 50, while nvarchar(max)
        // keeps -1 because halving needs max_length above zero. The property join with class 1 and
        // minor_id = column_id takes the column's description, not the table's own, which has
        // minor_id 0.
        String sql = "select c.name as column_name,t.name as data_type," +
                " case when t.name in ('nchar','nvarchar') and c.max_length>0 then c.max_length/2 else c.max_length end as data_length," +
                " c.precision as data_precision,c.scale as data_scale,c.is_nullable,d.definition as data_default,c.column_id," +
                " cast(p.value as nvarchar(4000)) as comments" +
                " from sys.tables tb inner join sys.columns c on c.object_id=tb.object_id" +
                " inner join sys.types t on t.user_type_id=c.user_type_id" +
                " left join sys.default_constraints d on d.object_id=c.default_object_id" +
                " left join sys.extended_properties p on p.class=1 and p.major_id=c.object_id and p.minor_id=c.column_id and p.name='MS_Description'" +
                " where tb.name=? and tb.schema_id=schema_id() order by c.column_id";
        sql = dialect(NoShardingHint.genNoShardingSQL(sql));//不作任何sharding处理
        // The bound name is upper-cased, so whether a table created in lower or mixed case is
        // found depends on the database collation.
        return DB.query(dbRoute, sql, new Object[]{table.toUpperCase(Locale.ENGLISH)}, rs -> {
            List<Column> columnList = new ArrayList<>(50);
            try {

                while (rs.next()) {
                    Column column = new Column();
                    column.setColumnId(rs.getInt("column_id"));//列id
                    column.setColumnName(rs.getString("column_name"));//列名
                    column.setDataType(rs.getString("data_type"));//数据类型
                    column.setDataLength(parseLongNullAsZero(rs.getString("data_length")));//长度
                    column.setDataPrecision(parseIntNullAsZero(rs.getString("data_precision")));//精度
                    column.setDataScale(parseIntNullAsZero(rs.getString("data_scale")));//小数位数
                    // is_nullable is a bit column that the driver reads directly as a boolean,
                    // unlike the YES/NO text of information_schema.
                    column.setNullable(rs.getBoolean("is_nullable"));//true是可以为空，false是不能为空
                    column.setDataDefault(rs.getString("data_default"));//默认值
                    column.setColumnComment(rs.getString("comments"));//注释
                    columnList.add(column);
                }

                return columnList;
            } catch (SQLException e) {
                throw ExceptionUtil.wrap(e);
            }
        });
    }
}
