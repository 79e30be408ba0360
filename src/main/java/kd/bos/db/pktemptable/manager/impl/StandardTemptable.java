/*
 * Adapts a PKTempTable to the Temptable interface used by the xdb temp-table manager, passing each
 * name, insert and close call straight to the wrapped table.
 */
package kd.bos.db.pktemptable.manager.impl;

import java.util.Collection;

import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.xdb.temptable.manager.Temptable;

public class StandardTemptable implements Temptable {

    private final PKTempTable tempTable;

    public StandardTemptable(PKTempTable tempTable) {
        this.tempTable = tempTable;
    }

    @Override
    public String getName() {
        return tempTable.getName();
    }

    @Override
    public void insert(Collection<Object> data) {
        tempTable.insert(data);
    }

    @Override
    public void close() {
        tempTable.close();
    }

}
