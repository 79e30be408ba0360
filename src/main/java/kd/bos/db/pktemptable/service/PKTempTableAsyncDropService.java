package kd.bos.db.pktemptable.service;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.pktemptable.utils.ExecutorServiceUtil;
import kd.bos.db.pktemptable.utils.PKTempTableThreadUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drops closed tables in the background. A failed drop (for example a table still locked by an
 * open transaction) is retried later through the delay service until the retry timeout; after
 * that the meta row stays and the clear service drops the table.
 */
public class PKTempTableAsyncDropService implements PKTempTableDaemonService {

    private static final Logger log = LoggerFactory.getLogger(PKTempTableAsyncDropService.class);

    private static final PKTempTableAsyncDropService INSTANCE = new PKTempTableAsyncDropService();

    private static final int THREAD_COUNT = 2;

    private final BlockingQueue<PKTempTableDropRequest> queue = new LinkedBlockingQueue<>();

    private final AtomicBoolean started = new AtomicBoolean(false);

    private PKTempTableAsyncDropService() {
    }

    public static PKTempTableAsyncDropService getInstance() {
        return INSTANCE;
    }

    @Override
    public void start() {
        if (started.compareAndSet(false, true)) {
            ExecutorService workers = ExecutorServiceUtil.newFixExecutorService(THREAD_COUNT,
                    PKTempTableAsyncDropService.class.getSimpleName() + "-");
            for (int i = 0; i < THREAD_COUNT; i++) {
                workers.execute(this::work);
            }
        }
    }

    /**
     * Requests offered before start wait in the queue.
     */
    public void offer(PKTempTableDropRequest request) {
        queue.offer(request);
    }

    private void work() {
        while (!Thread.currentThread().isInterrupted()) {
            PKTempTableDropRequest request;
            try {
                request = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            PKTempTableThreadUtils.resetThread();
            try {
                request.drop();
            } catch (Throwable e) {
                if (request.isRetryTimeout()) {
                    log.warn("Give up dropping {}, the clear service will drop it. msg={}", request, e.getMessage());
                } else {
                    log.info("Drop {} fail, will retry. msg={}", request, e.getMessage());
                    PKTempTableDropDelayService.getInstance().offer(request);
                }
            }
        }
    }
}
