// Stand-in for the platform's tracer implementation: the thread's current span.
package kd.bos.trace.tracer;

import kd.bos.trace.TraceSpan;
import kd.bos.util.ConfigurationUtil;

public final class TracerImpl {

    private static final TraceSpan NOOP = new TraceSpan() {
        @Override
        public void addTag(String key, String value) {
        }

        @Override
        public void close() {
        }
    };

    private static final ThreadLocal<TraceSpanImpl> current = new ThreadLocal<>();

    private TracerImpl() {
    }

    /**
     * The thread's open span, null when there is none.
     */
    public static TraceSpan getCurrent() {
        return current.get();
    }

    public static TraceSpan create(String type, String name) {
        if (!ConfigurationUtil.getBoolean("trace.enable", false)) {
            return NOOP;
        }
        TraceSpanImpl span = new TraceSpanImpl(type, name, current.get());
        current.set(span);
        return span;
    }

    static void closed(TraceSpanImpl span) {
        if (current.get() == span) {
            if (span.getParent() == null) {
                current.remove();
            } else {
                current.set(span.getParent());
            }
        }
    }
}
