/*
 * Decides whether table variables may be used for a database type, with one overload of each check
 * for each of the two DBType enums. Oracle and DM depend on their own PKTempTableConfig switches.
 * PostgreSQL and SQL Server depend on the JVM system property db.table.variable.enable.
 * enableStringMaxSize separately limits string variable length through another system property.
 */
package kd.bos.db.pktemptable.utils;

import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.xdb.datasource.DBType;

/**
 * 表变量工具类
 */
public class TableVariableUtil {

    private TableVariableUtil() {
    }

    /**
     * 是否是DM数据库且启用了表变量
     *
     * @param dbType 数据库类型
     * @return 是否为启用表变量的DM数据库
     */
    public static boolean isDMDbType(DBType dbType) {
        // Unlike the kd.bos.db overload below, this one also requires the DM table-variable switch
        // to be on.
        return dbType == DBType.dm && PKTempTableConfig.isDmEnableTableVariable();
    }

    /**
     * Checks the type only and reads no configuration.
     */
    public static boolean isDMDbType(kd.bos.db.DBType dbType) {
        return dbType == kd.bos.db.DBType.DM;
    }

    /**
     * 是否可以允许使用表变量
     *
     * @param dbType 数据库类型
     * @return 是否允许使用表变量
     */
    public static boolean allowUseTableVariable(DBType dbType) {
        if ((dbType == DBType.oracle && PKTempTableConfig.isOracleEnableTableVariable())
                || (dbType == DBType.dm && PKTempTableConfig.isDmEnableTableVariable())) {
            return true;
        }
        // Other types, and Oracle or DM with their switch off, fall through to the system-property
        // check, which then returns false for them.
        return allowSetTableVariableParams(dbType);
    }

    /**
     * 是否可以设置表变量参数
     *
     * @param dbType 数据库类型
     * @return 是否允许设置表变量
     */
    public static boolean allowSetTableVariableParams(DBType dbType) {
        // Boolean.parseBoolean is true only for the text true in any letter case, so a missing or
        // different value disables table variables.
        boolean enable = Boolean.parseBoolean(System.getProperty("db.table.variable.enable", "false"));
        if (!enable) {
            return false;
        }
        // Once the property is on, only PostgreSQL and SQL Server pass.
        if (dbType != DBType.postgresql && dbType != DBType.sqlserver) {
            return false;
        }
        return true;
    }

    /**
     * 判断字符串变量长度是否小于允许的最大长度
     * @param size  字符串变量长度
     * @return boolean 是否小于最大长度
     */
    public static boolean enableStringMaxSize(long size){
        // Integer.getInteger uses 50000 when the property is missing or not an integer. The
        // comparison is strict, so with the default 49999 passes and 50000 fails.
        int limitSize = Integer.getInteger("db.table.variable.string.maxsize", 50000);
        return size < limitSize;
    }

    /**
     * 是否可以允许使用表变量
     *
     * @param dbType 数据库类型
     * @return 是否允许使用表变量
     */
    public static boolean allowUseTableVariable(kd.bos.db.DBType dbType) {
        // Applies the same rules as the xdb overload, but over kd.bos.db.DBType constants.
        if ((dbType == kd.bos.db.DBType.Oracle && PKTempTableConfig.isOracleEnableTableVariable())
                || (dbType == kd.bos.db.DBType.DM && PKTempTableConfig.isDmEnableTableVariable())) {
            return true;
        }
        return allowSetTableVariableParams(dbType);
    }

    /**
     * 是否可以设置表变量参数
     *
     * @param dbType 数据库类型
     * @return 是否允许设置表变量
     */
    public static boolean allowSetTableVariableParams(kd.bos.db.DBType dbType) {
        boolean enable = Boolean.parseBoolean(System.getProperty("db.table.variable.enable", "false"));
        if (!enable) {
            return false;
        }
        if (dbType != kd.bos.db.DBType.PostgreSQL && dbType != kd.bos.db.DBType.SQLServer) {
            return false;
        }
        return true;
    }


}
