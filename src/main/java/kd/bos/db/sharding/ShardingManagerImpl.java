/*
 * Wires the XDB sharding layer into this platform and keeps its sharding configs current. setupXDB
 * runs first. It binds XDBConfig settings to configuration keys and installs the table manager,
 * SQL cache and config provider. It also plugs in transactions, JDBC access, distributed locks,
 * IDs and timeouts, then registers listeners for cluster notices. loadShardingConfigs fills the
 * shared provider for the current tenant-account runtime, letting one thread load while others
 * wait. reloadShardingConfig swaps one entity's configs when a reload notice arrives. Both load
 * paths use the provider and SQL cache fields that setupXDB creates, so setupXDB must be called
 * before them.
 */
package kd.bos.db.sharding;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.KSqlTransferImpl;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.govern.DBTimeoutHandler;
import kd.bos.db.sharding.configchanged.DBShardingConfigNotifier;
import kd.bos.db.sharding.tablecache.ChangeTableCacheNotifier;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockFactory;
import kd.bos.dlock.DLockType;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.id.IDGenner;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.util.Closeable;

/**
 * Used through the single INSTANCE. The private constructor leaves both fields null until setupXDB
 * assigns them.
 */
final class ShardingManagerImpl implements ShardingManager {

	protected static final ShardingManagerImpl INSTANCE = new ShardingManagerImpl();

	private static final Log log = LogFactory.getLog(ShardingManagerImpl.class);
	private TentantAccountShardingConfigProvider shardingConfigProvider;
	private TentantAccountShardingSQLCacheFactory shardingSQLCacheFactory;

	private ShardingManagerImpl() {
	}

