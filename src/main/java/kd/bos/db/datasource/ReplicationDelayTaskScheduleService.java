/*
 * Runs replication-delay tasks on one shared scheduler, by default after a configured number of
 * minutes.
 */
package kd.bos.db.datasource;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.thread.ThreadLifeCycleManager;

/**
 * 获取复制延迟信息的Task调度服务
 */
final class ReplicationDelayTaskScheduleService {
    /**
     * One daemon thread, wrapped by ThreadLifeCycleManager, runs every scheduled task in turn, so
     * one slow update delays the others, and the thread does not keep the JVM alive.
     */
    private static final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1, r -> {
        r = ThreadLifeCycleManager.wrapRunnable(r);
        Thread thread = new Thread(r, "ReplicationDelayTaskScheduleService");
        thread.setDaemon(true);
        return thread;
    });

    public static void schedule(final Runnable task) {
        schedule(task, DataSourceConfig.getReplicationDelayInfoUpdateTaskExecuteDelayMinute(), TimeUnit.MINUTES);
    }

    public static void schedule(final Runnable task, int delay, TimeUnit timeUnit) {
        executorService.schedule(task, delay, timeUnit);
    }
}
