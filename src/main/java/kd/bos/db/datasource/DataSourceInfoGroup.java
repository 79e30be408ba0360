/*
 * Groups one write data source and its candidate read data sources under a key, and picks one of
 * them for each request. The constructor and add pass each DataSourceInfo to doAdd, which sorts it
 * into rw and/or rList. init then attaches replication-delay managers to read-only holders, and
 * buildBalancing builds a smooth weighted balancer from the holders not marked delayed. serve
 * draws read targets from that balancer and falls back to rw. Delay listeners call buildBalancing
 * again whenever a holder's delayed state flips. balancing stays null until init runs, so init
 * must follow construction before serve handles reads on a non-empty rList.
 */
package kd.bos.db.datasource;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.bundle.Resources;
import kd.bos.db.datasource.x.XDataSource;
import kd.bos.ksql.CONSTANT;

class DataSourceInfoGroup implements AutoCloseable {

    /**
     * Used only as the prefix of error messages.
     */
    private String key;

    /**
     * Replaced as a whole by buildBalancing, never changed in place.
     */
    private SmoothWeightedBalancer<DataSourceInfo> balancing;

    /**
     * The single write source; a second distinct write source is either rejected or, under
     * CONNECTION_SHARD, kept only in rList.
     */
    private DataSourceInfo rw;

    /**
     * Holds write and read-only sources whose load factor is positive; sources with a zero or
     * negative weight are never stored here.
     */
    private final List<DataSourceInfoHolder> rList = new ArrayList<>();

    /**
     * Starts empty and is replaced by an immutable copy on each buildBalancing.
     */
    private List<DBConfig> readOnlyDBConfigs = new ArrayList<>();

    DataSourceInfoGroup(String key, DataSourceInfo... dss) {
        this.key = key;
        for (DataSourceInfo ds : dss) {
            doAdd(ds);
        }
    }

    /**
     * 初始化好延迟信息查询器，不可变集合。
     */
    public void init() {
        // Returning here skips buildBalancing, so balancing keeps its earlier value, which is null
        // if it was never built.
        if (rList.isEmpty()) {
            // 无候选从库
            return;
        }
        // 初始化数据信息管理器，及数据查询器
        for (DataSourceInfoHolder holder : rList) {
            // Write sources in rList are never treated as lagging.
            if (!holder.ds.getDBConfig().isReadOnly()) {
                // 如果是主库，不需要查询延迟信息
                holder.delay = false;
                continue;
            }
            // With replication checks disabled, every read-only holder counts as in sync.
            if (!DataSourceConfig.isEnableReplicationCheck()) {
                // 不启用延迟同步检查
                holder.delay = false;
                continue;
            }
            // A holder that already has a manager keeps its current state, so the init call made
            // by add does not register a second listener.
            if (holder.replicationDelayInfoManager != null) {
                continue;
            }
            ReplicationDelayInfoManager replicationDelayInfoManager = ReplicationDelayInfoQueryFactory.get(
                    rw, holder.ds);
            if (replicationDelayInfoManager != null) {
                ReplicationDelayInfoChangeListenerImpl listener = new ReplicationDelayInfoChangeListenerImpl(holder, this);
                replicationDelayInfoManager.registerReplicationDelayInfoListener(listener);
                // The manager must be stored before updateDelayInfo runs, because updateDelayInfo
                // calls checkDelayInfo on it.
                holder.replicationDelayInfoManager = replicationDelayInfoManager;
                holder.updateDelayInfo(replicationDelayInfoManager.getReplicationDelayInfo());
            }else{
                // Without a manager no delay can be checked, so the replica is treated as in sync.
                holder.delay = false;
            }
        }
        buildBalancing();
    }

