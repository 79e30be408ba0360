// Stand-in for the KSQL layer's per-thread log switch, read by the driver wrapper.
package kd.bos.ksql.shell;

public final class KSQLLogOption implements AutoCloseable {

    private static final ThreadLocal<Boolean> ENABLE_LOG = new ThreadLocal<>();

    private final Boolean previous;

    private KSQLLogOption(boolean enableLog) {
        this.previous = ENABLE_LOG.get();
        ENABLE_LOG.set(enableLog);
    }

    public static KSQLLogOption create(boolean enableLog) {
        return new KSQLLogOption(enableLog);
    }

    static boolean isEnableLog() {
        Boolean enable = ENABLE_LOG.get();
        return enable == null || enable;
    }

    @Override
    public void close() {
        if (previous == null) {
            ENABLE_LOG.remove();
        } else {
            ENABLE_LOG.set(previous);
        }
    }
}
