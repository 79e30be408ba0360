/*
 * A background loop removes the leftovers of instances whose heartbeat is past the timeout. An
 * exception in a round is logged and the next round still runs, so only an interrupt during a
 * sleep ends the thread. Each table is dropped under a request context for its own tenant and
 * account, which is set up and closed per table.
 */
package kd.bos.db.temptable.pk.cleaner;

import kd.bos.context.OperationContextCreator;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.utils.PKTempTableThreadUtils;
import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.pool.PKTempTablePooledObject;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 清理线程: drops the registered tables of instances whose heartbeat stopped, then removes those
 * instances. Runs after the startup delay and then every clear interval until interrupted.
 */
public class PKTempTableDBRegistryClearService implements Runnable {

    private static final Log log = LogFactory.getLog(PKTempTableDBRegistryClearService.class);

    @Override
    public void run() {
        OperationContextCreator.getOrCreateForBos();
        try {
            // Converts minutes to milliseconds in long arithmetic. For example, 5 gives 300000.
            Thread.sleep(PKTempTableConfig.getClearStartupDelayMinute() * 60_000L);
        } catch (InterruptedException e) {
            return;
        }
        while (true) {
            PKTempTableThreadUtils.resetThread();
            try {
                clear();
            } catch (Exception e) {
                log.warn("DBInstanceTable clear dead instances fail, msg=" + e.getMessage(), e);
            }
            try {
                Thread.sleep(PKTempTableConfig.getClearIntervalMinute() * 60_000L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void clear() throws Exception {
        PKTempTableRegistry registry = PKTempTableRegistry.get();
        for (String instanceId : registry.getRegistInstances()) {
            for (PKTempTablePooledObject table : registry.getRegistPKTempTables(instanceId)) {
                // A failed drop leaves clear through this try, so unRegistInstance below is
                // skipped for that instance. The instance stays registered and is handled again in
                // the next round.
                try (AutoCloseable ignored = new RequestContextInfo(table.getTenantId(), table.getAccountId())
                        .setupThreadRequestContext()) {
                    PKTempTableUtil.dropPKTable(table.getTableName(), DBRoute.of(table.getRouteKey()));
                }
            }
            registry.unRegistInstance(instanceId);
        }
    }
}
