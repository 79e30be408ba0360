package kd.bos.db.pktemptable.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.thread.ThreadLifeCycleManager;

/**
 * Executors of named daemon threads for the temp table services. Every thread runs through the
 * platform's thread life cycle, so it may use the database.
 */
public final class ExecutorServiceUtil {

    private ExecutorServiceUtil() {
    }

    public static ExecutorService newFixExecutorService(int nThreads, String threadNamePrefix) {
        AtomicInteger seq = new AtomicInteger();
        return Executors.newFixedThreadPool(Math.max(1, nThreads),
                threadFactory(() -> threadNamePrefix + seq.incrementAndGet()));
    }

    public static ScheduledExecutorService newSingleThreadScheduledExecutor(String threadName) {
        return Executors.newSingleThreadScheduledExecutor(threadFactory(() -> threadName));
    }

    private static ThreadFactory threadFactory(java.util.function.Supplier<String> name) {
        return r -> {
            Thread thread = new Thread(ThreadLifeCycleManager.wrapRunnable(r), name.get());
            thread.setDaemon(true);
            return thread;
        };
    }
}
