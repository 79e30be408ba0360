/*
 * Tracks open PKTempTableImpl handles in a concurrent set: each handle registers itself when built
 * and unregisters on close. start, guarded by a flag so repeated calls do nothing, schedules check
 * on one thread a minute after start and a minute after each run ends. check closes every handle
 * whose borrow time is older than the configured timeout and logs the stack captured at borrow.
 */
package kd.bos.db.pktemptable.service;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.utils.ExecutorServiceUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Once a minute, closes borrowed tables held longer than db.temptable.table_use_timeout_minute and
 * logs where they were borrowed, so a leaked table goes back long before the clear service's
 * timeout.
 */
public class PKTempTableUseTimeoutCheckService implements PKTempTableDaemonService {

    private static final Logger log = LoggerFactory.getLogger(PKTempTableUseTimeoutCheckService.class);

    private static final PKTempTableUseTimeoutCheckService INSTANCE = new PKTempTableUseTimeoutCheckService();

    /**
     * Concurrent so check can iterate while handles register and unregister from other threads.
     */
    private final Set<PKTempTableImpl> tables = ConcurrentHashMap.newKeySet();

    private final AtomicBoolean started = new AtomicBoolean(false);

    private PKTempTableUseTimeoutCheckService() {
    }

    public static PKTempTableUseTimeoutCheckService getInstance() {
        return INSTANCE;
    }

    @Override
    public void start() {
        if (started.compareAndSet(false, true)) {
            // With a fixed delay, the next check starts a minute after the previous one ends, so
            // runs never overlap.
            ExecutorServiceUtil.newSingleThreadScheduledExecutor(PKTempTableUseTimeoutCheckService.class.getSimpleName())
                    .scheduleWithFixedDelay(this::check, 1, 1, TimeUnit.MINUTES);
        }
    }

    void register(PKTempTableImpl table) {
        tables.add(table);
    }

    void unregister(PKTempTableImpl table) {
        tables.remove(table);
    }

    private void check() {
        // e.g. a 30 minute timeout at time T gives T - 1,800,000 ms; the 60_000L keeps the product
        // in long arithmetic.
        long deadline = System.currentTimeMillis() - PKTempTableConfig.getTableUseTimeoutMinute() * 60_000L;
        for (PKTempTableImpl table : tables) {
            if (table.getBorrowTime() < deadline) {
                // The last argument has no placeholder, so the logger prints the borrow Throwable
                // with its stack trace, showing where the table was taken.
                log.warn("PKTempTable {} is used over {} minutes, it is closed now.", table.getName(),
                        PKTempTableConfig.getTableUseTimeoutMinute(), table.getBorrowStack());
                try {
                    // close unregisters the handle while the loop runs; the concurrent set's
                    // iterator tolerates the removal.
                    table.close();
                } catch (Exception e) {
                    // a failing close must not end the periodic check
                    log.warn("Close timeout PKTempTable {} fail, msg={}", table.getName(), e.getMessage());
                }
            }
        }
    }
}
