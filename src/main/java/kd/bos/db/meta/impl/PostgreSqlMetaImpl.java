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
 * Reads column metadata of the current schema from information_schema and pg_catalog only, so
 * PostgreSQL-derived databases share it; KingBaseMetaImpl, OpenGaussMetaImpl and GSMetaImpl
 * extend this class.
 */
public class PostgreSqlMetaImpl extends AbstractMeta {

    public static final PostgreSqlMetaImpl instance = new PostgreSqlMetaImpl();

    /**
     * The data type is udt_name (int4, varchar, numeric...), the name the JDBC driver's type info
     * uses. ordinal_position is the attribute number, which col_description takes.
     */
    @Override
    public List<Column> queryColumns(DBRoute dbRoute, String table) {
        String sql = "select c.column_name,c.udt_name,c.character_maximum_length,c.numeric_precision,c.numeric_scale,c.is_nullable,c.column_default,c.ordinal_position," +
                " col_description((quote_ident(c.table_schema)||'.'||quote_ident(c.table_name))::regclass,c.ordinal_position) as comments" +
                " from information_schema.columns c where c.table_schema=current_schema() and c.table_name=? order by c.ordinal_position";
        sql = dialect(NoShardingHint.genNoShardingSQL(sql));//不作任何sharding处理
        // Unquoted names are stored in lower case.
        return DB.query(dbRoute, sql, new Object[]{table.toLowerCase(Locale.ENGLISH)}, rs -> {
            List<Column> columnList = new ArrayList<>(50);
            try {

                while (rs.next()) {
                    Column column = new Column();
                    column.setColumnId(rs.getInt("ordinal_position"));//列id
                    column.setColumnName(rs.getString("column_name"));//列名
                    column.setDataType(rs.getString("udt_name"));//数据类型
                    column.setDataLength(parseLongNullAsZero(rs.getString("character_maximum_length")));//长度
                    column.setDataPrecision(parseIntNullAsZero(rs.getString("numeric_precision")));//精度
                    column.setDataScale(parseIntNullAsZero(rs.getString("numeric_scale")));//小数位数
                    column.setNullable("YES".equals(rs.getString("is_nullable")));//true是可以为空，false是不能为空
                    column.setDataDefault(rs.getString("column_default"));//默认值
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
