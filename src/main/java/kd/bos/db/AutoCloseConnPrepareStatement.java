/*
 * Wraps a prepared statement so that closing it also closes its DelegateConnection. The closed
 * flag turns a second close into a no-op, and the finally closes the connection even if closing
 * the statement throws.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.DelegatePreparedStatement;

/**
 * 关闭时同时关闭（逻辑关闭）其连接的预编译语句。
 */
class AutoCloseConnPrepareStatement extends DelegatePreparedStatement {

    private final DelegateConnection conn;

    private boolean closed;

    AutoCloseConnPrepareStatement(PreparedStatement stmt, DelegateConnection conn) {
        super(stmt, conn);
        this.conn = conn;
    }

    @Override
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            super.close();
        } finally {
            conn.close();
        }
    }
}
