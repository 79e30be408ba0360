/*
 * Runs worker threads that take closed tables from an unbounded queue and call reuseImmediate on
 * each. start creates the workers only once, and tables offered before that wait in the queue.
 */
package kd.bos.db.pktemptable.service;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.utils.ExecutorServiceUtil;
import kd.bos.db.pktemptable.utils.PKTempTableThreadUtils;

/**
 * Empties closed tables in the background and gives them back to their pool (or drops them).
 */
public class PKTempTableAsyncReuseService implements PKTempTableDaemonService {

    private static final PKTempTableAsyncReuseService INSTANCE = new PKTempTableAsyncReuseService();

    private final BlockingQueue<InnerPKTempTable> queue = new LinkedBlockingQueue<>();

    private final AtomicBoolean started = new AtomicBoolean(false);

    private PKTempTableAsyncReuseService() {
    }

    public static PKTempTableAsyncReuseService getInstance() {
        return INSTANCE;
    }

    @Override
    public void start() {
        if (started.compareAndSet(false, true)) {
            // A configured count of zero or less still starts one worker, so once started the
            // queue always has a consumer; a count of 3 starts three workers.
            int count = Math.max(1, PKTempTableConfig.getReuseThreadCount());
            ExecutorService workers = ExecutorServiceUtil.newFixExecutorService(count,
                    PKTempTableAsyncReuseService.class.getSimpleName() + "-");
            for (int i = 0; i < count; i++) {
                workers.execute(this::work);
            }
        }
    }

    public void offer(InnerPKTempTable table) {
        queue.offer(table);
    }

    private void work() {
        while (!Thread.currentThread().isInterrupted()) {
            InnerPKTempTable table;
            try {
                // take blocks until a table arrives; an interrupt ends this worker quietly.
                table = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            // The reset runs before every table, not once per thread, so each table is handled by
            // a freshly reset worker.
            PKTempTableThreadUtils.resetThread();
            table.reuseImmediate();
        }
    }
}
