// Stand-in for the platform's metric registry: in-process metrics, one per name.
package kd.bos.metric;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class MetricSystem {

    private static final Map<String, Object> metrics = new ConcurrentHashMap<>();

    private MetricSystem() {
    }

    public static Histogram histogram(String name) {
        return (Histogram) metrics.computeIfAbsent(name, n -> new Histogram());
    }

    public static Timer timer(String name) {
        return (Timer) metrics.computeIfAbsent(name, n -> new Timer());
    }

    public static Counter counter(String name) {
        return (Counter) metrics.computeIfAbsent(name, n -> new Counter());
    }

    /**
     * The gauge is read when sampled; a later registration under the same name replaces it.
     */
    public static void registerGauge(String name, Supplier<? extends Number> gauge) {
        metrics.put(name, gauge);
    }
}
