// Stand-in for the platform's unchecked exception carrying an error code.
package kd.bos.exception;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * Keeps the given ErrorCode instance. The message is the code's template, formatted with the args when
 * there are any; a trailing Throwable arg becomes the cause when none is given.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this((Throwable) null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause != null ? cause : trailingThrowable(args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static Throwable trailingThrowable(Object[] args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    private static String format(ErrorCode code, Object[] args) {
        String template = code == null || code.getMessage() == null ? "" : code.getMessage();
        if (args == null || args.length == 0) {
            return template;
        }
        if (template.contains("%")) {
            try {
                return String.format(template, args);
            } catch (IllegalFormatException e) {
                // falls through: the args are appended as they are
            }
        }
        String joined = args.length == 1 ? String.valueOf(args[0]) : Arrays.toString(args);
        return template.isEmpty() ? joined : template + " " + joined;
    }
}
