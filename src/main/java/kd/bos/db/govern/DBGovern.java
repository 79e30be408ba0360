/*
 * Provides a single entry check for database work that hands off to DBLimiter's count check.
 */
package kd.bos.db.govern;

import kd.bos.db.DBLimiter;

public class DBGovern {
    public static void entry() {
        DBLimiter.checkCount();
    }
}
