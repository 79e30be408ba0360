package kd.bos.db.pktemptable;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.service.PKTempTableServiceFactory;

/**
 * Entry point for primary-key temp tables on a route.
 */
public final class PKTempTables {

    private PKTempTables() {
    }

    /**
     * Tables handed out here are read as {@code IN (SELECT FID FROM t)} without a version filter,
     * so they are never shared with other statements of the transaction (reuseInTx false).
     */
    public static PKTempTable createPKLong(DBRoute route) {
        return PKTempTableServiceFactory.getService(route).createPKLong(false);
    }

    public static PKTempTable createPKString(DBRoute route) {
        return PKTempTableServiceFactory.getService(route).createPKString(false);
    }

    public static PKTempTable createPKBigString(DBRoute route) {
        return PKTempTableServiceFactory.getService(route).createPKBigString(false);
    }
}
