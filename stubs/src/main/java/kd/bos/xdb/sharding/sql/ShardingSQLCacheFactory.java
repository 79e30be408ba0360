// Stand-in for the sharding engine's SQL-cache factory type; the project implements it.
package kd.bos.xdb.sharding.sql;

public interface ShardingSQLCacheFactory {

    ShardingSQLCache getShardingSQLCache();
}
