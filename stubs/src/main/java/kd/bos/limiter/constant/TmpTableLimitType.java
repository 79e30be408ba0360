// Stand-in for the platform limiter's temp-table limit scopes.
package kd.bos.limiter.constant;

public enum TmpTableLimitType {
    /** One limit per database instance ("host:port" or cluster url). */
    DB_INSTANCE
}