    private void buildBalancing(){
        // Weights come from each config's load factor; for example, a write source with factor 0
        // and in-sync replicas with factors 2 and 3 yield items weighted 2 and 3.
        List<SmoothWeightedBalancer.Item<DataSourceInfo>> items = new ArrayList<>(rList.size());
        List<DBConfig> availableReadonlyConfigList=new ArrayList<>();
        for (DataSourceInfoHolder holder : rList) {
            if (holder.ds.getDBConfig().isReadOnly()) {
                if (holder.delay) {
                    // 有延迟的从库不参与均衡负载
                    continue;
                }
                // Only in-sync read-only configs are listed here; write configs never are.
                availableReadonlyConfigList.add(holder.ds.getDBConfig());
            } else {
                if (holder.ds.getDBConfig().getLoadFactor() <= 0) {
                    // 配置读写区分均衡负载
                    continue;
                }
            }
            SmoothWeightedBalancer.Item<DataSourceInfo>
                    item = new SmoothWeightedBalancer.Item<>(holder.ds.getDBConfig().getLoadFactor(),  holder.ds);
            items.add(item);
        }
        // Publishing a new balancer, rather than editing the old one, means serve selects from
        // either the previous list or the rebuilt one.
        balancing = new SmoothWeightedBalancer<>(items);
        readOnlyDBConfigs = ImmutableList.copyOf(availableReadonlyConfigList);
    }

    private void doAdd(DataSourceInfo ds) {
        // A first write source becomes rw; a later distinct one either joins rList under
        // CONNECTION_SHARD or causes an exception.
        if (!ds.getDBConfig().isReadOnly()) {
            if (rw != null) {
                if (CONSTANT.CONNECTION_SHARD) {
                    // The same instance can be added again when several partitions share one
                    // connection; it is ignored.
                    if (ds == rw) {
                        // 多个分区关联同一个数据库连接
                        return;
                    }
                    // 关联到另外一个数据库连接，读写均衡负载关联实例，启用且权重>0
                    if (ds.getDBConfig().getLoadFactor() <= 0) {
                        return;
                    }
                    rList.add(new DataSourceInfoHolder(ds, false));
                    return;
                }
                String msg = key + Resources.get("bos-dbengine",
                        "DataSourceInfoGroup_0",
                        "不允许有两个或以上的写库: 新加入=%1$s#%2$s#%3$s#%4$s, 已存在=%5$s#%6$s#%7$s#%8$s",
                        ds.getRouteKey(), ds.getDBConfig().getId(), ds.getDBConfig().getSharingId(), ds,
                        rw.getRouteKey(), rw.getDBConfig().getId(), rw.getDBConfig().getSharingId(), rw);
                RuntimeException e = new RuntimeException(msg);
                throw e;
            }
            // rw is set even when its weight is zero or negative, so it still serves writes while
            // taking no part in read balancing.
            rw = ds;
            if(ds.getDBConfig().getLoadFactor() <= 0){
                return;
            }
            rList.add(new DataSourceInfoHolder(ds, false));
        } else {
            // 每个read-only实例连接，分别对应一个读实例配置
            if (ds.getDBConfig().getLoadFactor() <= 0) {
                return;
            }
            // A read-only holder starts as delayed, so it is left out of balancing until init
            // clears the flag.
            DataSourceInfoHolder slaveHolder = new DataSourceInfoHolder(ds, true);
            rList.add(slaveHolder);
        }
    }

    void add(DataSourceInfo ds) {
        doAdd(ds);
        // Rebuilds balancing so the new source becomes selectable at once.
        init();
    }

    DataSourceInfo serve(boolean readOnly) {
        if (readOnly && !rList.isEmpty()) {
            DataSourceInfo result = balancing.select();
            // When the balancer yields nothing, for example because every replica is delayed,
            // reads fall back to rw, which may itself be null here.
            if(result == null){
                result = rw;
            }
            return result;
        } else {
            // Writes, and reads with an empty rList, always need a write source.
            if (rw == null) {
                String msg = Resources.get("bos-dbengine",
                        "DataSourceInfoGroup_2",
                        "数据中心未配置写库: ") + key;
                throw new RuntimeException(msg);
            }
            return rw;
        }
    }
    boolean isReadOnlyDBAvailable(){
        // Reflects the result of the last buildBalancing, not the whole rList.
        return !readOnlyDBConfigs.isEmpty();
    }

