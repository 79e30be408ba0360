/*
 * Implements the TDSQL dialect: tables are created from TDSQL DDL in their own transaction, and
 * rows are loaded by streaming an in-memory tab-separated buffer through LOAD DATA LOCAL INFILE.
 * Loading depends on the load-infile flag in PKTempTableConfig, and the first failure clears that
 * flag and hands the rows to the inherited batch insert. Existence checks run a one-row SELECT.
 */
package kd.bos.db.pktemptable.table;

import com.tencentcloud.tdsql.mysql.cj.jdbc.JdbcStatement;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.Collection;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.pktemptable.table.ddl.TDSQLDialectDDLSqlProvider;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @implNote TDSQL方言
 */
public class TDSQLPKTempTableOperator extends CommonPKTempTableOperator {
    private static final Logger log = LoggerFactory.getLogger(TDSQLPKTempTableOperator.class);
    private final TDSQLDialectDDLSqlProvider provider = new TDSQLDialectDDLSqlProvider();

    @Override
    public void create(DBRoute route, InnerPKTempTable table) {
        try {

            TX.__setRouteForceMaster(route.getRouteKey());

            String sql = provider.getCreateTempTableSql(table, new TDSQLDialectDDLSqlProvider.CreateTableOption());

            // The DDL runs in a fresh transaction, apart from any caller transaction, and any
            // failure is logged and rethrown wrapped in PKTempTableException.
            try (TXHandle ignored = TX.requiresNew("temp_create")) {
                DB.execute(route, sql);
            }
        } catch (Exception e) {
            log.warn("Create PKTempTable:{} fail,msg: {}", table.getName(), e.getMessage());
            throw new PKTempTableException("Create PKTempTable:" + table.getName() + "fail,msg: " + e.getMessage(), e);
        }
    }

    @Override
    public void insert(DBRoute route, InnerPKTempTable table, Collection<?> noNullValueSet, int version) {

        String pkTable = table.getName();

        // Once the flag is off, whether by configuration or by an earlier failure below, every
        // insert takes the inherited batch path.
        if (!PKTempTableConfig.isMysqlUseLoadInfile()) {
            super.insert(route, table, noNullValueSet, version);
            return;
        }

        logInsertStack(noNullValueSet.size());

        TX.__setRouteForceMaster(route.getRouteKey());

        try (TXHandle ignored = TX.notSupported("temp_insert");
             DelegateConnection con = (DelegateConnection) TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false)) {
            boolean tableWithPk = PKTempTableConfig.isTableCreateWithPk();
            String sql =
                    wrapDialectNoShardingSQL("LOAD DATA LOCAL INFILE 'ids_" + noNullValueSet.size() + "' IGNORE INTO TABLE " + pkTable + "(FID,FVERSION)");

            if (tableWithPk) {
                sql = wrapDialectNoShardingSQL("/*with_pk*/LOAD DATA LOCAL INFILE 'ids_" + noNullValueSet.size() + "' IGNORE INTO TABLE " + pkTable + "(FID,FPKID,FVERSION)");
            }

            logInsertPKSelfExecuteSQL(sql, con, route);

            // Each value becomes one line: the escaped value, then a generated long id when the
            // table has a pk column, then the version, separated by tabs. For example, values 101
            // and 102 with version 3 and no pk give "101\t3\n102\t3" once the trailing newline is
            // cut.
            StringBuilder sb = new StringBuilder(noNullValueSet.size() * 19);
            for (Object value : noNullValueSet) {
                sb.append(escapeLoadData(value));
                if (tableWithPk) {
                    sb.append('\t').append(ID.genLongId());
                }
                sb.append('\t').append(version);
                sb.append('\n');
            }

            sb.setLength(sb.length() - 1);

            //set localInfileInputStream 只能使用实例化Statement方式
            try (Statement stmt = con.createStatement()) {
                //数据
                ByteArrayInputStream bis = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
                JdbcStatement js = stmt.unwrap(JdbcStatement.class);
                // Feeds the UTF-8 buffer to the LOAD DATA statement in place of a file.
                js.setLocalInfileInputStream(bis);
                stmt.execute(sql);
            }
        } catch (Exception ex) {
            log.warn("TDSQL use load data infile {} fail,will use batch insert . fail msg={}", pkTable, ex.getMessage());
            // Clearing the flag sends later inserts to the batch path, and this call retries the
            // same rows there.
            PKTempTableConfig.setMysqlUseLoadInfile(false);
            super.insert(route, table, noNullValueSet, version);
        }

    }


    @Override
    public boolean validTable(DBRoute route, String tableName) {
        try (TXHandle ignored = TX.requiresNew("valid_tmp_table")) {
            // Any error, such as a missing table, yields false, and the query result is discarded.
            DB.query(route, wrapDialectNoShardingSQL("SELECT 1 FROM " + tableName + " LIMIT 1"), (resultSet) -> null);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
