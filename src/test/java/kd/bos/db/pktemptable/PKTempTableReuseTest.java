/*
 * Checks that, with db.temptable.reuse on, a long-key temp table that held rows and was then
 * closed is later handed out again with no rows in it. The property is set before the tests and
 * cleared after them.
 */
package kd.bos.db.pktemptable;

import static kd.bos.db.DBTestSupport.SYS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBTestSupport;

/** Reuse of closed temp tables; db.temptable.reuse is read once per JVM, and each test class has its own. */
class PKTempTableReuseTest {

    @BeforeAll
    static void reuseOn() {
        System.setProperty("db.temptable.reuse", "true");
    }

    @AfterAll
    static void reuseOff() {
        System.clearProperty("db.temptable.reuse");
    }

    @Test
    void closedTableIsEmptiedAndHandedOutAgain() throws Exception {
        DBTestSupport.pg(() -> {
            String name;
            try (PKTempTable table = PKTempTables.createPKLong(SYS)) {
                name = table.getName();
                table.insert(Arrays.asList(1L, 2L));
            }
            int rows = -1;
            // Keeps creating and closing tables, every 50 ms for up to 10 s, until one comes back
            // with the first table's name. rows then holds that table's row count, which ends the
            // loop.
            for (long deadline = System.currentTimeMillis() + 10000; rows < 0 && System.currentTimeMillis() < deadline;) {
                try (PKTempTable table = PKTempTables.createPKLong(SYS)) {
                    if (table.getName().equals(name)) {
                        rows = DB.query(SYS, "select count(*) from " + name, rs -> rs.next() ? rs.getInt(1) : -1);
                    }
                }
                Thread.sleep(50);
            }
            // If the name never came back, rows is still -1 and this assertion fails.
            assertEquals(0, rows, "the closed table is handed out again, emptied");
            return null;
        });
    }
}
