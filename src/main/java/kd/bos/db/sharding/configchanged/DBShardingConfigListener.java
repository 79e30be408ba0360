package kd.bos.db.sharding.configchanged;

import java.util.UUID;

import kd.bos.db.RequestContextInfo;

@FunctionalInterface
public interface DBShardingConfigListener {

    void onReceiveReloadShardingConfig(DBShardingConfigInfo si) throws Exception;

    /**
     * Reads a value built by currentKey.
     */
    static DBShardingConfigInfo fromKey(String value) {
        String[] s = value.split("#", 4);
        return new DBShardingConfigInfo(s[0], s[1], s[3]);
    }

    /**
     * tenant#account#token#entityName; the token makes every fire a new value.
     */
    static String currentKey(String entityName) {
        RequestContextInfo rc = RequestContextInfo.get();
        return rc.getTenantId() + '#' + rc.getAccountId() + '#' + UUID.randomUUID() + '#' + entityName;
    }
}
