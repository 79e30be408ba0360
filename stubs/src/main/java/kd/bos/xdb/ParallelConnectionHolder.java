// Stand-in for the sharding engine's connection source: the project's connection holder implements it.
package kd.bos.xdb;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.xdb.datasource.DBType;

public interface ParallelConnectionHolder {

    Connection requireConnection(boolean forManager, boolean forQuery, boolean inTx, String dbRoute, String curRoute,
            String querySQL) throws SQLException;

    void releaseForSharing(String dbRoute, Connection con);

    void closeConnection(String dbRoute, Connection con, boolean rollback) throws SQLException;

    DBType getDBType();

    int getHoldingConnections();

    boolean isMainConnection(Connection con);

    void close() throws SQLException;
}
