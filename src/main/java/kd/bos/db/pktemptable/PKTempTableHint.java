package kd.bos.db.pktemptable;

/**
 * A thread-scoped raise of the big-string column length. Closing it brings back the hint that
 * was current when it was opened.
 */
public class PKTempTableHint implements AutoCloseable {

    private final int bigStringLength;

    private final PKTempTableHint previous;

    PKTempTableHint(int bigStringLength, PKTempTableHint previous) {
        this.bigStringLength = bigStringLength;
        this.previous = previous;
    }

    public int getBigStringLength() {
        return bigStringLength;
    }

    @Override
    public void close() {
        PKTempTableHints.restore(this, previous);
    }
}
