// Stand-in for the sharding engine's log switchboard: the engine stand-in logs no SQL of its own, so the logger the project sets is not kept.
package kd.bos.xdb;

public final class XDBLog {

    private XDBLog() {
    }

    public static void setSqlLogger(XDBSqlLogger logger) {
    }
}
