// Stand-in for the sharding engine's id source type; the project registers an implementation.
package kd.bos.xdb.id;

import java.util.Date;

public interface IDGenner {

    long id();

    Date getCreateTime(long id);

    Date getCreateTime(String id);

    String stringId36();

    String stringId39();
}
