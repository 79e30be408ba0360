package kd.bos.db.datasource;

/**
 * Pool implementation behind XDataSource, chosen by config key DataSourceFactory.datasource_type.
 */
public enum DataSourceType {
    DRUID
}
