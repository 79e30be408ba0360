// Stand-in for the platform's distributed cache: an in-process key/value and key/hash store with expiry.
package kd.bos.cache;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * A key holds either a string or a hash. The expiry belongs to the key (a hash expires whole), and
 * expired keys read as missing. The two-level forms (type, key) address field key of hash type.
 */
public class DistributeSessionlessCache {

    private static final long NEVER = Long.MAX_VALUE;

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    DistributeSessionlessCache() {
    }

    public Object get(String key) {
        Entry e = live(key);
        return e == null || e.value instanceof Map ? null : e.value;
    }

    public void put(String key, String value, long timeout, TimeUnit unit) {
        entries.put(key, new Entry(value, expireAt(unit.toMillis(timeout))));
    }

    public void remove(String key) {
        entries.remove(key);
    }

    public Object get(String type, String key) {
        return hashGet(type, key);
    }

    public void put(String type, String key, String value, int timeoutSeconds) {
        hashPut(type, key, value, TimeUnit.SECONDS.toMillis(timeoutSeconds));
    }

    public void remove(String type, String key) {
        Entry e = live(type);
        if (e != null && key != null && e.value instanceof Map) {
            ((Map<?, ?>) e.value).remove(key);
        }
    }

    public byte[] hget(String key, byte[] field) {
        return (byte[]) hashGet(key, fieldKey(field));
    }

    public void hset(String key, byte[] field, byte[] value) {
        hashPut(key, fieldKey(field), value, -1);
    }

    public void hset(String key, byte[] field, byte[] value, int timeoutSeconds) {
        hashPut(key, fieldKey(field), value, TimeUnit.SECONDS.toMillis(timeoutSeconds));
    }

    public void expireAfter(String key, int amount, TimeUnit unit) {
        Entry e = live(key);
        if (e != null) {
            e.expireAt = expireAt(unit.toMillis(amount));
        }
    }

    private Entry live(String key) {
        if (key == null) {
            return null;
        }
        Entry e = entries.get(key);
        if (e != null && e.expireAt <= System.currentTimeMillis()) {
            entries.remove(key, e);
            return null;
        }
        return e;
    }

    private Object hashGet(String key, String field) {
        Entry e = live(key);
        if (e == null || field == null || !(e.value instanceof Map)) {
            return null;
        }
        return ((Map<?, ?>) e.value).get(field);
    }

    /**
     * A negative ttl keeps the key's expiry as it is, like a hash write that sets no expiry.
     */
    @SuppressWarnings("unchecked")
    private void hashPut(String key, String field, Object value, long ttlMillis) {
        entries.compute(key, (k, old) -> {
            Entry e = old;
            if (e == null || e.expireAt <= System.currentTimeMillis() || !(e.value instanceof Map)) {
                e = new Entry(new ConcurrentHashMap<String, Object>(), NEVER);
            }
            Map<String, Object> hash = (Map<String, Object>) e.value;
            if (value == null) {
                hash.remove(field);
            } else {
                hash.put(field, value);
            }
            if (ttlMillis >= 0) {
                e.expireAt = expireAt(ttlMillis);
            }
            return e;
        });
    }

    /**
     * Fields are compared by content; ISO-8859-1 maps every byte to one char, so no two byte
     * arrays share a key.
     */
    private static String fieldKey(byte[] field) {
        return new String(field, StandardCharsets.ISO_8859_1);
    }

    private static long expireAt(long ttlMillis) {
        return System.currentTimeMillis() + ttlMillis;
    }

    private static final class Entry {
        final Object value;
        volatile long expireAt;

        Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }
}
