// Stand-in for the platform's timer metric: counts timed runs and their total nanoseconds.
package kd.bos.metric;

import java.util.concurrent.atomic.AtomicLong;

public class Timer {

    private final AtomicLong count = new AtomicLong();

    private final AtomicLong totalNanos = new AtomicLong();

    Timer() {
    }

    public Context time() {
        return new Context(this);
    }

    /**
     * Closing records the time since time() was called.
     */
    public static final class Context implements AutoCloseable {

        private final Timer timer;

        private final long start = System.nanoTime();

        private Context(Timer timer) {
            this.timer = timer;
        }

        @Override
        public void close() {
            timer.count.incrementAndGet();
            timer.totalNanos.addAndGet(System.nanoTime() - start);
        }
    }
}
