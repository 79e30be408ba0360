package kd.bos.db.pktemptable.metric;

/**
 * Times one temp table operation; close records the elapsed time.
 */
public interface PKTempTableCostMetric extends AutoCloseable {

    @Override
    void close();
}
