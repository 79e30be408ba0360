/*
 * PostgreSQL dialect: CREATE TABLE, optionally UNLOGGED, with BIGINT, INT and VARCHAR columns.
 * insert, when COPY is on, builds the rows as CSV text and streams them through the driver's
 * CopyManager on a connection outside the caller's transaction with auto-commit on. Any failure
 * there is logged and the same rows go through the parent's batch insert.
 * ConnectionAutoCommitResetter sets auto-commit for the COPY and puts back the previous value
 * afterwards.
 */
package kd.bos.db.pktemptable.table;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PostgreSQL: UNLOGGED tables (db.temptable.pg.use_unlogged_table) and COPY for inserts
 * (db.temptable.pg_use_copy_in), falling back to batch inserts when COPY fails.
 */
public class PostgreSqlPKTempTableOperator extends NativeDDLPKTempTableOperator {

    private static final Logger log = LoggerFactory.getLogger(PostgreSqlPKTempTableOperator.class);

    @Override
    protected String createTableSql(InnerPKTempTable table, boolean withPk) {
        // Chooses the CREATE form from config; the column list is shared with the other dialects.
        String create = PKTempTableConfig.isPgUseUnloggedTable() ? "CREATE UNLOGGED TABLE " : "CREATE TABLE ";
        return create + table.getName() + columns(table, withPk, "BIGINT", "INT", "VARCHAR", "VARCHAR");
    }

    /**
     * COPY in CSV form: strings are quoted, so commas, quotes, backslashes and line breaks in a
     * value arrive unchanged.
     */
    @Override
    public void insert(DBRoute route, InnerPKTempTable table, Collection<?> noNullValueSet, int version) {
        // COPY off: the parent's batch insert does the work.
        if (!PKTempTableConfig.isPgUseCopyIn()) {
            super.insert(route, table, noNullValueSet, version);
            return;
        }
        String name = table.getName();
        logInsertStack(noNullValueSet.size());
        TX.__setRouteForceMaster(route.getRouteKey());
        // Runs outside the caller's transaction on a master connection fetched without the
        // write-archive check.
        try (TXHandle txHandle = TX.notSupported("temp_insert");
             DelegateConnection con = (DelegateConnection) TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false)) {
            boolean withPk = PKTempTableConfig.isTableCreateWithPk();
            // The column list must match the row layout built below: FID, FPKID only with pk, then
            // FVERSION.
            String sql = wrapDialectNoShardingSQL("COPY " + name + (withPk ? " (FID,FPKID,FVERSION)" : " (FID,FVERSION)")
                    + " FROM STDIN WITH (FORMAT csv)");
            logInsertPKSelfExecuteSQL(sql, con, route);
            // Capacity is a hint of 24 characters per row; the builder grows if needed.
            StringBuilder sb = new StringBuilder(noNullValueSet.size() * 24);
            for (Object value : noNullValueSet) {
                if (value instanceof String) {
                    // Quotes inside a value are doubled, e.g. a"b becomes "a""b".
                    sb.append('"').append(((String) value).replace("\"", "\"\"")).append('"');
                } else {
                    // Numbers are written unquoted as their toString.
                    sb.append(value);
                }
                if (withPk) {
                    // Each row gets a newly generated long id for FPKID.
                    sb.append(',').append(ID.genLongId());
                }
                // Each row ends with its version and a newline, e.g. 42,3 followed by a line
                // break.
                sb.append(',').append(version).append('\n');
            }
            // Auto-commit is on for the COPY and set back to its previous value when the resetter
            // closes.
            try (ConnectionAutoCommitResetter resetter = ConnectionAutoCommitResetter.currentAutoCommit(con, true)) {
                new CopyManager(con.unwrap(BaseConnection.class))
                        .copyIn(sql, new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8)));
            }
            // Returning here skips the fallback; only a failure reaches the batch insert below.
            return;
        } catch (Exception e) {
            // The exception is not rethrown; control falls to the batch insert of the same values.
            log.warn("PostgreSQL copy into {} fail, will use batch insert. msg={}", name, e.getMessage());
        }
        super.insert(route, table, noNullValueSet, version);
    }

    /**
     * Sets a connection's auto-commit for a while; close restores the value it had.
     */
    public static class ConnectionAutoCommitResetter implements AutoCloseable {

        private final Connection con;

        private final boolean autoCommit;

        private ConnectionAutoCommitResetter(Connection con, boolean autoCommit) {
            this.con = con;
            this.autoCommit = autoCommit;
        }

        /**
         * Remembers the current value and only calls setAutoCommit when it differs from the wanted
         * one.
         */
        public static ConnectionAutoCommitResetter currentAutoCommit(Connection con, boolean autoCommit)
                throws SQLException {
            boolean previous = con.getAutoCommit();
            if (previous != autoCommit) {
                con.setAutoCommit(autoCommit);
            }
            return new ConnectionAutoCommitResetter(con, previous);
        }

        @Override
        public void close() throws SQLException {
            // Restores the remembered value only if the connection's current value differs from
            // it.
            if (con.getAutoCommit() != autoCommit) {
                con.setAutoCommit(autoCommit);
            }
        }
    }
}
