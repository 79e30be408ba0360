// Stand-in for the sharding engine's thread helper: logs what a background runnable throws.
package kd.bos.xdb.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Threads {

    private static final Logger log = LoggerFactory.getLogger(Threads.class);

    private Threads() {
    }

    public static Runnable wrapRunnable(Runnable r) {
        return () -> {
            try {
                r.run();
            } catch (Throwable t) {
                log.error("Thread " + Thread.currentThread().getName() + " failed", t);
                throw t;
            }
        };
    }
}
