package kd.bos.db.stat;

import java.util.ArrayList;
import java.util.List;

/**
 * 线程级的SQL收集：收集开启时，线程取连接执行的每条SQL都记入列表。
 */
public final class DBStat {

    private static final ThreadLocal<DBStat> current = new ThreadLocal<>();

    private final List<String> sqlList = new ArrayList<>();

    /**
     * The collector of the current thread, or null when none collects.
     */
    public static DBStat get() {
        return current.get();
    }

    public List<String> getSQLList() {
        return sqlList;
    }
}
