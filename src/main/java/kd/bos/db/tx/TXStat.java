/*
 * Tracks one thread's nested contexts by id: enter records an active id and, for non-implicit
 * roots, also a root id. exit drops the id from both sets, so an unknown or repeated id is a
 * no-op.
 */
package kd.bos.db.tx;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 一个线程上一串嵌套事务上下文的统计：进行中的上下文，以及其中的非隐式根事务。
 */
final class TXStat {

    private final Set<Long> activeIds = new LinkedHashSet<>();

    private final Set<Long> rootTXIds = new LinkedHashSet<>();

    void enter(long ctxId, boolean isRootNonImplicit) {
        activeIds.add(ctxId);
        if (isRootNonImplicit) {
            rootTXIds.add(ctxId);
        }
    }

    void exit(TXContext ctx) {
        activeIds.remove(ctx.id());
        rootTXIds.remove(ctx.id());
    }

    @Override
    public String toString() {
        return "TXStat{depth=" + activeIds.size() + ", rootTX=" + rootTXIds.size() + ", active=" + activeIds + "}";
    }
}
