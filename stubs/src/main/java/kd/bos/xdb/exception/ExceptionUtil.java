// Stand-in for the sharding engine's exception helper: unchecked errors pass as they are, others are wrapped.
package kd.bos.xdb.exception;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.ExecutionException;

public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    public static RuntimeException wrap(Throwable t) {
        return asRuntimeException(t);
    }

    public static RuntimeException asRuntimeException(Throwable t) {
        Throwable c = unwrap(t);
        if (c instanceof RuntimeException) {
            return (RuntimeException) c;
        }
        if (c instanceof Error) {
            throw (Error) c;
        }
        return new RuntimeException(c.getMessage(), c);
    }

    public static RuntimeException asRuntimeException(String msg, Throwable t) {
        return new RuntimeException(msg, unwrap(t));
    }

    private static Throwable unwrap(Throwable t) {
        while ((t instanceof InvocationTargetException || t instanceof ExecutionException
                || t instanceof UndeclaredThrowableException) && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }
}
