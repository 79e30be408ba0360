/*
 * Keeps a bounded queue of ready temp tables per table type for one database route and request
 * context. The create methods either borrow a table from the in-transaction reuse service or take
 * one from the queue. A new table is created when the queue is empty or a hint is set, and each
 * take posts a request to the producer service with this service and the type. Tables come back
 * through offer() or reuse(), and a metric counter tracks successful offers and takes.
 * Construction initialises the meta table, registers the service with the runtime context and
 * starts the shared daemon services.
 */
package kd.bos.db.pktemptable.service;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.PKTempTableHint;
import kd.bos.db.pktemptable.PKTempTableHints;
import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.metric.PKTempTableCostMetric;
import kd.bos.db.pktemptable.metric.PKTempTableMetric;
import kd.bos.db.pktemptable.metric.PKTempTableMetrics;
import kd.bos.db.pktemptable.table.PKTempTableOperator;
import kd.bos.db.pktemptable.table.PKTempTableOperatorFactory;
import kd.bos.db.pktemptable.utils.PKTempTableMetaUtils;
import kd.bos.db.tx.TX;
import kd.bos.metric.Counter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance per physical database, created by PKTempTableServiceFactory.
 */
public class PKTempTableCoreService extends PKTempTableService {
    private static final Logger log = LoggerFactory.getLogger(PKTempTableCoreService.class);

    private final DBRoute dbRoute;
    private final RequestContextInfo rc;

    /**
     * One ArrayBlockingQueue per PKTempTableType; offer() fails once a queue reaches its capacity.
     */
    private final Map<PKTempTableType, ArrayBlockingQueue<InnerPKTempTable>> queue;

    private final PKTempTableOperator tableOperator;

    private final PKTempTableUseTimeoutCheckService timeoutCheckService = PKTempTableUseTimeoutCheckService.getInstance();
    private final PKTempTableProducerService producer = PKTempTableProducerService.getInstance();

    private final PKTempTableMetric metric = PKTempTableMetrics.getDefault();
    /**
     * Incremented on each successful offer and decremented on each successful poll, so it follows
     * the number of tables held in all queues.
     */
    private final Counter tableCounter = metric.tableQueueCounter();

    private final PKTempTableReuseInTXService txManagerService;

    public static final String LIMIT_SCENE = "TMP_TABLE";
    public static final ThreadLocal<Boolean> isLimited = new ThreadLocal<>();
    public static final String IS_LIMIT_WARN = "limit.tmptable.warn.enable";

    /**
     * The meta table is initialised before registration and before the daemons start.
     * txManagerService is assigned last, so getTable must not be called while the constructor is
     * still running.
     */
    public PKTempTableCoreService(DBRoute dbRoute, RequestContextInfo rc, DBType type) {
        this.dbRoute = dbRoute;
        this.rc = rc;
        queue = new ConcurrentHashMap<>(PKTempTableType.values().length);
        // 初始化队列容器
        for (PKTempTableType pkType : PKTempTableType.values()) {
            // BIG_STRING uses its own size setting. When reuse is on, every queue gets
            // getMaxTableSize(), which is also the limit that canReuse() checks.
            int queueSize = PKTempTableConfig.getTableSize();
            if (pkType == PKTempTableType.BIG_STRING) {
                queueSize = PKTempTableConfig.getBigStringTableSize();
            }
            // 如果开启了复用, 约定一个queue的size不能超过MaxTableSize
            if (PKTempTableConfig.isReuse()) {
                queueSize = PKTempTableConfig.getMaxTableSize();
            }
            queue.put(pkType, new ArrayBlockingQueue<>(queueSize));
        }
        PKTempTableMetaUtils.initMetaTable(dbRoute, rc);
        tableOperator = PKTempTableOperatorFactory.get(type);
        // 注册当前Service
        PKTempTableRuntimeContext.getInstance().register(this);
        // 启动相关的守护线程
        startDaemonService();

        txManagerService = new PKTempTableReuseInTXService(this);
    }

