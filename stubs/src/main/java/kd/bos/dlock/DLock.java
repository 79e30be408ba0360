// Stand-in for the platform's distributed lock: one in-process lock per key on this single node.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reentrant for the owning thread. unlock may run on another thread than lock did (a releaser
 * handed on to other code), so ownership is counted, not tied to a monitor.
 */
public final class DLock {

    private static final Map<String, DLock> locks = new ConcurrentHashMap<>();

    private final String key;

    private Thread owner;

    private int holds;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return locks.computeIfAbsent(key, DLock::new);
    }

    public synchronized void lock() {
        boolean interrupted = false;
        while (!tryAcquire()) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized boolean tryLock(long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!tryAcquire()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    public synchronized void unlock() {
        if (holds == 0) {
            throw new IllegalMonitorStateException("DLock " + key + " is not locked");
        }
        if (--holds == 0) {
            owner = null;
            notifyAll();
        }
    }

    private boolean tryAcquire() {
        Thread t = Thread.currentThread();
        if (holds == 0) {
            owner = t;
        } else if (owner != t) {
            return false;
        }
        holds++;
        return true;
    }
}
