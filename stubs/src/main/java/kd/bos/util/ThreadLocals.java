// Stand-in for the platform's ThreadLocal factory: its locals are request variables, removed when a managed run ends.
package kd.bos.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public final class ThreadLocals {

    private static final List<ThreadLocal<?>> created = new CopyOnWriteArrayList<>();

    private ThreadLocals() {
    }

    public static <T> ThreadLocal<T> create(Supplier<? extends T> initial) {
        return register(ThreadLocal.withInitial(initial));
    }

    public static <T> ThreadLocal<T> create() {
        return register(new ThreadLocal<>());
    }

    private static <T> ThreadLocal<T> register(ThreadLocal<T> local) {
        created.add(local);
        return local;
    }

    /** Removes the current thread's value of every local made here (the thread stand-in calls it). */
    public static void removeAll() {
        created.forEach(ThreadLocal::remove);
    }
}
