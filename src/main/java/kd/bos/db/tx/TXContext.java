/*
 * Declares a transaction scope and links each scope to its parent, so that scopes form a chain.
 * Contexts without their own root join the nearest root above them, which is a REQUIRES_NEW or
 * NOT_SUPPORTED context or the top context. They share that root's connection managers,
 * forced-master routes and transaction tree. A request for a connection normalizes the route key
 * and may redirect it to an archive route. It then hands out read-write or read-only connections
 * through a per-route TransactionManager held by the root. Calling close runs end and then commit,
 * which fires listeners around the rollback or commit on every tree node and closes the
 * connections. It then calls onEnded. NESTED scopes use a savepoint in place of a real commit.
 */
package kd.bos.db.tx;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bundle.Resources;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.archive.DBArchiveManager;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.db.archive.UnmodifiableArchiveDataException;
import kd.bos.db.archive.WriteArchiveContext;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceInfo;
import kd.bos.db.datasource.DataSourceInfoProvider;
import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.db.splittingread.SplittingReadConfig;
import kd.bos.db.splittingread.SplittingReadWriteMode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.DisCardUtil;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.XDBExternal;

/**
 * 事务声明上下文<br>
 * 注意：事务上下文创建后必须关闭
 */
public final class TXContext implements AutoCloseable {
	private static Log logger = LogFactory.getLog(TXContext.class);
	
	/**
	 * 当前线程获取连接的次数
	 */
	private static final ThreadLocal<AtomicInteger> thGetConnectionCount = ThreadLocals.create(
			() -> {return new AtomicInteger();}
	);
	/**
	 * Shared by all threads; the first context created gets id 1.
	 */
	private static final AtomicLong idseq = new AtomicLong();
	/**
	 * A per-thread switch that lets getConnection skip the getMaxConnectionCount check.
	 */
	private static final ThreadLocal<Boolean> thIgnoreCheckThreadGetMaxConnectionCount = ThreadLocals.create(
			() -> {return Boolean.FALSE;}
	);
	 
	/**
	 * Affects only the calling thread, because the flag is thread-local.
	 */
	static void setIgnoreCheckThreadGetMaxConnectionCount(boolean b) {
		thIgnoreCheckThreadGetMaxConnectionCount.set(b);
	}
	
	//-----------------------------------------
	//配置可动态修改
	
	/** 线程获取连接的最大次数，0表示不检查 */
	private static int getMaxConnectionCount = 0;
	
	/** 是否记录TX创建堆栈 */
	private static boolean log_stack = false;
	/** 是否上报TX的setRollback操作堆栈 */
	private static boolean logSetRollback = false;
	/** 当提交监听器发生异常时，是否抛出异常 */
	private static boolean throwCommitListenerExcepts = true;
	
	static {
		// Each key is passed with the field's current value and a lambda that writes the field, so
		// new configuration values reach these static fields through the lambdas.
		ConfigurationUtil.observeBoolean("db.tx.log.stack", log_stack, v -> log_stack = v);
		ConfigurationUtil.observeInteger("db.thread.getMaxConnectionCount", getMaxConnectionCount, v -> getMaxConnectionCount = v);
		ConfigurationUtil.observeBoolean("db.tx.log.setRollback", logSetRollback, v -> logSetRollback = v);
		ConfigurationUtil.observeBoolean("db.tx.throwCommitListenerExcepts", throwCommitListenerExcepts, v -> throwCommitListenerExcepts = v);
	}
	
	//-----------------------------------------
	
	private final TXStat txStat;
	/**
	 * Filled only when log_stack was on at construction, and printed by toString.
	 */
	private String txStack;
	/**
	 * Stack text of the failure recorded by commit, appended to toString output for diagnosis.
	 */
	private String endError;
	
	/**
	 * Holds the effective propagation, after the constructor has turned REQUIRED or NESTED into
	 * REQUIRES_NEW when there is no enclosing transaction.
	 */
	private final Propagation propagation;
	private final TXContext parent;
	/**
	 * Computed by peekTMRoot. It is this context when it owns its own managers, otherwise the
	 * nearest owning ancestor.
	 */
	private final TXContext transRootCtx;
	private final Set<String> forceMasterRouteSet;
	private final TransactionTree transactionTree;
	/**
	 * Set by commit only when the scope really ends (commitCurrent false). After that, end returns
	 * immediately with the parent.
	 */
	private boolean ended = false;
	/**
	 * Set by end for non-NESTED scopes. TransactionManager.checkHalt reads the root's flag and
	 * refuses new connections once it is set.
	 */
	private boolean halt = false;
	private TXHandle handle;
	private final long id;
	private String tag;
	private LinkedList<String> refTags;
	/**
	 * Starts at 1 for the creator. incRefCount and decRefCount track callers that join this same
	 * context.
	 */
	private int refCount = 1;
	/**
	 * Keyed "tenant#account#route" by getOrCreateRootTM. It is the same map instance in the root
	 * and every context that joins it.
	 */
	private final Map<String, TransactionManager> tmMap;
	/**
	 * True when statements run inside a database transaction. Decided by propagation in the
	 * constructor.
	 */
	private boolean inTX;
	private boolean isImplicitTX;
	private final String accountId; //TX所属的账套ID
	
	private TXImplicitObject txImplicitObject = new TXImplicitObject();

