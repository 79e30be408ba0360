/*
 * Holds one pool's counters as nullable boxed numbers that start at zero, or the totals of several
 * pools once others are merged in through addup. The fields are package-private, so code in this
 * package fills them, and the getters return them as stored. toString prints the name followed by
 * every counter.
 */
package kd.bos.db.datasource.x;

/**
 * Snapshot of one pool's counters, or the sum of several (see addup). A null counter means the
 * pool does not report it.
 */
public class XPoolStatus {

    private final String name;

    /**
     * Counters start at zero rather than null, so a fresh status used as a running sum takes the
     * first pool's values instead of staying null; a field is null only if code in the package
     * sets it so.
     */
    Integer active = 0;
    Integer idle = 0;
    Integer maxTotal = 0;
    Integer maxIdle = 0;
    Integer waitCount = 0;
    Long createdCount = 0L;
    Long destroyedCount = 0L;
    Long borrowedCount = 0L;
    Long returnedCount = 0L;

    public XPoolStatus(String name) {
        this.name = name;
    }

    /**
     * Adds the other status field by field; counters it does not report are skipped.
     */
    public void addup(XPoolStatus other) {
        active = add(active, other.active);
        idle = add(idle, other.idle);
        maxTotal = add(maxTotal, other.maxTotal);
        maxIdle = add(maxIdle, other.maxIdle);
        waitCount = add(waitCount, other.waitCount);
        createdCount = add(createdCount, other.createdCount);
        destroyedCount = add(destroyedCount, other.destroyedCount);
        borrowedCount = add(borrowedCount, other.borrowedCount);
        returnedCount = add(returnedCount, other.returnedCount);
    }

    /**
     * Sum that tolerates nulls: a null right operand keeps the left, and a null left takes the
     * right. So a=null, b=3 gives 3, a=2, b=null gives 2, and a=2, b=3 gives 5; int addition wraps
     * on overflow as Java defines.
     */
    private static Integer add(Integer a, Integer b) {
        return b == null ? a : (a == null ? b : Integer.valueOf(a + b));
    }

    private static Long add(Long a, Long b) {
        return b == null ? a : (a == null ? b : Long.valueOf(a + b));
    }

    public Integer getActive() {
        return active;
    }

    public Integer getIdle() {
        return idle;
    }

    public Integer getMaxTotal() {
        return maxTotal;
    }

    public Integer getMaxIdle() {
        return maxIdle;
    }

    public Integer getWaitCount() {
        return waitCount;
    }

    public Long getCreatedCount() {
        return createdCount;
    }

    public Long getDestroyedCount() {
        return destroyedCount;
    }

    public Long getBorrowedCount() {
        return borrowedCount;
    }

    public Long getReturnedCount() {
        return returnedCount;
    }

    @Override
    public String toString() {
        // Null counters print as "null", which keeps an unreported counter apart from a reported
        // zero.
        return name + "{active=" + active + ", idle=" + idle + ", maxTotal=" + maxTotal + ", maxIdle=" + maxIdle
                + ", waitCount=" + waitCount + ", createdCount=" + createdCount + ", destroyedCount=" + destroyedCount
                + ", borrowedCount=" + borrowedCount + ", returnedCount=" + returnedCount + "}";
    }
}
