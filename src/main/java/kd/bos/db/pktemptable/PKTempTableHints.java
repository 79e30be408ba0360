package kd.bos.db.pktemptable;

import kd.bos.db.pktemptable.config.PKTempTableConfig;

/**
 * Holds the current thread's temp table hint.
 */
public final class PKTempTableHints {

    private static final ThreadLocal<PKTempTableHint> HINT = new ThreadLocal<>();

    private PKTempTableHints() {
    }

    public static PKTempTableHint get() {
        return HINT.get();
    }

    /**
     * Lengths above the configured maximum big-string length are refused.
     */
    public static PKTempTableHint newHint(int bigStringLength) {
        int max = PKTempTableConfig.getMaxBigStringLength();
        if (bigStringLength > max) {
            throw new IllegalArgumentException("Temp table string length " + bigStringLength
                    + " is over the maximum " + max + " (db.temptable.max_big_string_length).");
        }
        PKTempTableHint hint = new PKTempTableHint(bigStringLength, HINT.get());
        HINT.set(hint);
        return hint;
    }

    static void restore(PKTempTableHint closing, PKTempTableHint previous) {
        // Only the current hint restores its predecessor; closing an outer hint twice does nothing.
        if (HINT.get() != closing) {
            return;
        }
        if (previous == null) {
            HINT.remove();
        } else {
            HINT.set(previous);
        }
    }
}
