package kd.bos.db.pktemptable.adapter;

import java.util.Collection;

import kd.bos.db.pktemptable.PKTempTable;

/**
 * Hands a table of this package out under the older temptable.pk API.
 */
public class PKTempTableAdapter implements kd.bos.db.temptable.pk.PKTempTable {

    private final PKTempTable table;

    public PKTempTableAdapter(PKTempTable table) {
        this.table = table;
    }

    @Override
    public String getName() {
        return table.getName();
    }

    @Override
    public void insert(Collection<?> values) {
        table.insert(values);
    }

    @Override
    public void close() {
        table.close();
    }
}
