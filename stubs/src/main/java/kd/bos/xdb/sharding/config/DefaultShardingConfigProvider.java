// Stand-in for the sharding engine's in-memory config registry, keyed by lower-cased table name.
package kd.bos.xdb.sharding.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultShardingConfigProvider implements ShardingConfigProvider {

    private final Map<String, ShardingConfig> configs = new LinkedHashMap<>();
    /** table (main or sub) -> owning main config */
    private final Map<String, MainTableConfig> mains = new HashMap<>();
    private final List<ShardingConfigListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String contextKey;

    private static String key(String table) {
        return table == null ? null : table.trim().toLowerCase();
    }

    @Override
    public synchronized Set<ShardingConfig> getConfigs() {
        return new HashSet<>(configs.values());
    }

    @Override
    public synchronized ShardingConfig getConfig(String table) {
        return configs.get(key(table));
    }

    @Override
    public synchronized MainTableConfig getMainConfig(String table) {
        return mains.get(key(table));
    }

    @Override
    public synchronized List<ShardingConfig> getConfigs(String tableName) {
        List<ShardingConfig> ret = new ArrayList<>();
        MainTableConfig main = mains.get(key(tableName));
        if (main == null) {
            ShardingConfig sc = configs.get(key(tableName));
            if (sc != null) {
                ret.add(sc);
            }
            return ret;
        }
        ret.add(main);
        for (ShardingConfig sub : main.getSubConfigs()) {
            ShardingConfig sc = configs.get(key(sub.getTable()));
            ret.add(sc != null ? sc : sub);
        }
        return ret;
    }

    @Override
    public void addConfig(ShardingConfig sc) {
        addConfigs(sc);
    }

    @Override
    public void addConfigs(ShardingConfig... scs) {
        synchronized (this) {
            for (ShardingConfig sc : scs) {
                configs.put(key(sc.getTable()), sc);
                if (sc instanceof MainTableConfig) {
                    MainTableConfig main = (MainTableConfig) sc;
                    mains.put(key(main.getTable()), main);
                    for (ShardingConfig sub : main.getSubConfigs()) {
                        configs.putIfAbsent(key(sub.getTable()), sub);
                        mains.put(key(sub.getTable()), main);
                    }
                }
            }
        }
        for (ShardingConfigListener l : listeners) {
            l.onAdded(scs);
        }
    }

    @Override
    public ShardingConfig removeConfig(String tableName) {
        ShardingConfig sc;
        synchronized (this) {
            sc = configs.remove(key(tableName));
            if (sc instanceof MainTableConfig) {
                mains.values().removeIf(m -> m == sc);
            } else {
                mains.remove(key(tableName));
            }
        }
        if (sc != null) {
            fireRemoved(sc);
        }
        return sc;
    }

    @Override
    public List<ShardingConfig> removeConfigs(String tableName) {
        List<ShardingConfig> removed;
        synchronized (this) {
            removed = getConfigs(tableName);
            for (ShardingConfig sc : removed) {
                configs.remove(key(sc.getTable()));
                mains.remove(key(sc.getTable()));
            }
        }
        if (!removed.isEmpty()) {
            fireRemoved(removed.toArray(new ShardingConfig[0]));
        }
        return removed;
    }

    @Override
    public void clearConfig() {
        ShardingConfig[] removed;
        synchronized (this) {
            removed = configs.values().toArray(new ShardingConfig[0]);
            configs.clear();
            mains.clear();
        }
        if (removed.length > 0) {
            fireRemoved(removed);
        }
    }

    private void fireRemoved(ShardingConfig... scs) {
        for (ShardingConfigListener l : listeners) {
            l.onRemoved(scs);
        }
    }

    @Override
    public void addShardingConfigListener(ShardingConfigListener scl) {
        listeners.add(scl);
    }

    @Override
    public void removeShardingConfigListener(ShardingConfigListener scl) {
        listeners.remove(scl);
    }

    @Override
    public void setContextKey(String contextKey) {
        this.contextKey = contextKey;
    }

    @Override
    public String getContextKey() {
        return contextKey;
    }

    @Override
    public synchronized boolean hasEnabledShardingConfig() {
        for (ShardingConfig sc : configs.values()) {
            if (sc.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void replaceConfigs(String tableName, ShardingConfig... scs) {
        if (tableName != null) {
            removeConfigs(tableName);
        }
        addConfigs(scs);
    }

    @Override
    public synchronized MainTableConfig getConfigByEntity(String entityNumber) {
        for (ShardingConfig sc : configs.values()) {
            if (sc instanceof MainTableConfig && ((MainTableConfig) sc).getEntityNumber() != null
                    && ((MainTableConfig) sc).getEntityNumber().equalsIgnoreCase(entityNumber)) {
                return (MainTableConfig) sc;
            }
        }
        return null;
    }
}
