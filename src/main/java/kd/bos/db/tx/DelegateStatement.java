package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Statement of a DelegateConnection: getConnection() gives the DelegateConnection, which keeps
 * track of its open statements; unwrap reaches the driver's statement.
 */
public class DelegateStatement implements Statement {

    private final Statement stmt;

    private final DelegateConnection con;

    DelegateStatement(Statement stmt, DelegateConnection con) {
        this.stmt = stmt;
        this.con = con;
    }

    @Override
    public Connection getConnection() {
        return con;
    }

    @Override
    public void close() throws SQLException {
        try {
            stmt.close();
        } finally {
            con.removeStatement(this);
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return iface.isInstance(this) ? iface.cast(this) : stmt.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || stmt.isWrapperFor(iface);
    }

    @Override
    public void addBatch(String p1) throws SQLException {
        stmt.addBatch(p1);
    }

    @Override
    public void cancel() throws SQLException {
        stmt.cancel();
    }

    @Override
    public void clearBatch() throws SQLException {
        stmt.clearBatch();
    }

    @Override
    public void clearWarnings() throws SQLException {
        stmt.clearWarnings();
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        stmt.closeOnCompletion();
    }

    @Override
    public int[] executeBatch() throws SQLException {
        return stmt.executeBatch();
    }

    @Override
    public ResultSet executeQuery(String p1) throws SQLException {
        return stmt.executeQuery(p1);
    }

    @Override
    public int executeUpdate(String p1, int[] p2) throws SQLException {
        return stmt.executeUpdate(p1, p2);
    }

    @Override
    public int executeUpdate(String p1, String[] p2) throws SQLException {
        return stmt.executeUpdate(p1, p2);
    }

    @Override
    public int executeUpdate(String p1, int p2) throws SQLException {
        return stmt.executeUpdate(p1, p2);
    }

    @Override
    public int executeUpdate(String p1) throws SQLException {
        return stmt.executeUpdate(p1);
    }

    @Override
    public boolean execute(String p1, int[] p2) throws SQLException {
        return stmt.execute(p1, p2);
    }

    @Override
    public boolean execute(String p1, String[] p2) throws SQLException {
        return stmt.execute(p1, p2);
    }

    @Override
    public boolean execute(String p1, int p2) throws SQLException {
        return stmt.execute(p1, p2);
    }

    @Override
    public boolean execute(String p1) throws SQLException {
        return stmt.execute(p1);
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return stmt.getFetchDirection();
    }

    @Override
    public int getFetchSize() throws SQLException {
        return stmt.getFetchSize();
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        return stmt.getGeneratedKeys();
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        return stmt.getMaxFieldSize();
    }

    @Override
    public int getMaxRows() throws SQLException {
        return stmt.getMaxRows();
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        return stmt.getMoreResults();
    }

    @Override
    public boolean getMoreResults(int p1) throws SQLException {
        return stmt.getMoreResults(p1);
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        return stmt.getQueryTimeout();
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        return stmt.getResultSetConcurrency();
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        return stmt.getResultSetHoldability();
    }

    @Override
    public int getResultSetType() throws SQLException {
        return stmt.getResultSetType();
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        return stmt.getResultSet();
    }

    @Override
    public int getUpdateCount() throws SQLException {
        return stmt.getUpdateCount();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return stmt.getWarnings();
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        return stmt.isCloseOnCompletion();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return stmt.isClosed();
    }

    @Override
    public boolean isPoolable() throws SQLException {
        return stmt.isPoolable();
    }

    @Override
    public void setCursorName(String p1) throws SQLException {
        stmt.setCursorName(p1);
    }

    @Override
    public void setEscapeProcessing(boolean p1) throws SQLException {
        stmt.setEscapeProcessing(p1);
    }

    @Override
    public void setFetchDirection(int p1) throws SQLException {
        stmt.setFetchDirection(p1);
    }

    @Override
    public void setFetchSize(int p1) throws SQLException {
        stmt.setFetchSize(p1);
    }

    @Override
    public void setMaxFieldSize(int p1) throws SQLException {
        stmt.setMaxFieldSize(p1);
    }

    @Override
    public void setMaxRows(int p1) throws SQLException {
        stmt.setMaxRows(p1);
    }

    @Override
    public void setPoolable(boolean p1) throws SQLException {
        stmt.setPoolable(p1);
    }

    @Override
    public void setQueryTimeout(int p1) throws SQLException {
        stmt.setQueryTimeout(p1);
    }
}
