// Stand-in for the platform's data set: a forward-only, closeable sequence of rows.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends AutoCloseable, Iterable<Row>, Iterator<Row> {

    RowMeta getRowMeta();

    void addListener(Listener listener);

    /** This data set's rows followed by the other's; closing the result closes both. */
    DataSet union(DataSet other);

    /** Rows sorted by the named fields, each optionally followed by " asc" or " desc". */
    DataSet orderBy(String[] fields);

    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    /** Idempotent; calls each listener's afterClosed() once. */
    @Override
    void close();

    interface Listener {
        void afterClosed();
    }
}
