package kd.bos.db.pktemptable.service;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.pktemptable.PKTempTableType;

/**
 * The caller's handle on a borrowed table. It is watched for use timeouts until it is closed.
 */
public class PKTempTableImpl extends AbstractPKTempTable {

    private final PKTempTableUseTimeoutCheckService checker;

    private final long borrowTime = System.currentTimeMillis();

    private final Throwable borrowStack;

    private final AtomicBoolean closed = new AtomicBoolean(false);

    public PKTempTableImpl(InnerPKTempTable table, PKTempTableUseTimeoutCheckService checker) {
        super(table);
        this.checker = checker;
        this.borrowStack = new Throwable("PKTempTable " + table.getName() + " borrowed by "
                + Thread.currentThread().getName());
        checker.register(this);
    }

    /**
     * Nulls and duplicates are dropped. LONG tables take numbers, string tables take text, since
     * a database may refuse a value bound with the other type.
     */
    @Override
    public void insert(Collection<?> values) {
        boolean isLong = table.getType() == PKTempTableType.LONG;
        Set<Object> noNullValueSet = new LinkedHashSet<>();
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            if (isLong) {
                noNullValueSet.add(value instanceof Number ? ((Number) value).longValue()
                        : Long.parseLong(value.toString().trim()));
            } else {
                noNullValueSet.add(value.toString());
            }
        }
        if (!noNullValueSet.isEmpty()) {
            table.insert(noNullValueSet, table.getVersion());
        }
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            checker.unregister(this);
            table.close(table.getVersion());
        }
    }

    long getBorrowTime() {
        return borrowTime;
    }

    Throwable getBorrowStack() {
        return borrowStack;
    }
}