    List<DBConfig> getReadOnlyDBConfigs() {
        return readOnlyDBConfigs;
    }

    boolean hasWriteDataSource() {
        return rw != null;
    }

    DataSourceInfo findForSharing(DBConfig conf) {
        // A write config can only match rw; a read-only config is checked against each rList entry
        // in order, including write holders, and the first match wins.
        if (!conf.isReadOnly()) {
            if (rw != null) {
                if (rw.askForSharing(conf)) {
                    return rw;
                }
            }
        } else {
            for (DataSourceInfoHolder holder : rList) {
                if (holder.ds.askForSharing(conf)) {
                    return holder.ds;
                }
            }
        }
        return null;
    }

    /**
     * 在分组中查找可以和指定数据库共享的数据源，只按IP和安全区进行匹配，不作多实例判断
     */
    DataSourceInfo findSharedDataSource(DBConfig config) {
        // Same order as findForSharing, but the match uses canSharingDB on the configs.
        if (!config.isReadOnly()) {
            if (rw != null && rw.getDBConfig().canSharingDB(config)) {
                return rw;
            }
        } else {
            for (DataSourceInfoHolder holder : rList) {
                DBConfig dbConfig = holder.ds.getDBConfig();
                if (dbConfig.canSharingDB(config)) {
                    return holder.ds;
                }
            }
        }
        return null;
    }

    @Override
    public void close() throws Exception {
        if (rw != null) {
            rw.close();
        }
        for (DataSourceInfoHolder r : rList) {
            // Skipping entries identical to rw keeps rw from being closed twice; extra write
            // sources added under CONNECTION_SHARD are distinct objects and are closed here.
            if (r.ds != rw) {
                r.ds.close();
            }
        }
    }

    Set<XDataSource> getXDataSourceSet() {
        // The set removes duplicates, since rw and its own holder in rList return the same
        // XDataSource.
        Set<XDataSource> set = new HashSet<XDataSource>();
        if (rw != null) {
            set.add(rw.getXDataSource());
        }
        if (rList.size() > 0) {
            for (DataSourceInfoHolder holder : rList) {
                set.add(holder.ds.getXDataSource());
            }
        }
        return set;
    }

    DataSourceInfo getRw() {
        return rw;
    }

    /**
     * Includes write sources kept in rList, not only read-only ones.
     */
    List<DataSourceInfo> getReadList() {
        if (rList.isEmpty()) {
            return Collections.emptyList();
        }
        List<DataSourceInfo> readonlyList = new ArrayList<>(rList.size());
        for (DataSourceInfoHolder holder : rList) {
            readonlyList.add(holder.ds);
        }
        return Collections.unmodifiableList(readonlyList);
    }

    ImmutableList<DataSourceInfoHolder> getReadonlyHolderList() {
        if (rList.isEmpty()) {
            return ImmutableList.of();
        }
        List<DataSourceInfoHolder> ret = new ArrayList<>(rList.size());
        for (DataSourceInfoHolder holder : rList) {
            // Keeps only read-only holders, dropping any write sources held in rList.
            if (holder.ds.getDBConfig().isReadOnly()) {
                ret.add(holder);
            }
        }
        return ImmutableList.copyOf(ret);
    }

