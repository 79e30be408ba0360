/*
 * Builds the column list of one table in the connection's current schema from
 * information_schema.columns. The query is marked so sharding leaves it alone, then run, and each
 * row becomes a Column in ordinal order. SQL errors come back as wrapped runtime exceptions.
 */
package kd.bos.db.meta.impl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.meta.AbstractMeta;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 * Reads column metadata of the current database from information_schema; also used for TDSQL
 * and TiDB.
 */
public final class MysqlMetaImpl extends AbstractMeta {

    public static final MysqlMetaImpl instance = new MysqlMetaImpl();

    @Override
    public List<Column> queryColumns(DBRoute dbRoute, String table) {
        String sql = "select column_name,data_type,character_maximum_length,numeric_precision,numeric_scale,is_nullable,column_default,ordinal_position,column_comment " +
                " from information_schema.columns where table_schema=schema() and table_name=? order by ordinal_position";
        // The hint keeps the sharding layer from rewriting this catalog query, and it is added
        // before dialect, so dialect receives the marked SQL.
        sql = dialect(NoShardingHint.genNoShardingSQL(sql));//不作任何sharding处理
        // The name is bound as given; whether case matters depends on lower_case_table_names.
        return DB.query(dbRoute, sql, new Object[]{table}, rs -> {
            // A table with no matching rows, such as one that does not exist, yields an empty
            // list, not null.
            List<Column> columnList = new ArrayList<>(50);
            try {

                while (rs.next()) {
                    Column column = new Column();
                    column.setColumnId(rs.getInt("ordinal_position"));//列id
                    column.setColumnName(rs.getString("column_name"));//列名
                    column.setDataType(rs.getString("data_type"));//数据类型
                    // Length, precision and scale are read as strings and parsed with null taken
                    // as zero. So a varchar column gets precision 0 and scale 0, and an int column
                    // gets length 0.
                    column.setDataLength(parseLongNullAsZero(rs.getString("character_maximum_length")));//长度
                    column.setDataPrecision(parseIntNullAsZero(rs.getString("numeric_precision")));//精度
                    column.setDataScale(parseIntNullAsZero(rs.getString("numeric_scale")));//小数位数
                    // information_schema reports YES or NO; any other value, including null, makes
                    // the column not nullable.
                    column.setNullable("YES".equals(rs.getString("is_nullable")));//true是可以为空，false是不能为空
                    column.setDataDefault(rs.getString("column_default"));//默认值
                    column.setColumnComment(rs.getString("column_comment"));//注释
                    columnList.add(column);
                }

                return columnList;
            } catch (SQLException e) {
                throw ExceptionUtil.wrap(e);
            }
        });
    }
}
