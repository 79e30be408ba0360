// Stand-in for the sharding engine's facade resolver: binds the facades a SQL names and puts in real table names.
package kd.bos.xdb.temptable.manager;

import kd.bos.xdb.temptable.facade.TemptableFacade;
import kd.bos.xdb.temptable.facade.TemptableFacadeContext;

public class TemptableFacadeResolver {

    private final TemptableFacadeContext context;
    private final TemptableService service;

    public TemptableFacadeResolver(TemptableFacadeContext context, TemptableService service) {
        this.context = context;
        this.service = service;
    }

    public String resolve(String routeKey, String sql) {
        for (TemptableFacade f : context.getTableList()) {
            if (sql.contains(f.getName())) {
                sql = sql.replace(f.getName(), f.bind(routeKey, service).getName());
            }
        }
        return sql;
    }
}
