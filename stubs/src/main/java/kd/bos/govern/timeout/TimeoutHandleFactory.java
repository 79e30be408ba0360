// Stand-in for the platform's request-timeout governance: this library runs in no governed request, so no deadline applies.
package kd.bos.govern.timeout;

public final class TimeoutHandleFactory {

    private static final TimeoutHandleFactory ungoverned = new TimeoutHandleFactory();

    private TimeoutHandleFactory() {
    }

    public static TimeoutHandleFactory get() {
        return ungoverned;
    }

    /**
     * Seconds left before the request's deadline; with no deadline, Integer.MAX_VALUE.
     */
    public int getRemainderTime() {
        return Integer.MAX_VALUE;
    }
}
