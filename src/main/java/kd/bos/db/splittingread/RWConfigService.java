/*
 * Looks up the read/write mode set for a scene and key in t_rw_split_config on the sys route, and
 * caches the answer in a distributed hash per tenant and account. getModel reads the hash first
 * and queries the database only on a miss, storing the result either way, so absent rows are
 * cached too. Every hit or write pushes the whole hash's expiry out to eight hours.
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

/**
 * 读写分离配置服务，配置结果缓存在分布式缓存中
 */
class RWConfigService {

	/**
	 * This marker is stored for keys with no configured mode, so an absent row is not queried
	 * again; getModel turns it back into null.
	 */
	private static final String NULL_VALUE = "#null";
	private static final DBRoute route = DBRoute.of("sys");
	private static final String sql = "SELECT frelease_config FROM t_rw_split_config WHERE fscenes=? and fbillno=?";

	public String getModel(RWScenes scenes, String key) {

		String mode = getModeFromCache(scenes, key);

		if (mode == null) {
			mode = getModeFromDB(scenes, key);
			if (mode == null) {
				mode = NULL_VALUE;
			}

			cache(scenes, key, mode);
		}

		if (NULL_VALUE.equals(mode)) {
			// 缓存值 转换为空
			mode = null;
		}

		return mode;
	}

	private String getModeFromDB(RWScenes scenes, String key) {
		try (TXHandle txHandle = TX.requiresNew()) {
			// The query runs in a fresh transaction and a write context, whatever context the
			// caller is in.
			try (ThreadReadWriteContext context = DB.beginThreadWrite()) {

				String result = DB.query(route, sql, new Object[] { scenes.name(), key }, rs -> {
					if (!rs.next())
						return null;
					return rs.getString(1);
				});
				// A blank release config counts as no config.
				if (StringUtils.isBlank(result)) {
					result = null;
				}

				return result;
			}
		}

	}

	private String getModeFromCache(RWScenes scenes, String key) {
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

		byte[] bytes = cache.hget(getKey(), getField(scenes, key));

		if (bytes == null)
			return null;

		refreshExpireTime();
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private String getKey() {

		RequestContextInfo rc = RequestContextInfo.get();

		return "BOS-DBENGINE:rwconfig:" + rc.getTenantId() + ':' + rc.getAccountId();
	}

	private byte[] getField(RWScenes scenes, String key) {
		// For example, scene billlist and key bd_x give field billlist:bd_x inside the hash
		// BOS-DBENGINE:rwconfig:tenant:account.
		String field = scenes.name() + ':' + key;
		return field.getBytes(StandardCharsets.UTF_8);
	}

	private void cache(RWScenes scenes, String key, String mode) {

		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

		cache.hset(getKey(), getField(scenes, key), mode.getBytes(StandardCharsets.UTF_8));

		refreshExpireTime();
	}

	private void refreshExpireTime() {
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

		// 8小时过期
		cache.expireAfter(getKey(), 8, TimeUnit.HOURS);
	}

	public void invalidCache() {
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

		// This drops the whole hash for the current tenant and account, so every scene and key is
		// reread from the database next time.
		cache.remove(getKey());

	}

}
