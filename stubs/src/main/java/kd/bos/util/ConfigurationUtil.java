// Stand-in for the platform's configuration center client: values are JVM system properties.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * setProperty plays the config center: it writes (or, for null, clears) the system property and then
 * calls that key's observers in registration order, on the calling thread.
 */
public final class ConfigurationUtil {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationUtil.class);

    private static final Map<String, List<ConfigurationChangeListener>> observers = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    public static void setProperty(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        List<ConfigurationChangeListener> list = observers.get(key);
        if (list == null) {
            return;
        }
        // CopyOnWriteArrayList iterates a snapshot, so listeners may register further listeners.
        for (ConfigurationChangeListener listener : list) {
            try {
                listener.onChange(key, value);
            } catch (RuntimeException e) {
                log.error("configuration listener failed, key=" + key, e);
            }
        }
    }

    public static String getString(String key) {
        return System.getProperty(key);
    }

    public static boolean getBoolean(String key, boolean def) {
        return parse(System.getProperty(key), def, ConfigurationUtil::toBoolean);
    }

    /**
     * Each observeX calls the consumer at once with the current value, then again after every change;
     * an absent or unparsable value gives def.
     */
    public static void observeBoolean(String key, boolean def, Consumer<Boolean> consumer) {
        observe(key, def, ConfigurationUtil::toBoolean, consumer);
    }

    public static void observeInteger(String key, int def, Consumer<Integer> consumer) {
        observe(key, def, s -> Integer.valueOf(s.trim()), consumer);
    }

    public static void observeLong(String key, long def, Consumer<Long> consumer) {
        observe(key, def, s -> Long.valueOf(s.trim()), consumer);
    }

    public static void observeString(String key, String def, Consumer<String> consumer) {
        observe(key, def, s -> s, consumer);
    }

    /**
     * Called on changes only, with the new text (null when the key was removed).
     */
    public static void observeChange(String key, ConfigurationChangeListener listener) {
        observers.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    private static <T> void observe(String key, T def, Function<String, T> parser, Consumer<T> consumer) {
        consumer.accept(parse(System.getProperty(key), def, parser));
        observeChange(key, (k, v) -> consumer.accept(parse((String) v, def, parser)));
    }

    private static <T> T parse(String text, T def, Function<String, T> parser) {
        if (text == null) {
            return def;
        }
        try {
            T v = parser.apply(text);
            return v == null ? def : v;
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static Boolean toBoolean(String text) {
        String s = text.trim();
        if ("true".equalsIgnoreCase(s)) {
            return Boolean.TRUE;
        }
        return "false".equalsIgnoreCase(s) ? Boolean.FALSE : null;
    }
}
