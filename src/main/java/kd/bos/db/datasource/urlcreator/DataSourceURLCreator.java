/*
 * Declares how a database type derives a sharding id from a config and a JDBC connection URL from
 * an instance.
 */
package kd.bos.db.datasource.urlcreator;

import kd.bos.db.datasource.DBConfig;
import kd.bos.dc.api.model.DBInstance;

public interface DataSourceURLCreator {

    String createShardingId(DBConfig dbConfig);
    
    String createConnectionURL(DBInstance db);
    
}
