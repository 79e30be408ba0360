package kd.bos.db.pktemptable.service;

import kd.bos.db.pktemptable.PKTempTable;

/**
 * A table handed to a caller, backed by one managed table.
 */
public abstract class AbstractPKTempTable implements PKTempTable {

    protected final InnerPKTempTable table;

    protected AbstractPKTempTable(InnerPKTempTable table) {
        this.table = table;
    }

    @Override
    public String getName() {
        return table.getName();
    }
}
