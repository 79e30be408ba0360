// Stand-in for the sharding engine's table -> sharding-config registry type; the project implements it.
package kd.bos.xdb.sharding.config;

import java.util.List;
import java.util.Set;

public interface ShardingConfigProvider {

    Set<ShardingConfig> getConfigs();

    ShardingConfig getConfig(String table);

    MainTableConfig getMainConfig(String table);

    List<ShardingConfig> getConfigs(String tableName);

    void addConfig(ShardingConfig sc);

    void addConfigs(ShardingConfig... scs);

    ShardingConfig removeConfig(String tableName);

    List<ShardingConfig> removeConfigs(String tableName);

    void clearConfig();

    void addShardingConfigListener(ShardingConfigListener scl);

    void removeShardingConfigListener(ShardingConfigListener scl);

    void setContextKey(String contextKey);

    String getContextKey();

    boolean hasEnabledShardingConfig();

    void replaceConfigs(String tableName, ShardingConfig... scs);

    MainTableConfig getConfigByEntity(String entityNumber);
}
