/*
 * Wraps one pooled XDataSource with its DBConfig and route key, and exposes it through a tracing
 * DataSourceAOP wrapper. It also counts sharers: the count starts at 1, increaseSharingCount adds
 * one, close removes one, and noSharing reports zero or less. The static setupDataSource overloads
 * build DBConfig entries from connection settings and pass them to DBConfig.__replaceDataCenter.
 */
package kd.bos.db.datasource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import kd.bos.db.DBType;
import kd.bos.db.datasource.x.XDataSource;
import kd.bos.ksql.CONSTANT;
import kd.bos.ksql.shell.KDDriverUtil;
import kd.bos.trace.instrument.jdbc.DataSourceAOP;
import kd.bos.xdb.util.DateUtil;

/**
 * DataSourceInfo wrapper for pooled DataSource
 *
 */
public class DataSourceInfo implements AutoCloseable{

    private DataSource dataSource;
    
    private XDataSource xdataSource;

    private String routeKey;

    private DBConfig conf;

    private String createTime;

    static void setupDataSource(String routeKeys, DBType dbType, String ip,
                                       int port, String db,
                                       String user, String pwd,
                                       Properties dataSourceProperties) {
        // Defaults: no tenant or account, load factor 1, writable.
        setupDataSource(null, null, routeKeys, dbType, ip, port, db, user, pwd, dataSourceProperties, 1, false);
    }

    static void setupDataSource(String routeKeys, DBType dbType, String ip,
            int port, String db,
            String user, String pwd,
            Properties dataSourceProperties,
            int loadFactor,
            boolean readOnly) {
        setupDataSource(null, null, routeKeys, dbType, ip, port, db, user, pwd, dataSourceProperties, loadFactor, readOnly);
    }

    static void setupDataSource(String tenantId, String accountId, String routeKeys, DBType dbType, String ip,
            int port, String db,
            String user, String pwd,
                    Properties dataSourceProperties,
            int loadFactor,
            boolean readOnly) {
        // Passes a null schema.
        setupDataSource(tenantId, accountId, routeKeys, dbType, ip, port, db, null, user, pwd, dataSourceProperties, loadFactor, readOnly);
    }

    static void setupDataSource(String tenantId, String accountId, String routeKeys, DBType dbType, String ip,
            int port, String db, String schema,
            String user, String pwd,
            Properties dataSourceProperties,
            int loadFactor,
            boolean readOnly) {
        // Route keys are comma separated; for "Base, FI" two configs are built, for "base" and
        // "fi", with identical connection settings.
        String[] ss = routeKeys.toLowerCase().split(",");
        List<DBConfig> list = new ArrayList<DBConfig>(ss.length);
        for (String routeKey : ss) {
            DBConfig dbConfig = DBConfig.of(tenantId, accountId, routeKey.trim(), dbType, ip, port, db, schema, user, pwd, dataSourceProperties, loadFactor, readOnly);
            list.add(dbConfig);
        }
        // The whole list is handed over in one call.
        DBConfig.__replaceDataCenter(list);
    }

    /**
     * Starts at 1 for the creator; after one share and two closes it reaches 0 and noSharing
     * returns true.
     */
    private AtomicInteger sharingCount = new AtomicInteger(1);

    DataSourceInfo(XDataSource dataSource, DBConfig conf) {
    	this.xdataSource = dataSource;
    	// Its toString appends the pool status so logs show pool state.
    	this.dataSource = new DataSourceAOP(dataSource){
    		
    		@Override
    		public String toString() {
    			return super.toString() + "-" + dataSource.getPoolStatus();
    		}
    		
    	};
        this.conf = conf;
        this.routeKey = conf.getRouteKey();
        // Creation time, kept to the millisecond.
        this.createTime = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format( new Date());
    }

    public DataSource getDataSource() {
        return this.dataSource;
    }
    
    XDataSource getXDataSource() {
    	return this.xdataSource;
    }

    boolean askForSharing(DBConfig conf) {
        return this.conf.canSharing(conf);
    }

    void increaseSharingCount() {
        this.sharingCount.incrementAndGet();
    }

    String getRouteKey() {
        return this.routeKey;
    }

    public DBConfig getDBConfig() {
        return this.conf;
    }

    public Connection getNewConnection() throws SQLException {
        // Opens a connection outside the pool using the pool's URL and credentials; the caller
        // owns it and must close it, and the sharing count is not changed.
        Properties properties = new Properties();
        properties.setProperty("user", xdataSource.getUsername());
        properties.setProperty("password", xdataSource.getPassword());
        return KDDriverUtil.connect(xdataSource.getUrl(), properties);
    }

    protected void setDBConfig(DBConfig conf) {
        this.conf = conf;
        // Outside shard mode the route key set at construction is kept even when the config
        // changes.
        if (CONSTANT.CONNECTION_SHARD) {
            this.routeKey = conf.getRouteKey();
        }
    }

    boolean noSharing() {
        return this.sharingCount.get() <= 0;
    }

    public AtomicInteger getSharingCount() {
        return this.sharingCount;
    }
    
    public String getCreateTime() {
    	return this.createTime;
    }

    @Override
    public void close() throws Exception {
        // Each call lowers the count by one and leaves the underlying pool open.
        this.sharingCount.decrementAndGet();
    }

    @Override
    public String toString() {
        return "dataSource=" + this.dataSource +
                ", sharingCount=" + this.sharingCount.get() +
                ", readOnly=" +  this.conf.isReadOnly() +
                ", loadFactor=" + conf.getLoadFactor() +
                ", jdbcUrl=" + conf.getUrl() +
                ", createTime=" + this.createTime;
    }
}
