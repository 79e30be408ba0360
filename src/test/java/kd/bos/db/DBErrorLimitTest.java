/*
 * Checks, on account a1's PostgreSQL, that failed statements surface as KDException carrying the
 * platform error code for their cause. It also checks that the DB access limiter, switched on by
 * system properties, refuses a query once the allowed count is used up. The limiter properties are
 * set before DBLimiter.init runs inside the account context. They are cleared in finally so they
 * do not reach later tests.
 */
package kd.bos.db;

import static kd.bos.db.DBTestSupport.SYS;
import static kd.bos.db.DBTestSupport.pg;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/** Error codes of failed statements and the DB access limiter, on the local PostgreSQL. */
class DBErrorLimitTest {

    @Test
    void failedStatementsCarryTheirErrorCodeAndTheLimiterRefusesPastMaxCount() throws Exception {
        pg(() -> {
            // Dropping first lets the test rerun against the same database without the create
            // failing.
            DB.execute(SYS, "/*dialect*/drop table if exists t_test_err");
            DB.execute(SYS, "create table t_test_err (fid bigint not null, primary key (fid))");
            DB.update(SYS, "insert into t_test_err (fid) values (?)", new Object[] { 1L });
            // Inserting fid 1 a second time violates the primary key, which must map to
            // sQLDuplicateKey rather than a generic code.
            assertEquals(BosErrorCode.sQLDuplicateKey, assertThrows(KDException.class,
                    () -> DB.update(SYS, "insert into t_test_err (fid) values (?)", new Object[] { 1L })).getErrorCode());
            // A missing table must be reported as sQLTableNotExist.
            assertEquals(BosErrorCode.sQLTableNotExist, assertThrows(KDException.class,
                    () -> DB.query(SYS, "select fid from t_test_err_missing", rs -> null)).getErrorCode());
            return null;
        });
        // These settings must be in place before DBLimiter.init reads them. With a max count of 2,
        // the first two queries pass and the third is refused with dbOverMaxCount.
        System.setProperty(DBLimiter.LIMIT_ENABLE, "true");
        System.setProperty(DBLimiter.MAX_COUNT, "2");
        try {
            pg(() -> {
                DBLimiter.init();
                DB.query(SYS, "select 1", rs -> null);
                DB.query(SYS, "select 1", rs -> null);
                assertEquals(BosErrorCode.dbOverMaxCount,
                        assertThrows(KDException.class, () -> DB.query(SYS, "select 1", rs -> null)).getErrorCode());
                return null;
            });
        } finally {
            System.clearProperty(DBLimiter.LIMIT_ENABLE);
            System.clearProperty(DBLimiter.MAX_COUNT);
        }
    }
}
