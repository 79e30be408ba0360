/*
 * Loading this class registers the shared StandardTemptableService instance with TemptableManager
 * once.
 */
package kd.bos.db.pktemptable.manager.impl;

import kd.bos.xdb.temptable.manager.TemptableManager;

public class StandardTemptableManager {

    static {
        TemptableManager.register(StandardTemptableService.INSTANCE);
    }

}
