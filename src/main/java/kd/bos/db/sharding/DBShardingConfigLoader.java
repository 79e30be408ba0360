package kd.bos.db.sharding;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * Reads the sharding configs of the current tenant/account from t_db_sharding_config (route
 * sys): one row per table of an entity, fismain '1' on the entity's main table.
 */
final class DBShardingConfigLoader {

    private static final DBRoute ROUTE = DBRoute.of("sys");
    private static final String SQL = "SELECT fentitynumber, ftablename, fismain, fenabled FROM t_db_sharding_config";

    /**
     * Runs r under rc, without loading configs and without waiting on table limits; the
     * thread's previous state is restored afterwards.
     */
    void runWithDBAccessible(Runnable r, RequestContextInfo rc) throws Exception {
        try (AutoCloseable c = rc.setupThreadRequestContext();
                SkipLoadShardingConfigContext skip = SkipLoadShardingConfigContext.create();
                DBAnyRWContext any = DBAnyRWContext.create()) {
            r.run();
        }
    }

    Set<ShardingConfig> loadAll() {
        return load(SQL, new Object[0]);
    }

    Set<ShardingConfig> load(String entityName) {
        return load(SQL + " WHERE fentitynumber = ?", new Object[] { entityName });
    }

    /**
     * The main table of the entity's loaded config, or null when none is loaded.
     */
    String getEntityMainTable(String entityName) {
        MainTableConfig mc = XDBConfig.getShardingConfigProvider().getConfigByEntity(entityName);
        return mc == null ? null : mc.getTable();
    }

    /**
     * One MainTableConfig per entity that has a main-table row, holding the entity's other
     * tables as sub configs.
     */
    private Set<ShardingConfig> load(String sql, Object[] params) {
        return DB.query(ROUTE, sql, params, rs -> {
            Map<String, Object[]> mains = new LinkedHashMap<>();
            Map<String, List<ShardingConfig>> subs = new LinkedHashMap<>();
            while (rs.next()) {
                String entity = rs.getString(1);
                String table = rs.getString(2).trim().toLowerCase();
                boolean enabled = "1".equals(rs.getString(4));
                if ("1".equals(rs.getString(3))) {
                    mains.put(entity, new Object[] { table, enabled });
                } else {
                    subs.computeIfAbsent(entity, k -> new ArrayList<>()).add(new ShardingConfig(table, enabled));
                }
            }
            Set<ShardingConfig> configs = new HashSet<>();
            for (Map.Entry<String, Object[]> e : mains.entrySet()) {
                Object[] main = e.getValue();
                configs.add(new MainTableConfig(e.getKey(), (String) main[0], (Boolean) main[1], subs.get(e.getKey())));
            }
            return configs;
        });
    }
}
