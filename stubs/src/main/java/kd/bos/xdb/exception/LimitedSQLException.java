// Stand-in for the sharding engine's "query limited" error, carrying the platform error code.
package kd.bos.xdb.exception;

import kd.bos.exception.ErrorCode;

public class LimitedSQLException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public LimitedSQLException(ErrorCode errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
