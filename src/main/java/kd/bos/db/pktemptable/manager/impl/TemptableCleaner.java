/*
 * Commit listener that closes a fixed list of temp table facades when the transaction ends,
 * whether it committed or rolled back.
 */
package kd.bos.db.pktemptable.manager.impl;

import java.util.List;

import kd.bos.db.tx.CommitListener;
import kd.bos.xdb.temptable.facade.TemptableFacade;

public class TemptableCleaner implements CommitListener {

    private final List<TemptableFacade> temptableList;

    public TemptableCleaner(List<TemptableFacade> temptableList) {
        this.temptableList = temptableList;
    }

    @Override
    public void onEnded(boolean rollbacked) {
        clean();
    }

    /**
     * Empties each table's data but leaves the tables open, unlike clean(); a null or empty list
     * does nothing.
     */
    public void cleanData() {
        if (temptableList != null && !temptableList.isEmpty()) {
            for (TemptableFacade temptable : temptableList) {
                temptable.clearData();
            }
        }
    }

    public void clean() {
        if (temptableList != null && !temptableList.isEmpty()) {
            for (TemptableFacade temptable : temptableList) {
                temptable.close();
            }
        }
    }
}
