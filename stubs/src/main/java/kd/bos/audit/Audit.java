// Stand-in for the platform's cost auditing: log lines on logger kd.bos.audit, on when system property audit.enable is true.
package kd.bos.audit;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kd.bos.util.ConfigurationUtil;

public final class Audit {

    private static final Logger log = LoggerFactory.getLogger("kd.bos.audit");

    private static final Auditable NOOP = () -> {
    };

    private Audit() {
    }

    public static boolean isEnable() {
        return ConfigurationUtil.getBoolean("audit.enable", false);
    }

    /**
     * An item "a,b" is switched by system property audit.a.b.enable.
     */
    public static boolean isEnable(String item) {
        return ConfigurationUtil.getBoolean("audit." + item.replace(',', '.') + ".enable", false);
    }

    /**
     * Records the elapsed time under name and args when closed; a no-op while auditing is off.
     */
    public static Auditable audit(String name, String... args) {
        if (!isEnable()) {
            return NOOP;
        }
        long start = System.currentTimeMillis();
        AtomicBoolean closed = new AtomicBoolean();
        return () -> {
            if (closed.compareAndSet(false, true)) {
                log.info("{} {} {}ms", name, Arrays.toString(args), System.currentTimeMillis() - start);
            }
        };
    }

    public static void auditDirect(String item, long count, long value2, long value3, String detail) {
        log.info("{} count={} {} {} {}", item, count, value2, value3, detail);
    }
}
