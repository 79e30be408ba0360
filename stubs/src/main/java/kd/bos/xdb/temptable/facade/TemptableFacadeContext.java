// Stand-in for the sharding engine's per-call set of temp-table facades, bound to the thread while open.
package kd.bos.xdb.temptable.facade;

import java.util.ArrayList;
import java.util.List;

public final class TemptableFacadeContext {

    private final TemptableFacadeContext parent;
    private final List<TemptableFacade> tableList = new ArrayList<>();
    private boolean closed;

    TemptableFacadeContext(TemptableFacadeContext parent) {
        this.parent = parent;
    }

    TemptableFacadeContext getParent() {
        return parent;
    }

    public synchronized List<TemptableFacade> getTableList() {
        return new ArrayList<>(tableList);
    }

    public synchronized void addAll(List<TemptableFacade> facades) {
        tableList.addAll(facades);
    }

    public synchronized boolean isTableListEmpty() {
        return tableList.isEmpty();
    }

    /** Unbinds this context; the facades stay open (their owner releases them). */
    public void close() {
        if (!closed) {
            closed = true;
            TemptableFacadeContexts.remove(this);
        }
    }
}
