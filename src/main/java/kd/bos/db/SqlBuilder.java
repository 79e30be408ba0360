package kd.bos.db;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.config.client.util.StringUtils;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.datasource.DataSourceInfo;
import kd.bos.db.pktemptable.utils.TableVariableUtil;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.db.tx.DBTypeTransUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.temptable.facade.TemptableFacade;
import kd.bos.xdb.temptable.facade.TemptableFacades;
import kd.bos.xdb.temptable.facade.TemptableType;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * sql语句构建工具<br>
 * 方便构建动态字段、动态参数的sql的build。<br>
 * <p>
 * 如:
 * 
 * <pre>
 * <code>String fields = "FID,FNAME";</code>
 * <code>
 * 		infoName = "demo";
 * 		SqlBuilder sqlBuilder = new SqlBuilder();
 * 		sqlBuilder.append("select "+fields+" from t_demo where ");
 * 		sqlBuilder.append(" FNAME= ?",new Object[]{infoName});
 * 		//添加条件,和following的SQLBuilder合并
 * 		sqlBuilder.appendSqlBuilder(someCondition())</code>
 * </pre>
 * 
 * </p>
 *
 */
@SdkPublic
public class SqlBuilder {
	
	private static final Log log = LogFactory.getLog(SqlBuilder.class);

	/**
	 * Segment order is both the SQL text order and the parameter binding order.
	 */
	private List<Seg> segs = new ArrayList<>();

	/**
	 * 添加sql和参数Object list
	 * 
	 * <pre>
	 * <code>
	 * 		SqlBuilder sqlBuilder=new SqlBuilder();
	 * 		sqlBuilder.append("select * from t_demo where fsex=? ", sex);
	 * 		//保存参数
	 * 		List<Object> paramList=new ArrayList<>();
	 * 		paramList.add(fage);paramList.add(fnick);
	 * 		sqlBuilder.append(" and (fage=? or fnick=?)", paramList);
	 * 		//也可以用varargs参数方式添加参数
	 * 		sqlBuilder.append(" and (fage=? or fnick=?)", fage,fnick);
	 * </code>
	 * </pre>
	 * 
	 * @param sqlPart
	 * @param params
	 *            参数列表
	 * @return SqlBuilder
	 */
	public SqlBuilder append(String sqlPart, List<Object> params) {

		return append(sqlPart, params.toArray(new Object[0]));
	}

	/**
	 * 添加sql和参数Object list
	 * 
	 * <pre>
	 * <code>
	 * 		SqlBuilder sqlBuilder=new SqlBuilder();
	 * 		sqlBuilder.append("select * from t_demo where fsex=? ", sex);
	 * 		//保存参数
	 * 		List<Object> paramList=new ArrayList<>();
	 * 		paramList.add(fage);paramList.add(fnick);
	 * 		sqlBuilder.append(" and (fage=? or fnick=?)", paramList);
	 * 		//也可以用varargs参数方式添加参数
	 * 		sqlBuilder.append(" and (fage=? or fnick=?)", fage,fnick);
	 * </code>
	 * </pre>
	 * 
	 * @param sqlPart
	 * @param params
	 *            参数数组
	 * @return SqlBuilder
	 */
	public SqlBuilder append(String sqlPart, Object... params) {

		// The array is stored as given, not copied.
		Seg seg = new Seg();

		seg.sqlPart = sqlPart;

		seg.params = params;

		segs.add(seg);

		return this;
	}

	/**
	 * 添加to IN的sql
	 * 
	 * @param field
	 *            字段
	 * @param inValues
	 *            in 的参数值
	 * @return SqlBuilder
	 */
	public SqlBuilder appendIn(String field, List<Object> inValues) {

		return appendIn(field, inValues.toArray(new Object[0]));
	}

