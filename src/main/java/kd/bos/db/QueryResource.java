/*
 * Keeps what a returned query result still holds and releases it in two stages. close() runs the
 * closer once, freeing the result set and statement, and closeWithConnection() then also closes
 * the connection once. Both take this object's lock.
 */
package kd.bos.db;

import kd.bos.db.tx.DelegateConnection;
import kd.bos.exception.KDExceptionKit;

/**
 * 查询结果返回后仍占用的资源（结果集、语句、连接），在结果用完时释放。
 */
final class QueryResource implements AutoCloseable {

    private final DelegateConnection con;

    private final String sql;

    private final AutoCloseable closer;

    /**
     * Separate flags let close() run on its own while a later closeWithConnection() still closes
     * the connection.
     */
    private boolean closed;

    private boolean conClosed;

    QueryResource(DelegateConnection con, String sql, AutoCloseable closer) {
        this.con = con;
        this.sql = sql;
        this.closer = closer;
    }

    /**
     * Releases the result set and statement once; the connection stays open.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            closer.close();
        } catch (Exception e) {
            // Checked exceptions from the closer are rethrown unchecked, so close() declares none.
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    /**
     * close(), then the logical close of the connection, also once.
     */
    void closeWithConnection() {
        try {
            close();
        } finally {
            synchronized (this) {
                if (!conClosed) {
                    conClosed = true;
                    try {
                        con.close();
                    } catch (Exception e) {
                        throw KDExceptionKit.wrapRuntimeException(e);
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return "QueryResource{con=" + con + ", sql=" + sql + "}";
    }
}
