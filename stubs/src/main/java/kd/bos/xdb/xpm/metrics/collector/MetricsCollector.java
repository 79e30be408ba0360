// Stand-in for the sharding engine's metrics collector: times one query and logs it at debug.
package kd.bos.xdb.xpm.metrics.collector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsCollector implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(MetricsCollector.class);

    private final long start = System.nanoTime();

    public static MetricsCollector createCollector() {
        return new MetricsCollector();
    }

    @Override
    public void close() {
        if (log.isDebugEnabled()) {
            log.debug("xdb query cost " + (System.nanoTime() - start) / 1000000 + "ms");
        }
    }
}
