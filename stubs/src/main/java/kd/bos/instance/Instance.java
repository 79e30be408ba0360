// Stand-in for the platform's instance identity: system properties, with defaults for this JVM.
package kd.bos.instance;

import java.lang.management.ManagementFactory;

public final class Instance {

    /** "pid@host" of this JVM unless instance.id is set. */
    private static final String instanceId = System.getProperty("instance.id",
            ManagementFactory.getRuntimeMXBean().getName());

    private Instance() {
    }

    public static String getInstanceId() {
        return instanceId;
    }

    public static String getClusterName() {
        return System.getProperty("clusterName", "default");
    }

    public static String getAppName() {
        return System.getProperty("appName", "bos-dbengine");
    }
}
