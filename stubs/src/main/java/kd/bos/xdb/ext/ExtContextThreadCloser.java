// Stand-in for the sharding engine's thread-binding handle of an execution context.
package kd.bos.xdb.ext;

import java.util.Deque;

public final class ExtContextThreadCloser {

    private final Deque<ExtContext> stack;
    private final ExtContext ctx;
    private boolean closed;

    ExtContextThreadCloser(Deque<ExtContext> stack, ExtContext ctx) {
        this.stack = stack;
        this.ctx = ctx;
    }

    /** Unbinds the context from the thread that bound it, even when closed out of order or from another thread. */
    public synchronized void close() {
        if (!closed) {
            closed = true;
            stack.removeLastOccurrence(ctx);
        }
    }
}
