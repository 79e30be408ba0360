/*
 * Refills pools on shared worker threads in one process-wide instance. postRequest adds a
 * (service, type) request to the queue only if an equal one is not already waiting. Workers
 * started by start take requests in order and create tables until that service's pool of the type
 * reaches its target. A request leaves the waiting set as soon as a worker takes it, so posts made
 * during production queue a new round. Requests posted before start stay queued until workers
 * exist.
 */
package kd.bos.db.pktemptable.service;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.utils.ExecutorServiceUtil;
import kd.bos.db.pktemptable.utils.PKTempTableThreadUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refills the pools in the background: after a table is taken, tables of that type are created
 * until the pool holds db.temptable.table_size (big strings: big_string_table_size) of them.
 * Requests for the same pool that are still waiting are merged.
 */
public class PKTempTableProducerService implements PKTempTableDaemonService {

    private static final Logger log = LoggerFactory.getLogger(PKTempTableProducerService.class);

    private static final PKTempTableProducerService INSTANCE = new PKTempTableProducerService();

    /**
     * Unbounded FIFO of pending requests; take blocks an idle worker until one arrives.
     */
    private final BlockingQueue<Request> queue = new LinkedBlockingQueue<>();

    /**
     * Requests in the queue not yet taken by a worker; postRequest uses it to merge duplicates.
     */
    private final Set<Request> waiting = ConcurrentHashMap.newKeySet();

    private final AtomicBoolean started = new AtomicBoolean(false);

    private PKTempTableProducerService() {
    }

    public static PKTempTableProducerService getInstance() {
        return INSTANCE;
    }

    @Override
    public void start() {
        if (started.compareAndSet(false, true)) {
            // At least one worker even when the configured count is zero or negative, e.g. 0 gives
            // 1.
            int count = Math.max(1, PKTempTableConfig.getProduceThreadCount());
            ExecutorService workers = ExecutorServiceUtil.newFixExecutorService(count,
                    PKTempTableProducerService.class.getSimpleName() + "-");
            for (int i = 0; i < count; i++) {
                // Each worker runs work until interrupted, so the pool's threads stay busy for the
                // life of the process.
                workers.execute(this::work);
            }
        }
    }

    public void postRequest(PKTempTableCoreService service, PKTempTableType type) {
        Request request = new Request(service, type);
        // add returns false when an equal request is already waiting, so a second post for the
        // same service and type is dropped instead of queued.
        if (waiting.add(request)) {
            queue.offer(request);
        }
    }

    private void work() {
        while (!Thread.currentThread().isInterrupted()) {
            Request request;
            try {
                request = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            // Removed before producing, so a post that arrives during this round queues again;
            // that round then finds the pool nearly full and ends quickly.
            waiting.remove(request);
            PKTempTableThreadUtils.resetThread();
            produce(request.service, request.type);
        }
    }

    private void produce(PKTempTableCoreService service, PKTempTableType type) {
        int target = type == PKTempTableType.BIG_STRING ? PKTempTableConfig.getBigStringTableSize()
                : PKTempTableConfig.getTableSize();
        // The service's request context is set on the worker for this round and undone when the
        // block closes.
        try (AutoCloseable ignored = service.getRc().setupThreadRequestContext()) {
            // Creates one table per pass until the pool reaches the target, e.g. target 10 with 7
            // queued gives three creates.
            while (service.queueSize(type) < target && !Thread.currentThread().isInterrupted()) {
                InnerPKTempTable table = InnerPKTempTableImpl.create(service, type);
                // If the pool refuses the table, it is dropped in the background and this round
                // stops.
                if (!service.offer(table)) {
                    table.asyncDrop();
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure, including in create, ends the round; the pool is only refilled again
            // when a later request for it is posted.
            if (PKTempTableConfig.isLogRunTimeException()) {
                log.warn("Produce PKTempTable {} on {} fail, msg={}", type, service.getRoute().getRouteKey(),
                        e.getMessage(), e);
            }
        }
    }

    private static final class Request {

        private final PKTempTableCoreService service;

        private final PKTempTableType type;

        Request(PKTempTableCoreService service, PKTempTableType type) {
            this.service = service;
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            // Equal only for the same service instance and type, matching the identity-based
            // hashCode below.
            return o instanceof Request && ((Request) o).service == service && ((Request) o).type == type;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(service) * 31 + type.hashCode();
        }
    }
}
