// Stand-in for the platform's per-request thread variables; emptied when a managed run ends.
package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

public final class ThreadTruck {

    private static final ThreadLocal<Map<String, Object>> values = ThreadLocal.withInitial(HashMap::new);

    private ThreadTruck() {
    }

    public static Object get(String key) {
        return values.get().get(key);
    }

    public static void put(String key, Object value) {
        values.get().put(key, value);
    }

    static void clear() {
        values.remove();
    }
}
