package kd.bos.db.extension.impl;

import java.util.List;

import kd.bos.db.datasource.DBConfig;
import kd.bos.db.extension.DBExtensions;

/**
 * The "bos" DBExtensions: the configs of the data center.
 */
public class BosDBExtensions implements DBExtensions {

    @Override
    public List<DBConfig> extendDBConfig(String tenantId, String routeKey, String accountId, boolean useCache) {
        return DBConfig.loadFromDataCenter(tenantId, routeKey, accountId, useCache);
    }
}
