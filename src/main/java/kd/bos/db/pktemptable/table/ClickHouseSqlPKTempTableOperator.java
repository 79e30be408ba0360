/*
 * Overrides only table creation for ClickHouse. It builds one CREATE statement from the ClickHouse
 * DDL provider using a default option object, then runs it on the route's master in a requiresNew
 * transaction scope. Drop, truncate, insert, delete and the table checks are inherited from the
 * common operator.
 */
package kd.bos.db.pktemptable.table;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.pktemptable.table.ddl.ClickHouseDialectDDLSqlProvider;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClickHouseSqlPKTempTableOperator extends CommonPKTempTableOperator {

    private static final Logger log = LoggerFactory.getLogger(ClickHouseSqlPKTempTableOperator.class);
    private final ClickHouseDialectDDLSqlProvider provider = new ClickHouseDialectDDLSqlProvider();

    @Override
    public void create(DBRoute route, InnerPKTempTable table) {
        try {
            // The route is forced to master before the DDL runs, so the statement goes to the
            // master connection.
            TX.__setRouteForceMaster(route.getRouteKey());
            String sql = provider.getCreateTempTableSql(table, new ClickHouseDialectDDLSqlProvider.CreateTableOption());
            try(TXHandle txHandle = TX.requiresNew("temp_create")) {
                DB.execute(route, sql);
            }
        }catch (Exception e) {
            // Any failure, from building the SQL or from running it, is logged at warn and
            // rethrown wrapped with the table name.
            log.warn("Create PKTempTable:{} fail,msg: {}", table.getName(), e.getMessage());
            throw new PKTempTableException("Create PKTempTable:" + table.getName() + "fail,msg: " + e.getMessage(), e);
        }
    }
}
