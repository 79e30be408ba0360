// Stand-in for the sharding engine's event bus: an in-process channel -> handlers registry.
package kd.bos.xdb.eventbus;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EventBus {

    private static final Logger log = LoggerFactory.getLogger(EventBus.class);

    private static final Map<String, List<EventHandler<?>>> channels = new ConcurrentHashMap<>();
    private static final Set<String> started = ConcurrentHashMap.newKeySet();

    private EventBus() {
    }

    public static <E> void subscribe(String channel, Class<E> eventType, EventHandler<E> handler) {
        channels.computeIfAbsent(channel, k -> new CopyOnWriteArrayList<>()).add(handler);
        log.info("xdb event bus: " + handler.getClass().getName() + " subscribes " + eventType.getName() + " on " + channel);
    }

    public static void startService(String channel) {
        if (started.add(channel)) {
            log.info("xdb event bus channel started: " + channel);
        }
    }
}