	@Override
	public void setupXDB(int queryFetchSize) {
		XDBConfig xconfig = XDBConfig.get();
		// Init configurations
		ConfigurationUtil.observeBoolean("xdb.enable", false, v -> xconfig.setEnableSharding(v));
		ConfigurationUtil.observeBoolean("xdb.shardingSameGroupTable", true, v -> xconfig.setShardingSameGroupTable(v));
		ConfigurationUtil.observeBoolean("xdb.devmode", false, v -> xconfig.setDevMode(v));
		ConfigurationUtil.observeBoolean("xdb.pkseg", false, v -> xconfig.setPkSeg(v));
		ConfigurationUtil.observeInteger("xdb.mod.max", 10000, v -> xconfig.setModMax(v));
		ConfigurationUtil.observeBoolean("xdb.log.sharding", true, v -> xconfig.setEnableLogShardingSQL(v));
		ConfigurationUtil.observeBoolean("xdb.log.nosharding", false, v -> xconfig.setEnableLogNoShardingSQL(v));
		ConfigurationUtil.observeBoolean("xdb.log.stat", false, v -> xconfig.setEnableLogStat(v));
		ConfigurationUtil.observeInteger("xdb.single.parallel_query_size", 3,
				v -> xconfig.setSingleParallelSize(v));
		ConfigurationUtil.observeBoolean("xdb.forceParallelConn", false,
				v -> xconfig.setForceParallelConn(v));
		ConfigurationUtil.observeBoolean("xdb.enableParallelExecute", true,
				v -> xconfig.setEnableParallelExecute(v));

		// XDB KSQL
		xconfig.setUseKSQL(true);
		xconfig.setKSqlTransfer(KSqlTransferImpl.instance);
		// XDB Component Inits
		xconfig.setQueryFetchSize(queryFetchSize);
		this.shardingConfigProvider = new TentantAccountShardingConfigProvider();
		this.shardingSQLCacheFactory = new TentantAccountShardingSQLCacheFactory();
		// The supplier builds a new XDBExternal on each call, so each one owns its own transaction
		// handle and closeable list. doRequiresNew or doNotSupported has to run before close or
		// markRollback, because both use h.
		XDBConfig.setup(
				new TentantAccountTableManagerFactory(),
				shardingSQLCacheFactory,
				shardingConfigProvider, null,
				() -> new XDBExternal() {
					private TXHandle h;
					private List<Closeable> cls = null;

					@Override
					public void close() {
						// Closes the transaction first, then every closeable registered through
						// addCloseableListener, in the order they were added.
						h.close();
						if (cls != null) {
							for (Closeable c : cls) {
								c.close();
							}
						}
					}

					@Override
					public void markRollback() {
						h.markRollback();
					}

					@Override
					protected void doRequiresNew(String tag) {
						h = TX.requiresNew(tag);
					}

					@Override
					protected void doNotSupported(String tag) {
						h = TX.notSupported(tag);
					}

					@Override
					protected void addCloseableListener(Closeable c) {
						if (cls == null) {
							cls = new ArrayList<>(2);
						}
						cls.add(c);
					}

					@Override
					protected boolean doExecute(String dbRoute, String sql, Object[] params) {
						return DB.execute(DBRoute.of(dbRoute), sql, params);
					}

					@Override
					protected void doQuery(String dbRoute, String sql, Object[] params, Consumer<ResultSet> rsConsumer) {
						// The callback returns null because the result set is consumed entirely by
						// rsConsumer inside the callback.
						DB.query(DBRoute.of(dbRoute), sql, params, rs -> {
							rsConsumer.accept(rs);
							return null;
						});
					}

					@Override
					public boolean isUseTheSameDatabase(String... dbRoutes) {
						return DB.isUseTheSameDatabase(dbRoutes);
					}

				});

		// With ha.component.enable set to true, locks use ZooKeeper. Otherwise the xdb.dlock.type
		// system property picks the lock type, redis by default, and a name that is not a
		// DLockType constant makes valueOf throw.
		boolean isHaEnable = Boolean.parseBoolean(System.getProperty("ha.component.enable"));
		DLockType dlockType = isHaEnable ? DLockType.zookeeper
				: DLockType.valueOf(System.getProperty("xdb.dlock.type", DLockType.redis.name()));
		// Each lock request blocks in lock() until the lock is held and returns a closer that
		// unlocks it, so callers release the lock by closing what they got.
		XDBConfig.setupDLock((key) -> {
			DLock lock = DLockFactory.getDLockerManager(dlockType).createLock(key, "xdb-sharding-manager", true);
			lock.lock();
			return () -> lock.unlock();
		});
		XDBConfig.setupIDGenner(new IDGenner() {
			@Override
			public long id() {
				return ID.genLongId();
			}

			@Override
			public Date getCreateTime(long id) {
				return ID.getCreateTime(id);
			}

			@Override
			public Date getCreateTime(String id) {
				return ID.getCreateTime(id);
			}

			@Override
			public String stringId36() {
				return ID.longTo36Radix(ID.genLongId());
			}

			@Override
			public String stringId39() {
				return ID.genStringId();
			}
		});

		XDBConfig.setupXDBEnable(() -> DB.isXDBEnable());

		XDBConfig.setupGovernTimeout(() -> DBTimeoutHandler.handleGovRequestTimeout());

		// The reload runs with DB access under the tenant and account carried by the notice, so
		// the provider resolves the matching tenant-account entry.
		DBShardingConfigNotifier.registReloadShardingConfigListener(si -> {
			log.info("[DBShardingConfigListener] onReceiveReloadShardingConfig " + si);
			DBShardingRuntime.getShardingConfigLoader().runWithDBAccessible(() -> {
				reloadShardingConfig(si.getEntityName());
			}, new RequestContextInfo(si.getTenantId(), si.getAccountId()));
		});

		ChangeTableCacheNotifier.registChangeTableCacheListener(ci -> {
			log.info("[ChangeTableCacheListener] onReceiveChangeTableCache " + ci);
			if (!ci.getInstanceId().equals(Instance.getInstanceId())) {// 其它节点调用
				// Sets up the sender's tenant/account request context for the cache add and
				// releases it when the block ends.
				try (AutoCloseable ac = new RequestContextInfo(ci.getTenantId(), ci.getAccountId()).setupThreadRequestContext()) {
					XDBConfig.getTableManager().add2Cahce(ci.getTableName());
				} 
			}
		});
	}
	
