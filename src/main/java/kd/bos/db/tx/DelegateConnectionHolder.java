/*
 * Presents a DelegateConnection as a ParallelConnectionHolder. The connection is created lazily
 * from a supplier, and every call is forwarded to that one instance.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Supplier;

import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.datasource.DBType;

public class DelegateConnectionHolder implements ParallelConnectionHolder, AutoCloseable {
	private DelegateConnection con;
	private final Supplier<DelegateConnection> conSP;

	public DelegateConnectionHolder(Supplier<DelegateConnection> conSP) {
		this.conSP = conSP;
	}

	private DelegateConnection get() {
		// The supplier runs on the first call of any method, and the result is cached and reused
		// from then on. This happens even on close, so closing an unused holder first obtains a
		// connection.
		if (con == null) con = conSP.get();
		return con;
	}

	public Connection requireConnection(boolean forManager, boolean forQuery,
										boolean inTx, String dbRoute, String curRoute, String querySQL) throws SQLException {
		return get().requireConnection(forManager, forQuery, inTx, dbRoute, curRoute, querySQL);
	}

	public void releaseForSharing(String dbRoute, Connection con) {
		get().releaseForSharing(dbRoute, con);
	}

	public void closeConnection(String dbRoute, Connection con, boolean rollback) throws SQLException {
		get().closeConnection(dbRoute, con, rollback);
	}

	@Override
	public DBType getDBType() {
		return get().getDBType();
	}

	public int getHoldingConnections() {
		return get().getHoldingConnections();
	}

	@Override
	public void close() throws SQLException {
		get().close();
	}

	public boolean isMainConnection(Connection con) {
		return get().isMainConnection(con);
	}
}