	/**
	 * The order matters here: parent and propagation must be assigned before peekTMRoot runs,
	 * because that walk reads them from this object.
	 */
	TXContext(Propagation propagation, TXContext parent, String tag, boolean isImplicitTX) {
		super();
		this.accountId = RequestContextInfo.get().getAccountId(); //保存创建TX的账套ID
		this.id = idseq.incrementAndGet();
		// With no usable enclosing transaction there is nothing to join or nest into. For example,
		// a top-level NESTED request becomes REQUIRES_NEW and this context becomes a root.
		if((parent==null || parent.propagation==Propagation.NOT_SUPPORTED) 
				&& (propagation == Propagation.REQUIRED || propagation == Propagation.NESTED))
			propagation = Propagation.REQUIRES_NEW;
		this.propagation = propagation;
		this.parent = parent;
		this.isImplicitTX = isImplicitTX;
		//--------------------------------------------------
		this.transRootCtx = peekTMRoot();
		// When this is the root, it creates the shared collections. Otherwise it reuses the root's
		// instances, so a change made through any member is seen by all of them.
		boolean currentIsRoot = this.transRootCtx == this;
		//****根节点持有TransactionManager的Map，子事务共享；强制走主库的路由集合同理
		this.tmMap = currentIsRoot ? new HashMap<>() : this.transRootCtx.tmMap;
		this.forceMasterRouteSet = currentIsRoot ? new HashSet<>() : this.transRootCtx.forceMasterRouteSet;
		this.transactionTree = currentIsRoot ? new TransactionTree(this) : this.transRootCtx.transactionTree;
		this.tag = tag;
		// Statistics are shared along the whole parent chain, even across REQUIRES_NEW roots.
		this.txStat = parent==null?new TXStat():parent.txStat;
		// The second argument is true only for an explicit (non-implicit) root context.
		this.txStat.enter(id, currentIsRoot && !isImplicitTX);
		// Switches on the rewritten propagation. A top-level SUPPORTS runs outside a transaction,
		// and a nested SUPPORTS inherits the parent's state.
		switch(propagation) {
			case SUPPORTS:
				this.inTX = parent == null ? false : parent.inTX;
				break;
			case REQUIRED:
			case REQUIRES_NEW:
			case NESTED:
				this.inTX = true;
				break;
			case NOT_SUPPORTED:
				this.inTX = false;
				break;
			default:
				break;
		}
		// Each non-root context is registered in the shared tree. A NESTED context gets its own
		// node; other contexts map to the nearest NESTED ancestor's node or to the root node.
		if (!currentIsRoot) {
			TransactionTreeNode node = this.transactionTree.addChildren(this);
			if (propagation == Propagation.NESTED) {
				// For a NESTED context the returned node is its own node. The savepoint is taken
				// only if some manager of the root already has a written connection. The tree
				// holds a single savepoint, which this replaces.
				DelegateConnection writtenConnection = node.ctx.getWrittenConnection();
				if (writtenConnection != null) {
					try {
						//****在已写入的连接上创建savepoint
						this.transactionTree.savepoint = writtenConnection.setSavepoint();
					} catch (SQLException e) {
						// Wraps the driver failure so that the constructor fails with the
						// platform's SQL error code.
						throw new KDException(e, BosErrorCode.sQL, e.getMessage());
					}					
				}
			}
		}
		//--------------------------------------------------
		if(log_stack) {
			StringWriter sw = new StringWriter();
			sw.append("///").append(Thread.currentThread().getName()).append('#').append(new Date().toString()).append('#');
			new Exception().printStackTrace(new PrintWriter(sw));
			sw.append("///");
			this.txStack = sw.toString();
		}
	}
	
	String getAccountId() {
		return accountId;
	}

	TXContext getTransRoot() {
		return transRootCtx;
	}
	
	boolean isImplicitTX() {
		return this.isImplicitTX;
	}
	
	public void setImplicitTX(boolean isImplicitTX) {
		this.isImplicitTX = isImplicitTX;
	}
	
	public TXImplicitObject getImplicitObject() {
		return this.txImplicitObject;
	}

	boolean isInTX() {
		return this.inTX;
	}

	/**
	 * Marks the status node (this context's own NESTED node, the nearest NESTED ancestor's node,
	 * or the root node) and every node below it. For example, with root R and nested N, calling
	 * this from R marks R and N, but calling it from N marks only N's subtree.
	 */
	void setRollback(boolean rollback) {
		setRollback(this.transactionTree.getStatusRootNode(this), rollback);
		if(logSetRollback) {
			logger.error(new Exception("[Trace] logSetRollback"));
		}
	}
	private void setRollback(TransactionTreeNode node, boolean rollback) {
		node.rollback = rollback;
		if (!node.children.isEmpty()) {
			Iterator<TransactionTreeNode> iter = node.children.iterator();
			while (iter.hasNext()) {
				setRollback(iter.next(), rollback);
			}
		}
	}
	/**
	 * Reads the flag from the status node, so a non-NESTED child reports the state of its nearest
	 * NESTED ancestor or of the root.
	 */
	public boolean isRollback() {
		return this.transactionTree.getStatusRootNode(this).rollback;
	}

	/**
	 * The listener is attached to the status node, so it fires when that nested scope or the root
	 * commits or rolls back.
	 */
	void addCommitListener(CommitListener cl) {
		this.transactionTree.getStatusRootNode(this).clList.add(cl);
	}
	
	/**
	 * 标记指定的数据库路由请求强制走主库
	 * @param routeKey
	 */
	void setRouteForceMaster(String routeKey) {
		// Stored in lowercase because getConnection compares it with the lowercased route key of
		// the manager.
		this.forceMasterRouteSet.add(routeKey.toLowerCase());
	}
	
	/**
	 * Walks all tree nodes with children before parents and skips nodes already done or without
	 * listeners. A listener failure is logged and collected only when throwCommitListenerExcepts
	 * is on. Collection never stops the loop. The tracing branch wraps the same loop in a span.
	 */
	private List<CommitListenerException> preCommit() {
		List<CommitListenerException> occurExceptionRet = new ArrayList<>();
		for (TransactionTreeNode node : getWalkTransactionNodes()) {
			if (!node.done && !node.clList.isEmpty()) {
				if(Tracer.isTracing() && TraceConfig.isTypeEnable(trace_endTX)) {
					try(TraceSpan ts = Tracer.create(trace_endTX, "preCommit")){
						for(CommitListener cl : node.clList) {
							try {
								cl.preCommit();
							} catch(Throwable th) {
								logger.error("Transaction listener @node{" + node + "} FROM @listener {" + cl + "} preCommit occur error:" + th.getMessage(), th);
								if (throwCommitListenerExcepts) {
									occurExceptionRet.add(new CommitListenerException(BosErrorCode.sQLTranslate,
											"Transaction listener @node{" + node + "} FROM @listener {" + cl + "} preCommit occur error:" + th.getMessage(), th));
								}
							}
						}
					}
				} else {
					for(CommitListener cl : node.clList) {
						try {
							cl.preCommit();
						} catch(Throwable th) {
							logger.error("Transaction listener @node{" + node + "} FROM @listener {" + cl + "} preCommit occur error:" + th.getMessage(), th);
							if (throwCommitListenerExcepts) {
								occurExceptionRet.add(new CommitListenerException(BosErrorCode.sQLTranslate,
										"Transaction listener @node{" + node + "} FROM @listener {" + cl + "} preCommit occur error:" + th.getMessage(), th));
							}
						}
					}
				}				
			}
		}
		return occurExceptionRet;
	}
	
