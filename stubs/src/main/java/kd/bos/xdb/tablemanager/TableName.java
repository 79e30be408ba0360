// Stand-in for the sharding engine's table-name parser: "<base>$<shard suffix>" -> base name.
package kd.bos.xdb.tablemanager;

public final class TableName {

    private final String baseName;

    private TableName(String baseName) {
        this.baseName = baseName;
    }

    public static TableName of(String name) {
        String n = name.trim();
        int p = n.indexOf('$');
        return new TableName(p == -1 ? n : n.substring(0, p));
    }

    public String getOriginalName() {
        return baseName.toLowerCase();
    }

    /** The stand-in engine does not split tables: the logical table itself is the prototype. */
    public String getPrototypeTable() {
        return baseName;
    }

    /** The stand-in engine does not split tables: the logical table itself holds the data. */
    public String getOriginalsnapTable() {
        return baseName;
    }
}
