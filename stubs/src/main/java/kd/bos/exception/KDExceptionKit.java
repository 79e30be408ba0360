// Stand-in for the platform's exception helpers: turns any Throwable into an unchecked one.
package kd.bos.exception;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;

public final class KDExceptionKit {

    private KDExceptionKit() {
    }

    /**
     * A RuntimeException comes back unchanged and an Error is thrown; reflection and future wrappers are
     * unwrapped; any other exception is wrapped in a KDException (sQL for an SQLException, else bOS).
     */
    public static RuntimeException wrapRuntimeException(Throwable t) {
        while ((t instanceof InvocationTargetException || t instanceof ExecutionException) && t.getCause() != null) {
            t = t.getCause();
        }
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof SQLException) {
            return SecureExceptionUtil.wrapSQLException((SQLException) t);
        }
        return new KDException(t, BosErrorCode.bOS, t.getMessage());
    }
}