	/**
	 * Same walk and error handling as preCommit, but it calls preRollback on each listener.
	 */
	private List<CommitListenerException> preRollback() {
		List<CommitListenerException> occurExceptionRet = new ArrayList<>();
		for (TransactionTreeNode node : getWalkTransactionNodes()) {
			if (!node.done && !node.clList.isEmpty()) {
				if(Tracer.isTracing() && TraceConfig.isTypeEnable(trace_endTX)) {
					try(TraceSpan ts = Tracer.create(trace_endTX, "preRollback")){
						for(CommitListener cl : node.clList) {
							try {
								cl.preRollback();
							} catch(Throwable th) {
								logger.error("Transaction listener @node{" + node + "} FROM @listener {" + cl + "} preRollback occur error:" + th.getMessage(), th);
								if (throwCommitListenerExcepts) {
									occurExceptionRet.add(new CommitListenerException(BosErrorCode.sQLTranslate,
											"Transaction listener @node{" + node + "} FROM @listener {" + cl + "} preRollback occur error:" + th.getMessage(), th));
								}
							}
						}
					}
				} else {
					for(CommitListener cl : node.clList) {
						try {
							cl.preRollback();
						} catch(Throwable th) {
							logger.error("Transaction listener @node{" + node + "} FROM @listener {" + cl + "} preRollback occur error:" + th.getMessage(), th);
							if (throwCommitListenerExcepts) {
								occurExceptionRet.add(new CommitListenerException(BosErrorCode.sQLTranslate,
										"Transaction listener @node{" + node + "} FROM @listener {" + cl + "} preRollback occur error:" + th.getMessage(), th));
							}
						}
					}
				}				
			}
		}
		return occurExceptionRet;
	}
	
	/**
	 * Every node that is not yet done is marked done, even one with no listeners. Later walks in
	 * the same tree therefore skip it until commitCurrent resets the flags.
	 */
	private List<CommitListenerException> onRollbacked() {
		List<CommitListenerException> occurExceptionRet = new ArrayList<>();
		for (TransactionTreeNode node : getWalkTransactionNodes()) {
			if (!node.done) {
				if (!node.clList.isEmpty()) {
					if(Tracer.isTracing() && TraceConfig.isTypeEnable(trace_endTX)) {
						try(TraceSpan ts = Tracer.create(trace_endTX, "onRollbacked")){
							for(CommitListener cl : node.clList) {
								try {
									cl.onRollbacked();
								} catch(Throwable th) {
									logger.error("Transaction listener @node{" + node + "} FROM @listener {" + cl + "} onRollbacked occur error:" + th.getMessage(), th);
									if (throwCommitListenerExcepts) {
										occurExceptionRet.add(new CommitListenerException(BosErrorCode.sQLTranslate,
												"Transaction listener @node{" + node + "} FROM @listener {" + cl + "} onRollbacked occur error:" + th.getMessage(), th));
									}
								}
							}
						}
					} else {
						for(CommitListener cl : node.clList) {
							try {
								cl.onRollbacked();
							} catch(Throwable th) {
								logger.error("Transaction listener @node{" + node + "} FROM @listener {" + cl + "} onRollbacked occur error:" + th.getMessage(), th);
								if (throwCommitListenerExcepts) {
									occurExceptionRet.add(new CommitListenerException(BosErrorCode.sQLTranslate,
											"Transaction listener @node{" + node + "} FROM @listener {" + cl + "} onRollbacked occur error:" + th.getMessage(), th));
								}
							}
						}
					}
				}
				node.done = true;
			}
		}
		return occurExceptionRet;
	}
	
	/**
	 * Mirrors onRollbacked for a successful commit and marks each visited node done in the same
	 * way.
	 */
	private List<CommitListenerException> onCommitted() {
		List<CommitListenerException> occurExceptionRet = new ArrayList<>();
		for (TransactionTreeNode node : getWalkTransactionNodes()) {
			if (!node.done) {
				if (!node.clList.isEmpty()) {
					if(Tracer.isTracing() && TraceConfig.isTypeEnable(trace_endTX)) {
						try(TraceSpan ts = Tracer.create(trace_endTX, "onCommitted")){
							for(CommitListener cl : node.clList) {
								try {
									cl.onCommitted();
								} catch(Throwable th) {
									logger.error("Transaction listener @node{" + node + "} FROM @listener {" + cl + "} onCommitted occur error:" + th.getMessage(), th);
									if (throwCommitListenerExcepts) {
										occurExceptionRet.add(new CommitListenerException(BosErrorCode.sQLTranslate,
												"Transaction listener @node{" + node + "} FROM @listener {" + cl + "} onCommitted occur error:" + th.getMessage(), th));
									}
								}
							}
						}
					} else {
						for(CommitListener cl : node.clList) {
							try {
								cl.onCommitted();
							} catch(Throwable th) {
								logger.error("Transaction listener @node{" + node + "} FROM @listener {" + cl + "} onCommitted occur error:" + th.getMessage(), th);
								if (throwCommitListenerExcepts) {
									occurExceptionRet.add(new CommitListenerException(BosErrorCode.sQLTranslate,
											"Transaction listener @node{" + node + "} FROM @listener {" + cl + "} onCommitted occur error:" + th.getMessage(), th));
								}
							}
						}
					}
				}				
				node.done = true;
			}
		}
		return occurExceptionRet;
	}

	/**
	 * Takes a snapshot of the tree in post-order, so the listeners of a nested node run before
	 * those of its enclosing node.
	 */
	private List<TransactionTreeNode> getWalkTransactionNodes() {
		List<TransactionTreeNode> nodes = new ArrayList<>(2);
		this.transactionTree.deepWalk(node -> {
			nodes.add(node);
		});
		return nodes;
	}

