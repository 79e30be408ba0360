// Stand-in for the platform's sharding-engine error codes: one instance each.
package kd.bos.exception;

public final class XDBErrorCode {

    public static final ErrorCode exceedShardingTableQueryLimit = new ErrorCode("xdb.exceedShardingTableQueryLimit",
            "%s");
    public static final ErrorCode xdbMultiDBWrited = new ErrorCode("xdb.xdbMultiDBWrited", "%s");
    public static final ErrorCode xdbRouteInconsistency = new ErrorCode("xdb.xdbRouteInconsistency", "%s");

    private XDBErrorCode() {
    }
}
