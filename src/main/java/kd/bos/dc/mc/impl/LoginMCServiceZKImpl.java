package kd.bos.dc.mc.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * Reads the config center: key mc.tenant.ids holds the JSON list of tenants ("tenantid",
 * "tenantnumber"), key mc.tenant.&lt;tenantnumber&gt;.data the JSON list of that tenant's accounts
 * in the form MCApiUtil.getAccount reads.
 */
public class LoginMCServiceZKImpl implements LoginMCService {

    private static final String MC_ALLTENANT_KEY = "mc.tenant.ids";

    private static final String MC_TENANT_ALLDATA_KEY = "mc.tenant.%s.data";

    /**
     * A tenant no longer listed in mc.tenant.ids has no accounts, whatever its data key still holds.
     */
    @Override
    public List<Account> getAllAccounts(String tenantId) {
        for (TenantInfo tenant : getWholeTenantsByCurrentEnv()) {
            if (tenant.getId().equals(tenantId)) {
                return toAccounts(tenantId, parse(ConfigurationUtil.getString(String.format(MC_TENANT_ALLDATA_KEY, tenantId))));
            }
        }
        return new ArrayList<>();
    }

    @Override
    public List<TenantInfo> getWholeTenantsByCurrentEnv() {
        return toTenants(parse(ConfigurationUtil.getString(MC_ALLTENANT_KEY)));
    }

    /**
     * Tenant maps to TenantInfo; the id is the tenant number.
     */
    static List<TenantInfo> toTenants(List<Map<String, Object>> tenants) {
        List<TenantInfo> list = new ArrayList<>(tenants.size());
        for (Map<String, Object> map : tenants) {
            list.add(new TenantInfo(String.valueOf(map.get("tenantnumber"))));
        }
        return list;
    }

    static List<Account> toAccounts(String tenantId, List<Map<String, Object>> accounts) {
        List<Account> list = new ArrayList<>(accounts.size());
        for (Map<String, Object> map : accounts) {
            Account account = MCApiUtil.getAccount(map);
            account.setTenantId(tenantId);
            list.add(account);
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> parse(String json) {
        if (StringUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        try {
            return (List<Map<String, Object>>) JSONUtils.cast(json, ArrayList.class, HashMap.class);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.jSONParsing, new Object[] { "json of mc config error: " + json });
        }
    }
}
