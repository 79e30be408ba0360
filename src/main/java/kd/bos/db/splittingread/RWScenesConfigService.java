/*
 * Looks up the stored release setting for a read/write scene, reading first from a distributed
 * cache hash and falling back to the t_rw_split_scenes table in the sys database. When neither has
 * a value, a marker string is cached so later calls skip the query, and getModel turns that marker
 * back into null. Every cache hit and every cache write pushes the expiry of the whole hash out to
 * eight hours. invalidCache drops the hash for the current tenant and account.
 */
package kd.bos.db.splittingread;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.util.StringUtils;

class RWScenesConfigService {
    /**
     * Cached when the table has no row or a blank value, so that case can be told apart from a
     * cache miss, where hget returns null.
     */
    private final static String NULL_VALUE = "#null";
    private final static DBRoute route = DBRoute.of("sys");
    private final static String sql = "SELECT frelease_config FROM t_rw_split_scenes WHERE fbillno=?";

    /**
     * The key parameter is not read; the result depends only on the scene and the current request
     * context, and is null when nothing is configured.
     */
    public String getModel(RWScenes scenes, String key) {
        String mode = getModeFromCache(scenes);
        if (mode == null) {
            mode = getModeFromDB(scenes);
            if (mode == null) {
                mode = NULL_VALUE;
            }
            cache(scenes, mode);
        }
        if (NULL_VALUE.equals(mode)) {
            mode = null;
        }
        return mode;
    }

    private String getModeFromDB(RWScenes scenes) {
        // The query runs inside its own new transaction and thread write context, and
        // try-with-resources closes both even if the query throws.
        try (TXHandle h = TX.requiresNew(); ThreadReadWriteContext context = DB.beginThreadWrite()) {
            String result = DB.query(route, sql, new Object[]{scenes.name()}, rs -> {
                if (!rs.next()) {
                    return null;
                }
                return rs.getString(1);
            });
            // A blank value counts as unset, so getModel caches it as the null marker.
            if (StringUtils.isBlank(result)) {
                return null;
            }
            return result;
        }
    }

    private String getModeFromCache(RWScenes scenes) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        byte[] bytes = cache.hget(getKey(), getField(scenes));
        if (bytes == null) {
            return null;
        }
        // Sliding expiry: each hit extends the lifetime of the whole hash, not just this field.
        refreshExpireTime();
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private String getKey() {
        RequestContextInfo rc = RequestContextInfo.get();
        // There is one hash per tenant and account, and each scene is a field inside it, so
        // invalidCache clears every scene at once.
        return "BOS-DBENGINE:rwscenesconfig:" + rc.getTenantId() + ':' + rc.getAccountId();
    }

    private byte[] getField(RWScenes scenes) {
        String field = scenes.name();
        return field.getBytes(StandardCharsets.UTF_8);
    }

    private void cache(RWScenes scenes, String mode) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        cache.hset(getKey(), getField(scenes), mode.getBytes(StandardCharsets.UTF_8));
        refreshExpireTime();
    }

    private void refreshExpireTime() {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        cache.expireAfter(getKey(), 8, TimeUnit.HOURS);
    }

    public void invalidCache() {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        cache.remove(getKey());
    }
}
