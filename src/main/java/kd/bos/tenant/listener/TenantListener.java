package kd.bos.tenant.listener;

/**
 * Callbacks of TenantListenerManager on changes of the tenants' config-center data.
 */
public interface TenantListener {

    void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo);

    void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo);

    /**
     * Called on every change of a tenant's data, with all its accounts.
     */
    default void onTenantChanged(TenantListenerInfo tenantListenerInfo) {
    }
}
