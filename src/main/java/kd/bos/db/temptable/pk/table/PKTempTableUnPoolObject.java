/*
 * Each instance gives one caller a private temp table: the constructor creates and registers it,
 * insert adds keys, and the first close drops it and removes its registration. The static helpers
 * are shared with the pooled variant, which uses create to make its new tables.
 */
package kd.bos.db.temptable.pk.table;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.temptable.pk.PKTempTable;
import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.db.temptable.pk.pool.PKTempTablePooledObject;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.instance.Instance;

/**
 * A table of the older API made for one use: created and registered here, dropped on close.
 */
public class PKTempTableUnPoolObject implements PKTempTable {

    private final DBRoute route;

    private final PKTempTablePooledObject table;

    private final AtomicBoolean closed = new AtomicBoolean(false);

    public PKTempTableUnPoolObject(DBRoute route, PKTempTableType type) {
        this.route = route;
        this.table = create(route, type);
    }

    static PKTempTablePooledObject create(DBRoute route, PKTempTableType type) {
        RequestContextInfo rc = RequestContextInfo.get();
        // The table is registered only after it exists, with the current request context's tenant
        // and account and this JVM's instance id. The cleaner can then drop it later under the
        // same context.
        String name = PKTempTableUtil.genPKTableName(type);
        PKTempTableUtil.createPKTable(route, type, name);
        PKTempTablePooledObject table = new PKTempTablePooledObject(rc.getTenantId(), rc.getAccountId(),
                route.getRouteKey(), name, Instance.getInstanceId());
        PKTempTableRegistry.get().regist(table);
        return table;
    }

    /**
     * The values without nulls and duplicates.
     */
    static Set<Object> noNullValueSet(Collection<?> values) {
        // Keeps the first-seen order. For example, [3, null, 3, 5] becomes [3, 5].
        Set<Object> set = new LinkedHashSet<>();
        for (Object value : values) {
            if (value != null) {
                set.add(value);
            }
        }
        return set;
    }

    @Override
    public String getName() {
        return table.getTableName();
    }

    @Override
    public void insert(Collection<?> values) {
        Set<Object> set = noNullValueSet(values);
        if (!set.isEmpty()) {
            PKTempTableUtil.insertPKs(route, table.getTableName(), set);
        }
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            // The drop comes before unregistering. compareAndSet lets only the first close act,
            // also when several threads close at once.
            PKTempTableUtil.dropPKTable(table.getTableName(), route);
            PKTempTableRegistry.get().unRegist(table);
        }
    }
}
