/*
 * Hands out one ShardingSQLCache per tenant#account key of the calling thread, creating it on
 * first use and reusing it afterwards. A request context must be set, because the key is read from
 * it.
 */
package kd.bos.db.sharding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.sharding.sql.ShardingSQLCache;
import kd.bos.xdb.sharding.sql.ShardingSQLCacheFactory;

/**
 * One sharding SQL cache per tenant/account.
 */
public class TentantAccountShardingSQLCacheFactory implements TentantAccountAble, ShardingSQLCacheFactory {

    private final Map<String, ShardingSQLCache> caches = new ConcurrentHashMap<>();

    @Override
    public ShardingSQLCache getShardingSQLCache() {
        return caches.computeIfAbsent(getTentantAccountKey(), k -> new ShardingSQLCache());
    }
}
