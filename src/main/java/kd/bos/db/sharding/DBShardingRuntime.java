/*
 * Keeps one runtime per tenant#account key in a static map; the shown code never removes entries.
 * Limits arrive through the listener in the static block and reach limitTableRW. That method,
 * clearTableRW and setAllTableRWAtCurrentNode update state and then call changed, which wakes
 * threads blocked in waitFor on the tableRW monitor. A waiter needs the node-wide flag and every
 * per-table limit to allow its tables, and fails after one minute. The config-load flag, lock and
 * thread reference are only handed out here, for callers to coordinate loading.
 */
package kd.bos.db.sharding;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.db.sharding.tablerw.DBTableRWNotifier;

/**
 * Sharding state of one tenant/account on this node: the config-load guard and the table
 * read/write limits that BaseDB waits on before running SQL.
 */
public final class DBShardingRuntime {

    /**
     * How long a statement waits for a limited table before it fails.
     */
    private static final long WAIT_TABLE_RW_MILLIS = 60 * 1000;

    private static final Map<String, DBShardingRuntime> runtimes = new ConcurrentHashMap<>();

    private static final DBShardingConfigLoader loader = new DBShardingConfigLoader();

    static {
        // Limits fired on any node reach the runtime of the tenant/account they were fired for.
        DBTableRWNotifier.registTableRWListener(info -> get(info.getTenantId(), info.getAccountId())
                .limitTableRW(info.getTableName(), info.isReadable(), info.isWritable()));
    }

    private final String tentantAccountKey;
    private final AtomicBoolean configLoaded = new AtomicBoolean();
    private final Object configLoadLock = new Object();
    private final AtomicReference<Thread> configLoadThread = new AtomicReference<>();
    /**
     * Lower-cased table name to {readable, writable}; only limited tables are held. It is also
     * the monitor that waiting statements wait on.
     */
    private final Map<String, boolean[]> tableRW = new ConcurrentHashMap<>();
    /**
     * These flags are volatile so that the unlocked check in waitFor sees changes from other
     * threads.
     */
    private volatile boolean allReadable = true;
    private volatile boolean allWritable = true;

    private DBShardingRuntime(String tentantAccountKey) {
        this.tentantAccountKey = tentantAccountKey;
    }

    /**
     * The runtime of the thread's tenant/account; a thread without request context shares one
     * runtime.
     */
    public static DBShardingRuntime get() {
        RequestContextInfo rc = RequestContextInfo.get();
        return rc == null ? get(null, null) : get(rc.getTenantId(), rc.getAccountId());
    }

    private static DBShardingRuntime get(String tenantId, String accountId) {
        // A missing tenant or account becomes the text null in the key, so every thread without a
        // context maps to "null#null".
        String key = tenantId + "#" + accountId;
        DBShardingRuntime rt = runtimes.get(key);
        // A plain get serves the usual hit without locking; computeIfAbsent keeps one instance per
        // key when threads race.
        return rt != null ? rt : runtimes.computeIfAbsent(key, DBShardingRuntime::new);
    }

    static DBShardingConfigLoader getShardingConfigLoader() {
        return loader;
    }

    public AtomicBoolean getConfigLoaded() {
        return configLoaded;
    }

    public Object getConfigLoadLock() {
        return configLoadLock;
    }

    public AtomicReference<Thread> getConfigLoadThread() {
        return configLoadThread;
    }

    public String getTentantAccountKey() {
        return tentantAccountKey;
    }

    public DBAnyRWContext setupThreadDBAnyRWContext() {
        return DBAnyRWContext.create();
    }

    public void clearTableRW() {
        tableRW.clear();
        changed();
    }

    public void setAllTableRWAtCurrentNode(boolean readable, boolean writable) {
        allReadable = readable;
        allWritable = writable;
        changed();
    }

    public String fireLimitTableRW(String tableName, boolean rw) {
        // The same flag is passed for readable and writable, so false blocks both reads and writes
        // and true lifts the limit.
        return DBTableRWNotifier.doFireLimitTableRW(tableName, rw, rw);
    }

    public void waitForWriteable(String... tableNames) {
        waitFor(tableNames, 1);
    }

    public void waitForReadable(String... tableNames) {
        waitFor(tableNames, 0);
    }

    private void limitTableRW(String tableNames, boolean readable, boolean writable) {
        // Names are trimmed and lower-cased to match the lookup in allowed. For example, "T_A,
        // t_b" limits t_a and t_b.
        for (String t : tableNames.split(",")) {
            String table = t.trim().toLowerCase();
            // A fully allowed table is removed instead of stored, so the map holds only limited
            // tables and allowed can skip the loop when the map is empty.
            if (readable && writable) {
                tableRW.remove(table);
            } else {
                tableRW.put(table, new boolean[] { readable, writable });
            }
        }
        changed();
    }

    private void changed() {
        // notifyAll must hold the monitor; woken waiters re-check allowed themselves.
        synchronized (tableRW) {
            tableRW.notifyAll();
        }
    }

    /**
     * rw is 0 for read, 1 for write. A thread holding a DBAnyRWContext never waits.
     */
    private void waitFor(String[] tableNames, int rw) {
        // This fast path runs without the lock, so an open DBAnyRWContext or an unlimited table
        // never touches the monitor.
        if (allowed(tableNames, rw) || DBAnyRWContext.get() != null) {
            return;
        }
        // The deadline is fixed once, so repeated wakeups do not stretch the total wait past 60000
        // ms.
        long deadline = System.currentTimeMillis() + WAIT_TABLE_RW_MILLIS;
        synchronized (tableRW) {
            while (!allowed(tableNames, rw)) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IllegalStateException((rw == 0 ? "Not readable" : "Not writable") + " after "
                            + WAIT_TABLE_RW_MILLIS + "ms: " + Arrays.toString(tableNames) + " of " + tentantAccountKey);
                }
                try {
                    // left is known to be positive here, and that matters: wait(0) would block
                    // without a timeout. The wait releases the monitor so that changed can acquire
                    // it.
                    tableRW.wait(left);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before failing, so callers higher up still
                    // see the interrupt.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private boolean allowed(String[] tableNames, int rw) {
        // The node-wide flag is checked first, so setAllTableRWAtCurrentNode(false, false) blocks
        // every table whatever the map holds.
        if (!(rw == 0 ? allReadable : allWritable)) {
            return false;
        }
        if (!tableRW.isEmpty()) {
            for (String t : tableNames) {
                boolean[] limit = tableRW.get(t.toLowerCase());
                // limit[rw] indexes the stored {readable, writable} pair, so 0 reads the readable
                // flag and 1 reads the writable flag.
                if (limit != null && !limit[rw]) {
                    return false;
                }
            }
        }
        return true;
    }
}
