/*
 * Covers the DB facade's read and write calls on account a1's PostgreSQL: plain and parameterized
 * queries, a query timeout, DataSet reads with connection release, updates, refusal of an empty
 * batch, prepared batches and statements, and SqlBuilder with a long IN list. createTable rebuilds
 * t_test_qw before every test, with fid 1 to 5 named n1 to n5. names is also used by
 * DBExtractQueryTest to collect the first column of every row.
 */
package kd.bos.db;

import static kd.bos.db.DBTestSupport.SYS;
import static kd.bos.db.DBTestSupport.pg;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.xdb.QueryTimeout;

/** The DB facade's query and write jobs, and their SqlBuilder forms, on the local PostgreSQL. */
class DBQueryWriteTest {

    /**
     * Runs before each test, so every test starts from the same five rows whatever an earlier test
     * updated or deleted.
     */
    @BeforeEach
    void createTable() throws Exception {
        pg(() -> {
            DB.execute(SYS, "/*dialect*/drop table if exists t_test_qw");
            DB.execute(SYS, "create table t_test_qw (fid bigint not null, fname varchar(50), primary key (fid))");
            List<Object[]> rows = new ArrayList<>();
            for (long i = 1; i <= 5; i++) {
                rows.add(new Object[] { i, "n" + i });
            }
            // Returned only because the Callable needs a value; the result of the batch is not
            // checked here.
            return DB.executeBatch(SYS, "insert into t_test_qw (fid, fname) values (?, ?)", rows);
        });
    }

    /**
     * Reads until next returns false, so the ResultSet is consumed to its end. Closing it stays
     * with the caller.
     */
    static List<String> names(ResultSet rs) throws SQLException {
        List<String> names = new ArrayList<>();
        while (rs.next()) {
            names.add(rs.getString(1));
        }
        return names;
    }

    @Test
    void queryReadsRowsWithAndWithoutParameters() throws Exception {
        pg(() -> {
            // The reader maps an empty result to -1, so a missing row cannot be mistaken for a
            // real count.
            assertEquals(5, (int) DB.query(SYS, "select count(*) from t_test_qw", rs -> rs.next() ? rs.getInt(1) : -1));
            assertEquals(Arrays.asList("n2", "n4"), DB.query(SYS, "select fname from t_test_qw where fid in (?, ?) order by fid",
                    new Object[] { 2L, 4L }, DBQueryWriteTest::names));
            assertEquals(Arrays.asList("n5"), DB.queryAlone(() -> DB.query(SYS, "select fname from t_test_qw where fid = ?",
                    new Object[] { 5L }, DBQueryWriteTest::names)));
            // pg_sleep(5) would take five seconds. The one-second timeout, scoped to the try
            // block, must cancel it, so the whole step has to finish within four seconds.
            long start = System.currentTimeMillis();
            try (QueryTimeout timeout = DB.timeout(1)) {
                assertThrows(RuntimeException.class, () -> DB.query(SYS, "/*dialect*/select pg_sleep(5)", rs -> null));
            }
            assertTrue(System.currentTimeMillis() - start < 4000, "the statement is cancelled at its timeout");
            // A null route is rejected with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> DB.query(null, "select 1", rs -> null));
            return null;
        });
    }

    @Test
    void queryDataSetReadsRowsAndReleasesTheConnectionOnClose() throws Exception {
        pg(() -> {
            List<String> read = new ArrayList<>();
            // fid > 2 leaves rows 3 to 5. Each row is read once by index and once by column name.
            try (DataSet ds = DB.queryDataSet("test", SYS, "select fid, fname from t_test_qw where fid > ? order by fid",
                    new Object[] { 2L })) {
                for (Row row : ds) {
                    read.add(row.getLong(0) + "=" + row.get("fname"));
                }
            }
            assertEquals(Arrays.asList("3=n3", "4=n4", "5=n5"), read);
            // The DataSet's connection ended its read: no other session still holds a lock on the table.
            assertEquals(0, (int) DB.query(SYS, "/*dialect*/select count(*) from pg_locks l join pg_class c on l.relation = c.oid"
                    + " where c.relname = 't_test_qw' and l.pid <> pg_backend_pid()", rs -> rs.next() ? rs.getInt(1) : -1));
            return null;
        });
    }

