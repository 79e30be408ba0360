// Stand-in for the platform's marker of a result or exception left unused on purpose.
package kd.bos.util;

public final class DisCardUtil {

    private DisCardUtil() {
    }

    public static void discard() {
    }
}
