package kd.bos.db.archive;

import java.util.ArrayList;
import java.util.List;

/**
 * A route and its archives; the first entry is the route's current period.
 */
public class RouteInfo {

    private String routeKey;
    private final List<ArchiveInfo> archiveInfo = new ArrayList<>();

    public RouteInfo() {
    }

    public RouteInfo(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public List<ArchiveInfo> getArchiveInfo() {
        return archiveInfo;
    }

    /**
     * True when some entry other than the current period exists.
     */
    public boolean hasArchiveRoute() {
        if (routeKey != null) {
            for (ArchiveInfo ai : archiveInfo) {
                if (!routeKey.equals(ai.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }
}
