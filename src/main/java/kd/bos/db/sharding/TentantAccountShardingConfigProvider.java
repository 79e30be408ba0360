/*
 * Keeps a separate sharding config provider for each tenant-account key and forwards every
 * ShardingConfigProvider call to the one for the current key. Each provider is created on first
 * use with a listener that logs added and removed configs. This way, configs added under one
 * tenant-account key are never returned under another.
 */
package kd.bos.db.sharding;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.sharding.config.DefaultShardingConfigProvider;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigListener;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;

public class TentantAccountShardingConfigProvider implements TentantAccountAble, ShardingConfigProvider {

	private static final Log log = LogFactory.getLog(TentantAccountShardingConfigProvider.class.getSimpleName());

	/**
	 * Keyed by getTentantAccountKey(). ConcurrentHashMap lets request threads of different tenants
	 * read and create entries at the same time.
	 */
	private Map<String, ShardingConfigProvider> thMap = new ConcurrentHashMap<>();
	
	/**
	 * Shared by all per-key providers; it only logs the count and contents of each added or
	 * removed batch.
	 */
	private ShardingConfigListener configInnerLogListener = new ShardingConfigListener() {
		@Override
		public void onAdded(ShardingConfig... scs) {
			log.info("Sharding config added(" + scs.length + "): " + Arrays.toString(scs));
		}

		@Override
		public void onRemoved(ShardingConfig... scs) {
			log.info("Sharding config removed(" + scs.length + "): " + Arrays.toString(scs));
		}
	};
	
	/**
	 * The plain get handles the common case without computeIfAbsent. computeIfAbsent then makes
	 * sure that threads racing on a new key all get the same provider, the one whose listener and
	 * context key were set.
	 */
	private ShardingConfigProvider get() {
		ShardingConfigProvider ret = thMap.get(getTentantAccountKey());
		if (ret != null)
			return ret;
		
		return thMap.computeIfAbsent(getTentantAccountKey(), key -> {
			DefaultShardingConfigProvider scp = new DefaultShardingConfigProvider();
			scp.addShardingConfigListener(this.configInnerLogListener);
			scp.setContextKey(getTentantAccountKey());
			return scp;
		});
	}

	@Override
	public Set<ShardingConfig> getConfigs() {
		return get().getConfigs();
	}

	@Override
	public ShardingConfig getConfig(String table) {
		return get().getConfig(table);
	}

	@Override
	public MainTableConfig getMainConfig(String table){
		return get().getMainConfig(table);
	}

	@Override
	public List<ShardingConfig> getConfigs(String tableName) {
		return get().getConfigs(tableName);
	}

	@Override
	public void addConfig(ShardingConfig sc) {
		get().addConfig(sc);
	}

	@Override
	public void addConfigs(ShardingConfig... scs) {
		get().addConfigs(scs);
	}

	@Override
	public ShardingConfig removeConfig(String tableName) {
		return get().removeConfig(tableName);
	}

	@Override
	public List<ShardingConfig> removeConfigs(String tableName) {
		return get().removeConfigs(tableName);
	}

	@Override
	public void clearConfig() {
		get().clearConfig();
	}

	@Override
	public void addShardingConfigListener(ShardingConfigListener scl) {
		get().addShardingConfigListener(scl);
	}

	@Override
	public void removeShardingConfigListener(ShardingConfigListener scl) {
		get().removeShardingConfigListener(scl);
	}

	/**
	 * Changes the key of the current context's provider only; the map entry stays under the key it
	 * was created with.
	 */
	@Override
	public void setContextKey(String contextKey) {
		get().setContextKey(contextKey);
	}

	@Override
	public String getContextKey() {
		return get().getContextKey();
	}

	@Override
	public boolean hasEnabledShardingConfig() {
		return get().hasEnabledShardingConfig();
	}

	@Override
	public void replaceConfigs(String tableName, ShardingConfig... scs) {
		get().replaceConfigs(tableName, scs);
	}

	@Override
	public MainTableConfig getConfigByEntity(String entitynmber) {
		return get().getConfigByEntity(entitynmber);
	}
}
