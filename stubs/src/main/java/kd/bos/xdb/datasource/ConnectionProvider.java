// Stand-in for the sharding engine's thread-bound connection source: the execution context bound to this thread.
package kd.bos.xdb.datasource;

import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.ext.ExtContext;

public interface ConnectionProvider {

    static ConnectionProvider get() {
        ConnectionProvider p = ExtContext.current();
        if (p == null) {
            throw new IllegalStateException("No xdb execution context is bound to thread " + Thread.currentThread().getName());
        }
        return p;
    }

    ParallelConnectionHolder getConnectionHolder();
}
