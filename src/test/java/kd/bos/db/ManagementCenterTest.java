/*
 * Checks that tenant t1's accounts can be loaded from two other management-center forms. The first
 * is a database holding mc_tenant, mc_account and mc_dbinstance rows. The second is an HTTP stub
 * server that requires a token login. Each case switches the form through system properties inside
 * with, which clears AccountUtils' account cache before and after, so no case is answered from
 * accounts cached under another form. A last case checks that accounts with the same number are
 * equal whatever their names.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.mc.stub.MCServerStub;

/** Accounts of tenant t1 from the management center's database and from its HTTP API with token login. */
class ManagementCenterTest {

    /** Read here so that DBTestSupport's set-up (mc.type=ZK) has run before a test switches the form. */
    private static final DBRoute SYS = DBTestSupport.SYS;

    /** Runs the work with the system properties set and the account caches cleared, then restores both. */
    private static void with(Map<String, String> props, Callable<?> work) throws Exception {
        // System.setProperty returns the earlier value, or null if there was none, so old records
        // exactly what to restore.
        Map<String, String> old = new HashMap<>();
        props.forEach((key, value) -> old.put(key, System.setProperty(key, value)));
        // Cleared so lookups inside work load accounts through the newly set form, not from
        // accounts cached under the previous one.
        AccountUtils.clearAccountCache();
        try {
            work.call();
        } finally {
            old.forEach((key, value) -> {
                // A key that was unset before is cleared again, since System.setProperty rejects a
                // null value.
                if (value == null) {
                    System.clearProperty(key);
                } else {
                    System.setProperty(key, value);
                }
            });
            // Cleared again after restoring, so later tests do not see accounts loaded through
            // this form.
            AccountUtils.clearAccountCache();
        }
    }

