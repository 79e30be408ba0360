/*
 * Sends and receives requests to reload one entity's archive configuration through a watched value
 * handled by ZKWatchValueNotifier. fireReloadArchiveConfig turns the entity name into a value with
 * DBArchiveConfigListener.currentKey and hands it to fireLimit under
 * ARCHIVE_ENTITY_CONFIG_WATCHER. Each listener added with registerReloadArchiveConfigListener
 * turns the new value back into a DBArchiveConfigInfo with fromKey and passes it to its
 * DBArchiveConfigListener. Both sides must use the same watcher key and the same encoding.
 */
package kd.bos.db.archive.configchanged;

import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.xdb.exception.ExceptionUtil;

/**
 * 维护数据归档配置变更通知<br>
 */
public class DBArchiveConfigNotifier extends ZKWatchValueNotifier {

    /**
     * zk中的目录，用以保存监控模式节点的数据
     */
    private static final String ARCHIVE_ENTITY_CONFIG_WATCHER = "archive.entity.config.watcher";
    /**
     * 防短时间内多次触发的加锁key
     */
    private static final String FIRE_RELOAD_ARCHIVE_ENTITY_CONFIG_LOCK_KEY = "/archive/fire_reload_entity_config";

    public static void registerReloadArchiveConfigListener(final DBArchiveConfigListener configListener) {
        ConfigurationChangeListener listener = new ConfigurationChangeListener() {
            
            @Override
            public void onChange(Object key, Object newValue) {
                try {
                    DBArchiveConfigInfo configInfo = DBArchiveConfigListener.fromKey((String) newValue);
                    configListener.onReceiveReloadArchiveConfig(configInfo);
                } catch (Throwable e) {
                    // Any failure, checked or unchecked, from decoding or from the callback is
                    // wrapped by ExceptionUtil and rethrown out of onChange.
                    throw ExceptionUtil.wrap(e);
                }
            }
        };
        observeChange(ARCHIVE_ENTITY_CONFIG_WATCHER, listener);
    }

    public static void fireReloadArchiveConfig(String entityName) {
        String value = DBArchiveConfigListener.currentKey(entityName);
        log.info("fireReloadArchiveConfig " + entityName + " " + value);
        fireLimit(FIRE_RELOAD_ARCHIVE_ENTITY_CONFIG_LOCK_KEY, ARCHIVE_ENTITY_CONFIG_WATCHER, value);
    }

}
