package kd.bos.db.datasource;

/**
 * Tracks the replication delay of one master/slave pair and notifies listeners when it changes.
 */
interface ReplicationDelayInfoManager {

    void updateDelayInfo();

    ReplicationDelayInfo getReplicationDelayInfo();

    /**
     * 检查同步延迟是否超出读从库的要求
     *
     * @param delayInfo 同步延迟信息
     * @return true: 延迟超出要求或无延迟信息  false: 未超出
     */
    boolean checkDelayInfo(ReplicationDelayInfo delayInfo);

    void registerReplicationDelayInfoListener(ReplicationDelayInfoChangeListener replicationDelayInfoChangeListener);

}
