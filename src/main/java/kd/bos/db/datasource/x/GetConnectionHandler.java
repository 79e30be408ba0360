package kd.bos.db.datasource.x;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Strategy behind XDataSource.getConnection(): ds is the inner pool, xds the wrapper, which the
 * handler may re-point (setUrl/setDBConfig) before trying again.
 */
public interface GetConnectionHandler {

    Connection getConnection(DataSource ds, XDataSource xds) throws SQLException;
}
