/*
 * Redeclares both XDBSqlLogger methods, so any implementation can also be passed where an
 * XDBSqlLogger is expected.
 */
package kd.bos.db;

import kd.bos.xdb.XDBSqlLogger;

/**
 * 自定义SQL日志：接收执行的SQL及其参数，以及SQL耗时等消息。
 */
public interface SqlLogger extends XDBSqlLogger {

    @Override
    void logSQL(String sql, Object... params);

    @Override
    void logMessage(String msg);
}
