// Stand-in for the sharding engine's self-binding parameter type; the project's SqlParameter implements it.
package kd.bos.xdb.ext;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface SelfSetParameter extends Serializable {

    Object getValue();

    void setValue(PreparedStatement ps, int paramIndex) throws SQLException;
}
