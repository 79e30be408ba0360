/*
 * Wraps a Druid pool and configures it from a DBConfig, then starts it in the constructor. The
 * real JDBC driver sits behind CurrentUrlDriver, which reads the volatile url field on every
 * connect, so setUrl redirects the pool's next physical connection without a restart. The
 * no-argument getConnection goes through the GetConnectionHandler, which gets the inner pool and
 * this wrapper and may call setUrl or setDBConfig before retrying. getPoolStatus copies the pool's
 * counters into an XPoolStatus tagged with the current config's sharing id.
 */
package kd.bos.db.datasource.x;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.alibaba.druid.pool.JDBC4ValidConnectionChecker;

import kd.bos.db.datasource.DBConfig;

/**
 * Connection pool of one DBConfig, backed by a Druid pool. Physical connections are opened by the
 * config's driver with the current url, so setUrl takes effect for new connections while the pool
 * runs, as does setPassword. Equality is identity.
 */
public class XDataSource implements DataSource {

    /**
     * Timeout in seconds for the isValid check; a validationQueryTimeout entry in poolProps
     * replaces it.
     */
    private static final int VALIDATION_TIMEOUT_SECONDS = 5;

    private final DruidDataSource pool = new DruidDataSource();

    private final GetConnectionHandler handler;

    /**
     * Volatile so a setUrl on one thread is seen by the pool thread opening the next connection.
     */
    private volatile String url;

    /**
     * getPoolStatus reads the sharing id from whichever config was last set.
     */
    private volatile DBConfig dbConfig;

    /**
     * Pool sizes come from the config; poolProps (Druid keys such as maxActive, initialSize,
     * maxWait, validationQueryTimeout) override them. The initial connections are opened here, so
     * a bad url or password fails at once.
     */
    public XDataSource(DBConfig conf, Properties poolProps, GetConnectionHandler handler) throws Exception {
        this.dbConfig = conf;
        this.url = conf.getUrl();
        this.handler = handler;
        // The driver class named by the config must be loadable here and have a no-argument
        // constructor; otherwise the constructor throws before any pool setup.
        Driver driver = (Driver) Class.forName(conf.getDriver()).newInstance();
        pool.setDriver(new CurrentUrlDriver(driver));
        // The pool still needs a url, but CurrentUrlDriver ignores the one passed to connect and
        // uses the field instead.
        pool.setUrl(url);
        pool.setUsername(conf.getUser());
        pool.setPassword(conf.getPassword());
        Properties connectProps = new Properties();
        // A separate Properties is filled, so later changes to the pool's connect properties do
        // not reach the config's own defaults.
        connectProps.putAll(conf.getDefaultProperties());
        pool.setConnectProperties(connectProps);
        pool.setInitialSize(conf.getPoolInitialSize());
        pool.setMinIdle(conf.getPoolMinIdle());
        pool.setMaxActive(conf.getPoolMaxActive());
        pool.setMaxWait(conf.getPoolMaxWait());
        // Connection.isValid works for every database type behind the driver; it needs a timeout
        pool.setValidConnectionChecker(new JDBC4ValidConnectionChecker());
        pool.setValidationQueryTimeout(VALIDATION_TIMEOUT_SECONDS);
        if (poolProps != null) {
            // Applied after the config's sizes, so for example maxActive=50 in poolProps replaces
            // getPoolMaxActive.
            DruidDataSourceFactory.config(pool, poolProps);
        }
        try {
            pool.init();
        } catch (Exception e) {
            // Closing after a failed init releases whatever connections and threads init had
            // already started; the original exception is then rethrown unchanged.
            pool.close();
            throw e;
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        // The handler decides retries and re-pointing; a handler that only calls ds.getConnection
        // behaves like the bare pool.
        return handler.getConnection(pool, this);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        // Goes straight to the pool with the given credentials, skipping the handler and its
        // retries.
        return pool.getConnection(username, password);
    }

    public XPoolStatus getPoolStatus() {
        XPoolStatus s = new XPoolStatus(dbConfig.getSharingId());
        s.active = pool.getActiveCount();
        // Druid's pooling count is the number of idle connections waiting in the pool.
        s.idle = pool.getPoolingCount();
        s.maxTotal = pool.getMaxActive();
        // Druid keeps no separate idle limit
        s.maxIdle = null;
        s.waitCount = pool.getWaitThreadCount();
        s.createdCount = pool.getCreateCount();
        s.destroyedCount = pool.getDestroyCount();
        s.borrowedCount = pool.getConnectCount();
        s.returnedCount = pool.getCloseCount();
        return s;
    }

    public String getUsername() {
        return pool.getUsername();
    }

    public String getPassword() {
        return pool.getPassword();
    }

    /**
     * Closes the pool and its connections.
     */
    public void close() {
        pool.close();
    }

    public void setPassword(String password) {
        // Only physical connections opened after this call use the new password; connections
        // already pooled keep their sessions.
        pool.setPassword(password);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        // Changes only the url used for new connections; the DBConfig stays as it was unless
        // setDBConfig is also called.
        this.url = url;
    }

    public DBConfig getDBConfig() {
        return dbConfig;
    }

    public void setDBConfig(DBConfig dbConfig) {
        this.dbConfig = dbConfig;
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return pool.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        pool.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        pool.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return pool.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return pool.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // This wrapper answers first, so unwrap(XDataSource.class) returns itself; other types,
        // such as DruidDataSource, are resolved by the pool.
        return iface.isInstance(this) ? iface.cast(this) : pool.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || pool.isWrapperFor(iface);
    }

    /**
     * Hands the pool's connect calls to the real driver with the url current at that moment.
     */
    private final class CurrentUrlDriver implements Driver {

        private final Driver driver;

        CurrentUrlDriver(Driver driver) {
            this.driver = driver;
        }

        @Override
        public Connection connect(String ignored, Properties info) throws SQLException {
            // Each connect reads the url field at that moment, which is how setUrl reaches a
            // running pool.
            return driver.connect(url, info);
        }

        @Override
        public boolean acceptsURL(String ignored) throws SQLException {
            // Acceptance is judged against the current url, not the one the pool passes in.
            return driver.acceptsURL(url);
        }

        @Override
        public DriverPropertyInfo[] getPropertyInfo(String ignored, Properties info) throws SQLException {
            return driver.getPropertyInfo(url, info);
        }

        @Override
        public int getMajorVersion() {
            return driver.getMajorVersion();
        }

        @Override
        public int getMinorVersion() {
            return driver.getMinorVersion();
        }

        @Override
        public boolean jdbcCompliant() {
            return driver.jdbcCompliant();
        }

        @Override
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            return driver.getParentLogger();
        }
    }
}
