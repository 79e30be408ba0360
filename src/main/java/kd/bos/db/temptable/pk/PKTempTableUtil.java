/*
 * Manages single-column primary-key temporary tables: it builds a unique table name, creates the
 * FID table with a column type chosen per database dialect, loads key values, checks whether a key
 * is present, truncates the table and drops it. Each SQL statement the class builds goes through
 * wrapDialectNoShardingSQL, so it carries the dialect marker and a no-sharding hint. Writes force
 * the route to the master and run under a new transaction, apart from the caller's. insertPKs uses
 * a vendor fast path when configured (MySQL-family LOAD DATA, SQL Server bulk copy, PostgreSQL
 * COPY) and falls back to batched parameterized inserts.
 */
package kd.bos.db.temptable.pk;

import com.mysql.cj.jdbc.JdbcStatement;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.archive.WriteArchiveContext;
import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.db.pktemptable.table.CommonPKTempTableOperator;
import kd.bos.db.pktemptable.table.PostgreSqlPKTempTableOperator;
import kd.bos.db.pktemptable.utils.DBFeaturesUtils;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.db.temptable.pk.table.PKTempTableType;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.DisCardUtil;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.NoShardingHint;

import org.mariadb.jdbc.MariaDbStatement;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public final class PKTempTableUtil {
	private PKTempTableUtil() {
	}

	/**
	 * All log output of this class, including SQL echo and large-insert stacks, goes to the "DB"
	 * logger.
	 */
	static final Log log = LogFactory.getLog("DB");

	/**
	 * Best-effort drop: any exception, including one from the truncate step, is discarded, so the
	 * caller is never told whether the table is gone.
	 */
	public static void dropPKTable(String table, DBRoute route) {
		try (WriteArchiveContext ctx = WriteArchiveContext.create(route.getRouteKey())) {
			TX.__setRouteForceMaster(route.getRouteKey());
			try (TXHandle h = TX.requiresNew("Drop_PKTemp");) {
				String sql;
				DBType dbType = DB.getDBType(route);
				boolean isOracleOrDM = dbType == DBType.Oracle || dbType == DBType.DM
						|| dbType == DBType.OceanBase_Oracle;
				// Oracle, DM and OceanBase's Oracle mode first empty the table, then drop it with
				// PURGE so it skips the recycle bin.
				if (isOracleOrDM) {
					truncateTable(route, table);
					sql = wrapDialectNoShardingSQL("DROP TABLE " + table + " PURGE");
				} else {
					sql = wrapDialectNoShardingSQL("DROP TABLE " + table);
				}
				DB.execute(route, sql);
			} 
		} catch (Exception e) {
			DisCardUtil.discard();
		}
	}

	public static boolean existsPKTable(String table, DBRoute route) {
		// Delegates directly; unlike the other statements here, no dialect or no-sharding wrapping
		// is applied.
		return DB.exitsTable(route, table);
	}

	public static String genPKTableName(PKTempTableType tempTableType) {
		String suffix = PKTempTableRegistry.get().getTableNameSuffix();
		// The name is the type-specific name built from a freshly generated long ID in radix 36,
		// followed by the registry's suffix; uniqueness rests on the generated ID.
		return tempTableType.genTableName(ID.longTo36Radix(ID.genLongId())) + suffix;
	}

	/**
	 * Column type follows the key kind: PK_LONG maps to an integer type, PK_STRING to the
	 * configured key string length and any other kind to the big string length. Any failure is
	 * rethrown as a runtime exception with the cause's message.
	 */
	public static void createPKTable(DBRoute route, PKTempTableType tempTableType, String pkTable) {
		try {
			TX.__setRouteForceMaster(route.getRouteKey());
			String createTableSQL;
			int bigStringLength = PKTempTableConfig.getBigStringLength();
			String fieldType;
			DBType dbType = DB.getDBType(route);
			// Set only in the default branch, where the index is declared inline as KEY IX_FID;
			// that stops the separate CREATE INDEX below from duplicating it.
			boolean createTableWithIndex = false;
			switch (dbType) {
			case DM:
			case Oracle:
				if (tempTableType == PKTempTableType.PK_LONG) {
					if (dbType == DBType.DM) {
						fieldType = "BIGINT";
					} else {
						fieldType = "NUMBER(19)";
					}
				} else if (tempTableType == PKTempTableType.PK_STRING) {
					fieldType = "VARCHAR(" + PKTempTableConfig.getPkStringLength() + ")";
				} else {
					fieldType = "NVARCHAR2(" + bigStringLength + ')';
				}
				// Only Oracle and DM get nologging; OceanBase's Oracle mode below uses the same
				// column types without it.
				createTableSQL = "CREATE TABLE " + pkTable + " (FID " + fieldType + ") nologging";
				break;
			case OceanBase_Oracle:
				if (tempTableType == PKTempTableType.PK_LONG) {
					if (dbType == DBType.DM) {
						fieldType = "BIGINT";
					} else {
						fieldType = "NUMBER(19)";
					}
				} else if (tempTableType == PKTempTableType.PK_STRING) {
					fieldType = "VARCHAR(" + PKTempTableConfig.getPkStringLength() + ")";
				} else {
					fieldType = "NVARCHAR2(" + bigStringLength + ')';
				}
				createTableSQL = "CREATE TABLE " + pkTable + " (FID " + fieldType + ")";
				break;
			case GaussDB:
			case Gauss200:
			case Greenplum:
			case KingBase:
			case Vastbase:
			case PostgreSQL:
			case Gbase:
			case GS:
			case GS100:
			case YasDB:
				if (tempTableType == PKTempTableType.PK_LONG) {
					fieldType = "BIGINT";
				} else if (tempTableType == PKTempTableType.PK_STRING) {
					fieldType = "VARCHAR(" + PKTempTableConfig.getPkStringLength() + ")";
				} else {
					fieldType = "VARCHAR(" + bigStringLength + ')';
				}
				// PostgreSQL with the unlogged option breaks out here, so the YasDB and plain
				// CREATE TABLE forms below are skipped.
				if (DBType.PostgreSQL == dbType && PKTempTableConfig.isPgUseUnloggedTable()) {
					createTableSQL = "CREATE UNLOGGED TABLE " + pkTable + "(FID " + fieldType + ')';
					break;
				}
				if (DBType.YasDB == dbType) {
					createTableSQL = "CREATE TABLE " + pkTable + "(" + "FID " + fieldType + ")";
					// This option is read from the config class of the pktemptable package, not
					// the imported PKTempTableConfig.
					if (kd.bos.db.pktemptable.config.PKTempTableConfig.isYasUseNologging()) {
						createTableSQL = createTableSQL + " nologging";
					}
				} else {
					createTableSQL = "CREATE TABLE " + pkTable + "(FID " + fieldType + ')';
				}
				break;
			case SQLServer:
				if (tempTableType == PKTempTableType.PK_LONG) {
					fieldType = "BIGINT";
				} else if (tempTableType == PKTempTableType.PK_STRING) {
					fieldType = "NVARCHAR(" + PKTempTableConfig.getPkStringLength() + ")";
				} else {
					fieldType = "NVARCHAR(" + bigStringLength + ')';
				}
				createTableSQL = "CREATE TABLE " + pkTable + "(FID " + fieldType + ')';
				break;
			default:
				createTableWithIndex = true;
				if (tempTableType == PKTempTableType.PK_LONG) {
					fieldType = "BIGINT(19)";
				} else if (tempTableType == PKTempTableType.PK_STRING) {
					fieldType = "VARCHAR(" + PKTempTableConfig.getPkStringLength() + ")";
				} else {
					fieldType = "VARCHAR(" + bigStringLength + ')';
				}
				createTableSQL = "CREATE TABLE " + pkTable + "(FID " + fieldType + ", KEY IX_FID(FID))";
				if (dbType == DBType.MySQL || dbType == DBType.TDSQL || dbType == DBType.TiDB) {
					// MySQL, TDSQL and TiDB can put the table in the MEMORY engine when
					// configured.
					if (PKTempTableConfig.isMySQLUseMemoryEngine()) {
						createTableSQL += " ENGINE=MEMORY";
					}
					// Charset and collation are set only for string columns, and only when the
					// database default is not to be used.
					if (tempTableType != PKTempTableType.PK_LONG && !PKTempTableConfig.isMysqlUseDbDefaultCharset()) {
						String tpl = " DEFAULT CHARSET=%s COLLATE=%s";
						createTableSQL += String.format(tpl, PKTempTableConfig.getMysqlTableCharset(),
								PKTempTableConfig.getMysqlTableCollate());
					}
				}
				break;
			}
			// The DDL runs in its own new transaction, with the write-archive context opened
			// inside it.
			try (TXHandle h = TX.requiresNew("temp_create")) {
				try (WriteArchiveContext ctx = WriteArchiveContext.create(route.getRouteKey())) {
					DB.execute(route, wrapDialectNoShardingSQL(createTableSQL));
					// A separate index named IX_ plus the table name is added only when the
					// dialect did not already declare one and the config asks for it.
					if (!createTableWithIndex && PKTempTableConfig.isTempWithIndex()) {
						String createIndexSQL = wrapDialectNoShardingSQL("CREATE INDEX IX_" + pkTable + " ON " + pkTable
								+ "(FID)");
						DB.execute(route, createIndexSQL);
					}
				}
			}
		} catch (Exception e) {
			throw ExceptionUtil.asRuntimeException("Create pkTempTable failed:" + e.getMessage(), e);
		}
	}

	public static void insertPKs(DBRoute route, String pkTable, Collection<? extends Object> noNullValueSet) {
		TX.__setRouteForceMaster(route.getRouteKey());
		DBType dbType = DB.getDBType(route);
		logInsertStack(noNullValueSet.size());
		// The outer new transaction is followed by a not-supported scope, and the connection is
		// fetched under it, skipping the write-archive check.
		try (TraceSpan ts = Tracer.create("temptable.init", "temptable.init"); TXHandle h = TX.requiresNew("temp_insert");
				// 不参与事务执行批量插入
				TXHandle h2 = TX.notSupported("temp_insert");
				DelegateConnection con = (DelegateConnection) TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false)) {
			ts.addTag("count", String.valueOf(noNullValueSet.size()));
			// The fast path needs the MySQL-family type, the config switch and the database's LOAD
			// DATA support; the 'ids_N' file name is only a label, because the rows come from the
			// input stream set on the statement.
			if ((dbType == DBType.MySQL || dbType == DBType.TDSQL || dbType == DBType.TiDB)
					&& PKTempTableConfig.isMySQLUseLoadInfile() && DBFeaturesUtils.supportedLoadDataInfile(route)) {
				String sql = wrapDialectNoShardingSQL(
						"LOAD DATA LOCAL INFILE 'ids_" + noNullValueSet.size() + "' IGNORE INTO TABLE " + pkTable + "(FID)");
				logInsertPKSelfExecuteSQL(sql, con, route);
				// Capacity of 19 characters per value is an initial guess; for 1000 ids it starts
				// at 19000 and grows if values are longer.
				StringBuilder sb = new StringBuilder(noNullValueSet.size() * 19);
				for (Object value : noNullValueSet) {
					sb.append(CommonPKTempTableOperator.escapeLoadData(value)).append('\n');
				}
				// Drops the trailing newline; with no values the buffer stays empty and the load
				// sends an empty stream.
				if (sb.length() > 0) {
					sb.setLength(sb.length() - 1);
				}
				try (Statement stmt = con.createStatement()) {
					ByteArrayInputStream is = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
					// The stream must be set on the driver-specific statement, chosen by which
					// JDBC driver the data source uses.
					if (DataSourceURLs.isUseMariaDbDriver()) {
						MariaDbStatement mps = stmt.unwrap(MariaDbStatement.class);
						mps.setLocalInfileInputStream(is);
					} else {
						JdbcStatement js = stmt.unwrap(JdbcStatement.class);
						js.setLocalInfileInputStream(is);
					}
					stmt.execute(sql);
				}
			} else if (dbType == DBType.SQLServer && PKTempTableConfig.isSqlServerUseBulk()) {
				// Any bulk-copy failure falls back to batchInsert on the same connection.
				try {
					new SQLServerBulkInsert(con, pkTable, noNullValueSet, route).insert();
				} catch (Exception ignored) {
					batchInsert(dbType, con, route, pkTable, noNullValueSet);
				}
			} else if (dbType == DBType.PostgreSQL && PKTempTableConfig.isPgUseCopyIn()) {
				try {
					String sql = wrapDialectNoShardingSQL("COPY " + pkTable + "(FID) FROM STDIN DELIMITER AS ','");
					logInsertPKSelfExecuteSQL(sql, con, route);
					StringBuilder sb = new StringBuilder(noNullValueSet.size() * 21);
					for (Object value : noNullValueSet) {
						// COPY's text format reads backslash escapes; backslash, the delimiter and line breaks are escaped
						sb.append(String.valueOf(value).replace("\\", "\\\\").replace(",", "\\,").replace("\n", "\\n")
								.replace("\r", "\\r")).append("\n");
					}
					// With no values this throws StringIndexOutOfBoundsException, which the catch
					// below turns into a batchInsert that writes nothing.
					sb.setLength(sb.length() - 1);
					try (PostgreSqlPKTempTableOperator.ConnectionAutoCommitResetter resetter = PostgreSqlPKTempTableOperator.ConnectionAutoCommitResetter.currentAutoCommit(con, true);
						 ByteArrayInputStream bis = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8))) {
						// CopyManager needs the PostgreSQL driver's BaseConnection, so the
						// delegate connection is unwrapped.
						BaseConnection baseConn = con.unwrap(BaseConnection.class);
						CopyManager mgr = new CopyManager(baseConn);
						long begin = System.currentTimeMillis();
						// copyIn returns the number of rows copied, logged next to the expected
						// count.
						long copyCount = mgr.copyIn(sql, bis);
						if (log.isInfoEnabled()) {
							log.info("TempTable use copy insert succeed, cost ={}ms, copyCount = {}, toInsertCount = {}",
									System.currentTimeMillis() - begin, copyCount, noNullValueSet.size());
						}
					}
				} catch (Exception ignore) {
					batchInsert(dbType, con, route, pkTable, noNullValueSet);
				}
			} else {
				batchInsert(dbType, con, route, pkTable, noNullValueSet);
			}
		} catch (Exception e) {
			// Any failure on any path is rethrown unchecked.
			throw ExceptionUtil.asRuntimeException(e);
		}
	}

	private static void batchInsert(DBType dbType, DelegateConnection con, DBRoute route, String pkTable, Collection<? extends Object> noNullValueSet) throws SQLException {
		String sql;
		String size_comment = "/*ids_" + noNullValueSet.size() + "*/";
		if (dbType == DBType.Oracle) {
			// Oracle gets append and parallel hints: 100000 or more rows use degree 4, fewer use
			// 2.
			int parallel = noNullValueSet.size() >= 100000 ? 4 : 2;
			sql = wrapDialectNoShardingSQL(
					size_comment + "INSERT INTO /*+ append parallel(" + parallel + ")*/ " + pkTable + "(FID) VALUES(?)");
		} else {
			sql = wrapDialectNoShardingSQL(size_comment + "INSERT INTO " + pkTable + "(FID) VALUES(?)");
		}
		logInsertPKSelfExecuteSQL(sql, con, route);
		// Batches flush every 5000 rows. For 12000 values executeBatch runs at 5000 and 10000,
		// then once more for the remaining 2000; for exactly 10000 no final call is made.
		int batchSize = 5000;
		try (PreparedStatement ps = con.prepareStatement(sql);) {
			int count = 0;
			for (Object v : noNullValueSet) {
				ps.setObject(1, v);
				ps.addBatch();
				count++;
				if (count % batchSize == 0) {
					ps.executeBatch();
				}
			}
			if (count % batchSize > 0) {
				ps.executeBatch();
			}
		}
	}

	/**
	 * Errors are wrapped and rethrown, but inside dropPKTable they end up discarded.
	 */
	public static void truncateTable(DBRoute route, String pkTable) {
		try (WriteArchiveContext ctx = WriteArchiveContext.create(route.getRouteKey())) {
			TX.__setRouteForceMaster(route.getRouteKey());
			String sql = wrapDialectNoShardingSQL("TRUNCATE TABLE " + pkTable);
			DB.execute(route, sql);
		} catch (Exception e) {
			throw ExceptionUtil.asRuntimeException("Truncate pkTempTable failed.", e);
		}
	}

	public static boolean existsPK(DBRoute route, String pkTable, Object pk) {
		try {
			String sql = "select 1 from " + pkTable + " where FID=?";
			sql = wrapDialectNoShardingSQL(sql);
			// The row handler returns rs.next(), so any matching row yields true. This read does
			// not force the master route.
			return DB.query(route, sql, new Object[]{pk}, rs -> rs.next());
		} catch (Exception e) {
			throw ExceptionUtil.asRuntimeException(e);
		}
	}


	private static void logInsertPKSelfExecuteSQL(String sql, DelegateConnection con, DBRoute route) throws SQLException {
		// The SQL is registered on the connection as written before any logging, whether or not
		// SQL echo is on.
		con.addWrited(sql);
		if (DB.isSqlOut()) {
			String dbLogTag = DB.isXDBEnable() ? "temp-in-xdb " : "temp-in-db ";
			// The message shows the requested route key, the connection's own route key and the
			// connection id, followed by the SQL.
			StringBuilder msg = new StringBuilder(dbLogTag).append("----sql@").append(route.getRouteKey())
					.append("->").append(con.getRouteKey()).append("#con").append(con.id()).append("----\r\n")
					.append(sql);
			if (log.isInfoEnabled()) {
				log.info(msg.toString());
			} else {
				DisCardUtil.discard();
			}
		}
	}

	private static String wrapDialectNoShardingSQL(String sql) {
		// The no-sharding hint is generated first and the dialect marker is put in front of it.
		return "/*dialect*/" + NoShardingHint.genNoShardingSQL(sql);
	}

	/**
	 * A SQLException is matched on its own message. A RuntimeException is matched only through its
	 * deepest cause, and intermediate SQLExceptions are ignored. Any other exception, or a
	 * RuntimeException without a cause, returns false.
	 */
	public static boolean isReadOnlyException(Exception e) {
		String readOnlyKey = "super-read-only";
		if (e instanceof SQLException) {
			return e.getMessage().contains(readOnlyKey);
		} else if (e instanceof RuntimeException) {
			// 取最底层的 cause
			Throwable throwable = e.getCause();
			while (throwable != null) {
				if (throwable.getCause() == null) {
					break;
				}
				throwable = throwable.getCause();
			}
			if (throwable instanceof SQLException) {
				return throwable.getMessage().contains(readOnlyKey);
			}
		}
		return false;
	}

	private static void logInsertStack(int insertSize) {
		int threshold = PKTempTableConfig.getLogStackThreshold();
		// A threshold of zero or less disables this. With threshold 50000, inserting 60000 keys
		// logs a warning.
		if (threshold > 0 && insertSize >= threshold) {
			// The Throwable is never thrown; it only captures the caller's stack for the warning.
			Throwable throwable = new Throwable("LogInsertPKTempTablePksStack: " + insertSize);
			log.warn(throwable);
		}
	}
}
