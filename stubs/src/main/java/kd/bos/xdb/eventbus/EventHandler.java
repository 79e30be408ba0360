// Stand-in for the sharding engine's event-bus handler type.
package kd.bos.xdb.eventbus;

public interface EventHandler<E> {

    void handle(E event);
}
