// Stand-in for the sharding engine's route-free temp table: buffers values, binds a real temp table per route.
package kd.bos.xdb.temptable.facade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.xdb.temptable.manager.Temptable;
import kd.bos.xdb.temptable.manager.TemptableService;

public final class TemptableFacade {

    private static final AtomicLong seq = new AtomicLong();

    private final TemptableType type;
    /** Fixed width, so that no placeholder is the prefix of another. */
    private final String name = String.format("TMPFACADE%016d", seq.incrementAndGet());
    private final List<Object> data = new ArrayList<>();
    private final Map<String, Temptable> tables = new HashMap<>();
    private int maxLength;

    TemptableFacade(TemptableType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public synchronized void insert(List<Object> values) {
        for (Object v : values) {
            if (v instanceof String && ((String) v).length() > maxLength) {
                maxLength = ((String) v).length();
            }
        }
        data.addAll(values);
    }

    /**
     * The real temp table of this facade on the route: created and filled with the buffered values on first use.
     */
    public synchronized Temptable bind(String routeKey, TemptableService service) {
        Temptable t = tables.get(routeKey);
        if (t == null) {
            t = service.create(routeKey, type, maxLength);
            t.insert(data);
            tables.put(routeKey, t);
        }
        return t;
    }

    public synchronized void clearData() {
        data.clear();
        maxLength = 0;
    }

    public synchronized void close() {
        try {
            for (Temptable t : tables.values()) {
                t.close();
            }
        } finally {
            tables.clear();
        }
    }
}
