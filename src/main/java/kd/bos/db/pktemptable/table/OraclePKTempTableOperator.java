/*
 * Oracle dialect: CREATE TABLE with NUMBER types, with nologging appended except on OceanBase in
 * Oracle mode. drop truncates then drops with PURGE in a new transaction on the master route, with
 * the drop timeout and SQL logging off. Subclasses change the long type through longType, used for
 * FID and FPKID.
 */
package kd.bos.db.pktemptable.table;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ksql.shell.KSQLLogOption;
import kd.bos.xdb.QueryTimeout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Oracle and OceanBase in Oracle mode: NOLOGGING tables (not on OceanBase), dropped with PURGE
 * after a truncate so they skip the recycle bin.
 */
public class OraclePKTempTableOperator extends NativeDDLPKTempTableOperator {

    private static final Logger log = LoggerFactory.getLogger(OraclePKTempTableOperator.class);

    /**
     * Used for FID of LONG tables and for FPKID.
     */
    protected String longType() {
        return "NUMBER(19)";
    }

    @Override
    protected String createTableSql(InnerPKTempTable table, boolean withPk) {
        String sql = "CREATE TABLE " + table.getName() + columns(table, withPk, longType(), "NUMBER(10)", "VARCHAR",
                "NVARCHAR2");
        // e.g. a STRING table without pk gives "CREATE TABLE T1 (FID VARCHAR(n) NOT NULL, FVERSION
        // NUMBER(10) DEFAULT 0 NOT NULL) nologging" off OceanBase.
        return DB.getDBType(table.getRoute()) == DBType.OceanBase_Oracle ? sql : sql + " nologging";
    }

    @Override
    public void drop(DBRoute route, InnerPKTempTable table) {
        // Dropping by table and by name share one path.
        drop(route, table.getName());
    }

    @Override
    public void drop(DBRoute route, String name) {
        TX.__setRouteForceMaster(route.getRouteKey());
        // The timeout covers both statements; all three resources close in reverse order when the
        // block ends.
        try (TXHandle txHandle = TX.requiresNew("drop__pk_temp_table");
             QueryTimeout timeout = DB.timeout(PKTempTableConfig.getDropTimeoutSecond());
             KSQLLogOption logOption = KSQLLogOption.create(false)) {
            DB.execute(route, wrapDialectNoShardingSQL("TRUNCATE TABLE " + name));
            DB.execute(route, wrapDialectNoShardingSQL("DROP TABLE " + name + " PURGE"));
        } catch (Exception ex) {
            log.warn("Drop PKTempTable fail,msg: {}", ex.getMessage());
            // A failure of either statement is logged and rethrown with the original as cause.
            throw new PKTempTableException("Drop PKTempTable fail." + ex.getMessage(), ex);
        }
    }
}
