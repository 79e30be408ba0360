/*
 * Manages the T_PKTEMP_META table, which records each temp table name together with its creation
 * time. The other methods assume the table exists, and initMetaTable sets it up on a forced-master
 * route. For a table that already exists, it adds a missing primary key and drops the name index
 * instead. insert and delete keep rows in step with temp tables, and queryTimeoutList returns
 * names older than the configured clear timeout, oldest first. Most statements carry the
 * no-sharding hint, and failures during setup are logged rather than thrown.
 */
package kd.bos.db.pktemptable.utils;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.xdb.hint.NoShardingHint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于操作临时表元数据表的相关工具方法
 *
 */
public final class PKTempTableMetaUtils {
    private static final Logger log = LoggerFactory.getLogger(PKTempTableMetaUtils.class);
    private static final String CREATE_META_TABLE_LOCK_KEY = "/db/pktemptable/init_meta_table/";
    private static final String CREATE_META_TABLE_SQL = wrapNoShardingSQL("CREATE TABLE T_PKTEMP_META(" +
            "ftable_name varchar(50) not null, " +
            "fcreate_time datetime not null)");
    private static final String CREATE_META_TABLE_NAME_INDEX_SQL = wrapNoShardingSQL("CREATE UNIQUE INDEX IX_T_PKTEMP_META_FTABLE_NAME ON T_PKTEMP_META(ftable_name)");
    private static final String CREATE_META_TABLE_CREATE_TIME_INDEX_SQL = wrapNoShardingSQL("CREATE INDEX IX_T_PKTEMP_META_FCREATE_TIME ON T_PKTEMP_META(fcreate_time)");
    /**
     * Adds the primary key on ftable_name through the P_ALTERPK procedure; it is run both for a
     * new table and for an existing one that has no key.
     */
    private static final String CREATE_META_TABLE_PK_SQL = wrapNoShardingSQL("EXEC P_ALTERPK 'PK_PKTEMP_META', 'T_PKTEMP_META', 'ftable_name', '1'");
    private static final String TABLE_NAME_IDX_KEY = "IX_T_PKTEMP_META_FTABLE_NAME";

    private PKTempTableMetaUtils() {
    }

    /**
     * 创建临时表的元数据信息表
     *
     * @param route key:数据库路由
     * @param rc    key:数据库请求上下文信息
     */
    public static void initMetaTable(DBRoute route, RequestContextInfo rc) {
        // Forces the route to master before the existence checks and the DDL below.
        TX.__setRouteForceMaster(route.getRouteKey());
        DBType dbType = DB.getDBType(route);
        if (dbType == DBType.ClickHouse) {
            // ClickHouse path: existence is checked with the manager-level call, and the table is
            // created with dialect SQL. No key or index steps apply here, and a failed create is
            // only logged.
            if (!DB.exitsTableForManager(route, "T_PKTEMP_META")) {
                String CLICKHOUSE_CREATE_META_TABLE_SQL = wrapDialectNoShardingSQL("CREATE TABLE t_pktemp_meta(" +
                        "ftable_name FixedString(50) DEFAULT ' ', " +
                        "fcreate_time datetime DEFAULT '1970-01-01 00:00:00') ENGINE=MergeTree() order by(ftable_name, fcreate_time)");
                executeIgnoredException(route, CLICKHOUSE_CREATE_META_TABLE_SQL);
            }
        } else {
            // Checks in its own transaction. When the table exists it is repaired in place, and
            // the method returns before reaching the create block.
            try (TXHandle ignored = TX.requiresNew("check_pk_temp_table_meta")) {
                boolean existTable = DB.exitsTable(route, "T_PKTEMP_META");
                if (existTable) {
                    List<String> columns = DB.getPrimaryKeys(route, "T_PKTEMP_META");
                    // An empty key list means no primary key exists, so P_ALTERPK adds one on
                    // ftable_name.
                    if (columns.isEmpty()) {
                        createMetaTable(route, CREATE_META_TABLE_PK_SQL);
                    }
                    // The separate name index is dropped only when KSQL_INDEXES reports it.
                    if (idxExist(route, TABLE_NAME_IDX_KEY)) {
                        delTableNameIdx(route);
                    }
                    return;
                }
            }
            try (TXHandle ignored2 = TX.requiresNew("crate_pk_temp_table_meta")) {
                // Each statement's failure is logged and swallowed, so the index and key steps
                // still run even if the table create fails, for example because the table exists
                // by now.
                executeIgnoredException(route, CREATE_META_TABLE_SQL);
                executeIgnoredException(route, CREATE_META_TABLE_CREATE_TIME_INDEX_SQL);
                executeIgnoredException(route, CREATE_META_TABLE_PK_SQL);
            } catch (Exception ex) {
                log.warn("Create MetaTable:{} fail,msg: {},rc:{}", "T_PKTEMP_META", ex.getMessage(), rc);
            }
        }
    }

    private static boolean idxExist(DBRoute route, String idxName) {
        String sql = "SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s'";
        sql = String.format(sql, idxName);
        // Returns true when KSQL_INDEXES holds at least one row with that index name.
        return DB.query(route, sql, ResultSet::next);
    }

    private static void delTableNameIdx(DBRoute route) {
        String sql = "EXEC p_DropIdx 'IX_T_PKTEMP_META_FTABLE_NAME', 'T_PKTEMP_META'";
        executeIgnoredException(route, sql);
    }

