package kd.bos.db.pktemptable.utils;

import kd.bos.db.splittingread.ThreadReadWriteContext;

/**
 * Thread hygiene for long-lived service threads.
 */
public final class PKTempTableThreadUtils {

    private PKTempTableThreadUtils() {
    }

    /**
     * Closes read/write contexts an earlier run left open on this thread, so the temp table work
     * that follows goes to the primary in the default mode.
     */
    public static void resetThread() {
        ThreadReadWriteContext ctx;
        while ((ctx = ThreadReadWriteContext.get()) != null) {
            ctx.close();
        }
    }
}
