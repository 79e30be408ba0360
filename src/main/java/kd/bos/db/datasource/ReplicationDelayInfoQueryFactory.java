/*
 * Hands out one replication-delay manager per replica address, choosing the MySQL or PostgreSQL
 * implementation by database type. get first rejects pairs that cannot have a measurable lag, then
 * picks the supplier registered for the primary's type. Through computeIfAbsent on the shared
 * cache, it builds the manager and starts its periodic update task only when that replica's
 * host:port key is new. Later calls for the same replica return the cached manager, whatever
 * primary they pass.
 */
package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBType;
import kd.bos.util.Pair;

/**
 * 获取主从延迟信息查询实现的工厂
 */
class ReplicationDelayInfoQueryFactory {
    // slaveIp:slavePort, ReplicationDelayInfoManager
    private static final ConcurrentHashMap<String, ReplicationDelayInfoManager> cache = new ConcurrentHashMap<>();

    /**
     * Scanned in insertion order by get; only MySQL and PostgreSQL are registered, so any other
     * type gets no manager.
     */
    private static final List<Pair<DBType, Supplier>> supportedDBTypes = new ArrayList<>();
    static{
        supportedDBTypes.add(new Pair<>(DBType.MySQL, new Supplier() {
            @Override
            public ReplicationDelayInfoManager get(DataSourceInfo master, DataSourceInfo slave) {
                return new ReplicationDelayInfoManagerMySQLImpl(master, slave);
            }
        }));
        supportedDBTypes.add(new Pair<>(DBType.PostgreSQL, new Supplier() {
            @Override
            public ReplicationDelayInfoManager get(DataSourceInfo master, DataSourceInfo slave) {
                return new ReplicationDelayInfoManagerPGImpl(master, slave);
            }
        }));
    }

    private static String getCacheKey(DataSourceInfo dataSourceInfo) {
        DBConfig config = dataSourceInfo.getDBConfig();
        // The key is host and port joined by a colon; nothing else from the config is part of it,
        // so two data sources on one server address share a manager.
        return String.format("%s:%d", config.getIp(), config.getPort());
    }

    /**
     * 判断能否根据master, slave两个dbinfo来获取其复制延迟
     * * 当master或slave是集群库时, 返回false
     */
    private static boolean checkDataSource(DataSourceInfo master, DataSourceInfo slave) {
        // Once this passes, master and slave have the same type, so get can match suppliers on the
        // master's type alone.
        if(master.getDBConfig().getDBType() != slave.getDBConfig().getDBType()) {
            // master,slave类型不同也认为不用获取延迟信息
            return false;
        }

        if(master.getDBConfig().isCluster() || slave.getDBConfig().isCluster()) {
            // rds 集群`从`库不需要检查其复制延迟
            return false;
        }
        if(master == slave) {
            // 主从是同一个连接
            return false;
        }
        // Catches two distinct DataSourceInfo objects that point at one server, which the identity
        // check above misses.
        if(Objects.equals(master.getDBConfig().getIp(), slave.getDBConfig().getIp()) && master.getDBConfig().getPort() == slave.getDBConfig().getPort()) {
            // 主从网络地址相同
            return false;
        }
        return true;
    }

    /**
     * 获取实现
     * * 当master或slave是集群库时, 返回null
     * * 当master或slave dbtype是不同的时, 返回null
     * * 当master或slave dbtype是不支持的时, 返回null
     */
    public static ReplicationDelayInfoManager get(DataSourceInfo master, DataSourceInfo slave) {
        Objects.requireNonNull(master, "Master datasource can not be null");
        Objects.requireNonNull(slave, "Slave datasource can not be null");

        if(!checkDataSource(master, slave)) {
            return null;
        }

        Supplier querySupplier = null;
        for(Pair<DBType, Supplier> item : supportedDBTypes) {
            if(item.getKey() == master.getDBConfig().getDBType()) {
                querySupplier = item.getValue();
                break;
            }
        }

        if(querySupplier == null) {
            return null;
        }

        Supplier finalSupplier = querySupplier;
        // ConcurrentHashMap runs the lambda at most once per absent key, so a replica's update
        // task is started once even when threads race; if the supplier or start throws, nothing is
        // cached and the exception reaches the caller.
        return cache.computeIfAbsent(getCacheKey(slave), k -> {
            ReplicationDelayInfoManager query = finalSupplier.get(master, slave);
            ReplicationDelayInfoUpdateTask updateTask = new ReplicationDelayInfoUpdateTask(query);
            updateTask.start();
            return query;
        });
    }

    @FunctionalInterface
    private interface Supplier {
        ReplicationDelayInfoManager get(DataSourceInfo master, DataSourceInfo slave);
    }
}
