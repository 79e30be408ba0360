// Stand-in for the statement type of the TiDB driver no registry serves: an unwrap target only.
package com.kingdee.tidb.mysql.jdbc;

import java.io.InputStream;

public interface Statement extends java.sql.Statement {

    void setLocalInfileInputStream(InputStream stream);
}
