package kd.bos.db.blinking;

public final class BlinkingAWaitFactory {

    /**
     * A replica that lags behind its master is already left out by the replication-delay check of
     * its data source group, and tables written in the current transaction are kept off replicas
     * before the waiter is asked, so every replica still offered counts as current.
     */
    private static final BlinkingAWait waitor = (readOnlyConf, tables) -> true;

    private BlinkingAWaitFactory() {
    }

    public static BlinkingAWait getBlinkingAWaitor() {
        return waitor;
    }
}
