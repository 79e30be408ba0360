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
 * Reads column metadata of GS100 from its Oracle-style dictionary (the login user's tables).
 */
public final class GS100MetaImpl extends AbstractMeta {

    public static final GS100MetaImpl instance = new GS100MetaImpl();

    @Override
    public List<Column> queryColumns(DBRoute dbRoute, String table) {
        String sql = "select c.column_name,data_type,data_length,data_precision,data_scale,nullable,data_default,column_id,co.comments " +
                " from user_tab_columns c left join user_col_comments co on c.table_name=co.table_name and c.column_name = co.column_name " +
                " where c.table_name=? order by column_id";
        sql = dialect(NoShardingHint.genNoShardingSQL(sql));//不作任何sharding处理
        // Unquoted names are stored in upper case.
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
                    column.setNullable("Y".equals(rs.getString("nullable")));//true是可以为空，false是不能为空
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
