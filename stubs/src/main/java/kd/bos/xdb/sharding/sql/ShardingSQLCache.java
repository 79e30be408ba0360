// Stand-in for the sharding engine's parsed/routed SQL cache: a plain map the engine may fill, cleared on reload.
package kd.bos.xdb.sharding.sql;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ShardingSQLCache {

    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    public void clear() {
        cache.clear();
    }
}
