/*
 * Maps the platform's DBType constants to the matching xdb datasource DBType constants, one to one
 * for nineteen kinds. The static initializer fills the table once, and lookups only read it after
 * that.
 */
package kd.bos.db.tx;

import java.util.IdentityHashMap;

import kd.bos.db.DBType;

public final class DBTypeTransUtils {
	/**
	 * Enum constants are singletons, so comparing keys by identity is enough and skips equals and
	 * hashCode calls.
	 */
	static private final IdentityHashMap<DBType,kd.bos.xdb.datasource.DBType> typeMap;
	static {
		typeMap = new IdentityHashMap<>();
		typeMap.put(DBType.MySQL, kd.bos.xdb.datasource.DBType.mysql);
		typeMap.put(DBType.Oracle, kd.bos.xdb.datasource.DBType.oracle);
		typeMap.put(DBType.DM, kd.bos.xdb.datasource.DBType.dm);
		typeMap.put(DBType.PostgreSQL, kd.bos.xdb.datasource.DBType.postgresql);
		typeMap.put(DBType.GS, kd.bos.xdb.datasource.DBType.gs);
		typeMap.put(DBType.GS100, kd.bos.xdb.datasource.DBType.gs100);
		typeMap.put(DBType.GaussDB, kd.bos.xdb.datasource.DBType.gaussdb);
		typeMap.put(DBType.SQLServer, kd.bos.xdb.datasource.DBType.sqlserver);
		typeMap.put(DBType.KingBase, kd.bos.xdb.datasource.DBType.kingbase);
		typeMap.put(DBType.Vastbase, kd.bos.xdb.datasource.DBType.vastbase);
		typeMap.put(DBType.Gbase, kd.bos.xdb.datasource.DBType.gbase);
		typeMap.put(DBType.Gauss200, kd.bos.xdb.datasource.DBType.gauss200);
		typeMap.put(DBType.TDSQL, kd.bos.xdb.datasource.DBType.tdsql);
		typeMap.put(DBType.TiDB, kd.bos.xdb.datasource.DBType.tidb);
		typeMap.put(DBType.YasDB, kd.bos.xdb.datasource.DBType.yasdb);
		typeMap.put(DBType.OceanBase_Oracle, kd.bos.xdb.datasource.DBType.oceanbase_oracle);
		typeMap.put(DBType.HANA, kd.bos.xdb.datasource.DBType.hana);
		typeMap.put(DBType.Greenplum, kd.bos.xdb.datasource.DBType.greenplum);
		typeMap.put(DBType.ClickHouse, kd.bos.xdb.datasource.DBType.clickhouse);
	}

	public static kd.bos.xdb.datasource.DBType trans(DBType source) {
		kd.bos.xdb.datasource.DBType target = typeMap.get(source);
		// A source with no entry, such as a DBType not listed above, throws here and names the
		// type. A null source returns null from the map and then fails at source.name() with a
		// NullPointerException.
		if (target == null)
			throw new UnsupportedOperationException("Can not found target db mapping type for source type: " + source.name());
		return target;
	}

}
