// Stand-in for the platform's span: measures its time and sums its descendants' costs by type and name.
package kd.bos.trace.tracer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kd.bos.trace.TraceSpan;
import kd.bos.util.LRUCacheMap;

public class TraceSpanImpl implements TraceSpan {

    private static final Logger log = LoggerFactory.getLogger("kd.bos.trace");
    private static final int MAX_ENTRIES = 64;

    private final String type;
    private final String name;
    private final TraceSpanImpl parent;
    private final long start = System.currentTimeMillis();
    private final Map<String, String> tags = new LinkedHashMap<>();
    private final LRUCacheMap<String, LRUCacheMap<String, Integer>> treeCostMap = new LRUCacheMap<>(MAX_ENTRIES);
    private long cost = -1;

    TraceSpanImpl(String type, String name, TraceSpanImpl parent) {
        this.type = type;
        this.name = name;
        this.parent = parent;
    }

    public String getType() {
        return type;
    }

    TraceSpanImpl getParent() {
        return parent;
    }

    /**
     * Milliseconds so far, or the final cost once closed.
     */
    public long getCost() {
        return cost >= 0 ? cost : System.currentTimeMillis() - start;
    }

    /**
     * Descendant type -> (descendant name -> summed ms).
     */
    public LRUCacheMap<String, LRUCacheMap<String, Integer>> getTreeCostMap() {
        return treeCostMap;
    }

    @Override
    public synchronized void addTag(String key, String value) {
        tags.put(key, value);
    }

    /**
     * Adds this span and its descendants into the parent's tree, and makes the parent current again.
     */
    @Override
    public void close() {
        synchronized (this) {
            if (cost >= 0) {
                return;
            }
            cost = System.currentTimeMillis() - start;
        }
        if (parent != null) {
            parent.addCost(type, name, cost);
            synchronized (this) {
                treeCostMap.forEach((t, names) -> names.forEach((n, ms) -> parent.addCost(t, n, ms)));
            }
        } else if (log.isDebugEnabled()) {
            log.debug("{}/{} {}ms tags={} include={}", type, name, cost, tags, treeCostMap);
        }
        TracerImpl.closed(this);
    }

    private synchronized void addCost(String t, String n, long ms) {
        treeCostMap.computeIfAbsent(t, k -> new LRUCacheMap<>(MAX_ENTRIES)).merge(n, (int) ms, Integer::sum);
    }
}
