package kd.bos.db.sharding.tablerw;

import java.util.UUID;

import kd.bos.db.RequestContextInfo;

@FunctionalInterface
public interface DBTableRWListener {

    void onReceiveChangeTableRW(DBTableRWInfo info) throws Exception;

    /**
     * Reads a value built by currentKey.
     */
    static DBTableRWInfo fromKey(String value) {
        String[] s = value.split("#", 6);
        return new DBTableRWInfo(s[0], s[1], s[5], Boolean.parseBoolean(s[2]), Boolean.parseBoolean(s[3]));
    }

    /**
     * tenant#account#readable#writable#token#tableNames. The token makes every fire a new value,
     * so a repeated limit is delivered again and an older echo never confirms a newer fire.
     */
    static String currentKey(String tableNames, boolean tableReadable, boolean tableWritable) {
        RequestContextInfo rc = RequestContextInfo.get();
        return rc.getTenantId() + '#' + rc.getAccountId() + '#' + tableReadable + '#' + tableWritable + '#'
                + UUID.randomUUID() + '#' + tableNames;
    }
}
