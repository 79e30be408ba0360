package kd.bos.db.pktemptable;

/**
 * Kind of the FID column: BIGINT, a short string or a big string.
 */
public enum PKTempTableType {

    LONG,

    STRING,

    BIG_STRING
}
