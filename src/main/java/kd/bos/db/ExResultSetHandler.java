/*
 * Extends ResultSetHandler with a handle that receives the raw statement, its first-result flag
 * and the connection.
 */
package kd.bos.db;

import java.sql.Statement;

import kd.bos.db.tx.DelegateConnection;

/**
 * 自行遍历语句的全部结果（结果集或更新计数）的处理器，仅DB（非XDB）支持。
 */
public interface ExResultSetHandler<T> extends ResultSetHandler<T> {

    T handle(boolean firstIsResultSet, Statement stmt, DelegateConnection con) throws Exception;
}
