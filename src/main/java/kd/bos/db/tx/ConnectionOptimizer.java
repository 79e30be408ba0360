package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.xdb.datasource.DBType;

/**
 * 提交、回滚或关闭连接前的处理
 */
final class ConnectionOptimizer {

    private ConnectionOptimizer() {
    }

    /**
     * MySQL-protocol drivers cannot commit or roll back while a streamed result is still being
     * read, so the remaining results of the statements still open on the connection are read
     * past first. Only the statements of a DelegateConnection are known; other connections are
     * left as they are.
     */
    static void skipMoreResults(Connection con, DBType dbType) throws SQLException {
        if (!(con instanceof DelegateConnection)
                || (dbType != DBType.mysql && dbType != DBType.tdsql && dbType != DBType.tidb)) {
            return;
        }
        for (Statement stmt : ((DelegateConnection) con).getOpenStatements()) {
            if (!stmt.isClosed()) {
                while (stmt.getMoreResults(Statement.CLOSE_CURRENT_RESULT) || stmt.getUpdateCount() != -1) {
                    // 跳过
                }
            }
        }
    }
}
