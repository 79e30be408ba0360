/*
 * Callbacks a transaction makes at its end. Every method is empty by default, so an implementer
 * overrides only the phases it needs.
 */
package kd.bos.db.tx;

/**
 * 事务提交监听器。事务结束时依次收到：preCommit/preRollback，onCommitted/onRollbacked，最后onEnded。
 */
public interface CommitListener {

    default void preCommit() {
    }

    default void preRollback() {
    }

    default void onCommitted() {
    }

    default void onRollbacked() {
    }

    default void onEnded(boolean rollbacked) {
    }
}
