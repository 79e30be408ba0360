// Stand-in for the platform's per-thread cache: a map bound to the current thread.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public final class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> values = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    public static void put(String key, Object value) {
        values.get().put(key, value);
    }

    public static void remove(String key) {
        values.get().remove(key);
    }
}
