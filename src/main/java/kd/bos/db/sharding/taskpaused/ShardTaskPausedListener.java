package kd.bos.db.sharding.taskpaused;

import java.util.UUID;

import kd.bos.db.RequestContextInfo;

@FunctionalInterface
public interface ShardTaskPausedListener {

    void onReceiveChangeTableMV(ShardTaskPausedInfo info);

    /**
     * Reads a value built by currentKey.
     */
    static ShardTaskPausedInfo fromKey(String value) {
        String[] s = value.split("#", 5);
        return new ShardTaskPausedInfo(s[0], s[1], s[4], Boolean.parseBoolean(s[2]));
    }

    /**
     * tenant#account#paused#token#entityName; the token makes every fire a new value.
     */
    static String currentKey(String entityName, boolean paused) {
        RequestContextInfo rc = RequestContextInfo.get();
        return rc.getTenantId() + '#' + rc.getAccountId() + '#' + paused + '#' + UUID.randomUUID() + '#' + entityName;
    }
}
