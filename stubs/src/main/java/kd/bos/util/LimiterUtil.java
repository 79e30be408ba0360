// Stand-in for the platform's limiter helpers: boot state is system property bos.boot.finished (default true).
package kd.bos.util;

public final class LimiterUtil {

    private LimiterUtil() {
    }

    public static boolean isSystemBootFinish() {
        return ConfigurationUtil.getBoolean("bos.boot.finished", true);
    }
}
