package kd.bos.db.pktemptable.table;

/**
 * DM: as Oracle, with BIGINT for long keys.
 */
public class DMPKTempTableOperator extends OraclePKTempTableOperator {

    @Override
    protected String longType() {
        return "BIGINT";
    }
}
