package kd.bos.db.sharding;

/**
 * Sharding configuration and the notifications that go with it, for the current tenant/account.
 */
public interface ShardingManager {

    static ShardingManager get() {
        return ShardingManagerImpl.INSTANCE;
    }

    void setupXDB(int queryFetchSize);

    /**
     * Returns the number of configs loaded, or -1 when this call loaded nothing.
     */
    int loadShardingConfigs(boolean forceReload);

    void notifyReloadShardingConfig(String entityName);

    /**
     * Returns the published value, to pass to DBTableRWNotifier.confirmNotifierTableRW.
     */
    String notifyLimitTableRW(String tableName, boolean rw);

    void notifyLimitTaskPaused(boolean paused, String tableName);
}
