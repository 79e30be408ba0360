// Stand-in for the sharding engine's bridge back into the host's transactions and DB calls.
package kd.bos.xdb;

import java.sql.ResultSet;
import java.util.function.Consumer;

import kd.bos.xdb.util.Closeable;

public abstract class XDBExternal {

    /**
     * True while the engine runs its own work in a forced not-supported scope; the stand-in engine opens none.
     */
    public static boolean isNotSupportedAlways() {
        return false;
    }

    public abstract void close();

    public abstract void markRollback();

    protected abstract void doRequiresNew(String tag);

    protected abstract void doNotSupported(String tag);

    protected abstract void addCloseableListener(Closeable c);

    protected abstract boolean doExecute(String dbRoute, String sql, Object[] params);

    protected abstract void doQuery(String dbRoute, String sql, Object[] params, Consumer<ResultSet> rsConsumer);

    public abstract boolean isUseTheSameDatabase(String... dbRoutes);
}
