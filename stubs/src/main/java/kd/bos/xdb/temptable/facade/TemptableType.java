// Stand-in for the sharding engine's temp-table kinds.
package kd.bos.xdb.temptable.facade;

public enum TemptableType {
    BIG_STRING, PK_STRING, PK_LONG
}
