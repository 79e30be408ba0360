package kd.bos.db.datasource;

import kd.bos.dc.api.model.Account;

/**
 * Locally configured DB instances that enrich the accounts of the management center.
 */
public interface ConfiguredDataSource {

    boolean hasConfiguredDataSource();

    /**
     * @return the configured account, or null when none is configured for it
     */
    Account getExtendAccount(String tenantId, String accountId);
}
