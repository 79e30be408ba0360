/*
 * Checks that the running data source picks up a new password when the config center changes it
 * for an account whose only sys instance is read-only. The account replicas is appended to the
 * shared account list and removed in finally. The test waits past the watch's start delay, then
 * polls for up to 5 s until the new password shows.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.datasource.DataSourceInfo;
import kd.bos.util.ConfigurationUtil;

/** The password watch of the config-center form; it starts 10 s after the data sources, once per JVM. */
class PasswordWatchTest {

    static {
        // A route of read-only instances only is refused while the replication check is on; the check is read once.
        System.setProperty("db.datasource.enableReplicationCheck", "false");
    }

    /**
     * A null argument restores DBTestSupport's account list. Otherwise the instance becomes
     * account replicas, with read splitting, inserted before the list's closing bracket.
     */
    private static void setAccount(String instance) {
        String data = DBTestSupport.ACCOUNTS;
        ConfigurationUtil.setProperty("mc.tenant.t1.data", instance == null ? data
                : data.substring(0, data.length() - 1) + "," + DBTestSupport.account("replicas", true, instance) + "]");
    }

    @Test
    void aChangedPasswordReachesTheRunningPoolsOfARouteOfReadOnlyInstancesOnly() throws Exception {
        String replica = DBTestSupport.instance("sys", "1", "5432", "public", "root", true, 1);
        // Each call opens the replicas sys data source with true and returns the password its
        // config holds, closing the info afterwards.
        Callable<String> password = () -> DBTestSupport.call("replicas", () -> {
            try (DataSourceInfo info = DataSourceFactory.getDataSource("t1", "sys", "replicas", true)) {
                return info.getDBConfig().getPassword();
            }
        });
        setAccount(replica);
        try {
            assertEquals("", password.call());
            // Waits past the 10 s start delay, so the watch is running before the password
            // changes.
            Thread.sleep(11000);
            setAccount(replica.replace("\"dbpassword\":\"\"", "\"dbpassword\":\"t_test_pwd\""));
            String changed = "";
            // Polls every 100 ms until a non-empty password appears or 5 s pass.
            for (long deadline = System.currentTimeMillis() + 5000; changed.isEmpty() && System.currentTimeMillis() < deadline;) {
                Thread.sleep(100);
                changed = password.call();
            }
            assertEquals("t_test_pwd", changed);
        } finally {
            setAccount(null);
        }
    }
}
