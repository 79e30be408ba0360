/*
 * Supplies one shared PKTempTableMetric. Its timing calls return a no-op handle while disabled and
 * a live timer context while enabled, and the queue counter is returned whatever the flag says.
 * Callers close the returned handle, for example through try-with-resources, to record the time.
 */
package kd.bos.db.pktemptable.metric;

import kd.bos.metric.Counter;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;

/**
 * The shared temp table metric. Timers run only while metrics are enabled (db.temptable.metric);
 * the pool counter always counts.
 */
public final class PKTempTableMetrics {

    private static final PKTempTableMetric DEFAULT = new DefaultMetric();

    private PKTempTableMetrics() {
    }

    public static PKTempTableMetric getDefault() {
        return DEFAULT;
    }

    private static final class DefaultMetric implements PKTempTableMetric {

        private static final PKTempTableCostMetric NONE = () -> {
        };

        /**
         * The flag is volatile so that a change made by enableMetric on one thread is seen by
         * operations on others; it starts false, so timing stays off until enabled.
         */
        private volatile boolean enabled;

        @Override
        public PKTempTableCostMetric createTable() {
            return time("kd.metrics.db.temptable.createTable");
        }

        @Override
        public PKTempTableCostMetric truncateTable() {
            return time("kd.metrics.db.temptable.truncateTable");
        }

        @Override
        public PKTempTableCostMetric getTable() {
            return time("kd.metrics.db.temptable.getTable");
        }

        @Override
        public Counter tableQueueCounter() {
            return MetricSystem.counter("kd.metrics.db.temptable.tableQueue");
        }

        @Override
        public void enableMetric(boolean enable) {
            this.enabled = enable;
        }

        /**
         * The flag is read when the handle is made, so an operation begun while disabled stays
         * untimed even if timing is switched on before it closes.
         */
        private PKTempTableCostMetric time(String name) {
            if (!enabled) {
                return NONE;
            }
            Timer.Context context = MetricSystem.timer(name).time();
            return context::close;
        }
    }
}
