/*
 * Drops expired temp tables from the writable databases of all accounts in the current
 * environment, and does so only on the node that wins leader election for this class. start()
 * registers an elector listener once. When this node gains mastership, the listener creates a
 * worker pool and a single-thread scheduler that runs clear() with a fixed delay; when it loses
 * mastership, both are shut down. Each clear() pass builds one runtime context per distinct
 * sharing id and submits one ClearTask per context to the pool. It then waits on every task's
 * future, logs statistics grouped by tenant and account, and runs another pass while any task
 * reports a full quota.
 */
package kd.bos.db.pktemptable.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.table.PKTempTableOperatorFactory;
import kd.bos.db.pktemptable.utils.ExecutorServiceUtil;
import kd.bos.db.pktemptable.utils.PKTempTableMetaUtils;
import kd.bos.db.pktemptable.utils.PKTempTableThreadUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every PKTempTableCoreService constructor calls start() on this single instance, so election must
 * be started only once however many services exist.
 */
public class PKTempTableClearService implements PKTempTableDaemonService {

    private static final Logger log = LoggerFactory.getLogger(PKTempTableClearService.class);
    public static final PKTempTableClearService INSTANCE = new PKTempTableClearService();
    /**
     * compareAndSet in start() lets only the first caller register the listener and start the
     * elector; every later call does nothing.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    static PKTempTableClearService getInstance() {
        return INSTANCE;
    }

    @Override
    public void start() {
        if (started.compareAndSet(false, true)) {
            // 当前只在主节点运行
            Elector elector = ElectFactory.getElector(getClass().getName());
            elector.registerListener(new ElectorListener4ClearService());
            elector.start();
        }
    }

    /**
     * Owns the executors for one period of mastership: the scheduler that triggers clear() and the
     * fixed pool that runs ClearTasks. Both fields are created and discarded only while holding
     * this listener's monitor.
     */
    public static class ElectorListener4ClearService implements ElectorListener {
        private ScheduledExecutorService clearExecutor;
        private ExecutorService dropExecutor;

        @Override
        public void notifyMaster() {
            // 当前节点成为Master节点，触发调度 有可能多次出发这个方法
            synchronized (this) {
                log.info("Start temptable clear service");
                // The null checks make repeated master notifications harmless: a second call
                // neither builds another pool nor adds a second schedule.
                if (dropExecutor == null) {
                    dropExecutor = ExecutorServiceUtil
                        .newFixExecutorService(PKTempTableConfig.getClearThreadCount(),
                            PKTempTableClearService.class.getSimpleName() + "-worker-");
                }
                if (clearExecutor == null) {
                    clearExecutor =
                        ExecutorServiceUtil.newSingleThreadScheduledExecutor(PKTempTableClearService.class.getSimpleName());
                    // The first run waits 1 to 59 seconds. Each later run starts a configured
                    // number of minutes after the previous clear() returns, so a long retry loop
                    // pushes the next run back instead of overlapping it.
                    clearExecutor.scheduleWithFixedDelay(this::clear, getDelayStartMillis(), getSchedulePeriod(),
                            TimeUnit.MILLISECONDS);
                }
            }

        }

        @Override
        public void notifyLostMaster() {
            // 当前节点不再是Master节点，停止调度
            synchronized (this) {
                // shutdownNow interrupts a running clear() and its ClearTasks, which check the
                // interrupt flag and return early. The fields are nulled so that the next
                // notifyMaster builds fresh executors.
                if (clearExecutor != null) {
                    clearExecutor.shutdownNow();
                    clearExecutor = null;
                }
                if (dropExecutor != null) {
                    dropExecutor.shutdownNow();
                    dropExecutor = null;
                }
            }
        }

