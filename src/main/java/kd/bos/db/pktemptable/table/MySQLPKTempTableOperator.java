/*
 * MySQL variant of the operator. Table creation uses the MySQL dialect DDL provider as a single
 * statement. Insert uses LOAD DATA LOCAL INFILE when both the config flag and the route's features
 * allow it: it builds tab-separated rows in memory and hands them to the driver's local-infile
 * stream hook in place of a file. When either condition is false, or the load throws, it falls
 * back to the common batched insert; on a failure it also clears the config flag checked at the
 * start. validTable probes with LIMIT 1 and ignores failures without logging.
 */
package kd.bos.db.pktemptable.table;

import com.mysql.cj.jdbc.JdbcStatement;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.Collection;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.pktemptable.table.ddl.MySQLDialectDDLSqlProvider;
import kd.bos.db.pktemptable.utils.DBFeaturesUtils;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;

import org.mariadb.jdbc.MariaDbStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySQLPKTempTableOperator extends CommonPKTempTableOperator {

    private static final Logger log = LoggerFactory.getLogger(MySQLPKTempTableOperator.class);
    private final MySQLDialectDDLSqlProvider provider = new MySQLDialectDDLSqlProvider();

    @Override
    public void create(DBRoute route, InnerPKTempTable table) {
        try {
            TX.__setRouteForceMaster(route.getRouteKey());
            String sql = provider.getCreateTempTableSql(table, new MySQLDialectDDLSqlProvider.CreateTableOption());
            try(TXHandle txHandle = TX.requiresNew("temp_create")) {
                DB.execute(route, sql);
            }
        }catch (Exception e) {
            log.warn("Create PKTempTable:{} fail,msg: {}", table.getName(), e.getMessage());
            throw new PKTempTableException("Create PKTempTable:" + table.getName() + "fail,msg: " + e.getMessage(), e);
        }
    }

    @Override
    public void insert(DBRoute route, InnerPKTempTable table, Collection<?> noNullValueSet, int version) {
        final String pkTable = table.getName();
        // Either condition alone sends the values to the inherited batched insert.
        if (!PKTempTableConfig.isMysqlUseLoadInfile() || !DBFeaturesUtils.supportedLoadDataInfile(route)) {
            super.insert(route, table, noNullValueSet, version);
        } else {
            logInsertStack(noNullValueSet.size());
            TX.__setRouteForceMaster(route.getRouteKey());
            // @formatter:off
            try(TXHandle txHandle = TX.notSupported("temp_insert")) {
                try(DelegateConnection con = (DelegateConnection) TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false)) {
                    boolean tableWithPk = PKTempTableConfig.isTableCreateWithPk();
                    // The quoted file name only labels the row count. The rows come from the
                    // stream attached to the statement, and IGNORE makes MySQL skip rows that
                    // duplicate a unique key. The column list must match the field order written
                    // into each row below.
                    String sql = wrapDialectNoShardingSQL("LOAD DATA LOCAL INFILE 'ids_" + noNullValueSet.size() + "' IGNORE INTO TABLE "
                            + pkTable + "(FID,FVERSION)");
                    if (tableWithPk) {
                        sql = wrapDialectNoShardingSQL("/*with_pk*/LOAD DATA LOCAL INFILE 'ids_" + noNullValueSet.size() + "' IGNORE INTO TABLE "
                                + pkTable + "(FID,FPKID,FVERSION)");
                    }
                    logInsertPKSelfExecuteSQL(sql, con, route);
                    // The buffer is presized at 19 characters per row, as an estimate.
                    StringBuilder sb = new StringBuilder(noNullValueSet.size() * 19);
                    // Each row is the escaped value, then an optional generated FPKID, then the
                    // version, separated by tabs and ended with LF. For example, value 42 with
                    // version 5 and no PK gives 42, TAB, 5, LF.
                    for (Object value : noNullValueSet) {
                        sb.append(escapeLoadData(value));
                        if (tableWithPk) {
                            sb.append('\t').append(ID.genLongId());
                        }
                        sb.append('\t').append(version);
                        sb.append('\n');
                    }
                    // strip the trailing line break
                    if (sb.length() > 0) {
                        sb.setLength(sb.length() - 1);
                    }
                    try(Statement stmt = con.createStatement()) {
                        ByteArrayInputStream bis = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
                        // The statement is unwrapped to the vendor class of whichever driver is in
                        // use, because setting the local-infile stream is driver-specific.
                        if (DataSourceURLs.isUseMariaDbDriver()) {
                            MariaDbStatement mps = stmt.unwrap(MariaDbStatement.class);
                            mps.setLocalInfileInputStream(bis);
                        } else {
                            JdbcStatement js = stmt.unwrap(JdbcStatement.class);
                            js.setLocalInfileInputStream(bis);
                        }
                        stmt.execute(sql);
                    }
                }
                // @formatter:on
            } catch (Exception ex) {
                // @formatter:off
                log.warn("MySQL use load data infile {} fail,will use batch insert . fail msg={}", pkTable, ex.getMessage());
                // The flag is cleared before retrying with batch inserts, so later calls that read
                // the flag skip LOAD DATA.
                PKTempTableConfig.setMysqlUseLoadInfile(false);
                super.insert(route, table, noNullValueSet, version);
                // @formatter:on
            }
        }
    }

    @Override
    public boolean validTable(DBRoute route, String tableName) {
        try {
            try (TXHandle txHandle = TX.requiresNew("valid_tmp_table")) {
                // The dialect marker carries LIMIT 1, MySQL's form of the common TOP 1 probe. Any
                // exception is swallowed and returns false.
                DB.query(route, wrapDialectNoShardingSQL("SELECT 1 FROM " + tableName + " LIMIT 1"), resultSet -> null);
                return true;
            }
        } catch (Exception ignored) {
            return false;
        }
    }
}
