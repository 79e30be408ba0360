package kd.bos.db.pktemptable.service;

/**
 * A background service of the temp tables; start may be called many times and starts it once.
 */
public interface PKTempTableDaemonService {

    void start();
}
