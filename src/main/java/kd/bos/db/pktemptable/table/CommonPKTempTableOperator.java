/*
 * Provides the generic operations on primary-key temp tables. These create a table from the KSQL
 * DDL provider using config flags, drop it by object or by name, truncate it, batch-insert ids
 * tagged with a version number, delete rows by version, and check whether a table exists or can be
 * queried. The write operations first force the route to master and then run in a TX scope:
 * requiresNew for create, drop and truncate, notSupported for insert and delete. Most failures are
 * logged and rethrown as PKTempTableException; delete rethrows the original exception and
 * validTable returns false. Subclasses reuse the static SQL wrappers and the logging helpers.
 */
package kd.bos.db.pktemptable.table;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.pktemptable.table.ddl.KsqlDDLSqlProvider;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.ksql.shell.KSQLLogOption;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.hint.NoShardingHint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用临时表实现
 *
 */
public class CommonPKTempTableOperator implements PKTempTableOperator {

    private static final Logger log = LoggerFactory.getLogger(CommonPKTempTableOperator.class);
    // @formatter:off
    protected static final String DROP_TABLE_SQL = wrapNoShardingSQL("DROP TABLE %s");
    protected static final String TRUNCATE_TABLE_SQL = wrapNoShardingSQL("TRUNCATE TABLE %s");

    private final KsqlDDLSqlProvider ksqlDDLSqlProvider = new KsqlDDLSqlProvider();

    // @formatter:on

    /**
     * A value as LOAD DATA's text format reads it: backslash, TAB and LF are escaped.
     */
    public static String escapeLoadData(Object value) {
        // Backslashes must be doubled first; otherwise the backslashes added for TAB and LF would
        // be doubled again. For example, a value holding a real tab between a and b becomes a\tb
        // with a literal backslash. A null value becomes the text null.
        return String.valueOf(value).replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
    }

    @Override
    public void create(DBRoute route, InnerPKTempTable table) {
        try {
            TX.__setRouteForceMaster(route.getRouteKey());
            // The config is read on every call, so changes to these flags and lengths apply to the
            // next table created.
            boolean withIndex = PKTempTableConfig.isTempWithIndex();
            boolean withPk = PKTempTableConfig.isTableCreateWithPk();
            int bigStringLength = PKTempTableConfig.getBigStringLength();
            int pkStringLength = PKTempTableConfig.getPkStringLength();
            List<String> sqlList = ksqlDDLSqlProvider.getCreateTempTableSql(table, withIndex, withPk, bigStringLength, pkStringLength);
            // The provider may return several statements, such as a table followed by its index.
            // They run in list order inside a single requiresNew scope.
            try(TXHandle txHandle = TX.requiresNew("temp_create")) {
                for (String sql : sqlList) {
                    DB.execute(route, sql);
                }
            }
        } catch (Exception e) {
            log.warn("Create PKTempTable:{} fail,msg: {}", table.getName(), e.getMessage());
            throw new PKTempTableException("Create PKTempTable:" + table.getName() + "fail,msg: " + e.getMessage(), e);
        }
    }

    @Override
    public void drop(DBRoute route, InnerPKTempTable table) {
        TX.__setRouteForceMaster(route.getRouteKey());
        try(TXHandle txHandle = TX.requiresNew("drop__pk_temp_table")) {
            // The timeout and the log option are scoped to the DROP statement only, and each is
            // closed before the transaction handle.
            try(QueryTimeout timeout = DB.timeout(PKTempTableConfig.getDropTimeoutSecond())){
                try(KSQLLogOption logOption = KSQLLogOption.create(false)) {
                    DB.execute(route, String.format(DROP_TABLE_SQL, table.getName()));
                }
            }
        } catch (Exception ex) {
            log.warn("Drop PKTempTable fail,msg: {}", ex.getMessage());
            throw new PKTempTableException("Drop UnPoolTempTable fail." + ex.getMessage(), ex);
        }
    }

