/*
 * Maps each database type to the operator that creates, fills and checks primary-key temp tables
 * in that dialect, built once when the class loads. Any type without an entry falls back to a
 * single shared common operator.
 */
package kd.bos.db.pktemptable.table;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DBType;

/**
 * 连接各类数据库的创建,插入,查询组件
 */
public class PKTempTableOperatorFactory {
    /**
     * Written only by the static block below, and each entry's single instance is returned to
     * every caller asking for that type.
     */
    private static final Map<DBType, PKTempTableOperator> OPERATOR_CACHE = new HashMap<>(10);
    private static final PKTempTableOperator DEFAULT = new CommonPKTempTableOperator();


    static {
        OPERATOR_CACHE.put(DBType.MySQL, new MySQLPKTempTableOperator());
        OPERATOR_CACHE.put(DBType.PostgreSQL, new PostgreSqlPKTempTableOperator());
        OPERATOR_CACHE.put(DBType.Oracle, new OraclePKTempTableOperator());
        OPERATOR_CACHE.put(DBType.SQLServer, new SQLServerPKTempTableOperator());
        OPERATOR_CACHE.put(DBType.DM, new DMPKTempTableOperator());
        OPERATOR_CACHE.put(DBType.TDSQL, new TDSQLPKTempTableOperator());
        OPERATOR_CACHE.put(DBType.TiDB, new TiDBPKTempTableOperator());
        OPERATOR_CACHE.put(DBType.Vastbase, new VastbasePKTempTableOperator());
        OPERATOR_CACHE.put(DBType.YasDB, new YasDBPKTempTableOperator());
        // OceanBase in Oracle mode uses the Oracle dialect operator, as a separate instance.
        OPERATOR_CACHE.put(DBType.OceanBase_Oracle, new OraclePKTempTableOperator());
        OPERATOR_CACHE.put(DBType.ClickHouse, new ClickHouseSqlPKTempTableOperator());
    }


    /**
     * 获取临时表操作器
     */
    public static PKTempTableOperator get(DBType dbType) {
        PKTempTableOperator operator = OPERATOR_CACHE.get(dbType);
        if (operator != null) {
            return operator;
        }

        // Reached for any type missing from the map, including null, because HashMap.get then
        // returns null.
        return DEFAULT;
    }

    /**
     * 获取默认的实现
     */
    public static PKTempTableOperator getDefault() {
        return DEFAULT;
    }
}
