package kd.bos.db.sharding;

import kd.bos.db.sharding.taskpaused.ShardTaskPausedNotifier;

/**
 * Tells every node, through ShardTaskPausedNotifier, that the sharding tasks of a table are paused or resumed.
 */
final class ShardTaskRuntime {

    private static final ShardTaskRuntime instance = new ShardTaskRuntime();

    static ShardTaskRuntime get() {
        return instance;
    }

    void fireLimitTaskPaused(boolean paused, String tableName) {
        ShardTaskPausedNotifier.fireLimitTaskPaused(tableName, paused);
    }
}
