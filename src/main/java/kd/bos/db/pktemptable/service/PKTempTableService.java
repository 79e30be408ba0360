package kd.bos.db.pktemptable.service;

/**
 * Hands out temp tables of one physical database.
 */
public abstract class PKTempTableService {

    public abstract AbstractPKTempTable createPKLong(boolean reuseInTx);

    public abstract AbstractPKTempTable createPKString(boolean reuseInTx);

    public abstract AbstractPKTempTable createPKBigString(boolean reuseInTx);
}
