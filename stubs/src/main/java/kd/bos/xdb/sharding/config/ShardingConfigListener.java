// Stand-in for the sharding engine's config-change listener; the project implements it.
package kd.bos.xdb.sharding.config;

public interface ShardingConfigListener {

    void onAdded(ShardingConfig... scs);

    void onRemoved(ShardingConfig... scs);
}
