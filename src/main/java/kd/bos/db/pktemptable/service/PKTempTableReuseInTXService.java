/*
 * Keeps, per root transaction, tables taken from the core service and hands out VersionView
 * wrappers over them. borrow finds the TxTables of the current root handle, creating it and
 * registering it as a commit listener on first use. TxTables.borrow reuses an idle kept table of
 * the type under its next version, takes a new one while under the limit, or else returns a plain
 * core table. Closing a view calls giveBack, which deletes that version's rows and marks the table
 * idle, or closes it. onEnded closes every kept table; the kept list and row counts are guarded by
 * the TxTables monitor.
 */
package kd.bos.db.pktemptable.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * Reuses tables within one transaction. Up to db.temptable.tx_temptable_maxsize tables are kept per
 * transaction; each borrow gets an idle one under a new version, and closing it deletes only the
 * rows of that version (a DELETE, unlike DROP or TRUNCATE, does not wait for the transaction that
 * read the table). A table that has taken in tx_temptable_clean_threshold rows is given back for
 * good. All kept tables are given back when the transaction ends.
 */
public class PKTempTableReuseInTXService {

    private final PKTempTableCoreService coreService;

    private final Map<TXHandle, TxTables> txTables = new ConcurrentHashMap<>();

    public PKTempTableReuseInTXService(PKTempTableCoreService coreService) {
        this.coreService = coreService;
    }

    public InnerPKTempTable borrow(PKTempTableType type) {
        TXHandle root = TX.__getTransRootTXHandle();
        TxTables tables = txTables.get(root);
        // First borrow in this root transaction creates its TxTables and registers it to be told
        // when the transaction ends.
        if (tables == null) {
            tables = new TxTables(root);
            txTables.put(root, tables);
            TX.addCommitListener(tables);
        }
        return tables.borrow(type);
    }

    /**
     * version counts the views handed out for the table; rows totals every row inserted through
     * them and is never reduced by deletes; idle is set only by a successful give-back.
     */
    private static final class Shared {

        private final InnerPKTempTable table;

        private int version;

        private long rows;

        private boolean idle;

        Shared(InnerPKTempTable table) {
            this.table = table;
        }
    }

    private final class TxTables implements CommitListener {

        private final TXHandle root;

        private final List<Shared> kept = new ArrayList<>();

        TxTables(TXHandle root) {
            this.root = root;
        }

        synchronized InnerPKTempTable borrow(PKTempTableType type) {
            for (Shared shared : kept) {
                if (shared.idle && shared.table.getType() == type) {
                    shared.idle = false;
                    // The view gets the next version, e.g. a table handed out twice before gets 3,
                    // so its close deletes only rows tagged 3.
                    return new VersionView(this, shared, ++shared.version);
                }
            }
            if (kept.size() >= PKTempTableConfig.getTxTempTableMaxSize()) {
                // Past the limit the core table is returned as is, not kept and not wrapped, so
                // its close follows the core service's rules.
                return coreService.getTableImmediate(type);
            }
            // A new Shared starts at version 0, so its first view gets version 1.
            Shared shared = new Shared(coreService.getTableImmediate(type));
            kept.add(shared);
            return new VersionView(this, shared, ++shared.version);
        }

        synchronized void giveBack(Shared shared, int version) {
            // Tables no longer kept are ignored, e.g. after onEnded cleared the list or an earlier
            // give-back closed them.
            if (!kept.contains(shared)) {
                return;
            }
            boolean keep = false;
            try {
                // rows covers all versions, e.g. with threshold 1000 and 1200 rows inserted over
                // its life the table is closed instead of cleaned.
                if (shared.rows < PKTempTableConfig.getTxTempTableCleanThreshold()) {
                    coreService.getOperator().delete(shared.table.getRoute(), shared.table,
                            Collections.singleton(version));
                    keep = true;
                }
            } finally {
                // If the delete throws, keep stays false, so a table whose rows could not be
                // removed is closed rather than handed out again.
                if (keep) {
                    shared.idle = true;
                } else {
                    kept.remove(shared);
                    shared.table.close();
                }
            }
        }

        @Override
        public void onEnded(boolean rollbacked) {
            // Removed first, so a borrow after the end builds a new TxTables instead of using this
            // cleared one.
            txTables.remove(root);
            synchronized (this) {
                for (Shared shared : kept) {
                    shared.table.close();
                }
                kept.clear();
            }
        }
    }

    /**
     * One borrower's view of a kept table: its rows carry the view's version.
     */
    private final class VersionView implements InnerPKTempTable {

        private final TxTables owner;

        private final Shared shared;

        private final int version;

        private final AtomicBoolean closed = new AtomicBoolean(false);

        VersionView(TxTables owner, Shared shared, int version) {
            this.owner = owner;
            this.shared = shared;
            this.version = version;
        }

        @Override
        public boolean valid() {
            return shared.table.valid();
        }

        @Override
        public String getName() {
            return shared.table.getName();
        }

        @Override
        public PKTempTableType getType() {
            return shared.table.getType();
        }

        @Override
        public RequestContextInfo getContext() {
            return shared.table.getContext();
        }

        @Override
        public DBRoute getRoute() {
            return shared.table.getRoute();
        }

        @Override
        public void close() {
            // Only the first call gives the table back; later close, asyncDrop and reuseImmediate
            // calls do nothing.
            if (closed.compareAndSet(false, true)) {
                owner.giveBack(shared, version);
            }
        }

        @Override
        public void close(int version) {
            // The argument is ignored; the view always gives back its own version.
            close();
        }

        @Override
        public void onUsing() {
            // a view is handed out once and never pooled
        }

        @Override
        public void asyncDrop() {
            close();
        }

        @Override
        public void reuseImmediate() {
            close();
        }

        @Override
        public void clear(int version) {
            // Deletes rows of the given version only, leaving idle state and the row count
            // unchanged.
            coreService.getOperator().delete(shared.table.getRoute(), shared.table, Collections.singleton(version));
        }

        @Override
        public int getVersion() {
            return version;
        }

        @Override
        public void insert(Collection<?> pks, int version) {
            shared.table.insert(pks, version);
            // Counted under the owner's monitor because giveBack reads rows there; the count is
            // the collection size passed in.
            synchronized (owner) {
                shared.rows += pks.size();
            }
        }

        @Override
        public boolean isReuseInTx() {
            return true;
        }

        @Override
        public void setReuse(boolean reuse) {
            // the kept table belongs to the transaction
        }
    }
}
