/*
 * Turns a parameterized top-2 query into ExtractQuery objects through DB.extractQuery and expects
 * exactly one, carrying route, SQL and parameters. It then runs that query directly with
 * DBImpl.queryExtracted. The active connection count of a1's pool is taken before the query and
 * again after the ResultSet closes. Matching counts show the connection went back to the pool.
 */
package kd.bos.db;

import static kd.bos.db.DBTestSupport.SYS;
import static kd.bos.db.DBTestSupport.pg;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.datasource.x.XDataSource;
import kd.bos.db.extract.ExtractQuery;

/** An extracted query run through DBImpl.queryExtracted on the local PostgreSQL. */
class DBExtractQueryTest {

    /**
     * Reads the active count of account a1's sys pool by unwrapping the pooled data source to
     * XDataSource. Both calls target the same pool, so the numbers are comparable.
     */
    private static int activeConnections() throws Exception {
        return DataSourceFactory.getDataSource("t1", "sys", "a1", false).getDataSource().unwrap(XDataSource.class)
                .getPoolStatus().getActive();
    }

    @Test
    void anExtractedQueryRunsAndReleasesItsConnectionOnClose() throws Exception {
        pg(() -> {
            DB.execute(SYS, "/*dialect*/drop table if exists t_test_extract");
            DB.execute(SYS, "create table t_test_extract (fid bigint not null, fname varchar(50))");
            DB.execute(SYS, "/*dialect*/insert into t_test_extract (fid, fname) values (1, 'n1'), (2, 'n2'), (3, 'n3'), (4, 'n4')");
            List<ExtractQuery> queries = DB.extractQuery(SYS,
                    "select top 2 fname from t_test_extract where fid > ? order by fid", new Object[] { 1L });
            assertEquals(1, queries.size());
            ExtractQuery q = queries.get(0);
            int active = activeConnections();
            try (ResultSet rs = DBImpl.getInstance().queryExtracted(q.getDBRoute(), q.getSql(), q.getParams(), null)) {
                // fid > 1 ordered by fid leaves rows 2, 3 and 4. Top 2 keeps n2 and n3.
                assertEquals(Arrays.asList("n2", "n3"), DBQueryWriteTest.names(rs));
            }
            assertEquals(active, activeConnections());
            return null;
        });
    }
}