    /**
     * Each daemon is a shared singleton whose start() is called by every new core service; the
     * async reuse service starts only when reuse is enabled.
     */
    private void startDaemonService() {
        // 守护线程启动
        producer.start();
        timeoutCheckService.start();
        PKTempTableClearService.getInstance().start();
        PKTempTableAsyncDropService.getInstance().start();
        if (PKTempTableConfig.isReuse()) {
            PKTempTableAsyncReuseService.getInstance().start();
        }
        PKTempTableDropDelayService.getInstance().start();
    }

    @Override
    public AbstractPKTempTable createPKLong(boolean reuseInTx) {
        return getTable(PKTempTableType.LONG, reuseInTx);
    }

    @Override
    public AbstractPKTempTable createPKString(boolean reuseInTx) {
        return getTable(PKTempTableType.STRING, reuseInTx);
    }

    @Override
    public AbstractPKTempTable createPKBigString(boolean reuseInTx) {
        return getTable(PKTempTableType.BIG_STRING, reuseInTx);
    }

    private AbstractPKTempTable getTable(PKTempTableType type, boolean reuseInTx) {
        // Uses the transaction reuse service only when the caller allows it, the config enables it
        // and a transaction is active; otherwise it takes a table directly. Either way, the table
        // is wrapped with the timeout check service.
        try (TraceSpan ts = Tracer.create("temptable.get", "temptable.get")) {
            InnerPKTempTable table;
            // 允许事务内复用且当前在事务内时, 从事务复用服务中借用临时表
            if (reuseInTx && PKTempTableConfig.isTxTempTableReuse() && TX.inTX()) {
                table = txManagerService.borrow(type);
            } else {
                table = getTableImmediate(type);
            }
            return new PKTempTableImpl(table, timeoutCheckService);
        }
    }

    /**
     * Loops until it has a usable table.
     */
    public InnerPKTempTable getTableImmediate(PKTempTableType type) {
        try (PKTempTableCostMetric ignored = metric.getTable()) {
            InnerPKTempTable table = null;
            PKTempTableHint hint = PKTempTableHints.get();
            while (true) {
                // With a hint set, the queue is bypassed and a fresh table marked as not reusable
                // is created.
                if (hint != null) {
                    table = InnerPKTempTableImpl.create(this, type);
                    table.setReuse(false);
                    break;
                }
                // An empty queue creates a new table. A polled table that is no longer valid is
                // dropped asynchronously and the loop polls again; for example, two stale tables
                // followed by an empty queue lead to two async drops and one new table.
                table = queue.get(type).poll();
                if (table == null) {
                    table = InnerPKTempTableImpl.create(this, type);
                } else {
                    // Decremented only for a table actually taken from the queue, not for a newly
                    // created one.
                    tableCounter.dec();
                    if (!table.valid()) {
                        // 异步删除失效的表
                        table.asyncDrop();
                        continue;
                    }
                }
                break;
            }
            // Every table handed out, whether new or pooled, triggers a producer request for its
            // type.
            table.onUsing();
            producer.postRequest(this, type);
            return table;
        }
    }

    public int queueSize(PKTempTableType type) {
        return queue.get(type).size();
    }

    /**
     * Returns false without blocking when the queue is full; the counter changes only on success.
     */
    public boolean offer(InnerPKTempTable table) {
        boolean result = queue.get(table.getType()).offer(table);
        if (result) {
            tableCounter.inc();
        }
        return result;
    }

    public boolean reuse(InnerPKTempTable table) {
        return offer(table);
    }

    /**
     * True only when reuse is enabled and this type's queue holds fewer than getMaxTableSize()
     * tables.
     */
    public boolean canReuse(PKTempTableType type) {
        return PKTempTableConfig.isReuse() && queue.get(type).size() < PKTempTableConfig.getMaxTableSize();
    }

    public DBRoute getRoute() {
        return dbRoute;
    }

    public RequestContextInfo getRc() {
        return rc;
    }

    public PKTempTableOperator getOperator() {
        return tableOperator;
    }

    /**
     * Reads a system property and defaults to true when it is unset.
     */
    public static boolean isWarn() {
        return Boolean.parseBoolean(System.getProperty(IS_LIMIT_WARN, "true"));
    }

}
