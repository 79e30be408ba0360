package kd.bos.db.datasource;

import java.util.Properties;

import kd.bos.db.datasource.x.XDataSource;

/**
 * Builds and starts the pool of one DBConfig. DRUID is the only pool type.
 */
final class DataSourceInfoCreator {

    private DataSourceInfoCreator() {
    }

    static DataSourceInfo createDataSource(DBConfig conf, Properties defaultProps, DataSourceType type) throws Exception {
        XDataSource xds = new XDataSource(conf, defaultProps, new RetryGetConnectionHandler());
        return new DataSourceInfo(xds, conf);
    }
}
