// Stand-in for the sharding engine's endpoint value channel: in-process values and their observers.
package kd.bos.xdb.endpoint;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.util.ConfigurationChangeListener;

public final class EndPointValueChangeService {

    private static final Map<String, String> values = new ConcurrentHashMap<>();
    private static final Map<String, List<ConfigurationChangeListener>> observers = new ConcurrentHashMap<>();

    private EndPointValueChangeService() {
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        observers.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void receiveValueChange(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        List<ConfigurationChangeListener> ls = observers.get(key);
        if (ls == null) {
            return;
        }
        RuntimeException first = null;
        for (ConfigurationChangeListener l : ls) {
            try {
                l.onChange(key, value);
            } catch (RuntimeException e) {
                if (first == null) {
                    first = e;
                }
            }
        }
        if (first != null) {
            throw first;
        }
    }

    static boolean hasValue(String key, String value) {
        return Objects.equals(values.get(key), value);
    }
}
