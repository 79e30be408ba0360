/*
 * Lambdas such as rs -> rs.next() ? rs.getInt(1) : -1 implement this single method.
 */
package kd.bos.db;

import java.sql.ResultSet;

/**
 * 结果集处理器。结果集在handle返回后即关闭，需在handle内读完所需数据；无结果集的SQL传入null。
 */
@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
