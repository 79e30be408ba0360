// Stand-in for the platform's per-thread cache: nothing here reads it back, so values are not kept.
package kd.bos.cache;

public final class ThreadCache {

    private ThreadCache() {
    }

    public static void put(String key, Object value) {
    }

    public static void remove(String key) {
    }
}
