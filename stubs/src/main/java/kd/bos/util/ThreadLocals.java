// Stand-in for the platform's ThreadLocal factory.
package kd.bos.util;

import java.util.function.Supplier;

public final class ThreadLocals {

    private ThreadLocals() {
    }

    public static <T> ThreadLocal<T> create(Supplier<? extends T> initial) {
        return ThreadLocal.withInitial(initial);
    }

    public static <T> ThreadLocal<T> create() {
        return new ThreadLocal<>();
    }
}
