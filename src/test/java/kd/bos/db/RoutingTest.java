package kd.bos.db;

import static kd.bos.db.DBTestSupport.SYS;
import static kd.bos.db.DBTestSupport.pg;
import static kd.bos.db.DBTestSupport.pgWithReplica;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.archive.UnmodifiableArchiveDataException;
import kd.bos.db.archive.WriteArchiveContext;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.datasource.DataSourceInfo;
import kd.bos.db.splittingread.RWManager;
import kd.bos.db.splittingread.RWScenes;
import kd.bos.db.splittingread.SlaveDBCheckResult;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.exception.KDException;
import kd.bos.util.ConfigurationUtil;

/** Data sources of an account given in the config-center form, read/write split and archive routing. */
class RoutingTest {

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

    @Test
    void dataSourceOfAnAccountGivesWorkingConnections() throws Exception {
        pg(() -> {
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
    void anAccountAddedThroughTheConfigCenterIsServed() throws Exception {
        String data = DBTestSupport.ACCOUNTS;
        ConfigurationUtil.setProperty("mc.tenant.t1.data", data.substring(0, data.length() - 1) + ","
                + DBTestSupport.account("a4", false, DBTestSupport.instance("sys", "1", "5432", "public", "root", false, 1)) + "]");
        try {
            assertEquals("root", DBTestSupport.call("a4", RoutingTest::currentUser));
        } finally {
            ConfigurationUtil.setProperty("mc.tenant.t1.data", data);
        }
    }

    @Test
    void anAccountOrTenantRemovedThroughTheConfigCenterIsRefused() throws Exception {
        String ids = ConfigurationUtil.getString("mc.tenant.ids");
        String a = DBTestSupport.account("i11a", false, DBTestSupport.instance("sys", "1", "5432", "public", "root", false, 1));
        String b = DBTestSupport.account("i11b", false, DBTestSupport.instance("sys", "1", "5432", "public", "postgres", false, 1));
        ConfigurationUtil.setProperty("mc.tenant.ti11.data", "[" + a + "," + b + "]");
        ConfigurationUtil.setProperty("mc.tenant.ids", ids.replace("]", ",{\"tenantid\":\"ti11\",\"tenantnumber\":\"ti11\"}]"));
        try {
            assertEquals("postgres", DBTestSupport.call("ti11", "i11b", RoutingTest::currentUser));
            ConfigurationUtil.setProperty("mc.tenant.ti11.data", "[" + a + "]");
            assertThrows(KDException.class, () -> DBTestSupport.call("ti11", "i11b", RoutingTest::currentUser));
            assertEquals("root", DBTestSupport.call("ti11", "i11a", RoutingTest::currentUser));
            ConfigurationUtil.setProperty("mc.tenant.ids", ids);
            assertThrows(KDException.class, () -> DBTestSupport.call("ti11", "i11a", RoutingTest::currentUser));
        } finally {
            ConfigurationUtil.setProperty("mc.tenant.ids", ids);
            ConfigurationUtil.setProperty("mc.tenant.ti11.data", null);
        }
    }

    @Test
    void threadReadIsServedByTheReadOnlyInstance() throws Exception {
        ConfigurationUtil.setProperty("db.splittingread.enable", "true");
        try {
            pgWithReplica(() -> {
                assertEquals("postgres", currentUser());
                try (ThreadReadWriteContext read = DB.beginThreadRead("test")) {
                    assertEquals("root", currentUser());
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
    void checkSlaveDBResultFollowsTheConfigurationTable() throws Exception {
        pgWithReplica(() -> {
            runConfigSchema();
            Object[] key = { "custom", "t_test_i11_rw" };
            for (String mode : new String[] { "master_first", "slave_first" }) {
                DB.update(SYS, "delete from t_rw_split_config where fscenes = ? and fbillno = ?", key);
                DB.update(SYS, "insert into t_rw_split_config (fscenes, fbillno, frelease_config) values (?, ?, ?)",
                        new Object[] { key[0], key[1], mode });
                RWManager.getInstance().invalidConfigCache();
                SlaveDBCheckResult result = RWManager.getInstance().getCheckSlaveDBResult(RWScenes.custom, "t_test_i11_rw", "sys");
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
            DB.execute(SYS, "/*dialect*/drop table if exists t_test_arc, t_test_arc__logic1");
            DB.execute(SYS, "create table t_test_arc (fid bigint, fname varchar(20))");
            DB.execute(SYS, "create table t_test_arc__logic1 (fid bigint, fname varchar(20))");
            DB.update(SYS, "delete from t_db_archive_config where fentitynumber = ?", new Object[] { "test_arc" });
            DB.update(SYS, "insert into t_db_archive_config (fentitynumber, ftablename, farchivekey) values (?, ?, ?)",
                    new Object[] { "test_arc", "t_test_arc__logic1", "cur_database__logic1" });
            DB.update(SYS, "insert into t_test_arc (fid, fname) values (1, 'current')");
            DB.update(SYS, "insert into t_test_arc__logic1 (fid, fname) values (1, 'archived')");
            String select = "select a.fname from t_test_arc a where a.fid = ?";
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
}
