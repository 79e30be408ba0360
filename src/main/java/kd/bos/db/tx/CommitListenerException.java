package kd.bos.db.tx;

import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 事务监听器执行出错
 */
public class CommitListenerException extends KDException {

    private static final long serialVersionUID = 1L;

    public CommitListenerException(ErrorCode errorCode, String message, Throwable cause) {
        super(cause, errorCode, message);
    }

    /**
     * One failure is returned as it is; with more, the first carries the others as suppressed.
     */
    public static RuntimeException unwrapExceptionList(List<CommitListenerException> exceptions) {
        CommitListenerException first = exceptions.get(0);
        for (int i = 1; i < exceptions.size(); i++) {
            first.addSuppressed(exceptions.get(i));
        }
        return first;
    }
}
