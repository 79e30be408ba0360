/*
 * Builds primary-key temporary tables with long, string or big-string keys for a database route,
 * choosing between two implementations on each call. A global switch read from the pktemptable
 * config decides the path. When it is on, PKTempTables builds the table and an adapter wraps it.
 * When it is off, a pooled or unpooled table object is built inside a trace span, as the no-pool
 * setting directs. The switch is read again on every call, so a changed setting applies to the
 * next table created.
 */
package kd.bos.db.temptable.pk.table;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTables;
import kd.bos.db.pktemptable.adapter.PKTempTableAdapter;
import kd.bos.db.temptable.pk.PKTempTable;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * pk类型数据库临时表工厂
 */
public final class PKTempTableFactory {

    /**
     * 新建PKLong类型数据库临时表
     */
    public static PKTempTable createPKLong(DBRoute route) {
        return isNewVersion() ? createNewVersionPKTempTable(route, PKTempTableType.PK_LONG)
                : createOldVersionPKTempTable(route, PKTempTableType.PK_LONG);
    }

    /**
     * 新建PKString类型数据库临时表
     */
    public static PKTempTable createPKString(DBRoute route) {
        return isNewVersion() ? createNewVersionPKTempTable(route, PKTempTableType.PK_STRING)
                : createOldVersionPKTempTable(route, PKTempTableType.PK_STRING);
    }

    /**
     * 新建PKBigString类型数据库临时表
     */
    public static PKTempTable createPKBigString(DBRoute route) {
        return isNewVersion() ? createNewVersionPKTempTable(route, PKTempTableType.PK_BIGSTRING)
                : createOldVersionPKTempTable(route, PKTempTableType.PK_BIGSTRING);
    }

    /**
     * 创建 PKTempTableAdapter
     */
    private static PKTempTable createNewVersionPKTempTable(DBRoute route, PKTempTableType type) {
        // With the new version on, all three public factories route here, so each table returned
        // is a PKTempTableAdapter wrapping a table built by PKTempTables; the type only picks which
        // builder runs. A null type throws NullPointerException at the switch.
        switch (type) {
            case PK_LONG:
                return new PKTempTableAdapter(PKTempTables.createPKLong(route));
            case PK_STRING:
                return new PKTempTableAdapter(PKTempTables.createPKString(route));
            case PK_BIGSTRING:
                return new PKTempTableAdapter(PKTempTables.createPKBigString(route));
            default:
                throw new UnsupportedOperationException("Unknown PKTempTableType: " + type.name());
        }
    }

    /**
     * 创建 PKTempTable 旧版实现
     */
    private static PKTempTable createOldVersionPKTempTable(DBRoute route, PKTempTableType type) {
        // Try-with-resources closes the span as soon as the constructor returns or throws, so the
        // span measures only how long the table takes to build.
        try (TraceSpan ts = Tracer.create("temptable.get", "temptable.get")) {
            // The no-pool flag comes from the imported config class, so it is checked only on this
            // path.
            return PKTempTableConfig.isNoPool() ? new PKTempTableUnPoolObject(route, type)
                    : new PKTempTablePoolObject(route, type);
        }
    }

    /**
     * This flag comes from a different PKTempTableConfig than the imported one, so the two
     * settings are separate.
     */
    private static boolean isNewVersion() {
        return kd.bos.db.pktemptable.config.PKTempTableConfig.isNewVersion();
    }
}
