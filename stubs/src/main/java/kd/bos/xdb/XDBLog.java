// Stand-in for the sharding engine's log switchboard: holds the SQL logger the project sets.
package kd.bos.xdb;

public final class XDBLog {

    private static volatile XDBSqlLogger sqlLogger;

    private XDBLog() {
    }

    public static void setSqlLogger(XDBSqlLogger logger) {
        sqlLogger = logger;
    }
}
