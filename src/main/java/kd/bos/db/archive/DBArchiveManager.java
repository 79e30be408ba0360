package kd.bos.db.archive;

import kd.bos.db.archive.config.ArchiveConfigProvider;

public final class DBArchiveManager {

    private static final DBArchiveManager INSTANCE = new DBArchiveManager();

    private DBArchiveManager() {
    }

    public static DBArchiveManager get() {
        return INSTANCE;
    }

    /**
     * The configs of the current tenant/account, loaded first if they are not yet.
     */
    public ArchiveConfigProvider getArchiveConfigProvider() {
        DBArchiveRuntime rt = DBArchiveRuntime.get();
        rt.loadArchiveConfigs(false);
        return rt;
    }
}
