/*
 * Tests primary-key temp tables on the local PostgreSQL and MariaDB through four routes: the
 * PKTempTables factory, the core service's versioned inserts and clear, the older PKTempTableUtil
 * calls with string keys, and the older PKTempTableFactory. Account lets a test body run under
 * either DBTestSupport.pg or DBTestSupport.maria, so roundTrip and the string-key test repeat the
 * same steps on both databases. A closed table may be cleared or dropped in the background, so
 * roundTrip polls clearedOrDropped until it holds or 10 s pass.
 */
package kd.bos.db.pktemptable;

import static kd.bos.db.DBTestSupport.SYS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBTestSupport;
import kd.bos.db.SqlBuilder;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.pktemptable.service.PKTempTableCoreService;
import kd.bos.db.pktemptable.service.PKTempTableServiceFactory;
import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.db.temptable.pk.table.PKTempTableFactory;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationUtil;

/** Primary-key temp tables on the local PostgreSQL and MariaDB. */
class PKTempTablesTest {

    @Test
    void longTableOnPostgreSql() throws Exception {
        roundTrip(DBTestSupport::pg);
    }

    @Test
    void longTableOnMariaDb() throws Exception {
        roundTrip(DBTestSupport::maria);
    }

    /** appendIn past the threshold fills a temp table outside the transaction; a snapshot taken before must see it. */
    @Test
    void largeInInsideTransactionThatHasReadOnMariaDb() throws Exception {
        DBTestSupport.maria(() -> {
            DB.execute(SYS, "/*dialect*/drop table if exists t_test_in");
            DB.execute(SYS, "create table t_test_in (fid bigint not null)");
            List<Object[]> rows = new ArrayList<>();
            List<Object> ids = new ArrayList<>();
            // The 1500 ids form the large IN list the method comment describes, and every id
            // matches a row, so each count must be 1500.
            for (long i = 1; i <= 1500; i++) {
                rows.add(new Object[] { i });
                ids.add(i);
            }
            DB.executeBatch(SYS, "insert into t_test_in (fid) values (?)", rows);
            // Wrapped in a Callable so the same IN query can run once outside and once inside the
            // transaction.
            Callable<Integer> in = () -> DB.query(SYS,
                    new SqlBuilder().append("select count(*) from t_test_in where ").appendIn("fid", ids),
                    rs -> rs.next() ? rs.getInt(1) : -1);
            assertEquals(1500, (int) in.call());
            try (TXHandle tx = TX.required("t_test_in")) {
                // This plain read comes first so the transaction has already read before the IN
                // query fills its temp table. The next assertion checks that all 1500 ids are
                // still found.
                assertEquals(1500, count("select count(*) from t_test_in"));
                assertEquals(1500, (int) in.call());
            }
            return null;
        });
    }

    @Test
    void clearingAVersionDeletesTheRowsOfThatVersionOnly() throws Exception {
        DBTestSupport.pg(() -> {
            // Takes a table directly from the core service. The cast throws if the service for SYS
            // is of another type.
            InnerPKTempTable table = ((PKTempTableCoreService) PKTempTableServiceFactory.getService(SYS))
                    .getTableImmediate(PKTempTableType.LONG);
            try {
                // Version 0 gets ids 1 and 2, and version 1 gets id 3. clear(1) must remove only
                // id 3, leaving 2 rows.
                table.insert(Arrays.asList(1L, 2L), 0);
                table.insert(Arrays.asList(3L), 1);
                table.clear(1);
                assertEquals(2, count("select count(*) from " + table.getName()));
            } finally {
                table.close();
            }
            return null;
        });
    }

