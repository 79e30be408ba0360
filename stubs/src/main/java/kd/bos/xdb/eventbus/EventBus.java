// Stand-in for the sharding engine's event bus: nothing in this process publishes on it, so subscriptions are only logged.
package kd.bos.xdb.eventbus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EventBus {

    private static final Logger log = LoggerFactory.getLogger(EventBus.class);

    private EventBus() {
    }

    public static <E> void subscribe(String channel, Class<E> eventType, EventHandler<E> handler) {
        log.info("xdb event bus: " + handler.getClass().getName() + " subscribes " + eventType.getName() + " on " + channel);
    }

    public static void startService(String channel) {
    }
}
