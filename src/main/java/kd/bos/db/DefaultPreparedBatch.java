package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.exception.KDExceptionKit;

/**
 * PreparedBatch that forwards straight to its statement; the engine overrides it to add
 * parameter binding, logging and connection release.
 */
@Deprecated
public class DefaultPreparedBatch implements PreparedBatch {

    private final PreparedStatement stmt;

    public DefaultPreparedBatch(PreparedStatement stmt) {
        this.stmt = stmt;
    }

    @Override
    public void setParams(Object[] params) {
        for (int i = 0; i < params.length; i++) {
            setParam(i, params[i]);
        }
    }

    @Override
    public void setParam(int index, Object param) {
        try {
            stmt.setObject(index + 1, param);
        } catch (SQLException e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    @Override
    public void addBatch() {
        try {
            stmt.addBatch();
        } catch (SQLException e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    @Override
    public int[] executeBatch() {
        try {
            return stmt.executeBatch();
        } catch (SQLException e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    @Override
    public void commitCurrent() {
        try {
            stmt.getConnection().commit();
        } catch (SQLException e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    @Override
    public void close() {
        try {
            stmt.close();
        } catch (SQLException e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }
}
