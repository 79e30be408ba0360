/*
 * Tracks the replication delay of a master/slave pair and shares it across the cluster through a
 * distributed cache hash. updateDelayInfo first reads the cached value. When that value is missing
 * or expired, it calls the subclass's doUpdateDelayInfo and caches the result with an expiry
 * timestamp. The outcome is stored in a volatile field that getReplicationDelayInfo reads, and
 * every registered listener is told whenever the value differs from the previous one. Subclasses
 * run their probes through executeQuery, which applies the configured query timeout.
 */
package kd.bos.db.datasource;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.ResultSetHandler;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.serializer.HessianSerializer;

abstract class ReplicationDelayInfoManagerBase implements ReplicationDelayInfoManager {

    private static final Log log = LogFactory.getLog(ReplicationDelayInfoManagerBase.class);

    /**
     * 主库配置信息
     **/
    private final DataSourceInfo master;
    /**
     * 从库配置信息
     **/
    private final DataSourceInfo slave;

    /**
     * One hash per cluster; each master/slave pair gets its own data and expiry fields within it.
     */
    private final String cacheKey;

    private final List<ReplicationDelayInfoChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Volatile so getReplicationDelayInfo sees the latest value without locking; null after a
     * failed update.
     */
    private volatile ReplicationDelayInfo delayInfo;

    public ReplicationDelayInfoManagerBase(DataSourceInfo master, DataSourceInfo slave) {
        this.master = master;
        this.slave = slave;
        cacheKey = Instance.getClusterName() + ":kd.bos.db.slaveDBReplicationDelayInfo:";
    }

    private String dataSourceString(DataSourceInfo dataSourceInfo) {

        DBConfig dbConfig = dataSourceInfo.getDBConfig();
        return dbConfig.getIp() + '_' + dbConfig.getPort();
    }

    protected DataSourceInfo getMaster() {
        return master;
    }

    protected DataSourceInfo getSlave() {
        return slave;
    }

    protected <T> T executeQuery(Connection connection, String sql, ResultSetHandler<T> handler) throws Exception {
        try (Statement stmt = connection.createStatement()) {
            // A configured timeout keeps a stalled slave from blocking the update indefinitely.
            stmt.setQueryTimeout(DataSourceConfig.getReplicationDelayInfoQueryTimeoutSeconds());
            try (ResultSet rs = stmt.executeQuery(sql)) {
                return handler.handle(rs);
            }
        }
    }

    abstract ReplicationDelayInfo doUpdateDelayInfo() throws Exception;

    @Override
    public void updateDelayInfo() {

        // Captured first so the finally block can detect a change, including a change to null
        // after an exception.
        ReplicationDelayInfo old = delayInfo;
        try {
            //先读缓存
            ReplicationDelayInfo replicationDelayInfo = getFromCache();
            if (replicationDelayInfo == null) {
                // The freshly computed value is written back to the cache even when it is null.
                delayInfo = doUpdateDelayInfo();
                //刷新缓存
                cache(delayInfo);
            } else {
                delayInfo = replicationDelayInfo;
            }
        } catch (Exception exception) {
            log.warn("slave_db_delay: Cause an exception when update slave db replication delay info, " + exception.getMessage(),
                    exception);
            // Any failure clears the value, and checkDelayInfo implementations can treat null as
            // over the limit.
            delayInfo = null;
        } finally {
            // Listeners fire only when Objects.equals reports a difference, so repeated identical
            // results stay silent.
            if (!Objects.equals(old, delayInfo)) {
                fireDelayInfoChange(delayInfo);
            }
        }
    }

    private ReplicationDelayInfo getFromCache() {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("db");
        byte[] data = cache.hget(cacheKey, getCacheDataField());
        byte[] expire = cache.hget(cacheKey, getCacheExpireField());
        // Freshness is judged from the stored expiry timestamp, not from whether the data field
        // exists.
        if (expire == null) {
            return null;
        }
        Long expireAt = (Long) HessianSerializer.deserialize(expire);
        // Example: with expireAt 1000 and the current time at 1000 s, the entry counts as expired
        // and null is returned.
        if (System.currentTimeMillis() / 1000L >= expireAt) {
            return null;
        }
        return (ReplicationDelayInfo) HessianSerializer.deserialize(data);
    }

    protected int getCacheExpireSecond() {
        // Example: a configured 5 minutes gives 300 seconds.
        return (int) TimeUnit.MINUTES.toSeconds(DataSourceConfig.getReplicationDelayInfoCacheExpireMinute());
    }

    private void cache(ReplicationDelayInfo replicationDelayInfo) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("db");
        int timeoutSeconds = getCacheExpireSecond();
        // Epoch seconds, the same unit getFromCache compares against.
        Long expireAt = System.currentTimeMillis() / 1000L + timeoutSeconds;
        cache.hset(cacheKey, getCacheDataField(), HessianSerializer.serialize(replicationDelayInfo), timeoutSeconds);
        cache.hset(cacheKey, getCacheExpireField(), HessianSerializer.serialize(expireAt), timeoutSeconds);
    }

    private byte[] getCacheExpireField() {
        // The field name is the master's DB type name, then '@', then masterIp_masterPort, '_',
        // slaveIp_slavePort and "_expireAt".
        String fieldPrefix = master.getDBConfig().getDBType().name() + '@' + dataSourceString(master) + '_'
                + dataSourceString(slave);
        return (fieldPrefix + "_expireAt").getBytes(StandardCharsets.UTF_8);
    }

    private byte[] getCacheDataField() {
        String fieldPrefix = master.getDBConfig().getDBType().name() + '@' + dataSourceString(master) + '_'
                + dataSourceString(slave);
        return (fieldPrefix + "_data").getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public ReplicationDelayInfo getReplicationDelayInfo() {
        return delayInfo;
    }

    private void fireDelayInfoChange(ReplicationDelayInfo delayInfo) {
        // Each listener's exception is swallowed so that one failing listener does not stop the
        // rest from being notified.
        for (ReplicationDelayInfoChangeListener listener : listeners) {
            try {
                listener.onChange(delayInfo);
            } catch (Exception e) {
                //ignore
            }
        }
    }

    @Override
    public void registerReplicationDelayInfoListener(ReplicationDelayInfoChangeListener listener) {
        // A null listener is ignored rather than added.
        if (listener == null) {
            return;
        }
        listeners.add(listener);
    }

}
