// Stand-in for the config client's helpers: both derive from system property configUrl.
package kd.bos.config.client.util;

public final class ConfigUtils {

    private ConfigUtils() {
    }

    /**
     * "zookeeper" for a ZooKeeper ensemble ("host:port[,host:port][/root]" or "zookeeper://..."), the URL
     * scheme for any other URL, "none" when configUrl is not set.
     */
    public static String getConfigUrlType() {
        String url = System.getProperty("configUrl");
        if (url == null || url.trim().isEmpty()) {
            return "none";
        }
        int i = url.indexOf("://");
        return i > 0 ? url.substring(0, i).trim().toLowerCase() : "zookeeper";
    }

    /**
     * The root path of configUrl (ending in "/"), then the cluster, then "/config/common/prop".
     */
    public static String getCommonPropertyPath(String clusterName) {
        String url = System.getProperty("configUrl", "").trim();
        int i = url.indexOf("://");
        if (i >= 0) {
            url = url.substring(i + 3);
        }
        int q = url.indexOf('?');
        if (q >= 0) {
            url = url.substring(0, q);
        }
        int slash = url.indexOf('/');
        String root = slash < 0 ? "/" : url.substring(slash);
        if (!root.endsWith("/")) {
            root += "/";
        }
        return root + clusterName + "/config/common/prop";
    }
}