        /**
         * Runs clearing passes until no task asks for a retry. A retry means a task dropped its
         * full batch-times-rounds quota, so more expired tables probably remain on that database.
         */
        public void clear() {
            PKTempTableThreadUtils.resetThread();
            boolean retry;
            do {
                retry = false;
                List<PKTempTableRuntimeContext.Context> runs = loadRuntimeContext();
                // An empty context list ends this run until the next scheduled one; this also
                // covers a failed account load.
                if (runs.isEmpty()) {
                    log.warn("The Clear service is not running, and the runtime context is empty.");
                    return;
                }
                if (Thread.currentThread().isInterrupted()) {
                    log.warn("Current thread is interrupted, clear task will be stopped.");
                    return;
                }
                List<CompletableFuture<ClearTaskResult>> completableFutures = new ArrayList<>(runs.size());
                for (PKTempTableRuntimeContext.Context each : runs) {
                    ClearTask task = new ClearTask(each);
                    // Completion is awaited through the task's own future, which run() completes
                    // in its finally block even when clearing fails, so the wait below does not
                    // depend on the pool's Future.
                    dropExecutor.submit(task);
                    completableFutures.add(task.getCompletableFuture());
                }
                try {
                    // Blocks until every task has completed, so the per-future get() calls below
                    // return at once.
                    CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[0])).get();
                    Statistics statistics = new Statistics();
                    for (CompletableFuture<ClearTaskResult> completableFuture : completableFutures) {
                        ClearTaskResult clearTaskResult = completableFuture.get();
                        if (clearTaskResult.isRetry()) {
                            retry = true;
                        }
                        statistics.add(clearTaskResult);
                    }
                    statistics.logAllStatistics();
                } catch (InterruptedException | ExecutionException e) {
                    // After an exception, retry keeps only what results already read had set, so a
                    // failure in the allOf wait itself ends the loop.
                    log.warn("The clear task receive an exception during execution, error is: " + e.getMessage());
                }
            } while (retry);
        }

        /**
         * 加载所有可写数据库的运行上下文
         *
         * @return 所有可写数据库的运行上下文
         */
        private List<PKTempTableRuntimeContext.Context> loadRuntimeContext() {
            // Any failure while reading accounts returns an empty list, and clear() then does
            // nothing until the next period. A DB instance whose config cannot be loaded, or whose
            // context cannot be built, is skipped on its own.
            try {
                List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
                List<DBConfig> dbConfigs = new ArrayList<>();
                for (Account account : accounts) {
                    if (account == null || account.getDBInstanceList() == null) {
                        continue;
                    }
                    List<DBInstance> dbInstances = account.getDBInstanceList();
                    // At most one config is kept per DB instance: the first non-read-only entry in
                    // the list returned by the data center.
                    for (DBInstance dbInstance : dbInstances) {
                        List<DBConfig> readWriteList = null;
                        try {
                            // 这里一次性获取账套下面的所有只读，可写集群
                            readWriteList = DBConfig
                                .loadFromDataCenter(account.getTenantId(), dbInstance.getRouteKey(),
                                    account.getAccountId(), true);
                        } catch (Throwable ignored) {
                            continue;
                        }
                        for (DBConfig dbConfig : readWriteList) {
                            // 取第一个非只读集群的配置
                            if (!dbConfig.isReadOnly()) {
                                dbConfigs.add(dbConfig);
                                break;
                            }
                        }
                    }
                }
                // 去重，判断依据它的共享key
                List<DBConfig> runtimeConfigs = new ArrayList<>(dbConfigs.size());
                Set<String> sharingIdContainer = new HashSet<>(dbConfigs.size());
                // Several accounts or instances can resolve to the same physical database; keeping
                // the first config per sharing id gives each database one ClearTask per pass.
                // Example: configs with sharing ids A, B, A yield runtime configs for A and B
                // only.
                for (DBConfig dbConfig : dbConfigs) {
                    if (sharingIdContainer.contains(dbConfig.getSharingId())) {
                        continue;
                    }
                    sharingIdContainer.add(dbConfig.getSharingId());
                    runtimeConfigs.add(dbConfig);
                }
                List<PKTempTableRuntimeContext.Context> result = new ArrayList<>(runtimeConfigs.size());
                for (DBConfig runtimeConfig : runtimeConfigs) {
                    try {
                        // Each context pairs the config's tenant and account request context with
                        // its route and with a table operator chosen by DB type; ClearTask uses
                        // all three.
                        result.add(new PKTempTableRuntimeContext.Context(
                            new RequestContextInfo(runtimeConfig.getTenantId(), runtimeConfig.getAccountId()),
                            DBRoute.of(runtimeConfig.getRouteKey()),
                            PKTempTableOperatorFactory.get(runtimeConfig.getDBType())));
                    } catch (Throwable e) {
                        log.warn("Clear context of {} fail, msg:{}", runtimeConfig, e.getMessage(), e);
                    }
                }
                return result;
            } catch (Throwable e) {
                log.warn("Load clear runtime context fail, msg:{}", e.getMessage(), e);
                return Collections.emptyList();
            }
        }

        /**
         * nextInt(1, 60) excludes 60, so the delay ranges from 1000 to 59000 ms; for example, a
         * draw of 7 gives 7000 ms.
         */
        private long getDelayStartMillis() {
            return ThreadLocalRandom.current().nextInt(1, 60) * 1000;
        }

        /**
         * The config is in minutes; for example, 30 gives 30*60*1000 = 1,800,000 ms. The product
         * is computed in int, so it fits only while the config is at most 35791 minutes.
         */
        private int getSchedulePeriod() {
            return PKTempTableConfig.getClearServiceSchedule() * 60 * 1000;
        }
    }

    /**
     * Drops timed-out temp tables for one runtime context in up to maxRecycleCount rounds of up to
     * batch tables each, and reports its outcome through a CompletableFuture instead of a return
     * value.
     */
    public static class ClearTask implements Runnable {

        /**
         * Completed in run()'s finally block; clear() blocks on it through allOf.
         */
        private final CompletableFuture<ClearTaskResult> completableFuture = new CompletableFuture<>();

        private final PKTempTableRuntimeContext.Context context;

        public ClearTask(PKTempTableRuntimeContext.Context context) {
            this.context = context;
        }

        public CompletableFuture<ClearTaskResult> getCompletableFuture() {
            return completableFuture;
        }

        @Override
        public void run() {
            PKTempTableThreadUtils.resetThread();
            // These defaults mean that an interrupt or a failure before the end reports zero
            // tables and no retry.
            ClearTaskResult clearTaskResult = new ClearTaskResult(context);
            clearTaskResult.setRetry(false);
            clearTaskResult.setClearTableCount(0);
            clearTaskResult.setCost(0);
            long start = System.currentTimeMillis();
            // Binds the context's tenant and account to this worker thread; the returned handle is
            // closed when the block exits.
            try (AutoCloseable ignored = context.getRc().setupThreadRequestContext()) {
                int batch = PKTempTableConfig.getClearBatchCount();
                int maxRecycleCount = PKTempTableConfig.getClearRecycleCount();
                int clearCount = 0;
                for (int recycleCount = 0; recycleCount < maxRecycleCount; recycleCount++) {
                    if (Thread.currentThread().isInterrupted()) {
                        log.warn("Clear task will be existed, current thread has been interrupted.");
                        clearTaskResult.setCost(System.currentTimeMillis() - start);
                        return;
                    }
                    // Each round queries afresh, because the previous round's tables have been
                    // dropped. An empty list, which a failed query also produces, ends the rounds
                    // early.
                    List<String> tableNames = queryTimeoutTable(context.getRoute(), batch);
                    if (tableNames.isEmpty()) {
                        break;
                    } else {
                        // Counts names returned by the query, not confirmed drops.
                        clearCount += tableNames.size();
                        new PKTempTableDropRequestGroup(context.getRc(), context.getRoute(), tableNames,
                                context.getOperator()).dropImmediate();
                    }
                }
                // When each query returns at most batch names, this holds only if every round came
                // back full. Example: with batch 100 and 5 rounds, 500 cleared sets retry and
                // clear() runs another pass, while 499 means one round was short.
                if (clearCount >= batch * maxRecycleCount) {
                    clearTaskResult.setRetry(true);
                }
                clearTaskResult.setClearTableCount(clearCount);
            } catch (Exception ex) {
                // On failure, the table count keeps its default of 0.
                log.warn("Clear task fail on {}, msg:{}", context.toString(), ex.getMessage(), ex);
                clearTaskResult.setCost(System.currentTimeMillis() - start);
                // A failing database reports no retry, so it cannot by itself keep clear()
                // looping.
                clearTaskResult.setRetry(false);
            } finally {
                clearTaskResult.setCost(System.currentTimeMillis() - start);
                // Reached on every path, including the interrupted early return, so clear()'s wait
                // always ends.
                completableFuture.complete(clearTaskResult);
            }
        }

        /**
         * Any query failure yields an empty list, which ends the task's rounds. If the error code
         * says the table does not exist, initMetaTable is called for the route first, so a later
         * pass can query it.
         */
        private List<String> queryTimeoutTable(DBRoute route, int top) {
            try {
                return PKTempTableMetaUtils.queryTimeoutList(route, top);
            } catch (Exception e) {
                if (e instanceof KDException && ((KDException) e).getErrorCode() == BosErrorCode.sQLTableNotExist) {
                    // This runs inside run()'s try block, so RequestContextInfo.get() reads the
                    // context bound there for this task.
                    PKTempTableMetaUtils.initMetaTable(route, RequestContextInfo.get());
                }
                return Collections.emptyList();
            }
        }

    }

    /**
     * 任务回收结果
     */
    public static class ClearTaskResult {

        /**
         * Statistics groups results by this context's tenant and account and prints its route key.
         */
        private PKTempTableRuntimeContext.Context context;
        /**
         * 回收的table数量(无效)
         */
        private int clearTableCount;
        /**
         * 是否需要重试，如果回收数量不小于批次量*重试次数，则为true
         */
        private boolean retry;
        /**
         * 耗时 ms
         */
        private long cost;

        public ClearTaskResult(PKTempTableRuntimeContext.Context context) {
            this.context = context;
        }

        public void setContext(PKTempTableRuntimeContext.Context context) {
            this.context = context;
        }

        public void setClearTableCount(int clearTableCount) {
            this.clearTableCount = clearTableCount;
        }

        public void setRetry(boolean retry) {
            this.retry = retry;
        }

        public long getCost() {
            return cost;
        }

        public void setCost(long cost) {
            this.cost = cost;
        }

        public PKTempTableRuntimeContext.Context getContext() {
            return context;
        }

        public int getClearTableCount() {
            return clearTableCount;
        }

        public boolean isRetry() {
            return retry;
        }

    }

    /**
     * Collects one pass's task results and logs one comma-separated table per tenant and account,
     * with rows sorted by cleared count and then cost, both descending.
     */
    public static class Statistics {

        private final Map<String, List<ClearTaskResult>> results = new HashMap<>();

        public void add(ClearTaskResult result) {
            RequestContextInfo rc = result.getContext().getRc();
            // For example, tenant t1 with account a2 is grouped under the key t1#a2.
            String key = rc.getTenantId() + '#' + rc.getAccountId();
            List<ClearTaskResult> results = this.results.computeIfAbsent(key, k -> new ArrayList<>());
            results.add(result);
        }

        public void logAllStatistics() {
            for (Map.Entry<String, List<ClearTaskResult>> entry : results.entrySet()) {
                if (entry.getValue() == null || entry.getValue().isEmpty()) {
                    continue;
                }
                StringBuilder builder = new StringBuilder("Statistics for clear temptable on ")
                    .append(entry.getKey()).append(":\r\n");
                builder.append("routeKey,clearCount,cost(ms)\r\n");
                // The column order here must match the order of the Object[] built in next()
                // below.
                RowMeta rowMeta = new RowMeta(new Field[] {
                    new Field("routeKey", DataType.StringType),
                    new Field("count", DataType.IntegerType),
                    new Field("cost", DataType.LongType)
                });
                Iterator<ClearTaskResult> inputIte = entry.getValue().iterator();
                // The Algo context is closed when the block ends, so all rows are read inside it.
                try (AlgoContext context = Algo.newContext()) {
                    DataSet dataSet = Algo.create(PKTempTableClearService.class.getSimpleName())
                        .createDataSet(new Iterator<Object[]>() {
                            @Override
                            public boolean hasNext() {
                                return inputIte.hasNext();
                            }

                            @Override
                            public Object[] next() {
                                ClearTaskResult result = inputIte.next();
                                return new Object[] {
                                    result.getContext().getRoute().getRouteKey(),
                                    result.getClearTableCount(),
                                    result.getCost()
                                };
                            }
                        }, rowMeta);
                    // Puts the largest clear counts first and breaks ties by the longest cost.
                    dataSet = dataSet.orderBy(new String[] {"count desc", "cost desc"});
                    for (Row row : dataSet) {
                        // Each output line reads, for example, "routeKey,12,350" for 12 tables
                        // dropped in 350 ms.
                        builder.append(row.getString(0)).append(',');
                        builder.append(row.getInteger(1)).append(',');
                        builder.append(String.valueOf(row.getLong(2))).append("\r\n");
                    }
                }
                log.info(builder.toString());
            }
        }

    }

}
