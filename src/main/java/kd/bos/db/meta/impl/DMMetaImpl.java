/*
 * Reads column metadata for DM databases. It keeps the Oracle reader's structure but uses its own
 * catalog query and stricter number parsing. Each row of the query becomes one Column, in
 * column_id order.
 */
package kd.bos.db.meta.impl;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.meta.Column;

public final class DMMetaImpl extends OracleMetaImpl {
    /**
     * A shared single instance, handed out by MetaFactory for DM.
     */
    public static final DMMetaImpl instance = new DMMetaImpl();

    @Override
    protected int parseIntNullAsZero(String s) {
        // Unlike the base version, unparsable text is not caught here: BigDecimal throws
        // NumberFormatException up to the caller. A fractional value such as "12.5" truncates to
        // 12.
        return s==null?0: new BigDecimal(s).intValue();
    }

    @Override
    protected long parseLongNullAsZero(String s) {
        // The same rule as parseIntNullAsZero, but it keeps the long range, so "4000" gives 4000L.
        return s==null?0: new BigDecimal(s).longValue();
    }

    @Override
    public List<Column> queryColumns(DBRoute dbRoute, String table) {
        //Get column info and remarks in one SQL
        String sql = "select c.column_name,data_type,char_length,data_precision,data_scale,nullable,data_default,column_id,co.comments " +
                " from all_tab_columns c left join user_col_comments co on c.table_name=co.table_name and c.column_name = co.column_name and c.owner = co.owner " +
                "  where c.table_name=? and c.owner = SYS_CONTEXT('USERENV','CURRENT_SCHEMA') order by column_id";
        // The catalog query reads all_tab_columns, limited to the session's current schema and
        // matched on owner in the comment join, instead of the Oracle reader's user_tab_columns.
        sql = dialect(NoShardingHint.genNoShardingSQL(sql));//不作任何sharding处理
        // The table name is uppercased with Locale.ENGLISH so the result does not depend on the
        // default locale.
        return DB.query(dbRoute, sql, new Object[]{table.toUpperCase(Locale.ENGLISH)}, rs -> {
            List<Column> columnList = new ArrayList<>(50);
            try {

                while (rs.next()) {
                    String column_name = rs.getString("column_name");//列名
                    String data_type = rs.getString("data_type");//数据类型
                    String data_default = rs.getString("data_default");//默认值
                    long data_length = parseLongNullAsZero(rs.getString("char_length"));//长度
                    int data_precision = parseIntNullAsZero(rs.getString("data_precision"));//精度
                    int data_scale = parseIntNullAsZero(rs.getString("data_scale"));//小数位数
                    // Only the exact value "Y" counts as nullable; a null or any other value gives
                    // false.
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
                // The checked SQLException is turned into an unchecked exception so it can leave
                // the lambda.
                throw ExceptionUtil.wrap(e);
            }
        });
    }
}
