// Stand-in for the KSQL JDBC driver: opens the real driver named in a jdbc:ksql URL and wraps its connection.
package kd.bos.ksql.shell;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * URL form: {@code jdbc:ksql:<realDriverClass>:dbtype=<type>:<real jdbc url>}.
 */
public class Driver implements java.sql.Driver {

    private static final String PREFIX = "jdbc:ksql:";
    private static final String DBTYPE = "dbtype=";
    /** URL dbtype token to kd.bos.db.DBType value. */
    private static final Map<String, Integer> DB_TYPES = new HashMap<>();
    private static final Map<String, java.sql.Driver> DRIVERS = new ConcurrentHashMap<>();

    static {
        String[] names = {"oracle10", "sqlserver", "postgresql", "mysql", "dm", "gs", "gs100", "gaussdb", "kingbase",
                "vastbase", "tdsql", "gbase", "tidb", "yasdb", "oceanbase_oracle", "hana", "gauss200", "greenplum",
                "clickhouse"};
        int[] values = {2, 3, 5, 6, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 101, 103, 104, 105};
        for (int i = 0; i < names.length; i++) {
            DB_TYPES.put(names[i], values[i]);
        }
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String rest = url.substring(PREFIX.length());
        int driverEnd = rest.indexOf(':');
        int typeEnd = driverEnd < 0 ? -1 : rest.indexOf(':', driverEnd + 1);
        if (typeEnd < 0 || !rest.startsWith(DBTYPE, driverEnd + 1)) {
            throw new SQLException("Malformed KSQL URL, expected jdbc:ksql:<driver>:dbtype=<type>:<url>: " + url);
        }
        String driverClass = rest.substring(0, driverEnd);
        String dbTypeName = rest.substring(driverEnd + 1 + DBTYPE.length(), typeEnd);
        String realUrl = rest.substring(typeEnd + 1);
        Integer dbType = DB_TYPES.get(dbTypeName.toLowerCase());
        if (dbType == null) {
            throw new SQLException("Unknown dbtype in KSQL URL: " + dbTypeName);
        }
        Connection con = realDriver(driverClass).connect(realUrl, info);
        if (con == null) {
            throw new SQLException("Driver " + driverClass + " does not accept the URL " + realUrl);
        }
        boolean mysql = "mysql".equalsIgnoreCase(dbTypeName) || "tdsql".equalsIgnoreCase(dbTypeName)
                || "tidb".equalsIgnoreCase(dbTypeName);
        return KSQLConnection.wrap(con, dbType, mysql);
    }

    private static java.sql.Driver realDriver(String className) throws SQLException {
        java.sql.Driver driver = DRIVERS.get(className);
        if (driver == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            try {
                Class<?> cls = Class.forName(className, true, loader != null ? loader : Driver.class.getClassLoader());
                driver = (java.sql.Driver) cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new SQLException("Cannot load JDBC driver " + className + ": " + e, e);
            }
            DRIVERS.put(className, driver);
        }
        return driver;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
}
