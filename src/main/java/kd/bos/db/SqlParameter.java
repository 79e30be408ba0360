/*
 * Holds one statement parameter: a name, a JDBC type code and a value. The name/type/value
 * constructor checks or converts the value for the declared type. Strings are parsed into the
 * matching wrapper, and other non-null values must have one of the listed classes. Any failure
 * there is rethrown as KDException. Constructors that take no type code end with type_other, so
 * their value is stored unchecked. When binding, getValue maps Booleans to "1"/"0", and
 * setValue(PreparedStatement,int) hands that value and the type code either to a filler chosen by
 * database type or to ParameterSetter.
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import kd.bos.bundle.Resources;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.DelegateStatement;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.ext.SelfSetParameter;
import kd.bos.xdb.parameter.ParameterFillerFactory;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * SQL参数，包含参数名、参数类型与参数值
 */
@SdkPublic
public class SqlParameter implements SelfSetParameter {

	private static final long serialVersionUID = 469460344798827280L;

	private static Log logger = LogFactory.getLog(SqlParameter.class);


	/**
	 * 字符串类型数据
	 */
	@SdkInternal
	public static final int type_string = 12;

	/**
	 * 布尔类型数据
	 */
	@SdkInternal
	public static final int type_boolean = 16;

	/**
	 * 字节类型数据
	 */
	@SdkInternal
	public static final int type_byte = -6;

	/**
	 * 短整型类型数据
	 */
	@SdkInternal
	public static final int type_short = 5;

	/**
	 * 整型类型数据
	 */
	@SdkInternal
	public static final int type_int = 4;

	/**
	 * 长整型类型数据
	 */
	@SdkInternal
	public static final int type_long = -5;

	/**
	 * 小数类型数据
	 */
	@SdkInternal
	public static final int type_decimal = 3;

	/**
	 * 时间戳类型数据
	 */
	@SdkInternal
	public static final int type_timestamp = 93;

	/**
	 * 通用类型数据
	 */
	@SdkInternal
	public static final int type_other = 1111;

	private String name;

	/**
	 * Stays type_other when the no-argument constructor is used.
	 */
	private int dbType = type_other;

	private Object value;

	/**
	 * 构造方法
	 */
	@SdkInternal
	public SqlParameter() {
	}

	/**
	 * 构造方法
	 * 
	 * @param value
	 *            参数值
	 */
	@SdkInternal
	public SqlParameter(Object value) {
		// getType returns type_other for any class, so this value reaches the default branch and
		// is stored unchanged.
		this(getType(value == null ? null : value.getClass()), value);
	}

	/**
	 * 构造方法
	 * 
	 * @param clsType
	 *            参数类型的Class
	 * @param value
	 *            参数值
	 */
	@SdkInternal
	public SqlParameter(Class<?> clsType, Object value) {
		this(getType(clsType), value);
	}

	/**
	 * 构造方法
	 * 
	 * @param columnType
	 *            dbType 参数类型
	 * @param value
	 *            参数值
	 */
	@SdkInternal
	public SqlParameter(int columnType, Object value) {
		this(null, columnType, value);
	}

	/**
	 * 构造方法
	 * 
	 * @param name
	 *            列名
	 * @param columnType
	 *            参数类型
	 * @param value
	 *            参数值
	 */
	public SqlParameter(String name, int columnType, Object value) {
		this.name = name;
		this.dbType = columnType;
		try {
			switch (columnType) {
			case Types.BIT:
			case Types.BOOLEAN:
				if (value instanceof String) {
					// "1" or "true" in any letter case gives TRUE; any other string, such as
					// "yes", gives FALSE without an error.
					value = "1".equals(value) || Boolean.parseBoolean((String) value);
				} else {
					matchValueType(name, "boolean", value, boolean.class, Boolean.class);
				}
				break;
			case Types.INTEGER:
				if (value instanceof String) {
					// A non-numeric string such as "12a" throws NumberFormatException, which the
					// catch below wraps.
					value = Integer.valueOf((String) value);
				} else {
					// INTEGER also accepts Short values, which are kept as Short.
					matchValueType(name, "integer", value, short.class, Short.class, int.class, Integer.class);
				}
				break;
			case Types.SMALLINT:
				if (value instanceof String) {
					value = Short.valueOf((String) value);
				} else {
					matchValueType(name, "short", value, short.class, Short.class);
				}
				break;
			case Types.TINYINT:
				if (value instanceof String) {
					value = Byte.valueOf((String) value);
				} else {
					matchValueType(name, "byte", value, byte.class, Byte.class);
				}
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.DOUBLE:
				if (value instanceof String) {
					// NUMERIC and DECIMAL strings are parsed to Double as well; a BigDecimal value
					// is accepted as it is.
					value = Double.valueOf((String) value);
				} else {
					matchValueType(name, "double", value, float.class, Float.class, int.class, Integer.class,
							long.class, Long.class, double.class, Double.class, BigDecimal.class);
				}
				break;
			case Types.REAL:
			case Types.FLOAT:
				if (value instanceof String) {
					value = Float.valueOf((String) value);
				} else {
					matchValueType(name, "float", value, float.class, Float.class, int.class, Integer.class, long.class,
							Long.class);
				}
				break;
			case Types.BIGINT:
				if (value instanceof String) {
					value = Long.valueOf((String) value);
				} else {
					if (value instanceof BigDecimal) {
						// The fraction is dropped, so 12.9 becomes 12L.
						value = ((BigDecimal) value).longValue();
					}else {
						// An Integer value passes as it is and is not widened to Long.
						matchValueType(name, "bigint", value, long.class, Long.class, int.class, Integer.class);
					}
				}
				break;
			default:
				// Other codes, for example VARCHAR or type_other, keep the value without any
				// check.
				break;
			}
		} catch (Exception e) {
			// Wraps both parse errors and the IllegalArgumentException from matchValueType. The
			// message shows the input value, because value is reassigned only after a parse
			// succeeds.
			throw new KDException(BosErrorCode.paramError,
					"SqlParameter init error, columnName:" + name + ", columnType:" + columnType + ", columnValue:"
							+ value + ".",
					e);
		}
		// Stores the value after any conversion done in the switch.
		this.value = value;
	}

