package kd.bos.db.tx;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

/**
 * 事务声明的句柄，必须关闭：关闭时结束事务（提交，或标记了回滚时回滚）。
 */
public final class TXHandle implements AutoCloseable {

    private static final Log log = LogFactory.getLog(TXHandle.class);

    private final TXContext ctx;

    private boolean closed;

    /** 第一次写数据的时间 */
    private long writtenBeginTime;

    TXHandle(TXContext ctx) {
        this.ctx = ctx;
    }

    public void markRollback() {
        ctx.setRollback(true);
    }

    public void __beginOfWrittedDuration() {
        if (writtenBeginTime == 0) {
            writtenBeginTime = System.currentTimeMillis();
        }
    }

    /**
     * Ends the context. When it really ends (no other holder joined it), its parent becomes the
     * thread's current context before the end listeners run. A commit or rollback failure is
     * thrown, and the end listeners then do not run.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        Pair<TXContext, RuntimeException> ret = ctx.end();
        if (ret == null) {
            return;
        }
        TX.ended(ctx, ret.getKey());
        if (writtenBeginTime > 0 && ConfigurationUtil.getBoolean("db.sql.out", false)) {
            log.info("TX written duration " + (System.currentTimeMillis() - writtenBeginTime) + "ms: " + ctx);
        }
        if (ret.getValue() != null) {
            throw ret.getValue();
        }
        ctx.onEnded();
    }

    @Override
    public String toString() {
        return "TXHandle{" + ctx + "}";
    }
}
