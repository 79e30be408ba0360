/*
 * Runs an endless loop that sends this instance's registry heartbeat once per configured heartbeat
 * period, after first waiting one full period. Each round fixes its deadline before the beat, so
 * beats start on a fixed cadence rather than a fixed gap. A beat that overruns the period is
 * logged and the next one starts at once; only an interrupt ends the thread.
 */
package kd.bos.db.temptable.pk.cleaner;

import kd.bos.context.OperationContextCreator;
import kd.bos.db.pktemptable.utils.PKTempTableThreadUtils;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 心跳线程
 */
public class PKTempTableDBRegistryHeartbeatService implements Runnable {
    private static final Log log = LogFactory.getLog(PKTempTableDBRegistryHeartbeatService.class);

    @Override
    public void run() {
        // 创建一个上下文
        OperationContextCreator.getOrCreateForBos();
        String instanceId = Instance.getInstanceId();

        try {
            // 启动时给点延时
            Thread.sleep(PKTempTableConfig.getHeartbeatMinute() * 60 * 1000);
        } catch (InterruptedException e) {
            log.warn("DBInstanceTable instanceId:" + instanceId + " delay start PKTempTableDBRegistryHeartbeatService fail,thread interrupted.");
            return;
        }

        while (true) {
            PKTempTableThreadUtils.resetThread();

            long startMillisecond = System.currentTimeMillis();
            // The deadline is set before the beat, so a beat taking 5,000 ms of a 2,400,000 ms
            // period leads to a sleep of 2,395,000 ms below.
            long endMillisecond = startMillisecond + PKTempTableConfig.getHeartbeatMinute() * 60 * 1000;

            try {
                PKTempTableRegistry.get().heartbeat();

                long current = System.currentTimeMillis();
                if (current >= endMillisecond) {
                    log.warn("DBInstanceTable DBRegistryHeartbeat one time use " + (current - startMillisecond) + " ms");
                    continue;
                }

                // 敲心跳后，休眠一下
                Thread.sleep(endMillisecond - current);
            } catch (Exception e) {
                log.warn("DBInstanceTable update instance:" + instanceId + " lastHeartbeatTime exception,msg=" + e.getMessage(), e);
                // Only an interrupt stops the thread. Any other failure is retried at the next
                // period.
                if (e instanceof InterruptedException) {
                    return;
                }
                try {
                    // Math.max clamps the wait at zero when the failed beat already ran past the
                    // deadline, because Thread.sleep rejects negative values.
                    Thread.sleep(Math.max(0L, endMillisecond - System.currentTimeMillis()));
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }
}
