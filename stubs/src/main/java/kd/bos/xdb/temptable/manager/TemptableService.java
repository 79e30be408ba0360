// Stand-in for the sharding engine's temp-table factory; the project implements and registers it.
package kd.bos.xdb.temptable.manager;

import kd.bos.xdb.temptable.facade.TemptableType;

public interface TemptableService {

    Temptable create(String routeKey, TemptableType type, int maxLength);
}
