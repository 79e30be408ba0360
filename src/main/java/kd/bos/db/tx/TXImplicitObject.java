/*
 * Decides, statement by statement, whether a connection to a PostgreSQL-family database outside an
 * explicit transaction should turn auto-commit off. The SQL is passed to TXImplicitDecisionVisitor
 * with the configured select-field and top-count limits. Each positive answer adds an
 * ImplicitObject to a reference list. setImplicitTX keeps the connection in implicit mode while
 * the context's TXImplicitObject holds any reference, and turns auto-commit back on otherwise. A
 * thread's current TXImplicitHint takes precedence over the global enable flag.
 */
package kd.bos.db.tx;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.pktemptable.utils.DiscardUtil;
import kd.bos.db.sql.visitor.TXImplicitDecisionVisitor;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.util.LRUCacheMap;

public class TXImplicitObject {
	private static final Log log = LogFactory.getLog(TXImplicitObject.class.getName());
	//config
	public static boolean PGDecreaseImplicitTXEnable = ConfigurationUtil.getBoolean("db.tx.pg.implicitEnable", true);
	private static long selectFieldCount = 5;
	private static long topCount = 5000;
	private static int cacheSqlLen = 4096;

	static {
		// Each observer replaces the default limit with the configured value, and again whenever
		// the configuration changes.
		ConfigurationUtil.observeLong("db.tx.pg.implicitSelectFieldCount", selectFieldCount, value -> selectFieldCount = value);
		ConfigurationUtil.observeLong("db.tx.pg.implicitTopCount", topCount, value -> topCount = value);
		ConfigurationUtil.observeInteger("db.tx.pg.implicitCacheSqlLen", cacheSqlLen, value -> cacheSqlLen = value);
	}

	private List<ImplicitObject> implicitReferenceList;
	/* per-thread cache of sql parse decisions */
	private static final ThreadLocal<Map<String, Boolean>> sqlCacheCtx;

	static {
		sqlCacheCtx = ThreadLocals.create(() -> new LRUCacheMap(64));
	}

	public TXImplicitObject() {
		this.implicitReferenceList = new ArrayList<>();
	}

	public boolean enableImplicit() {
		return !implicitReferenceList.isEmpty();
	}

	public ImplicitObject handleImplicitTransaction(String sql, DelegateConnection con) {
		if (enablePGDecreaseImplicitTX(con)) {
			ImplicitObject object = null;
			try {
				boolean implicit;
				// SQL longer than cacheSqlLen (4096 by default) is parsed on every call and is
				// never cached. This keeps large strings out of the per-thread map.
				if (sql.length() > cacheSqlLen) {
					implicit = TXImplicitDecisionVisitor.needEnableImplicit(sql, selectFieldCount, topCount);
				} else {
					Boolean cache = sqlCacheCtx.get().get(sql);
					if (cache == null) {
						cache = TXImplicitDecisionVisitor.needEnableImplicit(sql, selectFieldCount, topCount);
						sqlCacheCtx.get().put(sql, cache);
					}
					implicit = cache;
				}
				// Each implicit statement adds its own ImplicitObject. Two such statements
				// therefore need two releases before the list is empty again.
				if (implicit) implicitReferenceList.add((object = new ImplicitObject(this)));
			} catch (Exception e) {
				// After a parse failure, object stays null, so the caller gets null while the
				// finally block still runs.
				log.warn("DB implicitObject parse sql error: "+e.getMessage()+"; sql: " + sql, e);
				DiscardUtil.discard();
			} finally {
				try {
					// This runs whether parsing succeeded or not, so auto-commit always follows
					// the current state of the reference list.
					setImplicitTX(con);
				} catch (SQLException e) {
					log.error("Set connection auto commit error:"+e.getMessage(), e);
					DiscardUtil.discard();
				}
			}
			return object;
		}
		// Null is returned when the feature is disabled, the database is not in the PostgreSQL
		// family, or a transaction is already open.
		return null;
	}

	private static boolean getPGDecreaseImplicitTXEnable() {
		TXImplicitHint hint = TXImplicitHint.getCurrent();
		// A thread's hint takes precedence over the global flag, in either direction.
		if (hint != null) return hint.isEnableImplicit();
		else return PGDecreaseImplicitTXEnable;
	}

	public static void initConnectSetImplicitOutOfTX(DelegateConnection con) throws SQLException {
		/*init connection*/
		if (enablePGDecreaseImplicitTX(con)) {
			setImplicitTX(con);
		}

		/* HINT: init non-pgseries connections as implicit*/
		if (getPGDecreaseImplicitTXEnable() && !isPgSeries(con.getDBType()) && !con.inTX() &&
				(con.getCtx().getTag().equalsIgnoreCase("Implicit-transaction")
						|| con.getCtx().getTag().equalsIgnoreCase("Alone-transaction"))) {

			// For databases outside the PostgreSQL family, only the context flag is set here, and
			// auto-commit is left unchanged. It is set only for contexts tagged
			// Implicit-transaction or Alone-transaction (case-insensitive) while no transaction is
			// open.
			con.getCtx().setImplicitTX(true);
		}
	}

	public static boolean isPgSeries(DBType dbType) {
		// Only these five types count as the PostgreSQL family; gs, gs100 and gauss200 do not.
		return DBType.postgresql == dbType ||
				DBType.kingbase == dbType ||
				dbType == DBType.gaussdb ||
				dbType == DBType.gbase ||
				dbType == DBType.vastbase;
	}

	private static boolean enablePGDecreaseImplicitTX(DelegateConnection connection) {
		return getPGDecreaseImplicitTXEnable() && isPgSeries(connection.getDBType()) && !connection.inTX();
	}

	private static void setImplicitTX(DelegateConnection connection) throws SQLException {
		TXContext txContext = connection.getCtx();
		if (txContext.getImplicitObject().enableImplicit()) {
			txContext.setImplicitTX(true);
			// Auto-commit is turned off only while at least one ImplicitObject is still
			// unreleased.
			connection.__setAutoCommit(false);
		} else {
			txContext.setImplicitTX(false);
			connection.__setAutoCommit(true);
		}
	}

	public static class ImplicitObject {
		private final TXImplicitObject txImplicitObject;

		public ImplicitObject(TXImplicitObject txImplicitObject) {
			this.txImplicitObject = txImplicitObject;
		}

		public void release() {
			// This removes one matching entry from the owner's list. Auto-commit stays as it is
			// until setImplicitTX runs again.
			txImplicitObject.implicitReferenceList.remove(this);
		}
	}
}
