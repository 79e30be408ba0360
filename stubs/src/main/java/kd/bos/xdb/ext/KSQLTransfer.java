// Stand-in for the sharding engine's KSQL translation callback; the project implements it.
package kd.bos.xdb.ext;

import kd.bos.xdb.datasource.DBType;

public interface KSQLTransfer {

    String trans(String kSql, DBType dbType);
}
