/*
 * Registration state is held per Place, one for each tenant#account#routeKey passed to regist. The
 * first regist for a key creates the two tables when missing and writes this instance's heartbeat
 * before the map holds the Place. Reads and deletes then loop over every Place, each under a
 * request context for its tenant and account. The map only grows, so once a table has been
 * registered on a database, that database stays covered for the life of the JVM.
 */
package kd.bos.db.temptable.pk.registry.db;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.pool.PKTempTablePooledObject;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.hint.NoShardingHint;

/**
 * Keeps the registrations in the databases the tables live on: T_PKTEMP_REGISTRY holds each table
 * with the instance that made it, T_PKTEMP_INSTANCE the heartbeat of each instance. Heartbeats and
 * the search for dead instances cover the databases this instance has registered tables on.
 */
public class PKTempTableDBRegistry implements PKTempTableRegistry {

    private static final Log log = LogFactory.getLog(PKTempTableDBRegistry.class);

    private static final PKTempTableDBRegistry INSTANCE = new PKTempTableDBRegistry();

    private static final String[] CREATE_TABLE_SQL = {
            "CREATE TABLE T_PKTEMP_REGISTRY (finstanceid varchar(64) not null, ftable_name varchar(50) not null, fcreate_time datetime not null)",
            "CREATE TABLE T_PKTEMP_INSTANCE (finstanceid varchar(64) not null, fheartbeat_time datetime not null)"};

    private final String instanceId = Instance.getInstanceId();

    /**
     * floorMod keeps the value in 0..1295 even when the hash is negative, and in radix 36 that is
     * one or two characters. For example, 1295 gives "zz" and 35 gives "z".
     */
    private final String tableNameSuffix = "_" + Integer.toString(Math.floorMod(instanceId.hashCode(), 36 * 36), 36);

    /**
     * Keyed tenant#account#routeKey, and entries are never removed.
     */
    private final Map<String, Place> places = new ConcurrentHashMap<>();

    private PKTempTableDBRegistry() {
    }

    public static PKTempTableDBRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Two base-36 characters derived from the instance id, the same for the life of the JVM.
     */
    @Override
    public String getTableNameSuffix() {
        return tableNameSuffix;
    }

    @Override
    public void regist(PKTempTablePooledObject pooledObject) {
        String key = pooledObject.getTenantId() + '#' + pooledObject.getAccountId() + '#' + pooledObject.getRouteKey();
        // computeIfAbsent runs this factory at most once per key, so the DDL and the first
        // heartbeat happen before any insert for that key. If initTables throws, nothing is
        // stored, and the next regist for the key tries again.
        Place place = places.computeIfAbsent(key, k -> {
            Place p = new Place(pooledObject.getTenantId(), pooledObject.getAccountId(), pooledObject.getRouteKey());
            initTables(p.route);
            return p;
        });
        // The row carries the object's own instance id, not this registry's.
        update(place.route, "INSERT INTO T_PKTEMP_REGISTRY (finstanceid,ftable_name,fcreate_time) VALUES (?,?,?)",
                pooledObject.getInstanceId(), pooledObject.getTableName(), new Timestamp(System.currentTimeMillis()));
    }

    @Override
    public void unRegist(PKTempTablePooledObject pooledObject) {
        // The route is built straight from the object, so no Place is needed, and the delete runs
        // under the caller's request context.
        update(DBRoute.of(pooledObject.getRouteKey()), "DELETE FROM T_PKTEMP_REGISTRY WHERE finstanceid=? AND ftable_name=?",
                pooledObject.getInstanceId(), pooledObject.getTableName());
    }

    /**
     * Instances whose last heartbeat is older than db.pktemp.timeout_minute.
     */
    @Override
    public List<String> getRegistInstances() throws Exception {
        // For example, a timeout of 10 minutes selects every instance whose last beat is more than
        // 600000 ms before now.
        Timestamp deadline = new Timestamp(System.currentTimeMillis() - PKTempTableConfig.getTimeoutMinute() * 60_000L);
        // An instance seen on several databases ends up as one entry, kept in first-seen order.
        Set<String> instances = new LinkedHashSet<>();
        for (Place place : places.values()) {
            // Unlike the other loops, a failure here is not caught: it ends the whole call and
            // propagates to the caller.
            try (AutoCloseable ignored = place.setup(); TXHandle h = TX.notSupported()) {
                DB.query(place.route, wrap("SELECT finstanceid FROM T_PKTEMP_INSTANCE WHERE fheartbeat_time < ?"),
                        new Object[]{deadline}, rs -> {
                            while (rs.next()) {
                                instances.add(rs.getString(1));
                            }
                            return null;
                        });
            }
        }
        // This instance is never reported, even if its own heartbeat lags past the deadline.
        instances.remove(instanceId);
        return new ArrayList<>(instances);
    }

