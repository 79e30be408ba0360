/*
 * Checks that when eight threads call DBSystem.ensureInited for a new account at the same moment,
 * the init tasks run only once for that account. CountingTask is found through the service file
 * named in the class comment and counts its runs per account in the shared runs map. Each of ten
 * rounds asserts that the count for its own account is one.
 */
package kd.bos.db.dbsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** DBSystem's init of an account, with a task declared in META-INF/services/kd.bos.db.dbsystem.InitTask. */
class DBSystemTest {

    static final Map<String, AtomicInteger> runs = new ConcurrentHashMap<>();

    /** Counts its runs per account. */
    public static class CountingTask implements InitTask {
        @Override
        public void init(String accountId) throws Exception {
            runs.computeIfAbsent(accountId, k -> new AtomicInteger()).incrementAndGet();
            // The pause keeps a task run open long enough for a racing thread to start a second
            // run, if the code allowed one.
            Thread.sleep(10);
        }
    }

    @Test
    void concurrentFirstCallsRunTheTasksOncePerAccount() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            for (int round = 0; round < 10; round++) {
                String accountId = "t_test_init_account" + round;
                CountDownLatch start = new CountDownLatch(1);
                List<Future<?>> calls = new ArrayList<>();
                for (int i = 0; i < 8; i++) {
                    calls.add(pool.submit(() -> {
                        // Every call waits here until the countDown below releases all eight
                        // together.
                        start.await();
                        DBSystem.ensureInited(accountId);
                        return null;
                    }));
                }
                start.countDown();
                for (Future<?> call : calls) {
                    // get rethrows any failure from ensureInited, which fails the test.
                    call.get();
                }
                assertEquals(1, runs.get(accountId).get(), accountId);
            }
        } finally {
            pool.shutdown();
        }
    }
}
