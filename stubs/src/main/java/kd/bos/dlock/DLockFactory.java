// Stand-in for the platform's lock manager factory: every lock type hands out the in-process DLock of the key.
package kd.bos.dlock;

public final class DLockFactory {

    private static final DLockFactory manager = new DLockFactory();

    private DLockFactory() {
    }

    public static DLockFactory getDLockerManager(DLockType type) {
        return manager;
    }

    /**
     * The locks are always reentrant for their owner thread; the description only names the
     * user of the lock.
     */
    public DLock createLock(String key, String description, boolean reentrant) {
        return DLock.create(key);
    }
}
