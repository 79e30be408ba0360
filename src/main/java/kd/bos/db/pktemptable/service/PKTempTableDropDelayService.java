/*
 * Parks failed drop requests in a DelayQueue for ten seconds each. A single worker then hands
 * every due request back to the async drop service, which retries it and, on another failure,
 * offers it here again. This loop continues until the request reports a retry timeout.
 */
package kd.bos.db.pktemptable.service;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.pktemptable.utils.ExecutorServiceUtil;

/**
 * Holds failed drop requests for a while, then hands them back to the drop service.
 */
public class PKTempTableDropDelayService implements PKTempTableDaemonService {

    private static final PKTempTableDropDelayService INSTANCE = new PKTempTableDropDelayService();

    /**
     * Fixed wait before a retry: a request offered at time t becomes due at t + 10000 ms.
     */
    private static final long RETRY_DELAY_MILLIS = 10_000L;

    private final DelayQueue<DelayedRequest> queue = new DelayQueue<>();

    private final AtomicBoolean started = new AtomicBoolean(false);

    private PKTempTableDropDelayService() {
    }

    public static PKTempTableDropDelayService getInstance() {
        return INSTANCE;
    }

    @Override
    public void start() {
        if (started.compareAndSet(false, true)) {
            ExecutorServiceUtil.newFixExecutorService(1, PKTempTableDropDelayService.class.getSimpleName() + "-")
                    .execute(this::work);
        }
    }

    void offer(PKTempTableDropRequest request) {
        // The due time is set here at offer, so the wait counts from the failure, not from when
        // the worker next polls.
        queue.offer(new DelayedRequest(request, System.currentTimeMillis() + RETRY_DELAY_MILLIS));
    }

    private void work() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // take blocks until the earliest request's delay reaches zero, so requests go back
                // to the drop service in due order.
                PKTempTableAsyncDropService.getInstance().offer(queue.take().request);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static final class DelayedRequest implements Delayed {

        private final PKTempTableDropRequest request;

        private final long dueMillis;

        DelayedRequest(PKTempTableDropRequest request, long dueMillis) {
            this.request = request;
            this.dueMillis = dueMillis;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Gives the remaining time in the caller's unit; it reaches zero or below once due,
            // which lets take release the element. For example, a request due 10000 ms after offer
            // and asked 4000 ms later returns 6000 ms.
            return unit.convert(dueMillis - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed o) {
            // Orders by due time so the soonest request is at the queue head; the cast relies on
            // the queue holding only DelayedRequest elements.
            return Long.compare(dueMillis, ((DelayedRequest) o).dueMillis);
        }
    }
}
