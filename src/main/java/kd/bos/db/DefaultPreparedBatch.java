package kd.bos.db;

import java.sql.PreparedStatement;

/**
 * PreparedBatch over one statement; the engine's subclass does the binding, logging and connection release.
 */
@Deprecated
public abstract class DefaultPreparedBatch implements PreparedBatch {

    protected DefaultPreparedBatch(PreparedStatement stmt) {
    }
}
