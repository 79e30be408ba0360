package kd.bos.db.archive.configchanged;

import java.util.UUID;

import kd.bos.db.RequestContextInfo;

@FunctionalInterface
public interface DBArchiveConfigListener {

    void onReceiveReloadArchiveConfig(DBArchiveConfigInfo configInfo) throws Exception;

    /**
     * Reads a value built by currentKey.
     */
    static DBArchiveConfigInfo fromKey(String value) {
        String[] s = value.split("#", 4);
        return new DBArchiveConfigInfo(s[0], s[1], s[3]);
    }

    /**
     * tenant#account#token#entityName; the token makes every fire a new value.
     */
    static String currentKey(String entityName) {
        RequestContextInfo rc = RequestContextInfo.get();
        return rc.getTenantId() + '#' + rc.getAccountId() + '#' + UUID.randomUUID() + '#' + entityName;
    }
}
