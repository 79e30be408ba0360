/*
 * SQL Server dialect: CREATE TABLE with BIGINT, INT and NVARCHAR columns. insert uses bulk copy
 * only when the switch is on, the version is 0 and tables have no FPKID; otherwise, or after a
 * bulk failure, the parent's batch insert handles the rows. The bulk path runs outside the
 * caller's transaction on a master connection.
 */
package kd.bos.db.pktemptable.table;

import java.util.Collection;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.temptable.pk.SQLServerBulkInsert;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQL Server: NVARCHAR keys; inserts by bulk copy (db.temptable.sql_server_use_bulk) when only FID
 * needs values, that is without FPKID and at version 0 (the column default).
 */
public class SQLServerPKTempTableOperator extends NativeDDLPKTempTableOperator {

    private static final Logger log = LoggerFactory.getLogger(SQLServerPKTempTableOperator.class);

    @Override
    protected String createTableSql(InnerPKTempTable table, boolean withPk) {
        // NVARCHAR for both string kinds; only the length from columns differs.
        return "CREATE TABLE " + table.getName() + columns(table, withPk, "BIGINT", "INT", "NVARCHAR", "NVARCHAR");
    }

    @Override
    public void insert(DBRoute route, InnerPKTempTable table, Collection<?> noNullValueSet, int version) {
        // Any one condition sends rows to batch insert, e.g. version 2 does, since bulk copy
        // writes only FID and FVERSION takes its default 0.
        if (!PKTempTableConfig.isSqlServerUseBulk() || version != 0 || PKTempTableConfig.isTableCreateWithPk()) {
            super.insert(route, table, noNullValueSet, version);
            return;
        }
        logInsertStack(noNullValueSet.size());
        TX.__setRouteForceMaster(route.getRouteKey());
        // Runs outside the caller's transaction on a master connection fetched without the
        // write-archive check.
        try (TXHandle txHandle = TX.notSupported("temp_insert");
             DelegateConnection con = (DelegateConnection) TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false)) {
            new SQLServerBulkInsert(con, table.getName(), noNullValueSet, route).insert();
            // Returning here skips the fallback; only a failure reaches the batch insert below.
            return;
        } catch (Exception e) {
            // The exception is not rethrown; after the switch is turned off, the same rows go
            // through the batch insert.
            log.warn("SQL Server bulk insert into {} fail, will use batch insert. msg={}", table.getName(), e.getMessage());
            // as with LOAD DATA on MySQL, a failure switches bulk insert off
            PKTempTableConfig.setSqlServerUseBulk(false);
        }
        super.insert(route, table, noNullValueSet, version);
    }
}