	/**
	 * 添加in的位置
	 * <p>
	 * 使用示例：
	 * 
	 * <pre>
	 * <code>SqlBuilder sqlBuilder = new SqlBuilder();</code>
	 * <code>sqlBuilder.append(&quot;select * from t_demo where&quot;);</code>
	 * <code>sqlBuilder.appendIn(&quot;fcode&quot;, new Object[] { &quot;a&quot;, &quot;b&quot; });</code>
	 * </pre>
	 * 
	 * @param field
	 *            字段
	 * @param inValues
	 *            in 的参数值
	 * @return SqlBuilder
	 */
	public SqlBuilder appendIn(String field, Object[] inValues) {

		Seg seg = new Seg();

		// in
		seg.isIn = true;

		// An empty field leaves only the " IN ..." text that gen appends.
		if (StringUtils.isEmpty(field)) {

			seg.sqlPart = "";

		} else {

			seg.sqlPart = " " + field;
		}

		seg.params = inValues;

		segs.add(seg);

		return this;
	}

	/**
	 * 生成SQLObject
	 * 
	 * @param dbRoute
	 *            数据库路由信息
	 * @return SQLObject
	 */
	@SdkInternal
	SqlObject genSQLObject(DBRoute dbRoute) {

		// The database type comes from the data source of the current request's tenant and
		// account.
		DBType dbType = getDBType(dbRoute);

		// 最终的sql
		StringBuilder sb = new StringBuilder();

		List<TemptableFacade> tempTableReleaseList = new ArrayList<>(segs.size());

		for (Seg seg : segs) {

			// gen rewrites the segment in place and runs only once per segment. A second
			// genSQLObject call therefore creates no temp tables, and its release list stays
			// empty. Segments added through appendSqlBuilder are shared with the other builder.
			try {
				seg.gen(dbType, tempTableReleaseList, this);
			} catch (RuntimeException e) {
				// No SqlObject carries the temp tables of the earlier segments, so they are
				// released here.
				DB.__releaseTemptable(tempTableReleaseList);
				throw e;
			}

			// 拼装sql
			if (!seg.sqlPart.startsWith(" ")) {

				sb.append(' ');
			}

			sb.append(seg.sqlPart);
		}
		// get parameter
		SqlParameter[] ps = getSQLParams(dbType);

		return new SqlObject(sb.toString(), ps, tempTableReleaseList);
	}

	/**
	 * 获取DB类型
	 * <p>
	 *
	 * @param dbRoute
	 *            路由对象
	 * @return DBType
	 */
	private DBType getDBType(DBRoute dbRoute) {

		RequestContextInfo rc = RequestContextInfo.get();

		DataSourceInfo dataSourceInfo = DataSourceFactory.getDataSource(rc.getTenantId(), dbRoute.getRouteKey(), rc.getAccountId(), false);

		return DBTypeTransUtils.trans(dataSourceInfo.getDBConfig().getDBType());
	}

	/**
	 * 获取参数数组
	 * <p>
	 *
	 * @param dbType
	 *            DB类型
	 * @return SqlParameter[]
	 */
	private SqlParameter[] getSQLParams(DBType dbType) {

		List<SqlParameter> list = new ArrayList<>();
		for (Seg seg : segs) {

			Object[] ps = seg.params;

			// Null or empty params contribute no parameters, including segments whose values went
			// to a temp table.
			if (ps == null || ps.length <= 0) {

				continue;
			}

			// 需要设置表变量参数
			if (seg.isIn && seg.isToTemp() && TableVariableUtil.allowSetTableVariableParams(dbType)) {

				SqlParameter parameter = new SqlParameter(ps);

				// The element type is judged by the first value only. Duplicates are removed and
				// order is not kept, e.g. {"a","b","a"} binds two values. A String[] is passed
				// through unchanged.
				if (ps[0] instanceof String) {

					parameter.setDbType(Types.VARCHAR);

					if (!(ps instanceof String[])) {

						Set<String> set = new HashSet<>(500);

						for (int i = 0; i < ps.length; i++) {

							set.add(ps[i].toString());
						}

						parameter.setValue(set.toArray(new String[set.size()]));
					}

				} else {

					Set<Long> set = new HashSet<>(500);

					parameter.setDbType(Types.BIGINT);

					for (int i = 0; i < ps.length; i++) {

						// Every value must parse as a long; otherwise NumberFormatException.
						set.add(Long.parseLong(ps[i].toString()));
					}

					parameter.setValue(set.toArray(new Long[set.size()]));
				}

				list.add(parameter);

			} else {
				// 逐个添加参数
				for (Object p : ps) {

					SqlParameter parameter = new SqlParameter(p);

					list.add(parameter);
				}
			}
		}

		return list.toArray(new SqlParameter[0]);
	}