    void changePWD(DBConfig config) {
        boolean readOnly = config.isReadOnly();
        String pwd = config.getPassword();
        // Using a set means rw, which may also sit in rList, is updated only once.
        Set<DataSourceInfo> set = new HashSet<DataSourceInfo>(rList.size() + 1);
        if (rw != null) {
            set.add(rw);
        }
        set.addAll(getReadList());
        for (DataSourceInfo ds : set) {
            DBConfig dbConfig = ds.getDBConfig();
            // Only sources with the same read/write role as the incoming config are updated; for
            // example, a read-only config changes only read-only sources that canSharing accepts
            // and whose stored password differs.
            if (readOnly && dbConfig.isReadOnly() || !readOnly && !dbConfig.isReadOnly()) {
                // 区分读写库
                if (dbConfig.canSharing(config)) {
                    // 判断是否需要共享
                    if (!dbConfig.getPassword().equals(pwd)) {
                        // 相同才需要共享并且映射密码不同
                        ds.getXDataSource().setPassword(pwd);
                        dbConfig.setPassword(pwd);
                        DataSourceChangedLogger.log("change pwd: " + dbConfig.getSharingId());
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("balancing(" + balancing + ")");
        sb.append(", rw(" + rw + ")");

        // When rw is the only balanced entry, it is printed briefly as "r=rw".
        if (rList.size() == 1 && rList.get(0).ds == rw) {
            sb.append(", r=rw");
        } else {
            sb.append(", r=([");
            int n = rList.size();
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                DataSourceInfo dsi = rList.get(i).ds;
                sb.append(dsi == rw ? "rw" : dsi);
            }
            sb.append("])");
        }
        return sb.toString();
    }

    /**
     * Pairs a data source with its replication-delay state; delay is volatile so a change made by
     * a listener is seen by threads rebuilding balancing.
     */
    static class DataSourceInfoHolder {

        private final DataSourceInfo ds;

        private volatile boolean delay;

        private volatile ReplicationDelayInfo delayInfo;

        /**
         * Set at most once, by init.
         */
        private ReplicationDelayInfoManager replicationDelayInfoManager;

        public DataSourceInfoHolder(DataSourceInfo ds, boolean delay) {
            this.ds = ds;
            this.delay = delay;
        }

        /**
         * 更新延迟信息
         *
         * @return 状态是否有变化
         */
        public boolean updateDelayInfo(ReplicationDelayInfo delayInfo) {
            boolean oldDelay = this.delay;
            // Missing info, or info without a value, counts as delayed.
            if (delayInfo == null || delayInfo.getValue() == null) {
                this.delay = true;
            } else {
                this.delay = replicationDelayInfoManager.checkDelayInfo(delayInfo);
            }
            this.delayInfo = delayInfo;
            // Reports true only when the flag flips, for example from in sync to delayed.
            return this.delay != oldDelay;
        }

        public ReplicationDelayInfo getDelayInfo() {
            return delayInfo;
        }

        public DataSourceInfo getDs() {
            return ds;
        }

        public boolean isDelay() {
            return delay;
        }
    }

    static class ReplicationDelayInfoChangeListenerImpl implements ReplicationDelayInfoChangeListener {

        private final DataSourceInfoHolder holder;

        private final DataSourceInfoGroup dataSourceInfoGroup;

        public ReplicationDelayInfoChangeListenerImpl(DataSourceInfoHolder holder,
                                               DataSourceInfoGroup dataSourceInfoGroup) {
            this.holder = holder;
            this.dataSourceInfoGroup = dataSourceInfoGroup;
        }

        @Override
        public void onChange(ReplicationDelayInfo delayInfo) {
            boolean updated = holder.updateDelayInfo(delayInfo);
            // Rebalancing only on a flip keeps repeated identical reports from rebuilding the
            // balancer.
            if (updated) {
                dataSourceInfoGroup.buildBalancing();
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ReplicationDelayInfoChangeListenerImpl listener = (ReplicationDelayInfoChangeListenerImpl) o;
            // Neither the holder nor the group overrides equals, so two listeners are equal only
            // when they wrap the same instances.
            return Objects.equals(holder, listener.holder) && Objects.equals(dataSourceInfoGroup,
                    listener.dataSourceInfoGroup);
        }

        @Override
        public int hashCode() {
            return Objects.hash(holder, dataSourceInfoGroup);
        }
    }
}
