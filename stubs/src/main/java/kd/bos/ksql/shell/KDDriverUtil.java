// Stand-in for the KSQL driver helper: a direct, non-pooled connection from a jdbc:ksql URL.
package kd.bos.ksql.shell;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public final class KDDriverUtil {

    private static final Driver DRIVER = new Driver();

    private KDDriverUtil() {
    }

    public static Connection connect(String url, Properties info) throws SQLException {
        Connection con = DRIVER.connect(url, info);
        if (con == null) {
            throw new SQLException("Not a KSQL URL: " + url);
        }
        return con;
    }
}
