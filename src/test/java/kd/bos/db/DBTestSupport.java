package kd.bos.db;

import java.util.concurrent.Callable;

import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.ConfigurationUtil;

/**
 * Plays the host's part for the tests: tenant t1 with account a1 (route sys on the local PostgreSQL) and account
 * a2 (route sys on the local MariaDB), account a3 (PostgreSQL with a read-only instance), account a5 (sys on PostgreSQL,
 * its archive route arc1 on MariaDB), given in the config-center form; work runs as a managed thread of the
 * platform with the account's request context.
 */
public final class DBTestSupport {

    public static final DBRoute SYS = DBRoute.of("sys");

    /** The accounts of tenant t1, as the config center holds them. */
    static final String ACCOUNTS = "["
            + account("a1", false, instance("sys", "1", "5432", "public", "postgres", false, 1))
            + "," + account("a2", false, instance("sys", "2", "3306", "test", "root", false, 1))
            + "," + account("a3", true, instance("sys", "1", "5432", "public", "postgres", false, 0),
                    instance("sys", "1", "5432", "public", "root", true, 1))
            + "," + account("a5", false, instance("sys", "1", "5432", "public", "postgres", false, 1),
                    instance("arc1", "2", "3306", "test", "root", false, 1)) + "]";

    static {
        System.setProperty("mc.type", "ZK");
        ConfigurationUtil.setProperty("mc.tenant.ids", "[{\"tenantid\":\"t1\",\"tenantnumber\":\"t1\"}]");
        ConfigurationUtil.setProperty("mc.tenant.t1.data", ACCOUNTS);
    }

    private DBTestSupport() {
    }

    static String account(String id, boolean splittingRead, String... instances) {
        return "{\"datacenterid\":\"" + id + "\",\"datacenternumber\":\"" + id + "\",\"dbreadonly\":" + splittingRead + ",\"instancelist\":["
                + String.join(",", instances) + "]}";
    }

    static String instance(String routeKey, String dbType, String port, String schema, String user, boolean readOnly,
            int loadFactor) {
        return "{\"routekey\":\"" + routeKey + "\",\"dbtype\":\"" + dbType + "\",\"dbip\":\"127.0.0.1\",\"dbport\":\""
                + port + "\",\"dbinsatnce\":\"test\",\"dbschema\":\"" + schema + "\",\"dbuser\":\"" + user
                + "\",\"dbpassword\":\"\",\"readonly\":\"" + readOnly + "\",\"loadfactor\":" + loadFactor
                + ("2".equals(dbType) ? ",\"defaultproperties\":\"sessionVariables=tx_isolation='READ-COMMITTED'\"" : "") + "}";
    }

    /** Runs the work on this thread as account a1 (PostgreSQL). */
    public static <T> T pg(Callable<T> work) throws Exception {
        return call("a1", work);
    }

    /** Runs the work on this thread as account a3 (PostgreSQL as user postgres, its read-only instance as root). */
    public static <T> T pgWithReplica(Callable<T> work) throws Exception {
        return call("a3", work);
    }

    /** Runs the work on this thread as account a2 (MariaDB). */
    public static <T> T maria(Callable<T> work) throws Exception {
        return call("a2", work);
    }

    static <T> T call(String accountId, Callable<T> work) throws Exception {
        return call("t1", accountId, work);
    }

    static <T> T call(String tenantId, String accountId, Callable<T> work) throws Exception {
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        ThreadLifeCycleManager.wrapRunnable(() -> {
            try (AutoCloseable rc = new RequestContextInfo(tenantId, accountId).setupThreadRequestContext()) {
                result[0] = work.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        }).run();
        if (failure[0] != null) {
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }
}
