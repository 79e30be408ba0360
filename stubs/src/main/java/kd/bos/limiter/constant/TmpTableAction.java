// Stand-in for the platform limiter's temp-table actions.
package kd.bos.limiter.constant;

public enum TmpTableAction {
    CREATE,
    INSERT
}
