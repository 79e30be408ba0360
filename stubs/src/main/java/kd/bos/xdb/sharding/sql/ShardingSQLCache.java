// Stand-in for the sharding engine's parsed/routed SQL cache: the engine stand-in caches no SQL, so there is nothing to clear.
package kd.bos.xdb.sharding.sql;

public class ShardingSQLCache {

    public void clear() {
    }
}
