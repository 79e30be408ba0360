/*
 * Translates KSQL text into the SQL dialect of a target database. It maps the xdb DBType enum onto
 * the local DBType's numeric value and passes that value to TransUtil.translate.
 */
package kd.bos.db;

import kd.bos.bundle.Resources;
import kd.bos.ksql.TransUtil;
import kd.bos.xdb.ext.KSQLTransfer;

public final class KSqlTransferImpl implements KSQLTransfer {

    /**
     * The constructor is private, so this shared instance is the only one and holds no state.
     */
    public static final KSqlTransferImpl instance = new KSqlTransferImpl();

    private KSqlTransferImpl(){
        // nothing
    }

    @Override
    public String trans(String kSql, kd.bos.xdb.datasource.DBType dbType) {
        int dbTypeValue;
        // Each xdb database type maps one-to-one to a local DBType value. A type added to the enum
        // must also be added here, or it reaches the default branch.
        switch (dbType) {
            case mysql:
                dbTypeValue = DBType.MySQL.getValue();
                break;
            case oracle:
                dbTypeValue = DBType.Oracle.getValue();
                break;
            case dm:
                dbTypeValue = DBType.DM.getValue();
                break;
            case postgresql:
                dbTypeValue = DBType.PostgreSQL.getValue();
                break;
            case gs:
                dbTypeValue = DBType.GS.getValue();
                break;
            case gs100:
                dbTypeValue = DBType.GS100.getValue();
                break;
            case gaussdb:
                dbTypeValue = DBType.GaussDB.getValue();
                break;
            case kingbase:
                dbTypeValue = DBType.KingBase.getValue();
                break;
            case vastbase:
                dbTypeValue = DBType.Vastbase.getValue();
                break;
            case gbase:
                dbTypeValue = DBType.Gbase.getValue();
                break;
            case gauss200:
                dbTypeValue = DBType.Gauss200.getValue();
                break;
            case tdsql:
                dbTypeValue = DBType.TDSQL.getValue();
                break;
            case tidb:
                dbTypeValue = DBType.TiDB.getValue();
                break;
            case yasdb:
                dbTypeValue = DBType.YasDB.getValue();
                break;
            case oceanbase_oracle:
                dbTypeValue = DBType.OceanBase_Oracle.getValue();
                break;
            case sqlserver:
                dbTypeValue = DBType.SQLServer.getValue();
                break;
            case greenplum:
                dbTypeValue = DBType.Greenplum.getValue();
                break;
            case hana:
                dbTypeValue = DBType.HANA.getValue();
                break;
            default:
                // Any type not listed, including a newly added one, fails with a localized message
                // that names the type, before translation is tried.
                throw new UnsupportedOperationException(Resources.get("bos-dbengine", "KSqlTransferImpl_0", "不支持的数据库类型: ") + dbType);
        }

        try {
            // Any translation failure is rethrown unchecked, with the target type and the full
            // KSQL text in the message and the original exception as its cause.
            return TransUtil.translate(kSql, dbTypeValue);
        }
        catch (Exception e) {
            throw new RuntimeException(Resources.get("bos-dbengine", "KSqlTransferImpl_1", "KSQL翻译错误(targetDBType=") + dbType + "): " + kSql, e);
        }
    }

}
