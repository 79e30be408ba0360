// Stand-in for the platform's array-backed data-set row.
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    protected AbstractRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    /** The values in RowMeta order. */
    public Object[] values() {
        return values;
    }

    /** A row holding its own copy of the values. */
    public AbstractRow persist() {
        return new AbstractRow(rowMeta, values.clone()) {
        };
    }
}
