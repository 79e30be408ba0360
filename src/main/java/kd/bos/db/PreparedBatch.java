/*
 * Rows are bound with setParams or setParam and then addBatch, repeated for each row, and sent
 * with executeBatch.
 */
package kd.bos.db;

/**
 * 基于一个预编译语句的批量执行，用完必须close。
 */
@Deprecated
public interface PreparedBatch extends AutoCloseable {

    /**
     * 按顺序设置全部参数。
     */
    void setParams(Object[] params);

    /**
     * 设置一个参数，index从0开始。
     */
    void setParam(int index, Object param);

    void addBatch();

    int[] executeBatch();

    void commitCurrent();

    @Override
    void close();
}