	/**
	 * 将其他sqlBuilder内容，添加到sql后面
	 * 
	 * @param sqlBuilder
	 * @return SqlBuilder
	 */
	public SqlBuilder appendSqlBuilder(SqlBuilder sqlBuilder) {

		if (sqlBuilder != null) {

			// Adds the same Seg objects, not copies, so later gen on either builder affects both.
			segs.addAll(sqlBuilder.getSegs());
		}

		return this;
	}

	/**
	 * 是否使用了临时表的标志
	 * 
	 * <pre>
	 * <code>SqlBuilder sqlBuilder = new SqlBuilder();</code> 
	 * <code>sqlBuilder.append(sql, param);</code> 
	 * <code>useTempTable = sqlBuilder.isUseTempTable();</code> 
	 * </pre>
	 *
	 * @return boolean
	 */
	boolean isUseTempTable() {

		for (Seg seg : segs) {

			if (seg.isIn && seg.isToTemp()) {

				return true;
			}
		}

		return false;
	}

	/**
	 * 获取segs
	 *
	 * @return List<Seg>
	 */
	private List<Seg> getSegs() {
		return segs;
	}

	/**
	 * 获取all参数
	 *
	 * @return List<Object>
	 */
	private List<Object> getParams() {

		List<Object> list = new ArrayList<>();

		for (Seg seg : segs) {

			Object[] ps = seg.params;

			if (ps == null) {
				continue;
			}

			for (Object p : ps) {

				list.add(p);
			}
		}

		return list;
	}

	/**
	 * 拼装sql，不管此sql是否in，内容带上
	 * 
	 * <pre>
	 * 使用示例：
	 * <code>SqlBuilder sqlBuilder = new SqlBuilder();</code> 
	 * <code>sqlBuilder.append(sql, param);</code> 
	 * <code>mockSQL = sqlBuilder.getMockSQL();</code> 
	 * </pre>
	 *
	 * @return String
	 */
	String getMockSQL() {

		// 最终的sql
		StringBuilder sb = new StringBuilder();

		for (Seg seg : segs) {

			String mockSql = seg.mockSQL();

			if (!mockSql.startsWith(" ")) {

				sb.append(' ');
			}

			sb.append(mockSql);
		}

		return sb.toString();
	}

	@Override
	public String toString() {
		// Shows the current params, which after gen may be wrapped or null.
		return getMockSQL() + "\n" + getParams();
	}

	public boolean isEmpty() {
		return segs.isEmpty();
	}

	/**
	 * sql片段和对应参数包装类
	 */
	private class Seg {
		private boolean isIn;

		private boolean isInGenned;

		private String sqlPart;

		private Object[] params;

		/**
		 * 生成处理In
		 * 
		 * <pre>
		 * 使用示例：
		 * <code>SqlBuilder sqlBuilder = new SqlBuilder();</code> 
		 * <code>sqlBuilder.append(sql, param);</code> 
		 * <code>sqlBuilder.genSQLObject(dbRoute);</code> 
		 * </pre>
		 *
		 * @param dbType
		 *            DB类型
		 * @param tempTableReleaseList
		 *            需要释放的临时表列表
		 * @param query
		 *            the builder whose whole SQL is being generated
		 */
		void gen(DBType dbType, List<TemptableFacade> tempTableReleaseList, SqlBuilder query) {

			// Plain segments and already rewritten IN segments stay unchanged.
			if (!isIn || isInGenned) {
				return;
			}

			// 判断是否超过阈值,执行查询优化
			if (isToTemp() && (ThreadReadWriteContext.isAllowUseTempTable() || TableVariableUtil.allowUseTableVariable(dbType))) {

				if (TableVariableUtil.allowUseTableVariable(dbType)) {
					// 需要设置参数
					if (dbType == DBType.oracle) {

						// The dialect marker is checked on the whole SQL being generated, not just
						// this segment or the builder it was first appended to.
						if (query.getMockSQL().trim().startsWith("/*dialect*/")) {

							this.sqlPart += " IN (SELECT COLUMN_VALUE FROM TABLE(?))";

						} else {

							this.sqlPart += " IN (SELECT COLUMN_VALUE FROM UDT_INTTABLE(?))";
						}

						// Wrapped so the whole value array binds to the single ?.
						this.params = new Object[] { params };

					} else if (TableVariableUtil.isDMDbType(dbType)) {

						this.sqlPart += " IN (SELECT TV.COLUMN_VALUE FROM UDT_INTTABLE(?) as TV)";

						this.params = new Object[] { params };

					} else {
						// 其他数据库按参数类型选择表变量或临时表
						if (params[0] instanceof String && TableVariableUtil.enableStringMaxSize(params.length)) {

							// 构建临时变量 UDT_VARCHARTABLE，设置长度
							this.sqlPart += " IN (SELECT FID FROM UDT_VARCHARTABLE(?)) ";

						} else if (params[0] instanceof Integer || params[0] instanceof Long) {

							this.sqlPart += " IN (SELECT FID FROM UDT_INTTABLE(?)) ";

						} else {

							useTempTable(tempTableReleaseList);
						}
					}

				} else {
					// 使用临时表
					useTempTable(tempTableReleaseList);
				}

			} else {

				// 没超过阈值，正常处理in
				StringBuilder stringBuilder = new StringBuilder(sqlPart);

				stringBuilder.append(" IN (");

				// e.g. three values give " fcode IN (?,?,?)". An empty array gives " fcode IN ()".
				for (int i = 0; i < params.length; i++) {

					if (i == 0) {

						stringBuilder.append('?');

					} else {

						stringBuilder.append(",?");
					}
				}

				stringBuilder.append(')');

				sqlPart = stringBuilder.toString();
			}

			isInGenned = true;
		}

