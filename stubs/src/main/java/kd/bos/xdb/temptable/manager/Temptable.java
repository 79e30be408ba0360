// Stand-in for the sharding engine's route-bound temp table; the project implements it.
package kd.bos.xdb.temptable.manager;

import java.util.Collection;

public interface Temptable {

    String getName();

    void insert(Collection<Object> data);

    void close();
}
