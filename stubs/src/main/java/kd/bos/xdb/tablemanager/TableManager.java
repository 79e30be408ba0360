// Stand-in for the sharding engine's table manager: the set of physical tables known to exist.
package kd.bos.xdb.tablemanager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TableManager {

    private final Set<String> tables = ConcurrentHashMap.newKeySet();

    public void add2Cahce(String table) {
        tables.add(table.toLowerCase());
    }
}