    /**
     * Binds the values in order to JDBC's 1-based parameter indexes, so the first value fills the
     * first ?.
     */
    private static void insert(Connection con, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    @Test
    void accountsFromTheManagementCenterDatabase() throws Exception {
        String url = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres";
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
            // The schema is dropped with cascade and recreated, so each run starts from empty
            // management-center tables.
            st.execute("drop schema if exists t_test_mc cascade");
            st.execute("create schema t_test_mc");
            // The search path makes the unqualified table names in the schema script and in the
            // inserts land in t_test_mc.
            st.execute("set search_path to t_test_mc");
            String schema = new String(Files.readAllBytes(Paths.get("stubs/mc/mc-schema.sql")), StandardCharsets.UTF_8);
            // Comment lines are stripped before splitting on semicolons, so a semicolon inside a
            // comment cannot cut a statement. Blank pieces, such as the one after the last
            // semicolon, are skipped.
            for (String ddl : schema.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!ddl.trim().isEmpty()) {
                    st.execute(ddl);
                }
            }
            insert(con, "insert into mc_tenant (tenantid, tenantnumber) values (?, ?)", "t1", "t1");
            // Account mcdb gets eid 4711, which getAccountByEid looks up below, and has read
            // splitting switched on.
            insert(con, "insert into mc_account (datacenterid, tenantnumber, eid, dbreadonly, dcdomain) values (?, ?, ?, ?, ?)",
                    "mcdb", "t1", "4711", true, "mc.example");
            // The instance is flagged as a cluster with its own url. Its default properties set an
            // application name, which the query below reads back to prove the properties reached
            // the connection.
            insert(con, "insert into mc_dbinstance (datacenterid, routekey, readonly, dbtype, dbip, dbport, dbinstance, dbschema,"
                    + " dbuser, dbpassword, loadfactor, iscluster, dburl, defaultproperties) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    "mcdb", "sys", "0", "1", "127.0.0.1", 5432, "test", "public", "postgres", "", 1, true, "127.0.0.1:5432",
                    "ApplicationName=t_test_mcdb");
        }
        Map<String, String> props = new HashMap<>();
        props.put("mc.type", "DB");
        props.put("mcdbdriver_ksql", "org.postgresql.Driver");
        // currentSchema points the management-center reader at the schema built above.
        props.put("mcdburl_ksql", url + "&currentSchema=t_test_mc");
        with(props, () -> {
            Account account = AccountUtils.getAccountByEid("4711");
            DBInstance instance = account.getDBInstanceList().get(0);
            // Account id, doc domain, read splitting and the cluster url are joined into one
            // string, so a single assert checks all four.
            assertEquals("mcdb mc.example true 127.0.0.1:5432", account.getAccountId() + " " + account.getDocDomain() + " "
                    + account.isSplittingRead() + " " + (instance.isCluster() ? instance.getClusterDbUrl() : null));
            // Runs as account mcdb, so the query goes through the data source built from the
            // database form.
            return DBTestSupport.call("mcdb", () -> {
                assertEquals("t_test_mcdb", DB.query(SYS, "/*dialect*/select current_setting('application_name')",
                        rs -> rs.next() ? rs.getString(1) : null));
                return null;
            });
        });
    }

    @Test
    void accountsFromTheManagementCenterApiWithTokenLogin() throws Exception {
        // The data file given to the stub describes tenant t1 with one account, mcapi (eid 4712),
        // whose sys instance logs in as root.
        Properties data = new Properties();
        data.setProperty("mc.tenant.ids", "[{\"tenantid\":\"t1\",\"tenantnumber\":\"t1\"}]");
        data.setProperty("mc.tenant.t1.data", "[{\"datacenterid\":\"mcapi\",\"eid\":\"4712\",\"instancelist\":["
                + DBTestSupport.instance("sys", "1", "5432", "public", "root", false, 1) + "]}]");
        // The stub is given this login pair, and the client gets the same pair below as system
        // properties.
        data.setProperty("mc_auth_login_appId", "t_test_mc_app");
        data.setProperty("mc_auth_login_appVal", "t_test_mc_secret");
        File file = File.createTempFile("t_test_mc", ".properties");
        int port;
        // Binding port 0 picks a free port. The socket closes at the end of the try block, so the
        // stub can then bind that port.
        try (OutputStream out = new FileOutputStream(file); ServerSocket free = new ServerSocket(0)) {
            data.store(out, null);
            port = free.getLocalPort();
        }
        // Starts the stub on that port with the data file.
        MCServerStub.main(new String[] { String.valueOf(port), file.getPath() });
        Map<String, String> props = new HashMap<>();
        props.put("mc.type", "API");
        props.put("mc.server.url", "http://127.0.0.1:" + port);
        props.put("mc_auth_login_appId", "t_test_mc_app");
        props.put("mc_auth_login_appVal", "t_test_mc_secret");
        try {
            with(props, () -> {
                assertEquals("mcapi", AccountUtils.getAccountByEid("4712").getAccountId());
                // current_user root shows the connection came from the instance read through the
                // API.
                assertEquals("root", DBTestSupport.call("mcapi", () -> DB.query(SYS, "/*dialect*/select current_user",
                        rs -> rs.next() ? rs.getString(1) : null)));
                // A direct call to the accounts endpoint, with tenantid sent as a form field, must
                // return a one-element list.
                Object formPosted = MCApiUtil.getMCAPIInfo("/api/accounts.do", false, new HashMap<>(),
                        Collections.singletonMap("tenantid", "t1"));
                assertTrue(formPosted instanceof List && ((List<?>) formPosted).size() == 1);
                return null;
            });
        } finally {
            // The temporary data file is removed even when an assert fails.
            file.delete();
        }
    }

    private static Account account(String number, String name) {
        Account account = new Account();
        account.setAccountNumber(number);
        account.setAccountName(name);
        return account;
    }

    @Test
    void accountsOfOneNumberAreOneKeyWhateverTheirNames() {
        // Two accounts with number n1 but different names collapse into one set entry, so equals
        // and hashCode follow the number.
        assertEquals(1, new HashSet<>(Arrays.asList(account("n1", "first"), account("n1", "second"))).size());
    }
}