	/**
	 * 匹配参数值的类型与其列对应的数据库类型，用于合法性检测
	 * 
	 * @param name
	 *            列名
	 * @param tag
	 *            匹配的数据库列类型
	 * @param value
	 *            要检测的参数值
	 * @param matchClasses
	 *            列对应的JAVA对象类型的Class
	 */
	private static void matchValueType(String name, String tag, Object value, Class<?>... matchClasses) {
		// A null value passes every type check.
		if (value != null) {
			Class<?> cls = value.getClass();
			boolean matched = false;
			for (Class<?> matchCls : matchClasses) {
				// Compares exact classes, so a subclass of an allowed class does not match.
				if (cls == matchCls) {
					matched = true;
					break;
				}
			}
			if (!matched) {
				String tipName = name == null ? "" : name;
				// {0}要求参数类型{1}, 实际传入值：{2} type={3}
				String msg = tipName + Resources.get("bos-dbengine", "SqlParameter_0",
						"要求参数类型%1$s, 实际传入值：%2$s type=%3$s", new Object[] { tag, value, cls });
				throw new IllegalArgumentException(msg);
			}
		}
	}

	/**
	 * 设置参数名
	 * <p>
	 * 
	 * @param name
	 *            参数名
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 设置参数值的类型
	 * <p>
	 * 
	 * @param dbType
	 *            参数值的类型
	 */
	public void setDbType(int dbType) {
		// Changes the type code without checking or converting the current value.
		this.dbType = dbType;
	}

	/**
	 * 设置参数值
	 * <p>
	 * 
	 * @param value
	 *            参数值
	 */
	public void setValue(Object value) {
		// Stores the value as given, with none of the constructor's conversion.
		this.value = value;
	}

	/**
	 * 获取参数名
	 * <p>
	 * 
	 * @return 参数名
	 */
	public String getName() {
		return name;
	}

	/**
	 * 获取参数值的类型
	 * <p>
	 * 
	 * @return 参数值的类型
	 */
	public int getDbType() {
		return dbType;
	}

	/**
	 * 获取参数值
	 * <p>
	 * 
	 * @return 参数值
	 */
	@Override
	public Object getValue() {
		if (value instanceof Boolean) {
			// This mapped value, not the stored Boolean, is what setValue(PreparedStatement,int)
			// binds.
			return ((Boolean) value) ? "1" : "0";
		} else {
			return value;
		}
	}

	@Override
	public String toString() {
		// Uses the raw value, so a Boolean prints as "true" instead of "1".
		return String.valueOf(value);
	}

	@Override
	@SdkInternal
	public void setValue(PreparedStatement ps, int paramIndex) throws SQLException {
		if (XDBConfig.paramUseOpenGaussFiller()) {//按连接的数据库类型选择参数填充器
			DBType type;
			// The statement's connection is cast to DelegateConnection to read its type; other
			// statements take the type from the current thread's connection holder.
			if (ps instanceof DelegateStatement) {
				type = ((DelegateConnection)ps.getConnection()).getDBType();
			}else {
				type = ConnectionProvider.get().getConnectionHolder().getDBType();
			}
			if (type != null) {
				ParameterFillerFactory.get(type).set(ps, getValue(), paramIndex, dbType);			
			}else {
				// Thrown when no database type can be found, naming the statement class.
				throw new KDException(BosErrorCode.parse,"SqlParameter setValue Error , Illegal statement: " + ps.getClass());
			}
		}else {
			// Both paths pass dbType unchanged as the type code.
			ParameterSetter.set(ps, getValue(), paramIndex, dbType);
		}
	}

	private static int getType(Class<?> clsType) {
		// Ignores clsType, so both class-based constructors always end with type_other.
		return type_other;
	}
}
