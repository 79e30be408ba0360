/*
 * Plain carrier for one tenant event handed to TenantListener callbacks; the sender fills in the
 * tenant number, the raw data and the accounts through the setters before passing it on.
 */
package kd.bos.tenant.listener;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

/**
 * What a tenant event carries: the tenant number, its raw data JSON and the accounts concerned.
 */
public class TenantListenerInfo {

    private String tenantnumber;

    private String tenantData;

    /**
     * Starts as an empty list rather than null, so a listener that iterates before setAccountList
     * is called sees no accounts. setAccountList stores the given list itself, even null.
     */
    private List<Account> accountList = new ArrayList<>();

    public String getTenantnumber() {
        return tenantnumber;
    }

    public void setTenantnumber(String tenantnumber) {
        this.tenantnumber = tenantnumber;
    }

    public String getTenantData() {
        return tenantData;
    }

    public void setTenantData(String tenantData) {
        this.tenantData = tenantData;
    }

    public List<Account> getAccountList() {
        return accountList;
    }

    public void setAccountList(List<Account> accountList) {
        this.accountList = accountList;
    }
}