    /**
     * 捕获SQL执行时的异常
     *
     * @param route key:数据库路由
     * @param sql   要执行的sql
     */
    private static void executeIgnoredException(DBRoute route, String sql) {
        try {
            DB.execute(route, sql);
        } catch (Exception ex) {
            log.warn("PKTempTableMetaSqlExecute fail,msg={}", ex.getMessage());
        }
    }

    /**
     * 创建元数据表
     *
     * @param route key:数据库路由
     * @param sql   key:创建元数据表的 sql
     */
    private static void createMetaTable(DBRoute route, String sql) {
        try {
            DB.execute(route, sql);
        } catch (Exception ex) {
            log.warn("PKTempTableMetaCreateError,msg={}", ex.getMessage());
        }
    }


    /**
     * 向临时表元数据信息表中增加一个临时表的数据
     *
     * @param route      key:数据库路由
     * @param name       key:临时表名称
     * @param createTime key:创建时间
     */
    public static void insert(DBRoute route, String name, LocalDateTime createTime) {
        // The creation time is converted through the system default zone, and queryTimeoutList
        // converts its cutoff the same way, so both sides compare on one clock.
        try (TXHandle ignored = TX.notSupported()) {
            DB.execute(route,
                    wrapNoShardingSQL("INSERT INTO T_PKTEMP_META (ftable_name,fcreate_time) VALUES (?,?)"),
                    new Object[]{name, Timestamp.from(createTime.atZone(ZoneId.systemDefault()).toInstant())});
        }
    }

    /**
     * 删除临时表元数据信息表中的一个临时表数据
     *
     * @param route key:数据库路由
     * @param name  key:表名称
     */
    public static void delete(DBRoute route, String name) {
        try (TXHandle ignored = TX.notSupported()) {
            DB.execute(route,
                    wrapNoShardingSQL("DELETE FROM T_PKTEMP_META WHERE ftable_name=?"),
                    new Object[]{name});
        }
    }

    /**
     * 删除临时表元数据信息表中的一些临时表数据
     *
     * @param route key:数据库路由
     * @param names key:表名称集合
     */
    public static void delete(DBRoute route, List<String> names) {
        // Names are deleted in chunks of up to 1000 placeholders. For example, 2500 names run
        // three statements with 1000, 1000 and 500 parameters, and an empty list runs none.
        int batchSize = 1000;
        int size = names.size();
        for (int index = 0; index < size; ) {
            int next = Math.min(size, index + batchSize);
            List<String> batch = names.subList(index, next);
            index = next;
            // Each chunk gets its own not-supported transaction handle, which is closed before the
            // next chunk starts.
            try (TXHandle ignored = TX.notSupported()) {
                StringBuilder sb = new StringBuilder("DELETE FROM T_PKTEMP_META WHERE ftable_name in (");
                for (int i = 0; i < batch.size(); ++i) {
                    if (i > 0) sb.append(",");
                    sb.append("?");
                }
                sb.append(")");
                DB.execute(route,
                        wrapNoShardingSQL(sb.toString()),
                        batch.toArray());
            }
        }
    }

    /**
     * 获取创建时间到当前已经超过清理超时分钟数的数据表名称
     *
     * @param route key:数据库路由
     * @param top   key:获取的最大数量
     * @return :超时的临时表名称集合
     */
    public static List<String> queryTimeoutList(DBRoute route, int top) {
        int timeoutMinute = PKTempTableConfig.getTableClearTimeoutMinute();
        // Taking abs and then negating puts the cutoff in the past whatever the configured sign,
        // so 30 and -30 both give now minus 30 minutes. A value of zero matches every row created
        // up to now.
        LocalDateTime timeout = LocalDateTime.now().plusMinutes(Math.abs(timeoutMinute) * -1);
        // top is concatenated into the SQL text and rows come oldest first, so a top of 100 yields
        // the 100 oldest expired names.
        String sql = wrapNoShardingSQL("SELECT TOP " + top + " ftable_name FROM T_PKTEMP_META WHERE fcreate_time <= ? order by fcreate_time");
        try (TXHandle ignored = TX.requiresNew()) {
            return DB.query(route,
                    sql,
                    new Object[]{Timestamp.from(timeout.atZone(ZoneId.systemDefault()).toInstant())},
                    rs -> {
                        // 500 is only the starting capacity; the list grows to hold every returned
                        // row.
                        List<String> result = new ArrayList<>(500);
                        while (rs.next()) {
                            result.add(rs.getString("ftable_name"));
                        }
                        return result;
                    });
        }
    }


    /**
     * 标记 SQL 不需要进行分表
     *
     * @param sql key:sql
     * @return :打上不需要进行分表标记的SQL
     */
    public static String wrapNoShardingSQL(String sql) {
        return NoShardingHint.genNoShardingSQL(sql);
    }

    /**
     * 标记 SQL 不需要进行分表，且按照数据库原生语法执行
     *
     * @param sql key:sql
     * @return :打上方言和不需要进行分表标记的SQL
     */
    public static String wrapDialectNoShardingSQL(String sql) {
        // The dialect marker is placed ahead of the whole no-sharding output.
        return "/*dialect*/" + NoShardingHint.genNoShardingSQL(sql);
    }


}