	/**
	 * A NESTED scope leaves notification to the enclosing scope. For other scopes, each node's
	 * listeners receive that node's rollback flag. The lists are then cleared so that a repeated
	 * call notifies nobody.
	 */
	void onEnded() {
		List<CommitListenerException> occurExceptionRet = new ArrayList<>();
		if (this.propagation == Propagation.NESTED) {
			return;
		}
		for (TransactionTreeNode node : getWalkTransactionNodes()) {
			if (!node.clList.isEmpty()) {
				if(Tracer.isTracing() && TraceConfig.isTypeEnable(trace_endTX)) {
					try(TraceSpan ts = Tracer.create(trace_endTX, "onEnded")){
						ts.addTag("rollback", String.valueOf(node.rollback));
						for(CommitListener cl : node.clList) {
							try {
								cl.onEnded(node.rollback);
							} catch(Throwable th) {
								logger.error("Transaction listener @node{" + node + "} FROM @listener {" + cl + "} onEnded occur error:" + th.getMessage(), th);
								if (throwCommitListenerExcepts) {
									occurExceptionRet.add(new CommitListenerException(BosErrorCode.sQLTranslate,
											"Transaction listener @node{" + node + "} FROM @listener {" + cl + "} onEnded occur error:" + th.getMessage(), th));
								}
							}
						}
					}
				} else {
					for(CommitListener cl : node.clList) {
						try {
							cl.onEnded(node.rollback);
						} catch(Throwable th) {
							logger.error("Transaction listener @node{" + node + "} FROM @listener {" + cl + "} onEnded occur error:" + th.getMessage(), th);
							if (throwCommitListenerExcepts) {
								occurExceptionRet.add(new CommitListenerException(BosErrorCode.sQLTranslate,
										"Transaction listener @node{" + node + "} FROM @listener {" + cl + "} onEnded occur error:" + th.getMessage(), th));
							}
						}
					}
				}
				node.clList.clear();
			}
		}
		// All collected listener failures are combined and thrown only after every listener has
		// had its turn.
		if (!occurExceptionRet.isEmpty()) {
			throw CommitListenerException.unwrapExceptionList(occurExceptionRet);
		}
	}

	DelegateConnection getConnection(String tenantId, String routeKey, String accountId,
			boolean requestForReadOnly,
			SplittingReadWriteMode threadRWMode,
			DataSourceInfoProvider connectionProvider,
			String mainTable,
			String... useTables) {
		// getAndIncrement returns the count before this call. With a limit of 3, calls 1 to 3 see
		// 0 to 2 and pass, and the fourth sees 3 and throws, so limit calls succeed per thread.
		if (getMaxConnectionCount > 0 && !thIgnoreCheckThreadGetMaxConnectionCount.get()) {
			int count = thGetConnectionCount.get().getAndIncrement();
			if (count >= getMaxConnectionCount) {
				throw new RuntimeException("getConnection count exceed limited " + getMaxConnectionCount + " at current thead.");
			}
		}
		// Null, empty and whitespace-only route keys are rejected before any lookup.
		if (routeKey == null || routeKey.trim().length() == 0) {
			throw new IllegalArgumentException(Resources.get("bos-dbengine", "TXContext_2", "routeKey不能为空:") + routeKey);
		}
		// Lowercasing with Locale.ENGLISH keeps route keys comparable whatever the default locale
		// is.
		routeKey = routeKey.trim().toLowerCase(Locale.ENGLISH);
		// Archive redirection applies only when the thread's archive route is effective and names
		// exactly this route key.
		ArchiveRoute ar = ArchiveRoute.get();
		if(ar != null && ar.isEffective() && routeKey.equals(ar.getRouteKey())) {
			String archiveRouteKey = ar.getArchiveRouteKey();
			LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute.of(archiveRouteKey);
			archiveRouteKey = logicArchiveRoute.getRealArchiveKey();
			// When the real archive key equals the route, nothing is redirected and no write check
			// is made.
			if(!routeKey.equals(archiveRouteKey)) {
				// The request is redirected only if at least one table, taken by its original name
				// plus the logical suffix, has an archive configuration. With no tables given, the
				// request stays on the original route.
				boolean isSkipArchive = true;
				for (String useTable : useTables) {
					String tableName = ArchiveName.of(useTable).getOriginalName() + logicArchiveRoute.getLogicSuffix();//原表名拼接逻辑归档后缀
					ArchiveConfig config = DBArchiveManager.get().getArchiveConfigProvider().getConfig(tableName);//拿逻辑归档表名判断有没有对应的归档表
					if(config != null){//有对应的归档表说明是归档表，允许走归档读写逻辑
						isSkipArchive = false;
						break;
					}
				}
				if(!isSkipArchive && !logicArchiveRoute.isCurrentArchive()) {
					routeKey = archiveRouteKey;
				}
				
				// A write is checked even when it was not redirected. A WriteArchiveContext must
				// exist and must name either the original route or the archive route, otherwise
				// the write is refused.
				if (!requestForReadOnly) {
					WriteArchiveContext wa = WriteArchiveContext.get();
					//当前路由需允许操作归档数据
					if(wa==null || (!wa.getRouteKey().equals(ar.getRouteKey()) && !wa.getRouteKey().equals(archiveRouteKey))) {
						throw new UnmodifiableArchiveDataException(ar.getRouteKey(), archiveRouteKey);
					}
				}
			}
		}
		TransactionManager tm = getOrCreateRootTM(tenantId, routeKey, accountId, connectionProvider);
		// Routes marked by setRouteForceMaster turn a read request into a read-write request. The
		// set is checked against the manager's key, which may be a shared route key.
		if (requestForReadOnly && tm.rootCtx.forceMasterRouteSet.contains(tm.rw_routeKey)) {
			requestForReadOnly = false;
		}
		return tm.getConnection(tenantId, routeKey, accountId, requestForReadOnly, threadRWMode, mainTable, useTables);
	}

	/**
	 * Managers are cached in the root's map. On a miss, the provider's shared route key is used:
	 * for example, if route "a" shares "b", the lookup of "t#acc#a" misses, the method recurses
	 * with "b", and the manager is created and cached under "t#acc#b". The key for "a" is never
	 * cached.
	 */
	private TransactionManager getOrCreateRootTM(String tenantId, String routeKey, String accountId, DataSourceInfoProvider connectionProvider) {
		TXContext rootCtx = transRootCtx;
		if (routeKey == null || routeKey.trim().length() == 0) {
			throw new IllegalArgumentException(Resources.get("bos-dbengine", "TXContext_2", "routeKey不能为空:") + routeKey);
		}
		routeKey = routeKey.trim().toLowerCase(Locale.ENGLISH);
		String tmKey = tenantId + '#' + accountId + '#'+routeKey;
		TransactionManager rootTM = rootCtx.tmMap.get(tmKey);
		if (rootTM == null) {
			String sharedRouteKey = connectionProvider.getSharedRouteKey(tenantId, routeKey, accountId);
			if (!routeKey.equals(sharedRouteKey)) {
				return getOrCreateRootTM(tenantId, sharedRouteKey, accountId, connectionProvider);
			}
			// The manager records this calling context, whose inTX is later checked when a lost
			// connection is found.
			rootTM = new TransactionManager(routeKey, connectionProvider, this);
			rootCtx.tmMap.put(tmKey, rootTM);
		}
		return rootTM;
	}

