package kd.bos.dc.mc.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.tenant.TenantInfo;

/**
 * Calls the management center's HTTP API at mc.server.url. POST {@value #TENANTS_API} answers the
 * list of tenants ("tenantid", "tenantnumber"); POST {@value #ACCOUNTS_API} with {"tenantid": n}
 * answers that tenant's accounts in the form MCApiUtil.getAccount reads. Both inside
 * {"errorcode":100,"data":[...]}.
 */
public class LoginMCServiceApiImpl implements LoginMCService {

    public static final String TENANTS_API = "/api/tenants.do";

    public static final String ACCOUNTS_API = "/api/accounts.do";

    @Override
    public List<Account> getAllAccounts(String tenantId) {
        Map<String, Object> data = new HashMap<>(2);
        data.put("tenantid", tenantId);
        return LoginMCServiceZKImpl.toAccounts(tenantId, call(ACCOUNTS_API, data));
    }

    @Override
    public List<TenantInfo> getWholeTenantsByCurrentEnv() {
        return LoginMCServiceZKImpl.toTenants(call(TENANTS_API, new HashMap<>(1)));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> call(String api, Map<String, Object> data) {
        Object ret = MCApiUtil.getMCAPIInfo(api, true, new HashMap<>(2), data, MCApiUtil.getCustTimeout());
        return ret == null ? new ArrayList<>() : (List<Map<String, Object>>) ret;
    }
}