    @Override
    public List<PKTempTablePooledObject> getRegistPKTempTables(String instanceId) {
        List<PKTempTablePooledObject> tables = new ArrayList<>();
        for (Place place : places.values()) {
            try (AutoCloseable ignored = place.setup(); TXHandle h = TX.notSupported()) {
                DB.query(place.route, wrap("SELECT ftable_name FROM T_PKTEMP_REGISTRY WHERE finstanceid=?"),
                        new Object[]{instanceId}, rs -> {
                            while (rs.next()) {
                                // Each row becomes an object carrying the Place's tenant, account
                                // and route, so the cleaner can drop the table under the right
                                // context.
                                tables.add(new PKTempTablePooledObject(place.tenantId, place.accountId, place.routeKey,
                                        rs.getString(1), instanceId));
                            }
                            return null;
                        });
            } catch (Exception e) {
                log.warn("Read registered PKTempTables of " + instanceId + " on " + place + " fail, msg=" + e.getMessage(), e);
            }
        }
        return tables;
    }

    @Override
    public void unRegistInstance(String instanceId) {
        for (Place place : places.values()) {
            try (AutoCloseable ignored = place.setup()) {
                // On each Place, the table rows are deleted before the instance row. A failure on
                // one Place is logged, and the remaining Places are still tried.
                update(place.route, "DELETE FROM T_PKTEMP_REGISTRY WHERE finstanceid=?", instanceId);
                update(place.route, "DELETE FROM T_PKTEMP_INSTANCE WHERE finstanceid=?", instanceId);
            } catch (Exception e) {
                log.warn("Remove instance " + instanceId + " on " + place + " fail, msg=" + e.getMessage(), e);
            }
        }
    }

    @Override
    public void heartbeat() {
        for (Place place : places.values()) {
            try (AutoCloseable ignored = place.setup()) {
                beat(place.route);
            } catch (Exception e) {
                log.warn("Heartbeat of " + instanceId + " on " + place + " fail, msg=" + e.getMessage(), e);
            }
        }
    }

    private void initTables(DBRoute route) {
        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle h = TX.requiresNew("init_pk_temp_registry")) {
            // Only T_PKTEMP_REGISTRY is checked, and when it exists both statements are skipped. A
            // failing statement is logged and the next one still runs.
            if (!DB.exitsTable(route, "T_PKTEMP_REGISTRY")) {
                for (String sql : CREATE_TABLE_SQL) {
                    try {
                        DB.execute(route, wrap(sql));
                    } catch (Exception e) {
                        // another instance may have created it meanwhile
                        log.warn("PKTempTableRegistry DDL fail, msg=" + e.getMessage());
                    }
                }
            }
        }
        // Runs after the new transaction has closed, and goes through update outside any
        // transaction.
        beat(route);
    }

    private void beat(DBRoute route) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // The update runs first. A count of 0 means this instance has no row yet, so one is
        // inserted.
        if (update(route, "UPDATE T_PKTEMP_INSTANCE SET fheartbeat_time=? WHERE finstanceid=?", now, instanceId) == 0) {
            update(route, "INSERT INTO T_PKTEMP_INSTANCE (finstanceid,fheartbeat_time) VALUES (?,?)", instanceId, now);
        }
    }

    /**
     * Registrations are written apart from any caller transaction.
     */
    private static int update(DBRoute route, String sql, Object... params) {
        try (TXHandle h = TX.notSupported()) {
            return DB.update(route, wrap(sql), params);
        }
    }

    private static String wrap(String sql) {
        return NoShardingHint.genNoShardingSQL(sql);
    }

    private static final class Place {

        private final String tenantId;

        private final String accountId;

        private final String routeKey;

        private final DBRoute route;

        Place(String tenantId, String accountId, String routeKey) {
            this.tenantId = tenantId;
            this.accountId = accountId;
            this.routeKey = routeKey;
            // Resolved once here and reused by every loop over the Places.
            this.route = DBRoute.of(routeKey);
        }

        AutoCloseable setup() {
            return new RequestContextInfo(tenantId, accountId).setupThreadRequestContext();
        }

        @Override
        public String toString() {
            return routeKey + '#' + tenantId + '#' + accountId;
        }
    }
}
