/*
 * Starts two daemon threads for the database-registry scheme when the class is first loaded: one
 * runs the periodic heartbeat and the other runs the registry clear service. Neither starts when
 * the configuration reports the new version.
 */
package kd.bos.db.temptable.pk.cleaner;

import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.thread.ThreadLifeCycleManager;

public final class PKTempTableClearService {

    // 类加载时启动
    static {
        // Runs start once per class load, so the first reference to this class launches the
        // threads.
        start();
    }

    public static void start() {
        // 非新版本时，启动DB注册表的心跳和清理线程
        if (!PKTempTableConfig.isNewVersion()) {
            startDBRegistryTableClearService();
        }
    }

    static void startDBRegistryTableClearService() {
        PKTempTableDBRegistryHeartbeatService hbs = new PKTempTableDBRegistryHeartbeatService();
        Runnable hbsRunner = ThreadLifeCycleManager.wrapRunnable(hbs);

        Thread hbsThread = new Thread(hbsRunner, PKTempTableDBRegistryHeartbeatService.class.getSimpleName());
        hbsThread.setDaemon(true);
        hbsThread.start();

        PKTempTableDBRegistryClearService cs = new PKTempTableDBRegistryClearService();
        Runnable csRunner = ThreadLifeCycleManager.wrapRunnable(cs);

        Thread csThread = new Thread(csRunner, PKTempTableDBRegistryClearService.class.getSimpleName());
        csThread.setDaemon(true);
        csThread.start();
    }

}
