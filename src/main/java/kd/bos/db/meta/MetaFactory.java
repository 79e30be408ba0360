/*
 * Returns the shared metadata reader for a database type, so callers never build readers
 * themselves. Some types share a reader: OceanBase_Oracle uses the Oracle one, TDSQL and TiDB use
 * the MySQL one, and Vastbase, Greenplum and Gbase use the PostgreSQL one. Each returned value is
 * a static instance, so every caller gets the same object for a given type.
 */
package kd.bos.db.meta;

import kd.bos.db.DBType;
import kd.bos.db.meta.impl.DMMetaImpl;
import kd.bos.db.meta.impl.GS100MetaImpl;
import kd.bos.db.meta.impl.GSMetaImpl;
import kd.bos.db.meta.impl.KingBaseMetaImpl;
import kd.bos.db.meta.impl.MysqlMetaImpl;
import kd.bos.db.meta.impl.OpenGaussMetaImpl;
import kd.bos.db.meta.impl.OracleMetaImpl;
import kd.bos.db.meta.impl.PostgreSqlMetaImpl;
import kd.bos.db.meta.impl.SqlServerMetaImpl;
import kd.bos.db.meta.impl.YasDBMetaImpl;

public class MetaFactory {

    public static IMeta getMeta(DBType dbType) {
        switch (dbType) {
            case DM:
                return DMMetaImpl.instance;
            case Oracle:
            case OceanBase_Oracle:
                return OracleMetaImpl.instance;
            case MySQL:
            case TDSQL:
            case TiDB:
                return MysqlMetaImpl.instance;
            case PostgreSQL:
            case Vastbase:
            case Greenplum:
            case Gbase:
                return PostgreSqlMetaImpl.instance;
            // GaussDB is sent to the OpenGauss reader, not the PostgreSQL one.
            case GaussDB:
                return OpenGaussMetaImpl.instance;
            case KingBase:
                return KingBaseMetaImpl.instance;
            case GS:
                return GSMetaImpl.instance;
            case GS100:
                return GS100MetaImpl.instance;
            case SQLServer:
                return SqlServerMetaImpl.instance;
            case YasDB:
                return YasDBMetaImpl.instance;
            default:
                // Any type without a case fails here and the message names the type; a null dbType
                // throws NullPointerException at the switch instead.
                throw new UnsupportedOperationException(String.format("Unsupported dbType of %s.", dbType.name()));
        }
    }
}
