/*
 * Represents one physical primary-key temp table on a database route and manages its life cycle.
 * create records metadata and builds the table while holding a limiter ticket, and insert also
 * goes through the limiter. Closing either hands the table to the async reuse service or queues an
 * async drop, while reuseImmediate truncates it and returns it to the core service, falling back
 * to a drop. The closed flag makes close act once per use, and onUsing clears it when the table is
 * handed out again.
 */
package kd.bos.db.pktemptable.service;

import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.WriteArchiveContext;
import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.metric.PKTempTableCostMetric;
import kd.bos.db.pktemptable.metric.PKTempTableMetric;
import kd.bos.db.pktemptable.metric.PKTempTableMetrics;
import kd.bos.db.pktemptable.table.PKTempTableOperator;
import kd.bos.db.pktemptable.utils.PKTempTableMetaUtils;
import kd.bos.db.pktemptable.utils.PKTempTableNameUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InnerPKTempTableImpl implements InnerPKTempTable {

    private static final Logger log = LoggerFactory.getLogger(InnerPKTempTableImpl.class);

    private final LocalDateTime createTime;

    private final String name;

    private final PKTempTableType type;

    private final RequestContextInfo rc;

    private final DBRoute route;

    private final PKTempTableOperator operator;

    private final PKTempTableAsyncDropService dropService = PKTempTableAsyncDropService.getInstance();

    private final PKTempTableAsyncReuseService reuseService = PKTempTableAsyncReuseService.getInstance();

    private final PKTempTableCoreService coreService;

    private final PKTempTableMetric metric = PKTempTableMetrics.getDefault();

    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Set to false through setReuse to make close drop the table instead of offering it for reuse.
     */
    private boolean reuse = true;

    private InnerPKTempTableImpl(PKTempTableCoreService coreService,
                                 String name, PKTempTableType type, RequestContextInfo rc,
                                 DBRoute route, PKTempTableOperator operator) {
        this.createTime = LocalDateTime.now();
        this.name = name;
        this.type = type;
        this.rc = rc;
        this.route = route;
        this.operator = operator;
        this.coreService = coreService;
    }

    public static InnerPKTempTableImpl create(PKTempTableCoreService service, PKTempTableType type) {
        // The cost metric, limiter ticket and archive context are opened in that order and closed
        // in reverse, so the ticket is held for the whole create.
        try (PKTempTableCostMetric costMetric = PKTempTableMetrics.getDefault().createTable()) {
            // acquire limiter
            try (Limiter.Ticket ticket = Limiter.acquire(Limiter.Action.CREATE_TABLE, service.getRoute().getRouteKey())) {
                try (WriteArchiveContext ctx = WriteArchiveContext.create(service.getRoute().getRouteKey())) {
                    String name = PKTempTableNameUtils.randomName(type);
                    DBRoute route = service.getRoute();
                    PKTempTableOperator operator = service.getOperator();
                    InnerPKTempTableImpl table = new InnerPKTempTableImpl(
                            service,
                            name,
                            type,
                            RequestContextInfo.get(),
                            route,
                            operator
                    );
                    // The metadata row with createTime is written before the physical table is
                    // created; if operator.create throws, the row stays and no table object is
                    // returned.
                    PKTempTableMetaUtils.insert(route, name, table.createTime);
                    operator.create(service.getRoute(), table);
                    return table;
                }

            }
        }
    }

    @Override
    public boolean valid() {
        // A table is valid only if it can still be used for the full use timeout before one minute
        // short of the clear timeout; with clear 60 and use 10 minutes, a table created at minute
        // 0 stays valid through minute 49.
        int clearTimeMinute = PKTempTableConfig.getTableClearTimeoutMinute();
        if (LocalDateTime.now().plusMinutes(PKTempTableConfig.getTableUseTimeoutMinute())
                .isAfter(createTime.plusMinutes(clearTimeMinute-1))) {
            return false;
        }
        // Only when always-valid checking is configured does it also ask the operator to validate
        // the table on the route.
        if (PKTempTableConfig.isAlwaysValid()) {
            return operator.validTable(route, name);
        }
        return true;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PKTempTableType getType() {
        return type;
    }

    @Override
    public RequestContextInfo getContext() {
        return rc;
    }

    @Override
    public DBRoute getRoute() {
        return route;
    }

    @Override
    public void close() {
        if (PKTempTableConfig.isLogReleaseStack()) {
            // The exception is created only to log the caller's stack; it is never thrown.
            log.info("temptable release log: " + name, new RuntimeException(name + " release stack"));
        }
        // compareAndSet lets only the first close after creation or onUsing offer or drop the
        // table.
        if (closed.compareAndSet(false, true)) {
            // Reuse needs both the global setting and this table's flag; otherwise the table is
            // dropped asynchronously.
            if (PKTempTableConfig.isReuse() && reuse) {
                reuseService.offer(this);
            } else asyncDrop();
        }
    }

    @Override
    public void onUsing() {
        closed.set(false);
    }

    @Override
    public void asyncDrop() {
        dropService.offer(new PKTempTableDropRequest(rc, route, name, operator, true));
    }

    @Override
    public void reuseImmediate() {
        try (PKTempTableCostMetric ignored = metric.truncateTable()) {
            // Truncate and reuse run under the request context captured when the table was
            // created.
            try (AutoCloseable ctx = rc.setupThreadRequestContext()) {
                if (coreService.canReuse(type)) {
                    operator.truncate(route, this);
                    // If canReuse or reuse returns false, control falls through to asyncDrop, so
                    // the table is queued for dropping instead.
                    if (coreService.reuse(this)) {
                        return;
                    }
                }
                asyncDrop();
            }
        } catch (Exception e) {
            // Any failure, including one in truncate, drops the table; the warning is logged only
            // if configured.
            if (PKTempTableConfig.isLogRunTimeException()) {
                log.warn("PKTempTable:{} reuse fail,msg:{}", name, e.getMessage(), e);
            }
            asyncDrop();
        }
    }

    @Override
    public void clear(int version) {
        // Deletes only the rows tagged with the given version.
        operator.delete(route, this, Sets.newHashSet(version));
    }

    @Override
    public String toString() {
        return "PKTempTable::" + name + '#' + type + '#' + route.getRouteKey() + '#' + rc;
    }

    @Override
    public int getVersion() {
        // Versions are not tracked here, so getVersion returns 0 and close(version) ignores its
        // argument.
        return 0;
    }

    @Override
    public void insert(Collection<?> pks, int version) {
        // Each insert holds an INSERT_DATA limiter ticket for its route until the rows are
        // written.
        try (Limiter.Ticket ticket = Limiter.acquire(Limiter.Action.INSERT_DATA, route.getRouteKey())) {
            operator.insert(route, this, pks, version);
        }
    }

    @Override
    public void close(int version) {
        close();
    }

    @Override
    public boolean isReuseInTx() {
        return false;
    }

    @Override
    public void setReuse(boolean reuse) {
        this.reuse = reuse;
    }

}
