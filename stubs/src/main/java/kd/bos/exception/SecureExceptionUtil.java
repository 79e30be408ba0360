// Stand-in for the platform's SQL exception wrapping: a KDException with the matching code, the SQLException as cause and message.
package kd.bos.exception;

import java.sql.SQLException;

public final class SecureExceptionUtil {

    private SecureExceptionUtil() {
    }

    public static KDException wrapSQLException(SQLException e) {
        return wrapSQLException(BosErrorCode.sQL, e);
    }

    public static KDException wrapSQLException(ErrorCode code, SQLException e) {
        return new KDException(e, code, e.getMessage());
    }

    public static KDException wrapSQLTimeoutException(SQLException e) {
        return wrapSQLException(BosErrorCode.sQLRWTimeOut, e);
    }

    public static KDException wrapDuplicateKeyException(SQLException e) {
        return wrapSQLException(BosErrorCode.sQLDuplicateKey, e);
    }

    public static KDException wrapExceedShardingTbQueryLimitException(SQLException e) {
        return wrapSQLException(XDBErrorCode.exceedShardingTableQueryLimit, e);
    }

    public static KDException wrapXdbMultiDBWrited(SQLException e) {
        return wrapSQLException(XDBErrorCode.xdbMultiDBWrited, e);
    }

    public static KDException wrapXdbRouteInconsistency(SQLException e) {
        return wrapSQLException(XDBErrorCode.xdbRouteInconsistency, e);
    }
}
