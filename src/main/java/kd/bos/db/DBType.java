/*
 * Lists the database kinds recognized, each carrying a fixed integer code returned by getValue;
 * the codes have gaps, so they differ from ordinal positions.
 */
package kd.bos.db;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum DBType
{
  Oracle(2),

  SQLServer(3),

  PostgreSQL(5),

  MySQL(6),

  DM(11),

  @SdkInternal
  GS(12),

  @SdkInternal
  GS100(13),

  GaussDB(14),

  KingBase(15),

  Vastbase(16),

  TDSQL(17),

  Gbase(18),

  TiDB(19),

  YasDB(20),

  OceanBase_Oracle(21),

  HANA(101),

  Gauss200(103),

  Greenplum(104),

  ClickHouse(105);

  private int v;

  private DBType(int v) { this.v = v; }

  public int getValue()
  {
    return this.v;
  }
}
