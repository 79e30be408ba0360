/*
 * Exercises the DB facade's metadata lookups on a table created on account a1's PostgreSQL, route
 * comparisons under account a5, and the id generators. The metadata test pins down how each lookup
 * reports names: getColumnNames gives columns in upper case, getFieldInfo gives PostgreSQL type
 * names such as int8 and timestamp, and getPrimaryKeys gives lower case. The id test runs outside
 * any account context.
 */
package kd.bos.db;

import static kd.bos.db.DBTestSupport.SYS;
import static kd.bos.db.DBTestSupport.pg;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Metadata lookups and id generation through the DB facade on the local PostgreSQL. */
class DBMetaIdTest {

    @Test
    void metadataOfATable() throws Exception {
        pg(() -> {
            DB.execute(SYS, "/*dialect*/drop table if exists t_test_meta");
            // The table is declared with bigint and datetime, which getFieldInfo later reports as
            // int8 and timestamp.
            DB.execute(SYS, "create table t_test_meta (fid bigint not null, fname varchar(50), fdate datetime, primary key (fid))");
            DB.execute(SYS, "create index idx_test_meta on t_test_meta (fname)");
            assertEquals(DBType.PostgreSQL, DB.getDBType(SYS));
            assertEquals("test", DB.getDatabaseName(SYS));
            assertTrue(DB.exitsTable(SYS, "t_test_meta"));
            assertFalse(DB.exitsTable(SYS, "t_test_missing"));
            // The column was created lower case yet is found as FNAME, so the column lookup
            // ignores case.
            assertTrue(DB.existColumn(SYS, "t_test_meta", "FNAME"));
            assertFalse(DB.existColumn(SYS, "t_test_meta", "fmissing"));
            assertTrue(DB.getTables(SYS).stream().anyMatch("t_test_meta"::equalsIgnoreCase));
            assertEquals(Arrays.asList("FID", "FNAME", "FDATE"), DB.getColumnNames(SYS, "t_test_meta"));
            assertEquals(Arrays.asList("fid int8", "fname varchar", "fdate timestamp"), DB.getFieldInfo(SYS, "t_test_meta")
                    .stream().map(f -> f.getFieldName() + " " + f.getDataType()).collect(Collectors.toList()));
            assertFalse(DB.columnIsNullable(SYS, "t_test_meta", "fid"));
            assertTrue(DB.columnIsNullable(SYS, "t_test_meta", "fname"));
            // The primary key's index carries PostgreSQL's default name, the table name plus
            // _pkey, alongside the explicitly created index.
            assertEquals(new HashSet<>(Arrays.asList("t_test_meta_pkey", "idx_test_meta")), DB.getIndexInfo(SYS, "t_test_meta")
                    .stream().map(IndexInfo::getIndexName).collect(Collectors.toSet()));
            assertTrue(DB.exitsIndex(SYS, "t_test_meta", "idx_test_meta"));
            assertFalse(DB.exitsIndex(SYS, "t_test_meta", "idx_test_missing"));
            assertEquals(Arrays.asList("fid"), DB.getPrimaryKeys(SYS, "t_test_meta"));
            return null;
        });
    }

    @Test
    void routesOnOneDatabaseAndOnTwo() throws Exception {
        DBTestSupport.call("a5", () -> {
            // Under a5, sys.child is expected to share the sys database, while arc1 is a5's
            // MariaDB route and so a different database.
            assertTrue(DB.isUseTheSameDatabase("sys", "sys.child"));
            assertFalse(DB.isUseTheSameDatabase("sys", "arc1"));
            return null;
        });
    }

    @Test
    void idsAreUnique() {
        Set<Object> ids = new HashSet<>();
        // One long id, three long ids, one string id, three string ids, one global id and three
        // global ids make 12. A set of size 12 therefore means no generated value repeated.
        ids.add(DB.genLongId("t"));
        Arrays.stream(DB.genLongIds("t", 3)).forEach(ids::add);
        ids.add(DB.genStringId("t"));
        ids.addAll(Arrays.asList(DB.genStringIds("t", 3)));
        ids.add(DB.genGlobalLongId());
        Arrays.stream(DB.genGlobalLongIds(3)).forEach(ids::add);
        assertEquals(12, ids.size());
        assertEquals(5, DB.genLongIds("t", 5).length);
    }
}
