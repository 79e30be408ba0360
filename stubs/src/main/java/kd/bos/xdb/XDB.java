// Stand-in for the sharding engine's entry point: answers whether a table is sharded.
package kd.bos.xdb;

import kd.bos.xdb.sharding.config.ShardingConfig;

public final class XDB {

    private static final XDB instance = new XDB();

    private XDB() {
    }

    public static XDB get() {
        return instance;
    }

    public boolean isSharding(String table) {
        if (!XDBConfig.isXDBEnabled()) {
            return false;
        }
        ShardingConfig sc = XDBConfig.getShardingConfigProvider().getConfig(table);
        return sc != null && sc.isEnabled();
    }
}
