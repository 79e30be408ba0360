/*
 * Makes sure each account's database setup tasks have run once before the account is used, and
 * caches the result per account. ensureInited reads the cached State and, only when none exists,
 * calls doInited. doInited and doInit take the same per-account ReentrantLock, so only one thread
 * runs the tasks while the others wait and then reuse the recorded outcome. A failed outcome is
 * rethrown to every caller until 60 seconds after the failure, when one retry is allowed.
 */
package kd.bos.db.dbsystem;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DBSystem {

    private static final Log logger = LogFactory.getLog(DBSystem.class);

    /**
     * Outcome of one account's setup; a null error means success, otherwise the same exception
     * object is rethrown to callers until a retry replaces it.
     */
    static class State {
        KDException error;

        State(KDException error) {
            this.error = error;
        }
    }

    /** DBSystem 初始化状态 */
    private static ConcurrentHashMap<String, State> map = new ConcurrentHashMap<>();

    /**
     * Holds the time in milliseconds of each account's last failed setup; it is written only on
     * failure, so it controls when failures are retried.
     */
    private static ConcurrentHashMap<String, Long> lastExecuteTimeMap = new ConcurrentHashMap<>();

    /**
     * Holds one lock per account, created on first use and never removed, so every thread setting
     * up the same account waits on the same object.
     */
    private static ConcurrentHashMap<String, Lock> lockMap = new ConcurrentHashMap<>();


    public static void ensureInited(String accountId) {

        State state = map.get(accountId);
        if (state == null) {
            state = doInited(accountId);
        }

        Long lastExecuteTime = lastExecuteTimeMap.get(accountId);

        if(state.error != null && lastExecuteTime != null) {
            long timeLeast = System.currentTimeMillis() - lastExecuteTime;
            // For example, a failure at t=0 is rethrown at t=30s, and a call at t=61s removes it
            // and runs the tasks again.
            if(timeLeast > 60000) {
                //上次执行时间超过一分钟，重置map进行重新初始化
                // Only the failed state is removed, so a thread that comes second keeps the new state.
                map.remove(accountId, state);
                state = doInited(accountId);
            }
        }

        if(state.error != null) {
            logger.error(String.format("DBSystem init failed, accountId=%s, errorInfo=%s", accountId, state.error.getMessage()), state.error);
            throw state.error;
        }

    }

    private static State doInited(String accountId) {
        State state = null;
        // The state is recorded before the lock is released, so a thread waiting in doInit finds it.
        Lock lock = getLock(accountId);
        lock.lock();
        try {
            // 已被其他线程初始化时，直接取已有状态
            if (!doInit(accountId)) {
                state = map.get(accountId);
            }
            else {
                state = new State(null);
                // putIfAbsent keeps any state that is already stored, but this method still
                // returns its own new success state.
                map.putIfAbsent(accountId, state);
            }

        } catch (Throwable t) {
            state = new State(wrapException(t));
            // The failure time is stored before the state, so a caller that sees this failed state
            // can also find its timestamp.
            lastExecuteTimeMap.put(accountId, System.currentTimeMillis());
            map.putIfAbsent(accountId, state);
        } finally {
            lock.unlock();
        }
        return state;
    }


    @SuppressWarnings("all")
    private static Lock getLock(String accountId) {
        return lockMap.computeIfAbsent(accountId, key -> {
            return new ReentrantLock();
        });
    }

    private static boolean doInit(String accountId) {

        Lock lock = getLock(accountId);

        try {
            // The caller already holds this lock; because it is reentrant, this second lock() only
            // raises the hold count.
            lock.lock();

            ThreadCache.put("dbSystemInit", true);

            // A state that is already stored, whether success or failure, stops the tasks from
            // running again; returning false tells doInited to reuse it.
            if (map.get(accountId) != null)
                return false;

            for (InitTask task : InitTaskManager.getTasks()) {
                task.init(accountId);
            }

            return true;

        } catch (Exception e) {
            throw wrapException(e);

        } finally {
            lock.unlock();

            // The flag is removed even when a task throws, so it never stays on the thread after
            // setup.
            ThreadCache.remove("dbSystemInit");
        }

    }

    private static KDException wrapException(Throwable t) {

        // KDExceptions pass through unchanged; any other throwable is wrapped as a systemError
        // with the original as its cause.
        if (t instanceof KDException) {
            return (KDException) t;
        } else {
            return new KDException(BosErrorCode.systemError, "DBSystem init task error", t);
        }
    }


}
