/*
 * Temp tables come from a pool shared by all callers with the same tenant, account, route and
 * type, with one Pool per key kept in a static map. A Semaphore with maxTotal permits counts the
 * tables that are out, and a deque holds truncated tables for reuse. borrow takes a permit before
 * anything else and returns it if it fails. giveBack always returns the permit, then either keeps
 * the table or drops and unregisters it.
 */
package kd.bos.db.temptable.pk.table;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.temptable.pk.PKTempTable;
import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.pool.PKTempTablePooledObject;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;

/**
 * A table of the older API borrowed from a pool per tenant, account, route and type. At most
 * db.pktemp.pool.maxTotal tables are out at once (a borrower waits up to maxWait ms); on close the
 * table is truncated and kept while fewer than maxIdle wait, otherwise dropped.
 */
public class PKTempTablePoolObject implements PKTempTable {

    private static final Map<String, Pool> POOLS = new ConcurrentHashMap<>();

    private final DBRoute route;

    private final Pool pool;

    private final PKTempTablePooledObject table;

    private final AtomicBoolean closed = new AtomicBoolean(false);

    public PKTempTablePoolObject(DBRoute route, PKTempTableType type) {
        RequestContextInfo rc = RequestContextInfo.get();
        this.route = route;
        // The key ends with the enum constant's name, for example PK_LONG, so tables of different
        // types never share a pool.
        this.pool = POOLS.computeIfAbsent(rc.getTenantId() + '#' + rc.getAccountId() + '#' + route.getRouteKey()
                + '#' + type, k -> new Pool());
        this.table = pool.borrow(route, type);
    }

    @Override
    public String getName() {
        return table.getTableName();
    }

    @Override
    public void insert(Collection<?> values) {
        // Nulls and duplicates are removed first, and when nothing is left no statement runs.
        Set<Object> set = PKTempTableUnPoolObject.noNullValueSet(values);
        if (!set.isEmpty()) {
            PKTempTableUtil.insertPKs(route, table.getTableName(), set);
        }
    }

    @Override
    public void close() {
        // compareAndSet lets only the first close give the table back, so one borrow never
        // releases two permits.
        if (closed.compareAndSet(false, true)) {
            pool.giveBack(route, table);
        }
    }

    private static final class Pool {

        /**
         * Sized from the config when the Pool is made, so a later config change does not resize
         * existing Pools.
         */
        private final Semaphore out = new Semaphore(PKTempTableConfig.getPoolMaxTotal());

        /**
         * Only the front end is used, so the most recently returned table is reused first.
         */
        private final BlockingDeque<PKTempTablePooledObject> idle = new LinkedBlockingDeque<>();

        PKTempTablePooledObject borrow(DBRoute route, PKTempTableType type) {
            try {
                if (!out.tryAcquire(PKTempTableConfig.getPoolMaxWait(), TimeUnit.MILLISECONDS)) {
                    throw new IllegalStateException("No PKTempTable free on " + route.getRouteKey() + " within "
                            + PKTempTableConfig.getPoolMaxWait() + " ms");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for a PKTempTable", e);
            }
            try {
                PKTempTablePooledObject table;
                while ((table = idle.pollFirst()) != null) {
                    // With testOnBorrow on, a table gone from the database is unregistered and the
                    // next idle one is tried. With it off, the first idle table is returned
                    // unchecked.
                    if (!PKTempTableConfig.isTestOnBorrow() || PKTempTableUtil.existsPKTable(table.getTableName(), route)) {
                        return table;
                    }
                    PKTempTableRegistry.get().unRegist(table);
                }
                // With the deque empty, a new table is created and registered, still counted
                // against the permit taken above.
                return PKTempTableUnPoolObject.create(route, type);
            } catch (RuntimeException e) {
                // Any failure in reuse or creation gives the permit back before the exception is
                // rethrown.
                out.release();
                throw e;
            }
        }

        void giveBack(DBRoute route, PKTempTablePooledObject table) {
            try {
                // For example, with maxIdle 5 and 5 tables already waiting, the returned table is
                // dropped instead of kept.
                if (idle.size() < PKTempTableConfig.getPoolMaxIdle()) {
                    PKTempTableUtil.truncateTable(route, table.getTableName());
                    idle.offerFirst(table);
                    return;
                }
            } catch (RuntimeException e) {
                // a table that cannot be emptied is not kept
            } finally {
                // The permit comes back whether the table is kept, dropped, or failed to truncate.
                out.release();
            }
            // Reached only when the deque was full or the truncate threw.
            PKTempTableUtil.dropPKTable(table.getTableName(), route);
            PKTempTableRegistry.get().unRegist(table);
        }
    }
}
