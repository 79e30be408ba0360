package kd.bos.db.pktemptable.service;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.WriteArchiveContext;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.table.PKTempTableOperator;
import kd.bos.db.pktemptable.utils.PKTempTableMetaUtils;

/**
 * A table to drop in the background, with the context it was created under.
 */
public class PKTempTableDropRequest {

    private final RequestContextInfo rc;

    private final DBRoute route;

    private final String tableName;

    private final PKTempTableOperator operator;

    private final boolean deleteMeta;

    private final long offerTime = System.currentTimeMillis();

    /**
     * @param deleteMeta also delete the table's row in T_PKTEMP_META once it is dropped
     */
    public PKTempTableDropRequest(RequestContextInfo rc, DBRoute route, String tableName,
                                  PKTempTableOperator operator, boolean deleteMeta) {
        this.rc = rc;
        this.route = route;
        this.tableName = tableName;
        this.operator = operator;
        this.deleteMeta = deleteMeta;
    }

    void drop() throws Exception {
        try (AutoCloseable ignored = rc.setupThreadRequestContext();
             WriteArchiveContext ctx = WriteArchiveContext.create(route.getRouteKey())) {
            dropTable(route, tableName, operator);
            if (deleteMeta) {
                PKTempTableMetaUtils.delete(route, tableName);
            }
        }
    }

    /**
     * True once retrying has gone on longer than db.temptable.drop_retry_timeout_minute.
     */
    boolean isRetryTimeout() {
        return System.currentTimeMillis() - offerTime > PKTempTableConfig.getDropRetryTimeoutMinute() * 60_000L;
    }

    /**
     * A table that is already gone counts as dropped.
     */
    static void dropTable(DBRoute route, String tableName, PKTempTableOperator operator) {
        try {
            operator.drop(route, tableName);
        } catch (RuntimeException e) {
            if (operator.exist(route, tableName)) {
                throw e;
            }
        }
    }

    @Override
    public String toString() {
        return "PKTempTableDropRequest{" + tableName + '@' + route.getRouteKey() + ", rc=" + rc + '}';
    }
}
