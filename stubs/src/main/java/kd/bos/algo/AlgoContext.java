// Stand-in for the platform's algo scope: closes the data sets made on this thread while it was open.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class AlgoContext implements AutoCloseable {

    private static final ThreadLocal<AlgoContext> CURRENT = new ThreadLocal<>();

    private final AlgoContext parent;
    private final List<DataSet> dataSets = new ArrayList<>();

    AlgoContext() {
        this.parent = CURRENT.get();
        CURRENT.set(this);
    }

    static void register(DataSet dataSet) {
        AlgoContext context = CURRENT.get();
        if (context != null) {
            context.dataSets.add(dataSet);
        }
    }

    @Override
    public void close() {
        try {
            for (DataSet dataSet : dataSets) {
                dataSet.close();
            }
        } finally {
            dataSets.clear();
            if (CURRENT.get() == this) {
                if (parent == null) {
                    CURRENT.remove();
                } else {
                    CURRENT.set(parent);
                }
            }
        }
    }
}
