// Stand-in for the platform's binder that attaches a request context to a worker thread.
package kd.bos.context;

public final class RequestContextThreadBinder {

    private RequestContextThreadBinder() {
    }

    public static void bind(RequestContext rc) {
        RequestContext.set(rc);
    }
}
