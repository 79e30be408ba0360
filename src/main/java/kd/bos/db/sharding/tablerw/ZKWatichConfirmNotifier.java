/*
 * Holds a confirmAll flag and two node sets, hasNotifier and tobeNotifier. The sets are stored as
 * given, without copying, so later changes made by the caller show through the getters.
 */
package kd.bos.db.sharding.tablerw;

import java.util.Set;

/**
 * Which nodes have applied a fired table read/write limit.
 */
public class ZKWatichConfirmNotifier {

    private final boolean confirmAll;
    private final Set<String> hasNotifier;
    private final Set<String> tobeNotifier;

    public ZKWatichConfirmNotifier(boolean confirmAll, Set<String> hasNotifier, Set<String> tobeNotifier) {
        this.confirmAll = confirmAll;
        this.hasNotifier = hasNotifier;
        this.tobeNotifier = tobeNotifier;
    }

    public boolean isConfirmAll() {
        return confirmAll;
    }

    public Set<String> getHasNotifier() {
        return hasNotifier;
    }

    public Set<String> getTobeNotifier() {
        return tobeNotifier;
    }
}
