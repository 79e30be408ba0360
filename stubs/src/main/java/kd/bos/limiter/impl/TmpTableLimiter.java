// Stand-in for the platform's temp-table limiter: in-process semaphores per limit scope (and tenant).
package kd.bos.limiter.impl;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.limiter.constant.TmpTableAction;
import kd.bos.limiter.constant.TmpTableLimitType;
import kd.bos.limiter.exception.AcquireFailedException;

/**
 * Each configured scope whose key is given takes one permit of the semaphore for that key (and the
 * current tenant, with tenant isolation). Creating and inserting share the permits. The returned
 * ticket gives the permits back once, however often it is closed.
 */
public final class TmpTableLimiter {

    private static volatile Map<TmpTableLimitType, TmpTableInitConfig> configs = new EnumMap<>(TmpTableLimitType.class);

    private static final Map<String, Semaphore> permits = new ConcurrentHashMap<>();

    private TmpTableLimiter() {
    }

    public static void init(Set<TmpTableInitConfig> initConfigs) {
        Map<TmpTableLimitType, TmpTableInitConfig> m = new EnumMap<>(TmpTableLimitType.class);
        for (TmpTableInitConfig c : initConfigs) {
            m.put(c.limitType, c);
        }
        permits.clear();
        configs = m;
    }

    public static AutoCloseable acquire(TmpTableAction action, Map<Object, String> keys) {
        List<Semaphore> held = new ArrayList<>();
        try {
            for (TmpTableInitConfig c : configs.values()) {
                String target = keys.get(c.limitType);
                if (target == null) {
                    continue;
                }
                String name = c.limitType + ":" + (c.tenantIsolation ? tenantId() + ":" : "") + target;
                Semaphore s = permits.computeIfAbsent(name, k -> new Semaphore((int) c.concurrency, true));
                if (!s.tryAcquire(c.lockTimeout, TimeUnit.SECONDS)) {
                    throw new AcquireFailedException("Temp table " + action + " limit reached on " + name
                            + ": no permit within " + c.lockTimeout + "s");
                }
                held.add(s);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            release(held);
            throw new AcquireFailedException("Interrupted while waiting for a temp table " + action + " permit");
        } catch (RuntimeException e) {
            release(held);
            throw e;
        }
        AtomicBoolean closed = new AtomicBoolean();
        return () -> {
            if (closed.compareAndSet(false, true)) {
                release(held);
            }
        };
    }

    private static void release(List<Semaphore> held) {
        for (Semaphore s : held) {
            s.release();
        }
    }

    private static String tenantId() {
        RequestContext rc = RequestContext.get();
        return rc == null ? null : rc.getTenantId();
    }
}
