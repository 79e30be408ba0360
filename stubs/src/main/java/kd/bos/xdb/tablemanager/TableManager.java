// Stand-in for the sharding engine's table manager: the engine stand-in creates no physical tables, so it keeps none.
package kd.bos.xdb.tablemanager;

public class TableManager {

    public void add2Cahce(String table) {
    }
}
