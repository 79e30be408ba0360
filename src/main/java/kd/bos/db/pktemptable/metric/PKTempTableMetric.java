package kd.bos.db.pktemptable.metric;

import kd.bos.metric.Counter;

public interface PKTempTableMetric {

    PKTempTableCostMetric createTable();

    PKTempTableCostMetric truncateTable();

    PKTempTableCostMetric getTable();

    /**
     * Number of tables waiting in the pools.
     */
    Counter tableQueueCounter();

    void enableMetric(boolean enable);
}
