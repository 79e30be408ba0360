/*
 * Callback run when one entity's archive index configs need reloading.
 */
package kd.bos.db.archive.configchanged;

@FunctionalInterface
public interface DBArchiveIndexConfigListener {

    void onReceiveReloadArchiveIndexConfig(DBArchiveConfigInfo configInfo) throws Exception;
}
