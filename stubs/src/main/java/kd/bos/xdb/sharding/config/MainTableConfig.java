// Stand-in for the sharding engine's main-table config: an entity's main table and its sub-table configs.
package kd.bos.xdb.sharding.config;

import java.util.Collections;
import java.util.List;

public class MainTableConfig extends ShardingConfig {

    private final String entityNumber;
    private final List<ShardingConfig> subConfigs;

    public MainTableConfig(String entityNumber, String table, boolean enabled, List<ShardingConfig> subConfigs) {
        super(table, enabled);
        this.entityNumber = entityNumber;
        this.subConfigs = subConfigs == null ? Collections.emptyList() : subConfigs;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<ShardingConfig> getSubConfigs() {
        return subConfigs;
    }

    @Override
    public String toString() {
        return "MainTableConfig[entity=" + entityNumber + ", table=" + getTable() + ", enabled=" + isEnabled()
                + ", subs=" + subConfigs + "]";
    }
}
