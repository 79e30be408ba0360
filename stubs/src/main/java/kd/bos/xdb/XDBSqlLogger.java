// Stand-in for the sharding engine's SQL logger type: the project's SqlLogger extends it.
package kd.bos.xdb;

public interface XDBSqlLogger {

    void logSQL(String sql, Object... params);

    void logMessage(String msg);
}
