// Stand-in for the statement type of the TDSQL driver no registry serves: an unwrap target only.
package com.tencentcloud.tdsql.mysql.cj.jdbc;

import java.io.InputStream;

public interface JdbcStatement extends java.sql.Statement {

    void setLocalInfileInputStream(InputStream stream);
}
