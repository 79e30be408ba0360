package kd.bos.db.pktemptable.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.WriteArchiveContext;
import kd.bos.db.pktemptable.table.PKTempTableOperator;
import kd.bos.db.pktemptable.utils.PKTempTableMetaUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tables of one database dropped at once on the calling thread, which already carries the
 * request context.
 */
public class PKTempTableDropRequestGroup {

    private static final Logger log = LoggerFactory.getLogger(PKTempTableDropRequestGroup.class);

    private final RequestContextInfo rc;

    private final DBRoute route;

    private final List<String> tableNames;

    private final PKTempTableOperator operator;

    public PKTempTableDropRequestGroup(RequestContextInfo rc, DBRoute route, List<String> tableNames,
                                       PKTempTableOperator operator) {
        this.rc = rc;
        this.route = route;
        this.tableNames = tableNames;
        this.operator = operator;
    }

    /**
     * A failed drop does not stop the others. The meta rows of dropped and of already missing
     * tables are deleted, so the next round does not read them again.
     */
    public void dropImmediate() {
        List<String> done = new ArrayList<>(tableNames.size());
        try (WriteArchiveContext ctx = WriteArchiveContext.create(route.getRouteKey())) {
            for (String name : tableNames) {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                try {
                    PKTempTableDropRequest.dropTable(route, name, operator);
                    done.add(name);
                } catch (Exception e) {
                    log.warn("Drop timeout PKTempTable {} on {} fail, rc={}, msg={}", name, route.getRouteKey(), rc,
                            e.getMessage());
                }
            }
            PKTempTableMetaUtils.delete(route, done);
        }
    }
}
