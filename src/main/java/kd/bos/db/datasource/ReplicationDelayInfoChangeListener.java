/*
 * Callback that receives the new replication delay value whenever it changes.
 */
package kd.bos.db.datasource;

public interface ReplicationDelayInfoChangeListener {

    void onChange(ReplicationDelayInfo delayInfo);
}
