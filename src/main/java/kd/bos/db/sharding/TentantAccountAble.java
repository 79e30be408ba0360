package kd.bos.db.sharding;

import kd.bos.db.RequestContextInfo;

/**
 * Keeps state apart per tenant/account: the key is "tenantId#accountId" of the thread's request
 * context.
 */
public interface TentantAccountAble {

    default String getTentantAccountKey() {
        RequestContextInfo rc = RequestContextInfo.get();
        return rc.getTenantId() + "#" + rc.getAccountId();
    }
}
