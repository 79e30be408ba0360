/*
 * Checks on the local PostgreSQL that TX handles commit when closed, and roll back when marked or
 * when a statement inside them fails. It also checks that work under requiresNew and notSupported
 * stays after the outer transaction rolls back. Each test body runs inside pg, and createTable
 * rebuilds t_test_tx before every test so each one starts with no rows. Commit listeners added to
 * the open transaction write into a shared list, which shows which callbacks fired and in what
 * order.
 */
package kd.bos.db;

import static kd.bos.db.DBTestSupport.SYS;
import static kd.bos.db.DBTestSupport.pg;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/** Transactions through TX on the local PostgreSQL. */
class TXTest {

    @BeforeEach
    void createTable() throws Exception {
        pg(() -> {
            // Dropping first lets the create succeed when an earlier test or run left the table
            // behind.
            DB.execute(SYS, "/*dialect*/drop table if exists t_test_tx");
            return DB.execute(SYS, "create table t_test_tx (fid bigint not null, fname varchar(50))");
        });
    }

    private static List<String> names() {
        // Ordering by fid makes the list follow the ids given to insert, so it can be compared
        // with a fixed list.
        return DB.query(SYS, "select fname from t_test_tx order by fid", DBQueryWriteTest::names);
    }

    private static void insert(long id, String name) {
        DB.update(SYS, "insert into t_test_tx (fid, fname) values (?, ?)", new Object[] { id, name });
    }

    @Test
    void requiredCommitsAndMarkRollbackRollsBackWhileRequiresNewAndNotSupportedStay() throws Exception {
        List<String> heard = new ArrayList<>();
        pg(() -> {
            try (TXHandle h = TX.required("test")) {
                TX.addCommitListener(new CommitListener() {
                    @Override
                    public void onCommitted() {
                        heard.add("committed");
                    }

                    @Override
                    public void onEnded(boolean rollbacked) {
                        heard.add("ended " + rollbacked);
                    }
                });
                insert(1, "committed");
                // Inside the transaction, a write through SYS leaves "sys" as the written route
                // key.
                assertEquals("sys", DB.getWrittenRouteKey());
            }
            try (TXHandle h = TX.required("test")) {
                TX.addCommitListener(new CommitListener() {
                    @Override
                    public void onRollbacked() {
                        heard.add("rollbacked");
                    }
                });
                insert(2, "rolled back");
                // The requiresNew handle commits its own work when it closes, so row 3 survives
                // the rollback of the outer transaction.
                try (TXHandle inner = TX.requiresNew("test-new")) {
                    insert(3, "requiresNew");
                }
                try (TXHandle none = TX.notSupported("test-none")) {
                    insert(4, "notSupported");
                    // Row 2 is missing here because it is still uncommitted in the outer
                    // transaction, and this read is not part of that transaction.
                    assertEquals(Arrays.asList("committed", "requiresNew", "notSupported"), names());
                }
                // After markRollback, closing h rolls back instead of committing, so row 2 is
                // lost.
                h.markRollback();
            }
            assertFalse(TX.inTX());
            assertEquals(Arrays.asList("committed", "requiresNew", "notSupported"), names());
            return null;
        });
        // The first transaction's listener reports committed and then ended with false. The second
        // listener only overrides onRollbacked, so it adds just one entry.
        assertEquals(Arrays.asList("committed", "ended false", "rollbacked"), heard);
    }

    @Test
    void aFailedStatementRollsBackItsTransaction() throws Exception {
        pg(() -> {
            assertThrows(RuntimeException.class, () -> {
                try (TXHandle h = TX.required("test")) {
                    insert(1, "lost");
                    // t_test_missing does not exist, so this throws. Leaving the block closes h,
                    // which rolls back row 1.
                    DB.update(SYS, "insert into t_test_missing (fid) values (?)", new Object[] { 1L });
                }
            });
            assertTrue(names().isEmpty());
            // After the rollback no written route key remains.
            assertNull(DB.getWrittenRouteKey());
            return null;
        });
    }
}
