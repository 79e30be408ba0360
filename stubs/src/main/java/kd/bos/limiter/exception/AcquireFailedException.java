// Stand-in for the platform limiter's error when no permit came within the lock timeout.
package kd.bos.limiter.exception;

public class AcquireFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AcquireFailedException(String message) {
        super(message);
    }
}