    @Test
    void olderApiKeepsStringKeys() throws Exception {
        // Each Account runs the same body, first on PostgreSQL and then on MariaDB.
        for (Account account : new Account[] { DBTestSupport::pg, DBTestSupport::maria }) {
            account.run(() -> {
                // The type name is written in full because this package has its own
                // PKTempTableType.
                String name = PKTempTableUtil.genPKTableName(kd.bos.db.temptable.pk.table.PKTempTableType.PK_STRING);
                PKTempTableUtil.createPKTable(SYS, kd.bos.db.temptable.pk.table.PKTempTableType.PK_STRING, name);
                try {
                    // The keys hold a backslash, a backslash before N, a tab and a newline.
                    // Comparing the stored set with these keys shows each one came back unchanged.
                    List<String> keys = Arrays.asList("back\\slash", "x\\Ny", "a\tb", "c\nd");
                    PKTempTableUtil.insertPKs(SYS, name, keys);
                    // An empty list must not throw, and the set comparison below shows it added no
                    // rows.
                    PKTempTableUtil.insertPKs(SYS, name, Collections.emptyList());
                    Set<String> stored = DB.query(SYS, "select fid from " + name, rs -> {
                        Set<String> values = new HashSet<>();
                        while (rs.next()) {
                            values.add(rs.getString(1));
                        }
                        return values;
                    });
                    assertEquals(new HashSet<>(keys), stored);
                    for (String key : keys) {
                        assertTrue(PKTempTableUtil.existsPK(SYS, name, key), key);
                    }
                } finally {
                    // The table made through the older API is dropped here, even when a check
                    // fails.
                    PKTempTableUtil.dropPKTable(name, SYS);
                }
                return null;
            });
        }
    }

    @Test
    void olderFactoryWithTheNewVersionOffHandsOutRegisteredTables() throws Exception {
        // The property is switched off only for this test and set back to null in finally, so it
        // does not stay off for later tests.
        ConfigurationUtil.setProperty("db.temptable.new_version", "false");
        try {
            DBTestSupport.pg(() -> {
                try (PKTempTable table = PKTempTableFactory.createPKLong(SYS)) {
                    table.insert(Arrays.asList(1L, 2L));
                    assertEquals(2, count("select count(*) from " + table.getName()));
                    // The table that was handed out must appear among the tables registered for
                    // this instance id.
                    assertTrue(PKTempTableRegistry.get().getRegistPKTempTables(Instance.getInstanceId()).stream()
                            .anyMatch(registered -> registered.getTableName().equals(table.getName())));
                }
                return null;
            });
        } finally {
            ConfigurationUtil.setProperty("db.temptable.new_version", null);
        }
    }

    private static int count(String sql) {
        // count(*) always yields one row, so -1 would only show that the result had no row.
        return DB.query(SYS, sql, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    /** The table may be dropped in the background at any moment, also between two statements. */
    private static boolean clearedOrDropped(String name) {
        try {
            // A count of 0 means the table was cleared. A failing query may mean the table was
            // dropped meanwhile, so existence is checked instead. A table that still exists after
            // a failure gives false, and the caller polls again.
            return count("select count(*) from " + name) == 0;
        } catch (RuntimeException e) {
            return !DB.exitsTable(SYS, name);
        }
    }

    private interface Account {
        Object run(Callable<Object> work) throws Exception;
    }

    private static void roundTrip(Account account) throws Exception {
        account.run(() -> {
            DB.execute(SYS, "/*dialect*/drop table if exists t_test_pk");
            DB.execute(SYS, "create table t_test_pk (fid bigint not null)");
            List<Object[]> rows = new ArrayList<>();
            for (long i = 1; i <= 10; i++) {
                rows.add(new Object[] { i });
            }
            DB.executeBatch(SYS, "insert into t_test_pk (fid) values (?)", rows);
            String name;
            try (PKTempTable table = PKTempTables.createPKLong(SYS)) {
                name = table.getName();
                table.insert(Arrays.asList(2L, 4L, 6L, 99L));
                // t_test_pk holds ids 1 to 10, so of 2, 4, 6 and 99 only the first three match.
                assertEquals(3, count("select count(*) from t_test_pk where fid in (select fid from " + name + ")"));
            }
            long deadline = System.currentTimeMillis() + 10000;
            // Polls every 100 ms for up to 10 s, because the closed table may be cleared or
            // dropped in the background.
            while (!clearedOrDropped(name) && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertTrue(clearedOrDropped(name), "closing the temp table clears or drops it");
            return null;
        });
    }
}
