// Stand-in for the sharding engine's "shard data move committed" event.
package kd.bos.xdb.sharding.sql.dml.update;

public class ShardingDataMoveCommittedEvent {
}
