// Stand-in for the sharding engine's per-table sharding config: the table and its on/off switch.
package kd.bos.xdb.sharding.config;

public class ShardingConfig {

    private final String table;
    private final boolean enabled;

    public ShardingConfig(String table, boolean enabled) {
        this.table = table;
        this.enabled = enabled;
    }

    public String getTable() {
        return table;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ShardingConfig && table.equalsIgnoreCase(((ShardingConfig) o).table);
    }

    @Override
    public int hashCode() {
        return table.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[table=" + table + ", enabled=" + enabled + "]";
    }
}
