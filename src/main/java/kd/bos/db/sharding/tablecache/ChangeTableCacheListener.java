/*
 * Converts table-cache change notices to and from a '#'-joined string and declares the callback
 * that receives the decoded info.
 */
package kd.bos.db.sharding.tablecache;

import java.util.UUID;

import kd.bos.db.RequestContextInfo;
import kd.bos.instance.Instance;

@FunctionalInterface
public interface ChangeTableCacheListener {

    void onReceiveChangeTableCache(ChangeTableCacheInfo ci) throws Exception;

    /**
     * Reads a value built by currentKey.
     */
    static ChangeTableCacheInfo fromKey(String value) {
        // The limit of 5 keeps any '#' inside the table name in the last part, so "i#t#a#u#x#y"
        // yields table x#y. s[3], the token, is dropped.
        String[] s = value.split("#", 5);
        return new ChangeTableCacheInfo(s[0], s[1], s[2], s[4]);
    }

    /**
     * instance#tenant#account#token#tableName; the token makes every fire a new value.
     */
    static String currentKey(String tableName) {
        RequestContextInfo rc = RequestContextInfo.get();
        return Instance.getInstanceId() + '#' + rc.getTenantId() + '#' + rc.getAccountId() + '#' + UUID.randomUUID()
                + '#' + tableName;
    }
}
