// Stand-in for the platform's liveness probe: keeps the last activity time of each component.
package kd.bos.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Probe {

    private static final Map<String, Long> lastTouch = new ConcurrentHashMap<>();

    private Probe() {
    }

    public static void touch(String component) {
        lastTouch.put(component, System.currentTimeMillis());
    }
}