    @Override
    public void drop(DBRoute route, String name) {
        TX.__setRouteForceMaster(route.getRouteKey());
        try(TXHandle txHandle = TX.requiresNew("drop__pk_temp_table")) {
            try (QueryTimeout timeout = DB.timeout(PKTempTableConfig.getDropTimeoutSecond())) {
                try (KSQLLogOption logOption = KSQLLogOption.create(false)) {
                    DB.execute(route, String.format(DROP_TABLE_SQL, name));
                }
            }
        } catch (Exception ex) {
            log.warn("Drop PKTempTable fail,msg: {}", ex.getMessage());
            throw new PKTempTableException("Drop UnPoolTempTable fail." + ex.getMessage(), ex);
        }
    }

    @Override
    public void truncate(DBRoute route, InnerPKTempTable table) {
        TX.__setRouteForceMaster(route.getRouteKey());
        try(TXHandle txHandle = TX.requiresNew("truncate_pk_temp_table")) {
            // The truncate timeout comes from its own config value, separate from the drop
            // timeout.
            try(QueryTimeout timeout = DB.timeout(PKTempTableConfig.getTruncateTimeoutSecond())) {
                DB.execute(route, String.format(TRUNCATE_TABLE_SQL, table.getName()));
            }
        } catch (Exception ex) {
            log.warn("Truncate PKTempTable fail,msg: {}", ex.getMessage());
            throw new PKTempTableException("Drop PKTempTable fail." + ex.getMessage(), ex);
        }
    }

