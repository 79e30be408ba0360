/*
 * Hands out one TableManager per tenant#account key of the calling thread, created on first use
 * and then reused. The key requires a request context on the thread.
 */
package kd.bos.db.sharding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableManagerFactory;

/**
 * One table manager per tenant/account.
 */
public class TentantAccountTableManagerFactory implements TentantAccountAble, TableManagerFactory {

    private final Map<String, TableManager> managers = new ConcurrentHashMap<>();

    @Override
    public TableManager getTableManager() {
        return managers.computeIfAbsent(getTentantAccountKey(), k -> new TableManager());
    }
}
