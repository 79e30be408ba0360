package kd.bos.db.sharding;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.taskpaused.ShardTaskPausedNotifier;

/**
 * The paused sharding tasks of one tenant/account, kept in step on every node through
 * ShardTaskPausedNotifier.
 */
final class ShardTaskRuntime {

    private static final Map<String, ShardTaskRuntime> runtimes = new ConcurrentHashMap<>();

    static {
        ShardTaskPausedNotifier.registTaskPausedListener(info -> {
            Set<String> paused = get(info.getTenantId(), info.getAccountId()).paused;
            if (info.isPaused()) {
                paused.add(info.getEntityName().toLowerCase());
            } else {
                paused.remove(info.getEntityName().toLowerCase());
            }
        });
    }

    private final Set<String> paused = ConcurrentHashMap.newKeySet();

    static ShardTaskRuntime get() {
        RequestContextInfo rc = RequestContextInfo.get();
        return get(rc.getTenantId(), rc.getAccountId());
    }

    private static ShardTaskRuntime get(String tenantId, String accountId) {
        return runtimes.computeIfAbsent(tenantId + '#' + accountId, k -> new ShardTaskRuntime());
    }

    void fireLimitTaskPaused(boolean paused, String tableName) {
        ShardTaskPausedNotifier.fireLimitTaskPaused(tableName, paused);
    }

    /**
     * Whether the sharding tasks of the entity or table are paused.
     */
    boolean isPaused(String name) {
        return paused.contains(name.toLowerCase());
    }
}
