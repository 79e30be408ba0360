// Stand-in for the platform's algo engine: a factory of in-memory data sets.
package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.RowFactory;

public class Algo {

    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    /**
     * Reads forward from the cursor's current position: the first row is the one the next rs.next()
     * gives. Closing the data set closes the ResultSet.
     */
    public DataSet createDataSet(ResultSet rs, RowMeta rowMeta) {
        Iterator<Object[]> rows = new Iterator<Object[]>() {
            private Object[] pending;
            private boolean done;

            @Override
            public boolean hasNext() {
                if (pending == null && !done) {
                    try {
                        if (rs.next()) {
                            pending = ((AbstractRow) RowFactory.createRow(rowMeta, rs)).values();
                        } else {
                            done = true;
                        }
                    } catch (SQLException e) {
                        throw new IllegalStateException("Reading data set " + algoKey + " failed: " + e.getMessage(), e);
                    }
                }
                return pending != null;
            }

            @Override
            public Object[] next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Object[] row = pending;
                pending = null;
                return row;
            }
        };
        return register(new IteratorDataSet(rowMeta, rows, rs::close));
    }

    /** Keeps the arrays in the iterator's order; the iterator is read once. */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        return register(new IteratorDataSet(rowMeta, rows, null));
    }

    static DataSet register(DataSet dataSet) {
        AlgoContext.register(dataSet);
        return dataSet;
    }
}
