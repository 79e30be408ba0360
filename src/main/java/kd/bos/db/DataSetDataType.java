/*
 * Maps the Java class of a value to an algo DataType. It first tries an exact table lookup, then
 * Blob or Clob assignability, then the superclass chain, and falls back to StringType. The table
 * is filled once in the static block after AlgoSystemInit.init().
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.util.AlgoSystemInit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DataSetDataType {
	/**
	 * Keyed by exact class; written only by the static block and read by getDataType.
	 */
	private static Map<Class<?>, DataType> baseDataTypeMap;
	private static final Log log = LogFactory.getLog("DB");
	
	static {
		AlgoSystemInit.init();
		baseDataTypeMap = new HashMap<Class<?>, DataType>();
		//int,boolean,byte[]要严格匹配，其它类型可以向前匹配
		try {
			baseDataTypeMap.put(int.class, DataType.IntegerType);
			baseDataTypeMap.put(Integer.class, DataType.IntegerType);
			baseDataTypeMap.put(Clob.class, DataType.StringType);
			baseDataTypeMap.put(Blob.class, DataType.AnyType);
			baseDataTypeMap.put(long.class, DataType.LongType);
			baseDataTypeMap.put(Long.class, DataType.LongType);
			baseDataTypeMap.put(byte[].class, DataType.AnyType);				
			baseDataTypeMap.put(boolean.class, DataType.BooleanType);
			baseDataTypeMap.put(Boolean.class, DataType.BooleanType);
			baseDataTypeMap.put(String.class, DataType.StringType);
			baseDataTypeMap.put(int.class, DataType.IntegerType);
			baseDataTypeMap.put(Integer.class, DataType.IntegerType);
			baseDataTypeMap.put(long.class, DataType.LongType);
			baseDataTypeMap.put(Long.class, DataType.LongType);
			baseDataTypeMap.put(double.class, DataType.DoubleType);
			baseDataTypeMap.put(Double.class, DataType.DoubleType);
			baseDataTypeMap.put(BigDecimal.class, DataType.BigDecimalType);
			//BigInteger是Number的子类
			baseDataTypeMap.put(BigInteger.class, DataType.BigDecimalType);
			// Catches Number subclasses not listed: Short misses the table, its superclass Number
			// hits, giving BigDecimalType.
			baseDataTypeMap.put(Number.class, DataType.BigDecimalType);
			baseDataTypeMap.put(Date.class, DataType.TimestampType);
			baseDataTypeMap.put(java.sql.Date.class, DataType.TimestampType);
			baseDataTypeMap.put(Timestamp.class, DataType.TimestampType);
		} catch(Exception ex) {
			throw ex;
		}
		
	}

	public static DataType getDataType(Class<?> cls) {
		while(true) {
			DataType dt = baseDataTypeMap.get(cls);
			if (dt != null) return dt;
			// Blob and Clob are interfaces, which the superclass walk never reaches, so driver
			// classes implementing them are caught here, e.g. a vendor Clob class gives
			// StringType.
			if (Blob.class.isAssignableFrom(cls)) return DataType.AnyType;
			if (Clob.class.isAssignableFrom(cls)) return DataType.StringType;
			cls = cls.getSuperclass();
			if (cls==null) break;
		}
		// Reached when the walk runs past Object, e.g. Character goes to Object, whose superclass
		// is null, and ends as StringType.
		return DataType.StringType;
	}
	
}
