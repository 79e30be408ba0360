package kd.bos.db.temptable.pk;

/**
 * The older name of {@link kd.bos.db.pktemptable.PKTempTable}, kept for the callers of
 * PKTempTableFactory.
 */
public interface PKTempTable extends kd.bos.db.pktemptable.PKTempTable {
}