	/**
	 * Returns the number of configs loaded, or -1 when it skips. It skips when a
	 * SkipLoadShardingConfigContext is active, when configs are loaded and forceReload is false,
	 * when the current thread is already loading, or when another thread is or was loading.
	 */
	@Override
	public int loadShardingConfigs(boolean forceReload) {
		if(SkipLoadShardingConfigContext.get() != null) {
			return -1;
		}
		DBShardingRuntime runtime = DBShardingRuntime.get();
		AtomicBoolean configLoaded = runtime.getConfigLoaded();
		if(!forceReload && configLoaded.get()) {
			return -1;
		}
		final Object lock = runtime.getConfigLoadLock();
		synchronized(lock) {
			AtomicReference<Thread> configLoadThread = runtime.getConfigLoadThread();
			// configLoadThread marks a load in progress. It is checked and set under the lock, so
			// only one thread at a time goes on to the load below.
			if(configLoadThread.get() != null) {
				if(configLoadThread.get() == Thread.currentThread()) {
					return -1;
				}
				// If another thread is loading and configs are not loaded yet, this thread waits
				// for that loader's notifyAll. It throws if configLoaded is still false when it
				// wakes, either because the other load failed or because 60 s passed.
				if(!configLoaded.get()) {
					try {
						// wait releases the monitor so the loader can reach notifyAll in its
						// finally block. The limit is 1000*60 = 60000 ms. An interrupt ends the
						// wait, keeps the thread's interrupt status and throws.
						lock.wait(1000*60);
						if(!configLoaded.get()) {
							throw new RuntimeException("loadShardingConfigs wait another thread done timeout(60s): "+configLoadThread.get());
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new RuntimeException("loadShardingConfigs interrupted while waiting for another thread: "+configLoadThread.get(), e);
					}
				}
				return -1;
			}
			configLoadThread.set(Thread.currentThread());
		}
		
		// Table read/write at this node is switched off for the load and switched back on in
		// finally, whether the load succeeds or fails.
		try(DBAnyRWContext ctx = runtime.setupThreadDBAnyRWContext()) {
			runtime.clearTableRW();
			runtime.setAllTableRWAtCurrentNode(false, false);
			{
				log.info("LoadShardingConfigs loadAll tentantAccountKey: "+runtime.getTentantAccountKey()+",threadName:"+Thread.currentThread().getName());
				Set<ShardingConfig> configs = DBShardingRuntime.getShardingConfigLoader().loadAll();
				
				// The provider is cleared and then refilled, so configs no longer returned by
				// loadAll drop out on a forced reload.
				shardingConfigProvider.clearConfig();
				
				for(ShardingConfig sc : configs) {
					shardingConfigProvider.addConfig(sc);
				}
				// configLoaded is set only after every add, so waiters woken later see the full
				// set.
				configLoaded.set(true);
				return configs.size();
			}
		}catch(Exception e) {
			// On failure the provider is left empty and configLoaded false, so the next call loads
			// again. The exception is rethrown wrapped.
			shardingConfigProvider.clearConfig();
			configLoaded.set(false);
			throw ExceptionUtil.wrap(e);
		}finally {
			runtime.setAllTableRWAtCurrentNode(true, true);
			// Clearing the loader mark and calling notifyAll under the lock wakes the threads
			// waiting in the branch above.
			synchronized(lock) {
				runtime.getConfigLoadThread().set(null);
				lock.notifyAll();
			}
		}
	}

	@Override
	public void notifyReloadShardingConfig(String entityName) {
		DBShardingConfigNotifier.fireReloadShardingConfig(entityName);
	}

	@Override
	public String notifyLimitTableRW(String tableName, boolean rw) {
		return DBShardingRuntime.get().fireLimitTableRW(tableName, rw);
	}

	@Override
	public void notifyLimitTaskPaused(boolean paused, String tableName) {
		ShardTaskRuntime.get().fireLimitTaskPaused(paused, tableName);
	}

	private void reloadShardingConfig(String entityName) {
		Set<ShardingConfig> configs = DBShardingRuntime.getShardingConfigLoader().load(entityName);
		// A null or empty result means the entity has no configs now, so every config under its
		// main table is removed.
		if (configs == null || configs.isEmpty()) {
			shardingConfigProvider.removeConfigs(DBShardingRuntime.getShardingConfigLoader().getEntityMainTable(entityName));
			return;
		}

		String mainTableName = null;
		// Takes the first MainTableConfig in iteration order, and the whole SQL cache is cleared
		// only when that config is enabled. mainTableName stays null when the set holds no
		// MainTableConfig, and that null is passed to replaceConfigs.
		for (ShardingConfig sc : configs) {
			if (sc instanceof MainTableConfig) {
				mainTableName = sc.getTable();
				if (sc.isEnabled()) {
					shardingSQLCacheFactory.getShardingSQLCache().clear();
				}
				break;
			}

		}
		shardingConfigProvider.replaceConfigs(mainTableName, configs.toArray(new ShardingConfig[configs.size()]));

	}
}