    @Test
    void writeJobsChangeRowsAndAnEmptyBatchIsRefused() throws Exception {
        pg(() -> {
            // fid <= 2 matches two rows, so the update count is 2 and rows 1 and 2 become u.
            assertEquals(2, DB.update(SYS, "update t_test_qw set fname = ? where fid <= ?", new Object[] { "u", 2L }));
            // Removing row 5 leaves four rows for the final read.
            DB.execute(SYS, "delete from t_test_qw where fid = ?", new Object[] { 5L });
            assertThrows(IllegalArgumentException.class,
                    () -> DB.executeBatch(SYS, "insert into t_test_qw (fid) values (?)", new ArrayList<>()));
            // The first row's parameters are set as an array and the second's one by one with
            // zero-based indexes. Each addBatch queues one row and each update touches one row,
            // hence {1, 1}.
            try (PreparedBatch batch = DB.prepareBatch(SYS, "update t_test_qw set fname = ? where fid = ?")) {
                batch.setParams(new Object[] { "b", 3L });
                batch.addBatch();
                batch.setParam(0, "b");
                batch.setParam(1, 4L);
                batch.addBatch();
                assertArrayEquals(new int[] { 1, 1 }, batch.executeBatch());
            }
            try (PreparedStatement ps = DB.prepareStatement(SYS, "select fname from t_test_qw order by fid")) {
                try (ResultSet rs = ps.executeQuery()) {
                    // Rows 1 and 2 come from the update and rows 3 and 4 from the batch; row 5 was
                    // deleted.
                    assertEquals(Arrays.asList("u", "u", "b", "b"), names(rs));
                }
            }
            return null;
        });
    }

    @Test
    void sqlBuilderFormsWithAnInListThroughATempTable() throws Exception {
        pg(() -> {
            List<Object[]> rows = new ArrayList<>();
            // Rows 6 to 1500 join the five from createTable, giving 1500 rows.
            for (long i = 6; i <= 1500; i++) {
                rows.add(new Object[] { i, "n" + i });
            }
            DB.executeBatch(SYS, "insert into t_test_qw (fid, fname) values (?, ?)", rows);
            List<Object> even = new ArrayList<>();
            // The even ids from 2 to 1500 number 750. This is the long IN list the SqlBuilder
            // forms are tested with.
            for (long i = 2; i <= 1500; i += 2) {
                even.add(i);
            }
            SqlBuilder count = new SqlBuilder();
            count.append("select count(*) from t_test_qw where ");
            count.appendIn("fid", even);
            // 750 of the 1500 rows have an even fid.
            assertEquals(750, (int) DB.query(SYS, count, rs -> rs.next() ? rs.getInt(1) : -1));

            SqlBuilder update = new SqlBuilder();
            // The second argument binds the leading ? to even, ahead of the values the IN list
            // adds.
            update.append("update t_test_qw set fname = ? where ", "even");
            update.appendIn("fid", even);
            assertEquals(750, DB.update(SYS, update));

            SqlBuilder execute = new SqlBuilder();
            // Deletes every row above 3, leaving fids 1, 2 and 3.
            execute.append("delete from t_test_qw where fid > ?", 3L);
            DB.execute(SYS, execute);

            SqlBuilder select = new SqlBuilder();
            select.append("select fname from t_test_qw where ");
            select.appendIn("fid", new Object[] { 1L, 2L, 3L });
            select.append("");
            select.append(" order by fid");
            List<Object> read = new ArrayList<>();
            try (DataSet ds = DB.queryDataSet("test", SYS, select)) {
                ds.forEach(row -> read.add(row.get(0)));
            }
            // Row 2 is even, so it was renamed; rows 1 and 3 keep n1 and n3.
            assertEquals(Arrays.asList("n1", "even", "n3"), read);
            assertEquals(3, (int) DB.query(SYS, "select count(*) from t_test_qw", rs -> rs.next() ? rs.getInt(1) : -1));
            return null;
        });
    }
}
