/*
 * Unchecked exception for temp table failures, carrying a message and its cause.
 */
package kd.bos.db.pktemptable.exception;

public class PKTempTableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PKTempTableException(String message, Throwable cause) {
        super(message, cause);
    }
}
