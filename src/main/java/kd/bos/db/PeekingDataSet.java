/*
 * Reads up to a fixed number of rows from a JDBC ResultSet into memory for inspection, and builds
 * a DataSet over the same ResultSet for the rest. getDataSet later joins the peeked rows and the
 * remainder into one DataSet, built once and cached, either by a union or by a caller-supplied
 * DataSetCreator. Listeners added beforehand are attached at that moment. peekingRowFieldIterator
 * lets callers scan one column of the peeked rows without building any DataSet.
 */
package kd.bos.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.RowFactory;

public class PeekingDataSet {
    private final String algoKey;
    private final List<Object[]> peekingValues;
    private final RowMeta rowMeta;
    private final int size;
    private boolean withRemainingData;
    private DataSet remaining;
    private DataSetCreator dataSetCreator;
    private DataSet dataSet;
    private List<DataSet.Listener> listeners = new ArrayList<>();

    public interface DataSetCreator {
        DataSet create(DataSet fetched, DataSet remaining, boolean withRemainingData);
    }

    public interface RowMetaDataTypeSetter {
        void setDataType(DataSet fetched, DataSet remaining, DataSet result);
    }

    public PeekingDataSet(String algoKey, ResultSet rs, RowMeta rowMeta, int peekingSize) throws SQLException {
        this.algoKey = algoKey;
        this.peekingValues = new LinkedList<>();
        this.rowMeta = rowMeta;
        int i = 0;
        // The counter is tested before rs.next(), so once peekingSize rows are read no further row
        // is consumed and lost from the remainder.
        while (i++ < peekingSize && rs.next()) {
            AbstractRow row = (AbstractRow) RowFactory.createRow(rowMeta, rs);
            row = row.persist();
            peekingValues.add(row.values());
        }
        this.size = this.peekingValues.size();
        // A full peek means more rows may follow. Example: peekingSize 100 with exactly 100 rows
        // still creates a remaining DataSet, which then yields nothing. With 40 rows, remaining
        // stays null. With peekingSize 0, every row goes to remaining.
        this.withRemainingData = size == peekingSize;
        if (withRemainingData) {
            remaining = Algo.create(algoKey).createDataSet(rs, rowMeta);
        }
    }

    /**
     * withRemainingData keeps its default of false here and in the next constructor, so a
     * DataSetCreator receives false. remaining must be non-null because the row meta is read from
     * it.
     */
    public PeekingDataSet(String algoKey, List<Object[]> peekingValues, DataSet remaining) {
        this.peekingValues = peekingValues;
        this.remaining = remaining;
        this.algoKey = algoKey;
        this.rowMeta = remaining.getRowMeta();
        this.size = peekingValues.size();
    }

    public PeekingDataSet(String algoKey, List<Object[]> peekingValues, DataSet remaining, RowMeta rowMeta) {
        this.peekingValues = peekingValues;
        this.remaining = remaining;
        this.algoKey = algoKey;
        this.rowMeta = rowMeta;
        this.size = peekingValues.size();
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public DataSet getRemaining() {
        return remaining;
    }

    public List<Object[]> getPeekingValues() {
        return peekingValues;
    }

    private DataSet createFetchedDataSet() {
        return Algo.create(algoKey).createDataSet(peekingValues.iterator(), rowMeta);
    }

    /**
     * The combined DataSet is built on the first call only. Listeners added after that call are
     * stored but are not attached to the cached DataSet.
     */
    public DataSet getDataSet() {
        if (dataSet == null) {
            if (dataSetCreator != null) {
                dataSet = dataSetCreator.create(createFetchedDataSet(), remaining, withRemainingData);
            } else {
                // Without a creator, a null remainder yields only the peeked rows. Otherwise the
                // peeked rows come first, followed by the rest.
                dataSet = remaining != null ? createFetchedDataSet().union(remaining) : createFetchedDataSet();
            }
            for (DataSet.Listener l : listeners) {
                dataSet.addListener(l);
            }
        }
        return dataSet;
    }

    public int getPeekingRowCount() {
        return size;
    }

    public Iterator<Object> peekingRowFieldIterator(String field) {
        return peekingRowFieldIterator(field, -1);
    }

    public Iterator<Object> peekingRowFieldIterator(String field, int fieldIndex) {
        // A fieldIndex of -1 means the index is looked up by field name. It is resolved once, when
        // the iterator is created.
        int i = fieldIndex == -1 ? rowMeta.getFieldIndex(field) : fieldIndex;
        Iterator<Object[]> iter = peekingValues.iterator();
        return new Iterator<Object>() {
            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }
            @Override
            public Object next() {
                return iter.next()[i];
            }
        };
    }

    public DataSetCreator getDataSetCreator() {
        return dataSetCreator;
    }

    public void setDataSetCreator(DataSetCreator dataSetCreator) {
        this.dataSetCreator = dataSetCreator;
    }

    public void addListener(DataSet.Listener l) {
        this.listeners.add(l);
    }
}
