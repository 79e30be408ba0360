/*
 * Supplies a JDBC connection for a given database route name.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public interface ShardingArchiveConnectionSupplier {
	Connection getConnection(String dbRoute) throws SQLException;
}
