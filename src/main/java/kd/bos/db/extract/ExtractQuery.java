/*
 * Exposes one executable query as its route, dialect SQL and bound parameters.
 */
package kd.bos.db.extract;

import kd.bos.db.DBRoute;

/**
 * 从一个逻辑查询拆出的一条可执行查询（路由、方言SQL、参数）。
 */
public interface ExtractQuery {

    DBRoute getDBRoute();

    String getSql();

    Object[] getParams();
}
