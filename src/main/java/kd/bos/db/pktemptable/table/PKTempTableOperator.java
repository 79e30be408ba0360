package kd.bos.db.pktemptable.table;

import java.util.Collection;
import java.util.Set;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.service.InnerPKTempTable;

/**
 * The SQL work on temp tables of one database type. Tables have the columns FID, FPKID (only when
 * created with a primary key) and FVERSION. Implementations are shared and hold no per-call state.
 */
public interface PKTempTableOperator {

    void create(DBRoute route, InnerPKTempTable table);

    void drop(DBRoute route, InnerPKTempTable table);

    void drop(DBRoute route, String tableName);

    void truncate(DBRoute route, InnerPKTempTable table);

    void insert(DBRoute route, InnerPKTempTable table, Collection<?> noNullValueSet, int version);

    int delete(DBRoute route, InnerPKTempTable table, Set<Integer> versions);

    boolean exist(DBRoute route, String tableName);

    boolean validTable(DBRoute route, String tableName);
}
