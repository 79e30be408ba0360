package kd.bos.db.tx;

/**
 * 事务传播方式
 */
public enum Propagation {
    /** 加入当前事务，没有则新建 */
    REQUIRED,
    /** 新建独立事务 */
    REQUIRES_NEW,
    /** 在当前事务中以保存点嵌套，没有则新建 */
    NESTED,
    /** 有事务则加入，没有则以非事务方式执行 */
    SUPPORTS,
    /** 以非事务方式执行 */
    NOT_SUPPORTED
}
