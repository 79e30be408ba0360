// Stand-in for the sharding engine's handler of committed shard data moves: the stand-in keeps no routing cache.
package kd.bos.xdb.sharding.sql.dml.update;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kd.bos.xdb.eventbus.EventHandler;

public class ShardingDataMoveCommittedEventHandler implements EventHandler<ShardingDataMoveCommittedEvent> {

    private static final Logger log = LoggerFactory.getLogger(ShardingDataMoveCommittedEventHandler.class);

    @Override
    public void handle(ShardingDataMoveCommittedEvent event) {
        log.info("sharding data move committed: " + event);
    }
}
