package kd.bos.dc.mc;

import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.impl.LoginMCServiceApiImpl;
import kd.bos.dc.mc.impl.LoginMCServiceDbImpl;
import kd.bos.dc.mc.impl.LoginMCServiceZKImpl;
import kd.bos.tenant.TenantInfo;

/**
 * Tenants and accounts of the management center (MC). Both methods return a new mutable list,
 * never null; accounts carry the tenant number as tenant id.
 */
public interface LoginMCService {

    List<Account> getAllAccounts(String tenantId);

    List<TenantInfo> getWholeTenantsByCurrentEnv();

    /**
     * By system property mc.type, ignoring case: "ZK" reads the config center, "DB" the MC
     * database, anything else calls the MC HTTP API.
     */
    static LoginMCService create() {
        String type = System.getProperty("mc.type");
        if ("ZK".equalsIgnoreCase(type)) {
            return new LoginMCServiceZKImpl();
        }
        if ("DB".equalsIgnoreCase(type)) {
            return new LoginMCServiceDbImpl();
        }
        return new LoginMCServiceApiImpl();
    }
}
