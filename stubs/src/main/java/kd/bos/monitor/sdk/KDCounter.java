// Stand-in for the platform's monitoring counter: a named counter in the metric registry.
package kd.bos.monitor.sdk;

import kd.bos.metric.Counter;
import kd.bos.metric.MetricSystem;

public final class KDCounter {

    private final Counter counter;

    private KDCounter(Counter counter) {
        this.counter = counter;
    }

    public static KDCounter build(String name, String description) {
        return new KDCounter(MetricSystem.counter(name));
    }

    public void inc() {
        counter.inc();
    }
}
