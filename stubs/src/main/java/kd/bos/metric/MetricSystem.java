// Stand-in for the platform's metric registry: hands out metrics that record nothing; gauges are not sampled.
package kd.bos.metric;

import java.util.function.Supplier;

public final class MetricSystem {

    private MetricSystem() {
    }

    public static Histogram histogram(String name) {
        return new Histogram();
    }

    public static Timer timer(String name) {
        return new Timer();
    }

    public static Counter counter(String name) {
        return new Counter();
    }

    public static void registerGauge(String name, Supplier<? extends Number> gauge) {
    }
}
