// Stand-in for the sharding engine's strategy-cache cleaner: subscribes its channel on the event bus.
package kd.bos.xdb.sharding.strategy.cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kd.bos.xdb.eventbus.EventBus;

public final class ShardingStrategyCacheCleaner {

    private static final Logger log = LoggerFactory.getLogger(ShardingStrategyCacheCleaner.class);

    private static final String CHANNEL = "sharding-strategy-cache";

    private ShardingStrategyCacheCleaner() {
    }

    public static void initEventBus() {
        EventBus.subscribe(CHANNEL, String.class, key -> log.info("sharding strategy cache cleared: " + key));
        EventBus.startService(CHANNEL);
    }
}