    @Override
    public void insert(DBRoute route, InnerPKTempTable table, Collection<?> noNullValueSet, int version) {
        TX.__setRouteForceMaster(route.getRouteKey());
        final String tableName = table.getName();
        logInsertStack(noNullValueSet.size());
        try(TXHandle txHandle = TX.notSupported("temp_insert")) {
            // The insert runs on a raw connection instead of through DB.execute. The cast to
            // DelegateConnection is needed for addWrited and for the route and connection id used
            // in logging.
            try(DelegateConnection con = (DelegateConnection) TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false)) {
                boolean tableWithPK = PKTempTableConfig.isTableCreateWithPk();
                // @formatter:off
                String sizeComment = "/*ids_" + noNullValueSet.size() + "*/";
                String sql = wrapNoShardingSQL(sizeComment + "INSERT INTO " + tableName + "(FID,FVERSION) VALUES(?,?)");
                if (tableWithPK) {
                    sql = wrapNoShardingSQL(sizeComment + "INSERT INTO " + tableName + "(FID,FPKID,FVERSION) VALUES(?,?,?)");
                }
                logInsertPKSelfExecuteSQL(sql, con, route);
                try(PreparedStatement ps = con.prepareStatement(sql)) {
                    int count = 0;
                    // Batches flush whenever count is a multiple of batchCount, so the configured
                    // value must be positive.
                    int batchCount = PKTempTableConfig.getBatchInsertCount();

                    DBType dbType = DB.getDBType(route);
                    // YasDB caps the batch size at 32767
                    if (batchCount > 32767 && dbType == DBType.YasDB) {
                        batchCount = 32767;
                    }
                    for (Object v : noNullValueSet) {
                        ps.setObject(1, v);
                        if (tableWithPK) {
                            ps.setLong(2, ID.genLongId());
                        }
                        // The version parameter sits at index 3 when FPKID is bound at index 2,
                        // and at index 2 otherwise.
                        ps.setInt(tableWithPK ? 3 : 2, version);
                        ps.addBatch();
                        // With a batchCount of 1000 and 2500 values, batches execute at 1000 and
                        // 2000, and the final 500 are flushed below. An empty collection gives a
                        // count of 0, so no batch is executed.
                        if (++count % batchCount == 0) {
                            ps.executeBatch();
                        }
                    }
                    if (count % batchCount != 0) {
                        ps.executeBatch();
                    }
                }
                // @formatter:on
            }
        } catch (Exception e) {
            log.warn("Insert data in {} fail.msg={}", tableName, e.getMessage());
            throw new PKTempTableException("Insert data in temptable fail.", e);
        }
    }

    @Override
    public int delete(DBRoute route, InnerPKTempTable table, Set<Integer> deleteVersionList) {
        // A null or empty version set returns 0 without touching the database or forcing the
        // master.
        if (deleteVersionList != null && !deleteVersionList.isEmpty()) {
            TX.__setRouteForceMaster(route.getRouteKey());
            final String tableName = table.getName();
            // @formatter:off
            try(TXHandle txHandle = TX.notSupported("temp_delete")) {
                // Versions are inlined as integer literals. For example, the set {3,7} gives
                // DELETE FROM name WHERE FVERSION IN (3,7).
                StringBuilder builder = new StringBuilder("DELETE FROM ");
                builder.append(tableName).append(" WHERE FVERSION IN (");
                List<String> ins = new ArrayList<>(deleteVersionList.size());
                for (Integer v : deleteVersionList) {
                    ins.add(String.valueOf(v));
                }
                // More than 2000 versions only triggers a warning with the caller's stack trace,
                // and the delete still runs with every version.
                if (ins.size() > 2000) {
                    log.warn("PKTempTable delete version is over 2000,what happen.", new Throwable("PKTempTable delete version is over 2000."));
                }
                builder.append(String.join(",", ins));
                builder.append(")");
                // The result is the affected-row count from DB.update.
                return DB.update(route, builder.toString());
            } catch (Exception e) {
                log.warn("Delete data in {} fail.msg={}", tableName, e.getMessage());
                throw e;
            }
            // @formatter:on
        }
        return 0;
    }

    @Override
    public boolean exist(DBRoute route, String tableName) {
        return DB.exitsTable(route, tableName);
    }

    @Override
    public boolean validTable(DBRoute route, String tableName) {
        try {
            try(TXHandle txHandle = TX.requiresNew("valid_tmp_table")) {
                DB.query(route, "SELECT TOP 1 1 FROM " + tableName, resultSet -> null);
                return true;
            }
        } catch (Exception ex) {
            if (PKTempTableConfig.isLogRunTimeException()) {
                log.warn("Valid table exist,ignored exception when table not exist;msg={}", ex.getMessage());
            }
            return false;
        }
    }

    protected static String wrapNoShardingSQL(String sql) {
        return NoShardingHint.genNoShardingSQL(sql);
    }

    /**
     * Prepends a dialect marker ahead of the no-sharding-wrapped text. The MySQL subclass uses it
     * for LOAD DATA and LIMIT statements.
     */
    protected static String wrapDialectNoShardingSQL(String sql) {
        return "/*dialect*/" + NoShardingHint.genNoShardingSQL(sql);
    }

    protected static void logInsertPKSelfExecuteSQL(String sql, DelegateConnection con, DBRoute route) {
        // The SQL is always recorded on the connection. The log message is built only when SQL
        // output is enabled, and it is written only at info level.
        con.addWrited(sql);
        if (DB.isSqlOut()) {
            final String dbLogTag = DB.isXDBEnable() ? "temp-in-xdb " : "temp-in-db ";
            StringBuilder msg = new StringBuilder(dbLogTag)
                    .append("----sql@")
                    .append(route.getRouteKey()).append("->")
                    .append(con.getRouteKey()).append("#con").append(con.id()).append("----\r\n")
                    .append(sql);
            if (log.isInfoEnabled()) {
                log.info(msg.toString());
            }
        }
    }

    protected void logInsertStack(int size) {
        final int threshold = PKTempTableConfig.getLogStackThreshold();
        // A threshold of zero or below disables this check. With a threshold of 10000, inserting
        // 12000 values logs a warning with the stack trace.
        if (threshold > 0 && size >= threshold) {
            Throwable throwable = new Throwable("LogInsertPKTempTablePksStack: " + size);
            log.warn("LogInsertPKTempTablePksStack: {}", size, throwable);
        }
    }
}
