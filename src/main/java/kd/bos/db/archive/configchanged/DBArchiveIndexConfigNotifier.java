/*
 * Sends and receives requests to reload one entity's archive index configuration through a watched
 * value handled by ZKWatchValueNotifier. fireReloadArchiveIndexConfig encodes the entity name with
 * DBArchiveConfigListener.currentKey and hands it to fireLimit under ARCHIVE_INDEX_CONFIG_WATCHER.
 * Listeners added with registerReloadArchiveIndexConfigListener decode each new value and forward
 * it to onReceiveReloadArchiveIndexConfig.
 */
package kd.bos.db.archive.configchanged;

import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.xdb.exception.ExceptionUtil;

public class DBArchiveIndexConfigNotifier extends ZKWatchValueNotifier {

    /**
     * zk中的目录，用以保存监控模式节点的数据
     */
    private static final String ARCHIVE_INDEX_CONFIG_WATCHER = "archive.index.config.watcher";
    /**
     * 防短时间内多次触发的加锁key
     */
    private static final String FIRE_RELOAD_ARCHIVE_INDEX_CONFIG_LOCK_KEY = "/archive/fire_reload_index_config";

    public static void registerReloadArchiveIndexConfigListener(final DBArchiveIndexConfigListener configListener) {
        ConfigurationChangeListener listener = new ConfigurationChangeListener() {

            @Override
            public void onChange(Object key, Object newValue) {
                try {
                    // The decoder is DBArchiveConfigListener.fromKey, the same one the entity
                    // notifier uses, so any value written through currentKey decodes back here.
                    DBArchiveConfigInfo configInfo = DBArchiveConfigListener.fromKey((String) newValue);
                    configListener.onReceiveReloadArchiveIndexConfig(configInfo);
                } catch (Throwable e) {
                    throw ExceptionUtil.wrap(e);
                }
            }
        };
        observeChange(ARCHIVE_INDEX_CONFIG_WATCHER, listener);
    }

    public static void fireReloadArchiveIndexConfig(String entityName) {
        String value = DBArchiveConfigListener.currentKey(entityName);
        log.info("fireReloadArchiveIndexConfig " + entityName + " " + value);
        fireLimit(FIRE_RELOAD_ARCHIVE_INDEX_CONFIG_LOCK_KEY, ARCHIVE_INDEX_CONFIG_WATCHER, value);
    }

}
