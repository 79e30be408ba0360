package kd.bos.dc.utils;

import kd.bos.instance.Instance;

/**
 * Cluster information for messages about data-center data.
 */
public final class ClusterUtil {

    private ClusterUtil() {
    }

    /**
     * The data-center data in use is this instance's cluster's.
     */
    public static String getClusterNameForUsingDataCenter() {
        return Instance.getClusterName();
    }
}
