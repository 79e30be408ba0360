package kd.bos.db.extension;

import java.util.List;

import kd.bos.db.datasource.DBConfig;

/**
 * Source of the DBConfigs of a route, looked up by type name through the extension factory; the
 * "bos" type reads the data center.
 */
public interface DBExtensions {

    List<DBConfig> extendDBConfig(String tenantId, String routeKey, String accountId, boolean useCache);
}
