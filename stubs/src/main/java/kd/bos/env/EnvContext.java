// Stand-in for the platform's per-thread environment attributes (app, form); missing keys read as null.
package kd.bos.env;

import java.util.HashMap;
import java.util.Map;

public final class EnvContext {

    private static final ThreadLocal<EnvContext> current = ThreadLocal.withInitial(EnvContext::new);

    private final Map<String, Object> attributes = new HashMap<>();

    private EnvContext() {
    }

    public static EnvContext thread() {
        return current.get();
    }

    public Object get(String key) {
        return attributes.get(key);
    }
}
