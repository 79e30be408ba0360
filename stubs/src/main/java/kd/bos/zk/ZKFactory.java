// Stand-in for the platform's ZooKeeper client factory: one started Curator client per config url.
package kd.bos.zk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * A url reads [scheme://]host:port[,host:port...][/root/path][?params]. The client has no namespace:
 * callers build absolute paths, starting with getZkRootPath(url) where they need the root.
 */
public final class ZKFactory {

    private static final Map<String, CuratorFramework> clients = new ConcurrentHashMap<>();

    private ZKFactory() {
    }

    public static CuratorFramework getZKClient(String url) {
        return clients.computeIfAbsent(address(url), connect -> {
            CuratorFramework client = CuratorFrameworkFactory.newClient(connect, new ExponentialBackoffRetry(1000, 3));
            client.start();
            return client;
        });
    }

    /**
     * The root path of the url, always ending with "/" ("/" when the url has none).
     */
    public static String getZkRootPath(String url) {
        String s = stripped(url);
        int slash = s.indexOf('/');
        String root = slash < 0 ? "/" : s.substring(slash);
        return root.endsWith("/") ? root : root + "/";
    }

    private static String address(String url) {
        String s = stripped(url);
        int slash = s.indexOf('/');
        return slash < 0 ? s : s.substring(0, slash);
    }

    private static String stripped(String url) {
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("ZooKeeper url (configUrl) is not set");
        }
        String s = url.trim();
        int scheme = s.indexOf("://");
        if (scheme >= 0) {
            s = s.substring(scheme + 3);
        }
        int query = s.indexOf('?');
        return query < 0 ? s : s.substring(0, query);
    }
}
