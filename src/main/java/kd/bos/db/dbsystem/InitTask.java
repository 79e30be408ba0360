package kd.bos.db.dbsystem;

/**
 * A one-time initialisation step per account, run by DBSystem.ensureInited.
 */
public interface InitTask {

    void init(String accountId) throws Exception;
}
