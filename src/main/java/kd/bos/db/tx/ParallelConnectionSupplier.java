/*
 * A single-method supplier, usable as a lambda, that yields a JDBC Connection or throws
 * SQLException.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 为并行查询另取一个同路由的连接
 */
@FunctionalInterface
public interface ParallelConnectionSupplier {

    Connection getConnection() throws SQLException;
}
