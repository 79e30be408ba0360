package kd.bos.db.pktemptable.utils;

/**
 * Marks a branch or a caught exception that is left alone on purpose.
 */
public final class DiscardUtil {

    private DiscardUtil() {
    }

    public static void discard() {
        // intentionally empty
    }
}
