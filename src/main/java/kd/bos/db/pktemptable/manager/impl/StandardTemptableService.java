/*
 * Builds Temptable instances for the xdb manager by creating a PK temp table of the requested type
 * on the given route and wrapping it in StandardTemptable.
 */
package kd.bos.db.pktemptable.manager.impl;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.db.pktemptable.PKTempTableHint;
import kd.bos.db.pktemptable.PKTempTableHints;
import kd.bos.db.pktemptable.PKTempTables;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.xdb.temptable.facade.TemptableType;
import kd.bos.xdb.temptable.manager.Temptable;
import kd.bos.xdb.temptable.manager.TemptableService;

public class StandardTemptableService implements TemptableService {

    static final StandardTemptableService INSTANCE = new StandardTemptableService();

    @Override
    public Temptable create(String routeKey, TemptableType type, int maxLength) {
        PKTempTableHint hint = null;
        // A sizing hint is made only for BIG_STRING tables whose maxLength exceeds the configured
        // big-string length; with a configured length of 2000, maxLength 4000 gets a hint and 1000
        // does not.
        if (type == TemptableType.BIG_STRING && maxLength > PKTempTableConfig.getBigStringLength()) {
             hint = PKTempTableHints.newHint(maxLength);
        }
        // try-with-resources accepts a null hint, so any hint stays open only while the table is
        // created and is closed on every exit, including the unsupported-type throw.
        try (PKTempTableHint hintToClose = hint) {
            PKTempTable inner;
            switch (type) {
                case BIG_STRING:
                    inner = PKTempTables.createPKBigString(DBRoute.of(routeKey));
                    break;
                case PK_STRING:
                    inner = PKTempTables.createPKString(DBRoute.of(routeKey));
                    break;
                case PK_LONG:
                    inner = PKTempTables.createPKLong(DBRoute.of(routeKey));
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported temp table type: " + type);
            }
            return new StandardTemptable(inner);
        }
    }
}
