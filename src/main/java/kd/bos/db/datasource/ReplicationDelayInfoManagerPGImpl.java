/*
 * Measures how far a PostgreSQL replica lags its primary, in bytes of write-ahead log, and judges
 * that lag against a configured byte limit. doUpdateDelayInfo reads the primary's current WAL
 * position and the replica's last received position over one connection to each. It lets the
 * replica compute the byte difference, records it in a metric and wraps it as a Bytes-unit
 * ReplicationDelayInfo. Any failure yields null instead, and checkDelayInfo treats null the same
 * as a lag over the limit.
 */
package kd.bos.db.datasource;

import java.sql.Connection;

import kd.bos.db.datasource.metric.DataSourceMetric;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.Timer;

/**
 * 查询PG同步延迟信息的实现
 */
class ReplicationDelayInfoManagerPGImpl extends ReplicationDelayInfoManagerBase {
    private static final Log log = LogFactory.getLog(ReplicationDelayInfoManagerPGImpl.class);

    private static final String sql4Master = "/*dialect*/select pg_current_wal_lsn() AS lsn";
    private static final String sql4Slave = "/*dialect*/select pg_last_wal_receive_lsn() AS lsn";
    private static final String sql4Diff = "/*dialect*/select pg_wal_lsn_diff('%s'::pg_lsn, '%s'::pg_lsn) as diff_lsn";


    public ReplicationDelayInfoManagerPGImpl(DataSourceInfo master, DataSourceInfo slave) {
        super(master, slave);
    }

    @Override
    public boolean checkDelayInfo(ReplicationDelayInfo delayInfo) {
        if (null == delayInfo || null == delayInfo.getValue()) {
            return true;
        }
        if (delayInfo.getUnit() == ReplicationDelayInfo.Unit.Bytes) {
            return delayInfo.getValue() > DataSourceConfig.getPgMaxReplicationDelayBytes();
        }
        return false;
    }


    @Override
    ReplicationDelayInfo doUpdateDelayInfo() throws Exception {
        // The message is built up on both success and failure and written once in the finally
        // block, so each run produces one info line naming the replica's host and port.
        StringBuilder logInfo = new StringBuilder("slave_db_delay: log slave db replication delay info on pg@");
        logInfo.append(getSlave().getDBConfig().getIp()).append(':').append(getSlave().getDBConfig().getPort());
        try(Timer.Context timeCost = DataSourceMetric.getPGSlaveHealthMetricCost().time()) {
            try(Connection masterConn = getMaster().getDataSource().getConnection()) {
                try(Connection slaveConn = getSlave().getDataSource().getConnection()) {
                    DataSourceConfig.getReplicationDelayInfoQueryTimeoutSeconds();
                    String masterLsn = executeQuery(masterConn, sql4Master, rs -> {
                        rs.next();
                        return rs.getString(1);
                    });
                    String lastReceiveLsn = executeQuery(slaveConn, sql4Slave, rs -> {
                        rs.next();
                        return rs.getString(1);
                    });
                    // pg_wal_lsn_diff(master, slave) is positive when the primary is ahead; both
                    // LSN strings come from the two queries above and are formatted straight into
                    // the SQL text.
                    long diff = executeQuery(slaveConn, String.format(sql4Diff, masterLsn, lastReceiveLsn), rs -> {
                        rs.next();
                        return rs.getLong(1);
                    });
                    logInfo.append(", masterLsn=").append(masterLsn).append(", slaveLsn=").append(lastReceiveLsn).append(", diff=").append(diff).append(" bytes");
                    DataSourceMetric.getPGSlaveReplicationDelay().update(diff);
                    return new ReplicationDelayInfo(ReplicationDelayInfo.Unit.Bytes, diff);
                }
            }
        } catch (Throwable throwable) {
            // Errors do not propagate: the message gets the cause, a warning is logged, and null
            // is returned, which checkDelayInfo counts as too much delay.
            logInfo.append(", cause error: ").append(throwable.getMessage());
            log.warn("slave_db_delay: Cause an exception when update slave db replication delay info, " + throwable.getMessage(), throwable);
            return null;
        }finally {
            if(log.isInfoEnabled()) {
                log.info(logInfo.toString());
            }
        }
    }
}
