// Stand-in for the platform's distributed-cache HA policy: the in-process cache has no replicas to apply it to.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean first, boolean second) {
    }
}
