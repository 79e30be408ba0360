// Stand-in for the platform's tracer: in-process spans per thread, on when system property trace.enable is true.
package kd.bos.trace;

import kd.bos.trace.tracer.TracerImpl;

public final class Tracer {

    private Tracer() {
    }

    /**
     * A child of the thread's current span, current until closed; a no-op span when tracing is off.
     */
    public static TraceSpan create(String type, String name) {
        return TracerImpl.create(type, name);
    }

    public static boolean isTracing() {
        return TracerImpl.getCurrent() != null;
    }
}
