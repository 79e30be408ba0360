// Stand-in for the platform limiter's temp-table limit settings.
package kd.bos.limiter.impl;

import kd.bos.limiter.constant.TmpTableLimitType;

public class TmpTableInitConfig {

    TmpTableLimitType limitType;

    boolean tenantIsolation;

    long concurrency;

    /** Seconds. */
    long lockTimeout;

    public void setTmpTableLimitType(TmpTableLimitType limitType) {
        this.limitType = limitType;
    }

    public void setTenantIsolation(boolean tenantIsolation) {
        this.tenantIsolation = tenantIsolation;
    }

    public void setConcurrency(long concurrency) {
        this.concurrency = concurrency;
    }

    public void setLockTimeout(long lockTimeout) {
        this.lockTimeout = lockTimeout;
    }
}
