// Stand-in for the sharding engine's LRU map: the same map as the platform's kd.bos.util.LRUCacheMap.
package kd.bos.xdb.util;

public class LRUCacheMap<K, V> extends kd.bos.util.LRUCacheMap<K, V> {

    private static final long serialVersionUID = 1L;

    public LRUCacheMap(int maxSize) {
        super(maxSize);
    }
}
