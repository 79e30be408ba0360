// Stand-in for the platform's managed-thread check: a thread is managed while it runs a runnable of ThreadLifeCycleManager.
package kd.bos.thread;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ManagedThreadFeature {

    /** When true, the stack where a thread's managed run ended is kept for the refusal message. */
    private static final String TRACE_KEY = "bos.thread.managed.trace";

    private static final ThreadLocal<Boolean> managed = new ThreadLocal<>();

    private static final ThreadLocal<String> trace = new ThreadLocal<>();

    private ManagedThreadFeature() {
    }

    public static boolean isManaged() {
        return Boolean.TRUE.equals(managed.get());
    }

    public static boolean isTraceManagedThreadFeatureEnabled() {
        return Boolean.getBoolean(TRACE_KEY);
    }

    public static String getAndRemoveManagedThreadTrace() {
        String t = trace.get();
        trace.remove();
        return t;
    }

    static void setManaged(boolean on) {
        if (on) {
            managed.set(Boolean.TRUE);
            trace.remove();
        } else {
            managed.remove();
            if (isTraceManagedThreadFeatureEnabled()) {
                StringWriter sw = new StringWriter();
                new Throwable("managed run of " + Thread.currentThread().getName() + " ended here")
                        .printStackTrace(new PrintWriter(sw));
                trace.set(sw.toString());
            }
        }
    }
}
