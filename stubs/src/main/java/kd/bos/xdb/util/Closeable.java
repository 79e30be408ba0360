// Stand-in for the sharding engine's release callback (no checked exception).
package kd.bos.xdb.util;

@FunctionalInterface
public interface Closeable {

    void close();
}