	/**
	 * 获取事务管理的根事务上下文
	 */
	public TXContext __peekTMRoot() {
		if (this.transRootCtx != null)return this.transRootCtx;
		return peekTMRoot();
	}
	/**
	 * Walks up until it finds a context that starts its own scope. For example, a NESTED B under a
	 * REQUIRED A under a REQUIRES_NEW T goes B to A to T. T is the top context, so the loop stops
	 * there and returns T.
	 */
	private TXContext peekTMRoot() {
		TXContext cur = this;
		while(cur.parent != null) {
			switch(cur.propagation){
			case REQUIRES_NEW:
			case NOT_SUPPORTED:
				return cur;
			default:
				cur = cur.parent;
			}
		}
		return cur;
	}
	
	/**
	 * 当前事务中，判断指定路由是否可以读写分离的方式从只读库读数据<br>
	 * 当前事务中写过的表不能从只读库读数据，否则读到的数据可能不是最新的
	 * @param routeKey 路由
	 * @param useTables 使用到的表
	 */
	boolean canQueryOnReadOnlyDB(String tenantId, String routeKey, String accountId, DataSourceInfoProvider connectionProvider,String... useTables) {
		// May create the route's manager as a side effect, because the decision depends on the
		// tables that manager has recorded as written.
		return getOrCreateRootTM(tenantId, routeKey, accountId, connectionProvider).canQueryOnReadOnlyDB(accountId, useTables);
	}
	
