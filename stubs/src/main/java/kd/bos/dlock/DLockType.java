// Stand-in for the platform's distributed-lock backends; every one maps to the same in-process locks.
package kd.bos.dlock;

public enum DLockType {
    zookeeper,
    redis
}
