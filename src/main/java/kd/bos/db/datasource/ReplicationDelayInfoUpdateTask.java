/*
 * Runnable that refreshes one manager's delay information and reschedules itself on the shared
 * scheduler, so a started manager is polled indefinitely.
 */
package kd.bos.db.datasource;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 主从延迟信息访问任务
 */
class ReplicationDelayInfoUpdateTask implements Runnable {
    private final static Log log = LogFactory.getLog(ReplicationDelayInfoUpdateTask.class);

    private final AtomicBoolean started = new AtomicBoolean(false);
    private final ReplicationDelayInfoManager query;

    public ReplicationDelayInfoUpdateTask(ReplicationDelayInfoManager query) {
        this.query = query;
    }

    public void start() {
        // The compare-and-set lets only the first start call schedule the task, to run at once;
        // later calls do nothing.
        if(started.compareAndSet(false, true)) {
            ReplicationDelayTaskScheduleService.schedule(this, 0, TimeUnit.SECONDS);
        }
    }

    @Override
    public void run() {
        try {
            query.updateDelayInfo();
        }catch (final Throwable exception) {
            log.warn("Replication delay info update task execute cause an exception: " + exception.getMessage(), exception);
        } finally {
            // Rescheduling in finally keeps the polling cycle going even when an update throws;
            // the next run waits the configured number of minutes.
            ReplicationDelayTaskScheduleService.schedule(this);
        }
    }
}
