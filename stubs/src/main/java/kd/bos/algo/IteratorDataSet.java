// Stand-in for the platform's data-set implementation: rows come from a one-shot iterator of value arrays.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import kd.bos.algo.dataset.AbstractRow;

class IteratorDataSet implements DataSet {

    private final RowMeta rowMeta;
    private final Iterator<Object[]> source;
    private final AutoCloseable onClose;
    private final List<Listener> listeners = new ArrayList<>();
    private Object[] buffered;
    private boolean closed;

    IteratorDataSet(RowMeta rowMeta, Iterator<Object[]> source, AutoCloseable onClose) {
        this.rowMeta = rowMeta;
        this.source = source;
        this.onClose = onClose;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean hasNext() {
        if (buffered == null && !closed && source.hasNext()) {
            buffered = source.next();
        }
        return buffered != null;
    }

    @Override
    public Row next() {
        return new AbstractRow(rowMeta, nextValues()) {
        };
    }

    private Object[] nextValues() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object[] values = buffered;
        buffered = null;
        return values;
    }

    @Override
    public DataSet union(DataSet other) {
        Iterator<Object[]> rows = new Iterator<Object[]>() {
            @Override
            public boolean hasNext() {
                return IteratorDataSet.this.hasNext() || other.hasNext();
            }

            @Override
            public Object[] next() {
                return IteratorDataSet.this.hasNext() ? nextValues() : ((AbstractRow) other.next()).values();
            }
        };
        return Algo.register(new IteratorDataSet(rowMeta, rows, () -> {
            try {
                close();
            } finally {
                other.close();
            }
        }));
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = null;
        for (String spec : fields) {
            String[] parts = spec.trim().split("\\s+");
            int index = rowMeta.getFieldIndex(parts[0]);
            @SuppressWarnings({"unchecked", "rawtypes"})
            Comparator<Object[]> c = Comparator.comparing(values -> (Comparable) values[index],
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (parts.length > 1 && "desc".equals(parts[1].toLowerCase(Locale.ENGLISH))) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        List<Object[]> rows = new ArrayList<>();
        while (hasNext()) {
            rows.add(nextValues());
        }
        if (order != null) {
            rows.sort(order);
        }
        return Algo.register(new IteratorDataSet(rowMeta, rows.iterator(), this::close));
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        buffered = null;
        try {
            if (onClose != null) {
                onClose.close();
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Closing the data set failed: " + e.getMessage(), e);
        } finally {
            for (Listener listener : listeners) {
                listener.afterClosed();
            }
        }
    }
}
