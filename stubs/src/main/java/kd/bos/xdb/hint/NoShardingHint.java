// Stand-in for the sharding engine's "do not shard" hint: a plain leading block comment.
package kd.bos.xdb.hint;

public final class NoShardingHint {

    static final String HINT = "/*NOSHARDING*/";

    private NoShardingHint() {
    }

    public static String genNoShardingSQL(String sql) {
        return HINT + sql;
    }
}
