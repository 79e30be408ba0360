/*
 * Plain holder for one archive's key, storage type, name and description. The key and type are
 * fixed once constructed, while the name and description can be changed.
 */
package kd.bos.db.archive;

/**
 * One archive (or the current period) of a route.
 */
public class ArchiveInfo {

    private String key;
    /**
     * Defaults to DB, so both the no-argument and the three-argument constructors give a database
     * archive.
     */
    private ArchiveRouteType type = ArchiveRouteType.DB;
    private String name;
    private String desc;

    public ArchiveInfo() {
    }

    public ArchiveInfo(String key, String name, String desc) {
        this(key, ArchiveRouteType.DB, name, desc);
    }

    public ArchiveInfo(String key, ArchiveRouteType type, String name, String desc) {
        this.key = key;
        this.type = type;
        this.name = name;
        this.desc = desc;
    }

    public String getKey() {
        return key;
    }

    public ArchiveRouteType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
