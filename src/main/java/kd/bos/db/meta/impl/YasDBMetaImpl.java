/*
 * Reads column metadata for YasDB tables owned by the current user, using the same query shape as
 * the Oracle reader. Unlike that reader, it reads the length from data_length rather than
 * char_length. Numbers go through the lenient parsing in AbstractMeta, and each row becomes one
 * Column in column_id order.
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

public final class YasDBMetaImpl extends AbstractMeta {
    /**
     * A shared single instance, which MetaFactory hands out for YasDB.
     */
    public static final YasDBMetaImpl instance = new YasDBMetaImpl();

    @Override
    public List<Column> queryColumns(DBRoute dbRoute, String table) {
        String sql = "select c.column_name,data_type,data_length,data_precision,data_scale,nullable,data_default,column_id,co.comments " +
                " from user_tab_columns c left join user_col_comments co on c.table_name=co.table_name and c.column_name = co.column_name " +
                " where c.table_name=? order by column_id";
        // The dialect marker is added after the no-sharding wrapping, so it becomes the SQL's
        // first text.
        sql = dialect(NoShardingHint.genNoShardingSQL(sql));//不作任何sharding处理
        // The table name is uppercased with Locale.ENGLISH to match the catalog's names whatever
        // the default locale is.
        return DB.query(dbRoute, sql, new Object[]{table.toUpperCase(Locale.ENGLISH)}, rs -> {
            List<Column> columnList = new ArrayList<>(50);
            try {

                while (rs.next()) {
                    String column_name = rs.getString("column_name");//列名
                    String data_type = rs.getString("data_type");//数据类型
                    String data_default = rs.getString("data_default");//默认值
                    // data_length is used as the column length; bad or null text gives 0 and does
                    // not fail the whole read.
                    long data_length = parseLongNullAsZero(rs.getString("data_length"));//长度
                    int data_precision = parseIntNullAsZero(rs.getString("data_precision"));//精度
                    int data_scale = parseIntNullAsZero(rs.getString("data_scale"));//小数位数
                    // A column counts as nullable only when the value is exactly "Y".
                    boolean nullable = "Y".equals(rs.getString("nullable"));//true是可以为空，false是不能为空
                    int column_id = rs.getInt("column_id");//列id
                    String comments = rs.getString("comments");//注释

                    Column column = new Column();
                    column.setColumnId(column_id);
                    column.setColumnName(column_name);
                    column.setDataType(data_type);
                    column.setDataLength(data_length);
                    column.setDataPrecision(data_precision);
                    column.setDataScale(data_scale);
                    column.setNullable(nullable);
                    column.setDataDefault(data_default);
                    column.setColumnComment(comments);
                    columnList.add(column);
                }

                return columnList;
            } catch (SQLException e) {
                // A SQL error is rethrown unchecked, so the caller never gets a partial list.
                throw ExceptionUtil.wrap(e);
            }
        });
    }
}
