// Stand-in for the platform's thread life-cycle manager: wrapped runnables run as managed threads.
package kd.bos.thread;

import kd.bos.util.ThreadLocals;

public final class ThreadLifeCycleManager {

    private ThreadLifeCycleManager() {
    }

    /**
     * The thread counts as managed while the task runs. When the outermost wrapped run ends, the
     * thread's request variables are dropped and it is unmanaged again.
     */
    public static Runnable wrapRunnable(Runnable task) {
        return () -> {
            if (ManagedThreadFeature.isManaged()) {
                task.run();
                return;
            }
            ManagedThreadFeature.setManaged(true);
            try {
                task.run();
            } finally {
                ThreadTruck.clear();
                ThreadLocals.removeAll();
                ManagedThreadFeature.setManaged(false);
            }
        };
    }
}
