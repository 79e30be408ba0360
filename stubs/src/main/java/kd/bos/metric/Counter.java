// Stand-in for the platform's counter metric.
package kd.bos.metric;

import java.util.concurrent.atomic.AtomicLong;

public class Counter {

    private final AtomicLong count = new AtomicLong();

    Counter() {
    }

    public void inc() {
        count.incrementAndGet();
    }

    public void dec() {
        count.decrementAndGet();
    }
}