	/**
	 * The connection is committed or rolled back only when it has writes, is outside autocommit
	 * and the implicit flag is false. It is always really closed in the finally block.
	 */
	boolean tryCloseOutTXConnection(DelegateConnection specialConn, boolean shouldRollback, boolean implicit_last_rollbacked_committed) {
		try {
			if (!implicit_last_rollbacked_committed && specialConn.isWrited() && !specialConn.getAutoCommit()) {
				ConnectionOptimizer.skipMoreResults(specialConn, specialConn.getDBType());
				if (shouldRollback) {
					specialConn.rollback();
				} else {
					specialConn.commit();
				}
			} 
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.sQL, e.getMessage());
		} finally {
			try {
				specialConn.realClose();
			} catch (SQLRecoverableException e1) {//连接已经断开，不能继续使用这个连接
				logger.warn("Exception when close connection: " + specialConn, e1);
			} catch (SQLException e2) {
				logger.warn(e2);
			}
		}
		return true;
	}
	
	/**
	 * A null result means other joined callers still hold the context, so close does nothing. A
	 * NESTED scope commits up to a savepoint and keeps its connections. Any other scope is halted
	 * first so that no new connection can be opened while it finishes.
	 */
	Pair<TXContext, RuntimeException> end() {
		if(this.ended) return new Pair<>(this.parent, null);
		if (decRefCount() > 0) return null;
		if(this.propagation == Propagation.NESTED) {
			return commit(true, true);
		} else {
			this.halt = true;
			return commit(false, false);
		}
	}
	
	/**
	 * Commits while keeping the connections open and the context usable. The done flags are reset
	 * afterwards so that listeners fire again at the next commit.
	 */
	Pair<TXContext, RuntimeException> commitCurrent() {
		Pair<TXContext, RuntimeException> ret = commit(true, false);
		for (TransactionTreeNode node : getWalkTransactionNodes()) {
			node.done = false;
		}
		return ret;
	}
	/**
	 * Acts only when commitCurrent is true or this is the root. A joined child that ends goes
	 * straight to the finally block, which records its parent and marks it ended without touching
	 * any connection.
	 */
	Pair<TXContext, RuntimeException> commit(boolean commitCurrent, boolean commitNested) {
		Pair<TXContext, RuntimeException> pair = new Pair<>();
		List<CommitListenerException> commitListenerExceptions = new ArrayList<>();
		try{
			if(commitCurrent || this.transRootCtx == this) {
				if(this.inTX) {
					// The status node decides between rollback and commit. For a NESTED scope this
					// is its own node.
					if (this.transactionTree.getStatusRootNode(this).rollback) {
						if (!commitNested) {
							commitListenerExceptions.addAll(preRollback());
						}
						// The map is the root's shared map, so every route used in this
						// transaction is finished here.
						for(TransactionManager tm : tmMap.values()){
							try {
								// Only open connections in manual-commit mode need finishing.
								// Pending result sets on the archive connections and then on the
								// main connection are drained first.
								if(tm.conRW!=null && !tm.conRW.hasCallClosed() && !tm.conRW.getAutoCommit()) {
									// 跳过归档库连接上未读完的结果集
									for(Map.Entry<String, Connection> entry : tm.conRW.getArchiveConMap().entrySet()) {
										Connection archiveCon = entry.getValue();
										if(archiveCon!=null) {
											ConnectionOptimizer.skipMoreResults(archiveCon, tm.conRW.getDBType());
										}
									}
									ConnectionOptimizer.skipMoreResults(tm.conRW, tm.conRW.getDBType());

									// A connection that was never written has nothing to undo.
									if(tm.conRW.isWrited()) {
										if(Boolean.getBoolean("db.tx.rollback.logstack"))
											logger.error(new Exception("Transaction rollback!"));
										// A NESTED scope with a savepoint undoes only its own
										// work. Otherwise the savepoint is dropped and the whole
										// transaction is rolled back.
										if (commitNested && this.transactionTree.savepoint != null) {
											tm.conRW.rollback(this.transactionTree.savepoint);
										} else {
											if (this.transactionTree.savepoint != null) {
												this.transactionTree.savepoint = null;
											}
											tm.conRW.rollback();
										}
									}
								}
							} finally {
								// The connections stay open when only the current work is being
								// finished, as in commitCurrent and NESTED end.
								if (!commitCurrent) {
									tm.closeConnection();
								}
							}
						}
						if (!commitNested) {
							commitListenerExceptions.addAll(onRollbacked());
						}
					} else {
						if (!commitNested) {
							commitListenerExceptions.addAll(preCommit());
						}
						for(TransactionManager tm : tmMap.values()){
							try {
								if(tm.conRW!=null && !tm.conRW.hasCallClosed() && !tm.conRW.getAutoCommit()) {
									// 跳过归档库连接上未读完的结果集
									for(Map.Entry<String, Connection> entry : tm.conRW.getArchiveConMap().entrySet()) {
										Connection archiveCon = entry.getValue();
										if(archiveCon!=null) {
											ConnectionOptimizer.skipMoreResults(archiveCon, tm.conRW.getDBType());
										}
									}
									ConnectionOptimizer.skipMoreResults(tm.conRW, tm.conRW.getDBType());

									if(tm.conRW.isWrited()) {
										if (commitNested) {
											// A NESTED commit only moves the savepoint to the
											// current point, so a later nested rollback returns
											// here and keeps this work.
											this.transactionTree.savepoint = tm.conRW.setSavepoint();
										} else {
											if (this.transactionTree.savepoint != null) {
												this.transactionTree.savepoint = null;
											}
											tm.conRW.commit();
										}
									}
								}
							} finally {
								if (!commitCurrent) {
									tm.closeConnection();
								}
							}
						}
						if (!commitNested) {
							commitListenerExceptions.addAll(onCommitted());
						}
					}
				} else {
					// Outside a transaction, any written manual-commit connection (for example one
					// switched off autocommit for PostgreSQL cursor fetch) is committed. The
					// connections are always closed, and listeners run as on a commit.
					commitListenerExceptions.addAll(preCommit());
					for(TransactionManager tm : tmMap.values()){
						try {
							if(tm.conRW!=null && !tm.conRW.hasCallClosed() && !tm.conRW.getAutoCommit()) {
								// 跳过归档库连接上未读完的结果集
								for(Map.Entry<String, Connection> entry : tm.conRW.getArchiveConMap().entrySet()) {
									Connection archiveCon = entry.getValue();
									if(archiveCon!=null) {
										ConnectionOptimizer.skipMoreResults(archiveCon, tm.conRW.getDBType());
									}
								}
								ConnectionOptimizer.skipMoreResults(tm.conRW, tm.conRW.getDBType());
								if(tm.conRW.isWrited()) {
									tm.conRW.commit();
								}
							}
						} finally {
							tm.closeConnection();
						}
					}
					commitListenerExceptions.addAll(onCommitted());
				}
			}
		}catch(Throwable e){
			//记录异常堆栈，供toString输出排查
			this.endError=recordThrowMes(e);
			if (e instanceof RuntimeException) {
				pair.setValue((RuntimeException) e);
			} else {
				pair.setValue(new KDException(e,BosErrorCode.sQL,e.getMessage()));
			}
		}finally{
			// The parent is always returned so the caller can restore the previous context.
			// Failures from the statistics are ignored so that ended is still set.
			pair.setKey(parent);
			if(!commitCurrent){
				try {
					this.txStat.exit(this);
				} catch (Throwable e) {
				}
				this.ended = true;
			}
		}
		// Listener failures surface only when no other error occurred. If the commit itself
		// failed, that error wins and the listener errors are only logged.
		if (!commitListenerExceptions.isEmpty()) {
			RuntimeException exception = pair.getValue();
			if (exception == null) {
				exception = CommitListenerException.unwrapExceptionList(commitListenerExceptions);
				this.endError = recordThrowMes(exception);
				pair.setValue(exception);
			}
		}
		return pair;
	}
	
	/**
	 * Produces "///thread#date#stacktrace///", the same layout as the creation stack.
	 */
	private String recordThrowMes(Throwable th) {
		StringWriter sw = new StringWriter();
		sw.append("///").append(Thread.currentThread().getName()).append('#').append(new Date().toString()).append('#');
		th.printStackTrace(new PrintWriter(sw));
		sw.append("///");
		return sw.toString();
	}
	/**
	 * Returns the route of the first written manager found in the root's hash map. When several
	 * managers have writes, which one is returned is not fixed.
	 */
	String getWrittenRouteKey() {
		if(!this.inTX) return null;
		if(this.transRootCtx.tmMap.size() <= 0) return null;
		for(TransactionManager tm : this.transRootCtx.tmMap.values()){
			if(tm.conRW == null || !tm.conRW.isWrited())
				continue;
			return tm.rw_routeKey;
		}
		return null;
	}
	
	/**
	 * Used by a NESTED constructor to choose the connection on which to place its savepoint.
	 */
	private DelegateConnection getWrittenConnection() {
		if(!this.inTX) return null;
		if(this.transRootCtx.tmMap.size() <= 0) return null;
		for(TransactionManager tm : this.transRootCtx.tmMap.values()){
			if(tm.conRW == null || !tm.conRW.isWrited())
				continue;
			return tm.conRW;
		}
		return null;
	}

	/**
	 * 检查事务下是否有对多个物理数据库的写操作
	 */
	void checkMultiDBWrited() {
		// Only managers whose root is this context are counted, so on a non-root context nothing
		// is collected. Routes are gathered in a set, so several managers on one route count once.
		if(!this.inTX) return;
		if(this.tmMap.size() <= 0) return;
		Set<String> sharedWrittedDbKey = new HashSet<>(2);
		// A TreeMap keeps the route keys sorted in the error message, with the written SQL listed
		// per route.
		Map<String,List<List<String>>> routeWriteSQLMap = new TreeMap<>();
		for(TransactionManager tm : this.tmMap.values()){
			try {
				if(tm.rootCtx == this && tm.conRW !=null && tm.conRW.isWrited() && !tm.conRW.getAutoCommit()){
					sharedWrittedDbKey.add(tm.rw_routeKey);
					List<List<String>> list = routeWriteSQLMap.get(tm.rw_routeKey);
					if(list == null){
						list = new ArrayList<>();
						list.add(tm.conRW.getWriteSqlList());
						routeWriteSQLMap.put(tm.rw_routeKey,list);
					}else{
						list.add(tm.conRW.getWriteSqlList());
					}
				}
			} catch (SQLException e) {
			}
			
		}
		
		// Two or more distinct written routes mean the transaction has written to more than one
		// database, which this check rejects.
		if(sharedWrittedDbKey.size() > 1){
			StringBuilder msg = new StringBuilder(1024);
			msg.append("TX can not write more than one database: ").append(sharedWrittedDbKey);
			msg.append("\r\ntmMap=").append(this.tmMap);
			msg.append("\r\n").append(tip);
			msg.append("\r\ncurrentThread=").append(Thread.currentThread());
			msg.append("\r\ncurrentTX=").append(this);
			msg.append("\r\n[write-sql]\r\n");
			msg.append(routeWriteSQLMap);
			throw new KDException(BosErrorCode.sQL, msg.toString());
		}
	}
	
	private static final String trace_endTX = "endTX";
	
	/**
	 * A null result from end means joined holders remain. An error is thrown before onEnded, so
	 * listeners are not told in that case. An already-ended context calls onEnded again, but the
	 * cleared lists make that call a no-op.
	 */
	@Override
	public void close() throws Exception {
		Pair<TXContext, RuntimeException> ret = this.end();
		if(ret != null) {
			if(ret.getValue() != null)
				throw ret.getValue();
			else
				onEnded();
		}
	}
	
	TXHandle getHandle() {
		return handle;
	}

	void setHandle(TXHandle handle) {
		this.handle = handle;
	}

	
	/**
	 * 获取上级事务
	 */
	public TXContext parent(){
		return this.parent;
	}
	
	TXStat getStat() {
		return this.txStat;
	}

	String getTag() {
		return this.tag;
	}

	Propagation propagation() {
		return this.propagation;
	}

	public long id() {
		return id;
	}

	void incRefCount(String tag) {
		// The same context is reused by a joining caller. The tag it replaces is pushed, so the
		// caller's end restores it.
		this.refCount++;
		if(this.refTags == null) {
			this.refTags = new LinkedList<>();
		}
		this.refTags.add(this.tag);
		this.tag = tag;
	}
	
	/**
	 * Restores the tag that the last joining caller replaced. The count reaching zero means the
	 * last holder has ended.
	 */
	private int decRefCount() {
		// Tags are restored in last-in order. For example, created with "a", then joined with "b"
		// and "c": refTags holds [a, b] and the tag is c. The first end restores b (count 2), the
		// second restores a (count 1), and the third finds the list empty, keeps a and reaches 0.
		if(this.refTags != null && !this.refTags.isEmpty())
			this.tag = this.refTags.removeLast();
		return --this.refCount;
	}
	
	@Override
	public String toString(){
		TXContext ctx = this;
		int level = 1;
		// The level counts the whole parent chain, so a top context has level 1.
		while(ctx.parent != null) {
			ctx = ctx.parent;
			level++;
		}
		String s = getClass().getSimpleName() + "." + this.id + ":tag=" + this.tag + ", level=" + level + ", propagation=" + this.propagation + ", rollback=" + this.isRollback() + ", halt=" + this.halt + ", ended=" + this.ended;
		if(log_stack) {
			s += "\n[CreateThreadStack]\n" + this.txStack;
		}
		if (this.endError != null) {
			s += "\n[EndError]\n" + this.endError;
		}
		return s;
	}

	private static final String tip = "\nNot allowed to write multiple databases in the same transaction: ";


	/**
	 * Holds one read-write connection for its route plus read-only connections keyed by the
	 * requested route. updatedTables remembers the main tables written, so that later reads of
	 * them avoid read-only replicas.
	 */
	private static class TransactionManager {
		private Set<String> updatedTables = new HashSet<>();
		/**
		 * The context that created the manager. Its root is cached in rootCtx for checking halt
		 * and the forced-master routes.
		 */
		private TXContext ctx;
		private TXContext rootCtx;
		private DataSourceInfoProvider cp;
		private String rw_routeKey;
		private Map<String, DelegateConnection> conR_map = new HashMap<>();
		private DelegateConnection conRW;
		
		private TransactionManager(String rw_routeKey, DataSourceInfoProvider cp, TXContext ctx){
			this.rw_routeKey = rw_routeKey;
			this.cp = cp;
			this.ctx = ctx;
			this.rootCtx = ctx.transRootCtx;
		}
		
		/**
		 * The read-write connection is closed in the finally block, so it is still closed when
		 * closing a read-only connection throws.
		 */
		private void closeConnection() throws SQLException {
			try {
				for (DelegateConnection conR : this.conR_map.values()) {
					conR.realClose();
				}
			} finally {
				if (this.conRW != null) {
					this.conRW.realClose();
				}
			}
		}
		
		/**
		 * Returns false when splitting reads are disabled or when any table used was written
		 * earlier in this transaction. Table names are trimmed and lowercased to match the stored
		 * form. Otherwise the configuration decides per account and tables.
		 */
		private boolean canQueryOnReadOnlyDB(String accountId, String... useTables) {
			if(SplittingReadConfig.isSplittingReadEnable()){
				if(useTables != null && useTables.length > 0)
					for(String table : useTables){
						if(this.updatedTables.contains(table.trim().toLowerCase()))
							return false;
					}
				return SplittingReadConfig.allowSplittingRead(accountId, useTables);
			} else {
				return false;
			}
		}
		
		/**
		 * The root's halt flag means the transaction is ending, so no new connection may be handed
		 * out.
		 */
		private void checkHalt(){
			if(this.rootCtx.halt){
				IllegalArgumentException e = new IllegalArgumentException(Resources.get("bos-dbengine", "TXContext_0", "TX已结束，不可再获取数据连接。"));
				logger.error(e);
				throw e;
			}
		}
		
		/**
		 * A read request becomes read-only in auto mode only when canQueryOnReadOnlyDB allows it,
		 * and always in read mode. A write request records its main table so later reads of it
		 * stay on the read-write connection.
		 */
		private DelegateConnection getConnection(String tenantId, String r_routeKey, String accountId, boolean requestForReadOnly, SplittingReadWriteMode threadRWMode,String mainTable, String... useTables){
			checkHalt();
			boolean readOnly = false;
			if(requestForReadOnly){
				switch(threadRWMode) {
					case auto:
						if(canQueryOnReadOnlyDB(accountId, useTables)){
							readOnly = true;
						}
						break;
					case read:
						readOnly = true;
						break;
					case write:
						DisCardUtil.discard();
						break;
					default:
						break;
				}
			} else {
				if (mainTable != null) {
					this.updatedTables.add(mainTable.trim().toLowerCase());
				}
			}
			// Read-only connections are cached per requested route. The read-write connection uses
			// the manager's own key, which may be a shared route key.
			DelegateConnection con = readOnly ? conR_map.get(r_routeKey) : this.conRW;
			String routeKey = readOnly ? r_routeKey : this.rw_routeKey;
			DBConfig dbConfig = null;
			try {
				// An existing open connection is reused. A missing or closed one is replaced.
				if(con==null || con.isClosed()){
					// Inside a transaction, replacing a closed read-write connection that had
					// writes would drop those uncommitted writes from the transaction, so this
					// fails instead.
					if(this.ctx.inTX && !readOnly && con!=null && con.isWrited()){
						String msg = Resources.get("bos-dbengine", "TXContext_1", "[读写型]数据库连接已断开: ") + con;
						throw new RuntimeException(msg);
					}
					DataSourceInfo dsi = cp.getDataSourceInfo(tenantId, routeKey, accountId, readOnly);
					dbConfig = dsi.getDBConfig();
					final boolean pReadOnly = readOnly; //复制一个只读标识，供lambda闭包内部使用(要求final)
					// These suppliers let the connection open extra connections on the same route,
					// or on a sharded archive route, with the same read-only setting.
					ParallelConnectionSupplier pcs = () -> {
						return cp.getDataSourceInfo(tenantId, routeKey, accountId, pReadOnly).getDataSource().getConnection();
					};
					ShardingArchiveConnectionSupplier acs = shardingArchiveRoute -> {
						return cp.getDataSourceInfo(tenantId, shardingArchiveRoute, accountId, pReadOnly).getDataSource().getConnection();
					};
					try(TraceSpan ts = Tracer.create("DB","dogetconnection")) {
						// Up to 8 attempts, sleeping 100, 200, 400, and so on up to 12800 ms after
						// each failure. After the eighth failure the method throws, having slept
						// 25500 ms in total.
						int wait = 100;
						for(int i = 0;i < 8;i++) {
							try {
								con = new DelegateConnection(ctx, dsi.getDataSource().getConnection(), routeKey, readOnly, dbConfig, pcs, acs);
								// PostgreSQL's JDBC driver uses cursor-based fetching only when
								// autocommit is off, so autocommit is switched off here when
								// cursor fetch is configured.
								if (DataSourceURLs.isPgUseCursorFetch()) {
									if (TXImplicitObject.isPgSeries(con.getDBType()) && con.getAutoCommit() && !XDBExternal.isNotSupportedAlways()){
										con.__setAutoCommit(false);
									}
								}
								break;
							}catch(Exception e) {
								Thread.sleep(wait);
								wait *= 2;
								if (i == 7) {
									throw new KDException(BosErrorCode.sQL, "Can't get connection from pool, " + e.getMessage());
								}
							}
						}
					}
					if(readOnly){
						conR_map.put(r_routeKey, con);
					}else{
						this.conRW = con;
					}
				}
			} catch (KDException e) {
				throw e;
			} catch(Exception e) {
				try {
					if(con != null && !con.hasCallClosed()) {
						con.realClose();
					}
				} catch(Exception ex) {}
				throw new RuntimeException("getConnection failed routeKey="+routeKey+"@" + dbConfig + ": " + e.getMessage(), e);
			}
			// The reference count rises for each hand-out, including reuse of a cached connection.
			if(con != null)con.incRef();
			return con;
		}
		
		@Override
		public String toString(){
			return "TM{rw_routeKey:"+this.rw_routeKey+", updatedTables:"+this.updatedTables+", conR_map:"+this.conR_map+", conRW:"+this.conRW+"}";
		}
	}
	
	/**
	 * One node exists for the root and one for each NESTED context. It holds the listeners, the
	 * rollback flag and the done flag used by the listener walks.
	 */
	private static class TransactionTreeNode {
		private LinkedList<TransactionTreeNode> children = new LinkedList<>();
		private final TXContext ctx;
		private List<CommitListener> clList = new LinkedList<>();
		private boolean rollback;
		private boolean done;

		/**
		 * Links itself under its parent at construction, so the tree needs no separate attach
		 * step.
		 */
		private TransactionTreeNode(TXContext ctx, TransactionTreeNode parent) {
			this.ctx = ctx;
			if (parent != null) {
				parent.children.add(this);
			}
		}
		
		@Override
		public String toString() {
			return this.ctx.toString();
		}
	}
	
	@FunctionalInterface
	private interface TransactionTreeWalker {
		void walk(TransactionTreeNode node);
	}
	
	/**
	 * Shared by a root and every context joined under it. The tree holds one savepoint for all its
	 * NESTED scopes.
	 */
	private static class TransactionTree {
		private final Map<TXContext, TransactionTreeNode> allNodes = new HashMap<>();
		private final TransactionTreeNode rootNode;
		private Savepoint savepoint;

		private TransactionTree(TXContext rootCtx) {
			rootNode = new TransactionTreeNode(rootCtx, null);
			allNodes.put(rootCtx, rootNode);
		}

		/**
		 * Walks from the context toward the root and returns the first NESTED context's node,
		 * creating it on first use. For example, a REQUIRED A inside a NESTED N under root R maps
		 * to N's node. If no NESTED context is met before the root, the root node is returned.
		 */
		public TransactionTreeNode addChildren(TXContext ctx) {
			TXContext pctx = ctx;
			do {
				if (pctx.propagation == Propagation.NESTED) {
					TransactionTreeNode node = allNodes.get(pctx);
					if (node == null) {
						node = new TransactionTreeNode(pctx, getParentTransactionTreeNode(pctx));
						allNodes.put(pctx, node);
					}
					return node;
				}
				pctx = pctx.parent;
			} while (pctx != this.rootNode.ctx);
			return this.rootNode;
		}

		/**
		 * Climbs the parents until one has a node. The search ends at the latest at the root,
		 * which is registered when the tree is built.
		 */
		private TransactionTreeNode getParentTransactionTreeNode(TXContext ctx) {
			TXContext pctx = ctx.parent;
			while (true) {
				TransactionTreeNode parent = allNodes.get(pctx);
				if (parent != null) {
					return parent;
				}
				pctx = pctx.parent;
			}
		}

		/**
		 * The status node is the root's node for the root, a NESTED context's own node, and
		 * otherwise the node of the nearest ancestor that has one.
		 */
		public TransactionTreeNode getStatusRootNode(TXContext ctx) {
			if (ctx == this.rootNode.ctx) {
				return this.rootNode;
			}
			if (ctx.propagation == Propagation.NESTED) {
				return this.allNodes.get(ctx);
			}
			return getParentTransactionTreeNode(ctx);
		}

		public void deepWalk(TransactionTreeWalker w) {
			doDeepWalk(this.rootNode, w);
		}

		/**
		 * Post-order: children are visited before their parent, in the order they were added.
		 */
		private void doDeepWalk(TransactionTreeNode node, TransactionTreeWalker w) {
			if (!node.children.isEmpty()) {
				Iterator<TransactionTreeNode> iter = node.children.iterator();
				while (iter.hasNext()) {
					TransactionTreeNode child = iter.next();
					doDeepWalk(child, w);
				}
			}
			w.walk(node);
		}
	}
}
