/*
 * Finds every InitTask implementation on the classpath through ServiceLoader on the first call,
 * and caches the result for all later callers as an unmodifiable list.
 */
package kd.bos.db.dbsystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

/**
 * The InitTasks that modules declare as services (META-INF/services/kd.bos.db.dbsystem.InitTask),
 * loaded once.
 */
public final class InitTaskManager {

    private static volatile List<InitTask> tasks;

    private InitTaskManager() {
    }

    public static List<InitTask> getTasks() {
        // The volatile field makes the list built under the lock visible to threads that skip the
        // lock, and the second check inside the lock stops two threads from both loading it.
        if (tasks == null) {
            synchronized (InitTaskManager.class) {
                if (tasks == null) {
                    List<InitTask> list = new ArrayList<>();
                    for (InitTask task : ServiceLoader.load(InitTask.class)) {
                        list.add(task);
                    }
                    tasks = Collections.unmodifiableList(list);
                }
            }
        }
        return tasks;
    }
}