		/**
		 * 获取临时表类型
		 * <p>
		 *
		 * @return TemptableType
		 */
		private TemptableType getTemptableType() {
			// 判断字符串还是数值型
			Object noneNullParam = null;

			// The table type follows the first non-null value. All-null values give PK_LONG.
			for (Object param : params) {

				if (param != null) {

					noneNullParam = param;
					break;
				}
			}

			if (noneNullParam instanceof String) {
				return TemptableType.BIG_STRING;
			}

			return TemptableType.PK_LONG;
		}

		/**
		 * 使用临时表
		 * <p>
		 *
		 * @param tempTableReleaseList
		 *            临时表的列表
		 */
		void useTempTable(List<TemptableFacade> tempTableReleaseList) {
			// 临时表
			TemptableFacade temptableFacade = TemptableFacades.create(getTemptableType());

			// The values now live in the temp table. Nulling params keeps getSQLParams from
			// binding them. The caller of genSQLObject owns releasing the table through the
			// release list.
			temptableFacade.insert(Arrays.asList(params));
			this.sqlPart += " IN (SELECT FID FROM " + temptableFacade.getName() + ")";
			// 待删除的临时表
			tempTableReleaseList.add(temptableFacade);
			// 参数置空
			this.params = null;
		}

		/**
		 * Only when the optimization is enabled does this reject empty or oversized value lists,
		 * and only then can it route to temp storage.
		 */
		boolean isToTemp() {
			// 是否开启 in( 变 temp) 开关
			if (HugeInConfig4DB.isEnableOpt()) {

				if (params == null || params.length == 0) {

					throw new KDException(BosErrorCode.nullError, "in query params can not be null or empty." + getMockSQL());
				}

				int length = params.length;
				// in 最大值
				int maxSize = HugeInConfig4DB.inMaxSize();

				if (length > maxSize) {

					throw new KDException(BosErrorCode.bOS, "in query params length over the maximum:" + length + ">" + maxSize);
				}

				Object param = params[0];

				// 指定in阈值范围,数据长度和参数大于等于多少条数就用temptable存放
				// 用配置的阈值和参数的个数判断，是否 转 temptable
				return HugeInConfig4DB.isToTemp(params.length) && (param instanceof Long || param instanceof Integer || param instanceof String);
			}

			return false;
		}

		@Override
		public String toString() {

			// Before gen, the IN segment shows as a single placeholder.
			if (isIn && !isInGenned) {

				return mockSQL();
			}

			return sqlPart;
		}

		/**
		 * 拼装 IN(?) 片段
		 * <p>
		 *
		 * @return String
		 */
		private String mockSQL() {

			if (isIn && !isInGenned) {
				return sqlPart + " IN(?) ";
			}

			return sqlPart;
		}
	}
}
