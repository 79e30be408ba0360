/*
 * Exercises data-source creation and routing for tenant t1 accounts set through
 * ConfigurationUtil's config-center keys. It covers direct data sources, registered routes,
 * accounts and tenants added or removed at run time, a route whose pools cannot all be created,
 * and read/write splitting with its configuration table. It also covers sharding configuration and
 * archive routing with and without the sharding engine. Tests that change account or tenant data
 * restore it in finally. The sharding test runs first through @Order, so no earlier statement has
 * set the engine up.
 */
package kd.bos.db;

import static kd.bos.db.DBTestSupport.SYS;
import static kd.bos.db.DBTestSupport.pg;
import static kd.bos.db.DBTestSupport.pgWithReplica;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.archive.UnmodifiableArchiveDataException;
import kd.bos.db.archive.WriteArchiveContext;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.datasource.DataSourceInfo;
import kd.bos.db.splittingread.RWManager;
import kd.bos.db.splittingread.RWScenes;
import kd.bos.db.splittingread.SlaveDBCheckResult;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.ext.ExtContext;

/** Data sources of an account given in the config-center form, read/write split, sharding and archive routing. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RoutingTest {

    /**
     * Returns the login user of the connection the sys route resolves to. Instances on one
     * database are told apart by logging in as postgres or root.
     */
    private static String currentUser() {
        return DB.query(SYS, "/*dialect*/select current_user", rs -> rs.next() ? rs.getString(1) : null);
    }

    /** The host's part: the configuration tables the engine reads, created on the sys database. */
    private static void runConfigSchema() throws Exception {
        try (InputStream in = RoutingTest.class.getResourceAsStream("/sql/bos-dbengine-config.sql");
             Scanner sc = new Scanner(in, "UTF-8")) {
            for (String statement : sc.useDelimiter("\\A").next().replaceAll("(?m)^--.*$", "").split(";")) {
                if (!statement.trim().isEmpty()) {
                    DB.execute(SYS, "/*dialect*/" + statement);
                }
            }
        }
    }

    /**
     * Returns fname of row 1 on the given route, or null when there is no such row.
     */
    private static String name(DBRoute route, String table) {
        return DB.query(route, "select fname from " + table + " where fid = ?", new Object[] { 1L },
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /** Runs the work as account a5 with the sharding engine on for that account; the process-wide switch is restored. */
    private static void a5WithXDB(Callable<Void> work) throws Exception {
        // The account list is set before the global switch. In finally both are cleared, so the
        // switch does not stay on for later tests.
        ConfigurationUtil.setProperty("xdb.enable.accountids", "a5");
        ConfigurationUtil.setProperty("xdb.enable", "true");
        try {
            DBTestSupport.call("a5", work);
        } finally {
            ConfigurationUtil.setProperty("xdb.enable", null);
            ConfigurationUtil.setProperty("xdb.enable.accountids", null);
        }
    }

    @Test
    void dataSourceOfAnAccountGivesWorkingConnections() throws Exception {
        pg(() -> {
            // Opens a1's sys data source directly and checks it reaches database test as user
            // postgres.
            try (DataSourceInfo info = DataSourceFactory.getDataSource("t1", "sys", "a1", false);
                 Connection con = info.getDataSource().getConnection();
                 Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("/*dialect*/select current_database(), current_user")) {
                rs.next();
                assertEquals("test postgres", rs.getString(1) + " " + rs.getString(2));
            }
            return null;
        });
    }

    @Test
    void aRegisteredRouteIsServedByItsDataSource() throws Exception {
        DBRoute registered = DBRoute.of("t_test_reg");
        assertEquals(1, (int) DBTestSupport.maria(() -> {
            // Registers route t_test_reg with host, port, database and credentials given directly
            // rather than through account data. A query on that route must then reach the MariaDB
            // instance.
            DataSourceFactory.registDataSourceIfNotExists(registered.getRouteKey(), DBType.MySQL, "127.0.0.1", 3306, "test",
                    "root", "", new Properties());
            return DB.query(registered, "/*dialect*/select 1", rs -> rs.next() ? rs.getInt(1) : -1);
        }));
    }

    @Test
    void anAccountAddedThroughTheConfigCenterIsServed() throws Exception {
        String data = DBTestSupport.ACCOUNTS;
        // Appends account a4, whose sys instance logs in as root, before the list's closing
        // bracket. Seeing root proves the new account is served once the config changes.
        ConfigurationUtil.setProperty("mc.tenant.t1.data", data.substring(0, data.length() - 1) + ","
                + DBTestSupport.account("a4", false, DBTestSupport.instance("sys", "1", "5432", "public", "root", false, 1)) + "]");
        try {
            assertEquals("root", DBTestSupport.call("a4", RoutingTest::currentUser));
        } finally {
            ConfigurationUtil.setProperty("mc.tenant.t1.data", data);
        }
    }

    @Test
    void aRouteWhosePoolsCannotAllBeCreatedKeepsNoConnectionOpen() throws Exception {
        // The first instance names its connections t_test_partial, so they can be counted in
        // pg_stat_activity afterwards. The second, read-only instance points at port 1, where the
        // pool is expected not to connect.
        String named = DBTestSupport.instance("sys", "1", "5432", "public", "postgres", false, 1)
                .replace("}", ",\"defaultproperties\":\"ApplicationName=t_test_partial\"}");
        String data = DBTestSupport.ACCOUNTS;
        ConfigurationUtil.setProperty("mc.tenant.t1.data", data.substring(0, data.length() - 1) + "," + DBTestSupport.account("partial",
                true, named, DBTestSupport.instance("sys", "1", "1", "public", "postgres", true, 1)) + "]");
        try {
            // Because the route cannot be fully set up, the query fails with KDException.
            assertThrows(KDException.class, () -> DBTestSupport.call("partial", RoutingTest::currentUser));
        } finally {
            ConfigurationUtil.setProperty("mc.tenant.t1.data", data);
        }
        String open = "/*dialect*/select count(*) from pg_stat_activity where application_name = 't_test_partial'";
        int count = -1;
        // Polls for up to 5 s for connections of the pool that was created to disappear. count
        // starts at -1, so the loop runs at least once.
        for (long deadline = System.currentTimeMillis() + 5000; count != 0 && System.currentTimeMillis() < deadline;) {
            count = pg(() -> DB.query(SYS, open, rs -> rs.next() ? rs.getInt(1) : -1));
            Thread.sleep(100);
        }
        assertEquals(0, count);
    }

    @Test
    void anAccountOrTenantRemovedThroughTheConfigCenterIsRefused() throws Exception {
        // Saved so the tenant list can be restored exactly, both midway through and in finally.
        String ids = ConfigurationUtil.getString("mc.tenant.ids");
        String a = DBTestSupport.account("t2a", false, DBTestSupport.instance("sys", "1", "5432", "public", "root", false, 1));
        String b = DBTestSupport.account("t2b", false, DBTestSupport.instance("sys", "1", "5432", "public", "postgres", false, 1));
        ConfigurationUtil.setProperty("mc.tenant.t2.data", "[" + a + "," + b + "]");
        // Adds tenant t2 by appending it to the tenant list, with accounts t2a logging in as root
        // and t2b as postgres.
        ConfigurationUtil.setProperty("mc.tenant.ids", ids.replace("]", ",{\"tenantid\":\"t2\",\"tenantnumber\":\"t2\"}]"));
        try {
            assertEquals("postgres", DBTestSupport.call("t2", "t2b", RoutingTest::currentUser));
            // Dropping t2b from t2's data must make t2b unusable while t2a keeps working.
            ConfigurationUtil.setProperty("mc.tenant.t2.data", "[" + a + "]");
            assertThrows(KDException.class, () -> DBTestSupport.call("t2", "t2b", RoutingTest::currentUser));
            assertEquals("root", DBTestSupport.call("t2", "t2a", RoutingTest::currentUser));
            // Restoring the tenant list without t2 must make t2's remaining account unusable too.
            ConfigurationUtil.setProperty("mc.tenant.ids", ids);
            assertThrows(KDException.class, () -> DBTestSupport.call("t2", "t2a", RoutingTest::currentUser));
        } finally {
            ConfigurationUtil.setProperty("mc.tenant.ids", ids);
            ConfigurationUtil.setProperty("mc.tenant.t2.data", null);
        }
    }

    @Test
    void threadReadIsServedByTheReadOnlyInstance() throws Exception {
        // Read splitting is switched on only for this test and cleared in finally.
        ConfigurationUtil.setProperty("db.splittingread.enable", "true");
        try {
            pgWithReplica(() -> {
                // Outside a read scope, a3 uses its writable instance, logged in as postgres. Its
                // read-only instance logs in as root, so current_user shows which one served the
                // query.
                assertEquals("postgres", currentUser());
                try (ThreadReadWriteContext read = DB.beginThreadRead("test")) {
                    assertEquals("root", currentUser());
                    // A write scope nested inside a read scope switches back to the write
                    // instance, and closing it returns to the read instance.
                    try (ThreadReadWriteContext write = DB.beginThreadWrite()) {
                        assertEquals("postgres", currentUser());
                    }
                    assertEquals("root", currentUser());
                }
                return null;
            });
        } finally {
            ConfigurationUtil.setProperty("db.splittingread.enable", null);
        }
    }

    @Test
    void anAutoReadInATransactionOfATableWrittenThereIsServedByTheWriteInstance() throws Exception {
        ConfigurationUtil.setProperty("db.splittingread.autoreadwrite", "true");
        try {
            pgWithReplica(() -> {
                // Within one transaction, a write connection is taken for T_Test_Written and then
                // a read connection for t_test_written. The read is still served by the write
                // instance (postgres), although the names differ in case.
                try (TXHandle tx = TX.required("test");
                     Connection write = TX.__getConnection("sys", false, "T_Test_Written");
                     Connection read = TX.__getConnection("sys", true, null, "t_test_written");
                     Statement st = read.createStatement();
                     ResultSet rs = st.executeQuery("/*dialect*/select current_user")) {
                    rs.next();
                    assertEquals("postgres", rs.getString(1));
                }
                return null;
            });
        } finally {
            ConfigurationUtil.setProperty("db.splittingread.autoreadwrite", null);
        }
    }

    @Test
    void checkSlaveDBResultFollowsTheConfigurationTable() throws Exception {
        pgWithReplica(() -> {
            runConfigSchema();
            // The scene and bill number identify the test's single config row, which is deleted
            // before each insert and again at the end.
            Object[] key = { "custom", "t_test_rw_split" };
            for (String mode : new String[] { "master_first", "slave_first" }) {
                DB.update(SYS, "delete from t_rw_split_config where fscenes = ? and fbillno = ?", key);
                DB.update(SYS, "insert into t_rw_split_config (fscenes, fbillno, frelease_config) values (?, ?, ?)",
                        new Object[] { key[0], key[1], mode });
                // The cached configuration is invalidated, so the next check reads the row just
                // written.
                RWManager.getInstance().invalidConfigCache();
                SlaveDBCheckResult result = RWManager.getInstance().getCheckSlaveDBResult(RWScenes.custom, "t_test_rw_split", "sys");
                // isSlaveFirst must be true only for slave_first; the mode doubles as the failure
                // message.
                assertEquals("slave_first".equals(mode), result.isSlaveFirst(), mode);
            }
            DB.update(SYS, "delete from t_rw_split_config where fscenes = ? and fbillno = ?", key);
            return null;
        });
    }

    @Test
    void selectUnderAnArchiveRouteReadsTheArchiveTables() throws Exception {
        pg(() -> {
            runConfigSchema();
            // t_test_arc holds the current row and t_test_arc__logic1 the archived copy. The
            // config row maps entity test_arc to that archive table under key
            // cur_database__logic1.
            DB.execute(SYS, "/*dialect*/drop table if exists t_test_arc, t_test_arc__logic1");
            DB.execute(SYS, "create table t_test_arc (fid bigint, fname varchar(20))");
            DB.execute(SYS, "create table t_test_arc__logic1 (fid bigint, fname varchar(20))");
            DB.update(SYS, "delete from t_db_archive_config where fentitynumber = ?", new Object[] { "test_arc" });
            DB.update(SYS, "insert into t_db_archive_config (fentitynumber, ftablename, farchivekey) values (?, ?, ?)",
                    new Object[] { "test_arc", "t_test_arc__logic1", "cur_database__logic1" });
            DB.update(SYS, "insert into t_test_arc (fid, fname) values (1, 'current')");
            DB.update(SYS, "insert into t_test_arc__logic1 (fid, fname) values (1, 'archived')");
            String select = "select a.fname from t_test_arc a where a.fid = ?";
            // While sys is mapped to that archive key, the select on t_test_arc reads the archived
            // row. An update is refused unless a WriteArchiveContext is open.
            try (ArchiveRoute route = ArchiveRoute.mapRoute("sys", "cur_database__logic1")) {
                assertEquals("archived", DB.query(SYS, select, new Object[] { 1L }, rs -> rs.next() ? rs.getString(1) : null));
                String update = "update t_test_arc set fname = ? where fid = ?";
                assertThrows(UnmodifiableArchiveDataException.class, () -> DB.update(SYS, update, new Object[] { "x", 1L }));
                try (WriteArchiveContext write = WriteArchiveContext.create("sys")) {
                    assertEquals(1, DB.update(SYS, update, new Object[] { "written", 1L }));
                }
            }
            assertEquals("written", DB.query(SYS, select, new Object[] { 1L }, rs -> rs.next() ? rs.getString(1) : null));
            return null;
        });
    }

    /** First of the class: no statement has set the engine up before. */
    @Test
    @Order(1)
    void shardingConfigIsLoadedAndAConfiguredTableIsShardedFromTheFirstCall() throws Exception {
        // Writes two sharding config rows on a1's sys database: test_sharded enabled and
        // test_unsharded with fenabled 0. a5's sys instance points at the same PostgreSQL
        // database, so the engine under a5 sees them.
        pg(() -> {
            runConfigSchema();
            DB.update(SYS, "delete from t_db_sharding_config where fentitynumber in (?, ?)",
                    new Object[] { "test_sharded", "test_unsharded" });
            DB.update(SYS, "insert into t_db_sharding_config (fentitynumber, ftablename, fismain, fenabled)"
                    + " values (?, ?, ?, ?), (?, ?, ?, ?)",
                    new Object[] { "test_sharded", "t_test_sharded", "1", "1", "test_unsharded", "t_test_unsharded", "1", "0" });
            return null;
        });
        a5WithXDB(() -> {
            // Even on the engine's first use, an enabled row makes its table sharded and a
            // disabled one does not.
            assertTrue(DB.isSharded("t_test_sharded"));
            assertFalse(DB.isSharded("t_test_unsharded"));
            return null;
        });
    }

    @Test
    void archiveRouteWithTheEngineOnReadsAndWritesTheArchiveDatabaseInTheTransaction() throws Exception {
        // arc1 is a5's MariaDB route. The same table is created on both databases, holding current
        // on sys and archived on arc1.
        DBRoute arc = DBRoute.of("arc1");
        String table = "t_test_arc_xdb";
        DBTestSupport.call("a5", () -> {
            runConfigSchema();
            for (DBRoute route : new DBRoute[] { SYS, arc }) {
                DB.execute(route, "/*dialect*/drop table if exists " + table);
                DB.execute(route, "create table " + table + " (fid bigint, fname varchar(20))");
                DB.update(route, "insert into " + table + " (fid, fname) values (?, ?)",
                        new Object[] { 1L, route == SYS ? "current" : "archived" });
            }
            // Entity test_arc_xdb maps the table to archive key arc1, the archive route's own
            // name.
            DB.update(SYS, "delete from t_db_archive_config where fentitynumber = ?", new Object[] { "test_arc_xdb" });
            DB.update(SYS, "insert into t_db_archive_config (fentitynumber, ftablename, farchivekey) values (?, ?, ?)",
                    new Object[] { "test_arc_xdb", table, "arc1" });
            return null;
        });
        String update = "update " + table + " set fname = ? where fid = ?";
        a5WithXDB(() -> {
            // Both scopes stay open for the whole block, so reads on sys go to arc1 and writes
            // there are allowed.
            try (ArchiveRoute route = ArchiveRoute.mapRoute("sys", "arc1");
                 WriteArchiveContext write = WriteArchiveContext.create("sys")) {
                assertEquals("archived", name(SYS, table));
                try (TXHandle tx = TX.required("test")) {
                    // Because the transaction is marked for rollback, the archived row must stay
                    // unchanged afterwards, which shows this update ran inside that transaction.
                    DB.update(SYS, update, new Object[] { "rolled back", 1L });
                    tx.markRollback();
                }
                assertEquals("archived", name(SYS, table));
                DB.update(SYS, update, new Object[] { "written", 1L });
            }
            // Once the scopes close, arc1 holds the committed update and sys still has its own row
            // untouched.
            assertEquals("written", name(arc, table));
            assertEquals("current", name(SYS, table));
            return null;
        });
    }

    @Test
    void aQueryThatFailsInATransactionWithTheEngineOnLeavesNoContextOnTheThread() throws Exception {
        a5WithXDB(() -> {
            try (TXHandle tx = TX.required("test")) {
                // The missing table makes the query fail inside the transaction. Afterwards no
                // ExtContext may be left on the thread.
                assertThrows(RuntimeException.class, () -> DB.queryDataSet("test", SYS, "select fid from t_test_missing"));
                assertNull(ExtContext.current());
                // Marked for rollback, so the transaction ends without a commit.
                tx.markRollback();
            }
            return null;
        });
    }
}
