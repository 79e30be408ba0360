package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.xdb.temptable.facade.TemptableFacade;

/**
 * SQL封装对象，关联SQL语句字符串与SQL参数
 * <p>
 * 提供创建、获取SQL语句字符串和SQL参数值的方法。SQL参数按添加的顺序排列。
 */
public class SqlObject {

	private final StringBuilder sql = new StringBuilder(128);

	private final List<SqlParameter> params = new ArrayList<SqlParameter>();

	// 需要释放的临时表列表
	private final List<TemptableFacade> tempTableReleaseList = new ArrayList<>();

	/**
	 * 默认构造方法
	 */
	public SqlObject() {
	}

	/**
	 * 构造方法
	 * 
	 * @param sql
	 *            SQL语句字符串
	 * @param params
	 *            SQL参数数组
	 */
	public SqlObject(String sql, SqlParameter[] params) {
		setSql(sql);
		setParams(params);
	}

	/**
	 * 构造方法
	 * <p>
	 *
	 * @param sql
	 *            SQL语句字符串
	 * @param params
	 *            SQL参数数组
	 * @param tempTableReleaseList
	 *            需要释放的临时表列表
	 */
	public SqlObject(String sql, SqlParameter[] params, List<TemptableFacade> tempTableReleaseList) {
		setSql(sql);
		setParams(params);
		// The list's contents are copied, so later changes to the caller's list are not seen. A
		// null list throws.
		this.tempTableReleaseList.addAll(tempTableReleaseList);
	}

	/**
	 * 获取SQL语句字符串的值
	 * <p>
	 * 
	 * @return SQL语句字符串
	 */
	public String getSql() {
		return sql.toString();
	}

	/**
	 * 移除SQL语句字符串的字符长度，从尾部开始
	 * <p>
	 * 
	 * @param len
	 *            移除的字符长度
	 */
	public void removeLast(int len) {
		// No bounds check: len greater than the current length throws. e.g. "a,b," with len 1
		// gives "a,b".
		sql.setLength(sql.length() - len);
	}

	/**
	 * 设置SQL语句字符串的值
	 * <p>
	 * 
	 * @param sql
	 *            SQL语句字符串
	 */
	public final void setSql(String sql) {
		this.sql.setLength(0);
		// A null sql leaves the statement empty.
		if (sql != null)
			this.sql.append(sql);
	}

	/**
	 * 获取SQL封装对象中的参数数组
	 * <p>
	 * 
	 * @return SQL语句参数对象数组
	 */
	public SqlParameter[] getParams() {
		// Returns a new array; changing it does not affect this object.
		return params.toArray(new SqlParameter[params.size()]);
	}

	/**
	 * 设置SQL封装对象中的参数数组，原有参数对象会被清空
	 * <p>
	 * 
	 * @param params
	 *            SQL语句参数对象数组
	 */
	public final void setParams(SqlParameter[] params) {
		this.params.clear();
		// Null or empty clears the parameters.
		if (params != null && params.length > 0)
			this.params.addAll(Arrays.asList(params));
	}

	/**
	 * 添加一个字符到SQL封装对象中SQL语句字符串的尾部
	 * <p>
	 * 
	 * @param ch
	 *            添加的字符
	 * @return this
	 */
	public SqlObject appendSql(char ch) {
		sql.append(ch);
		return this;
	}

	/**
	 * 添加一个字符串到SQL封装对象中SQL语句字符串的尾部
	 * <p>
	 * 
	 * @param sql
	 *            添加的字符串
	 * @return this
	 */
	public SqlObject appendSql(String sql) {
		this.sql.append(sql);
		return this;
	}

	/**
	 * 添加一个SQL参数对象到SQL封装对象的SQL参数队列尾部
	 * <p>
	 * 
	 * @param sp
	 *            SQL参数对象
	 * @return this
	 */
	public SqlObject addParam(SqlParameter sp) {
		params.add(sp);
		return this;
	}

	/**
	 * 清空SQL封装对象的SQL参数队列
	 * <p>
	 */
	public void clearParams() {
		params.clear();
	}

	/**
	 * Sql需要释放的临时表列表
	 * <p>
	 *
	 * @return List<temptableFacade>
	 */
	public List<TemptableFacade> getTempTableReleaseList() {
		// Returns the internal list itself, not a copy.
		return tempTableReleaseList;
	}

	/**
	 * 返回SQL语句字符串及参数
	 */
	@Override
	public String toString() {

		// SQL and parameter list are joined with no separator.
		return sql + params.toString();
	}

}
