/*
 * Keeps a static cache of tenant configuration strings from ConfigurationUtil and turns changes to
 * them into callbacks on registered TenantListener objects. A static initializer loads the tenant
 * list key and each tenant's data key into zkDataValues. It then watches the list key and gives
 * each cached tenant its own watcher through zkListenerTenant. A list change is diffed by tenant
 * id in compareTenantIdListStr and reported as added or removed tenants. A single tenant's data
 * change is diffed by datacenterid in compareTenantDataStr and reported as added, removed and
 * changed accounts. Listeners run in ascending order from getDcls.
 */
package kd.bos.tenant.listener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.bundle.Resources;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.ClusterUtil;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class TenantListenerManager {
    /**
     * Value is a JSON array of maps; each map is read for its tenantid and tenantnumber fields.
     */
    private static final String MC_ALLTENANT_KEY = "mc.tenant.ids";
    
    /**
     * Per-tenant key, where %s is the tenant number; its value is a JSON array of account maps,
     * each identified by its datacenterid field.
     */
    private static final String MC_TENANT_ALLDATA_KEY ="mc.tenant.%s.data";
    
    /**
     * Cache key for the raw tenant list string, kept beside the tenant-number keys; the watcher
     * loop at startup skips it by a case-insensitive match.
     */
    private static final String tenantIdsKey = "tenantIds";
    
    private static final String addKey = "add";
    
    private static final String removeKey = "remove";
    
    /**
     * Maps tenantIdsKey to the last seen list string and each tenant number to its last seen data
     * string; both kinds of change callback compare against these values and then overwrite them.
     */
    private static Map<String,String> zkDataValues = new HashMap<>();
    
    /**
     * Registered listeners; entries are only added, and getDcls re-sorts this same list in place.
     */
    private static List<TenantListenerWrapper> dcls = new ArrayList<TenantListenerWrapper>();
    
    private static Log logger = LogFactory.getLog(TenantListenerManager.class);

    static {
    	String tenantIdsValue = ConfigurationUtil.getString(MC_ALLTENANT_KEY);
    	// An empty list value is cached as "", which jsonStrCastToMapList turns into an empty
    	// list, so the first change reports every tenant as added.
    	if (StringUtils.isEmpty(tenantIdsValue)) {
    		zkDataValues.put(tenantIdsKey,"");
    	}else {
    		zkDataValues.put(tenantIdsKey, tenantIdsValue);
    		List<Map<String,Object>> list = jsonStrCastToMapList(tenantIdsValue);
    		for(Map<String,Object> map : list) {
    			String tenantNumber = String.valueOf(map.get("tenantnumber"));
    			String tenantdata = ConfigurationUtil.getString(String.format(MC_TENANT_ALLDATA_KEY, tenantNumber));
    			// A tenant whose data is empty is not cached, so the loop at the end of this block
    			// starts no watcher for it.
    			if (!StringUtils.isEmpty(tenantdata)) {
    				zkDataValues.put(tenantNumber, tenantdata);
    			}
    		}
    	}
    	// Registered before the per-tenant watchers below.
    	ConfigurationUtil.observeChange(MC_ALLTENANT_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                // 1: compare get add tenant, remove tenant,
                Map<String, List<TenantListenerInfo>> result = compareTenantIdListStr(zkDataValues.get(tenantIdsKey), String.valueOf(newValue));

                // 2: notify
                for (Entry<String, List<TenantListenerInfo>> entry : result.entrySet()) {
                    String tempKey = entry.getKey();
                    for (TenantListenerInfo info : entry.getValue()) {
                        // An added tenant is cached and watched before listeners hear of it, so
                        // getTenantData already returns its data inside onTenantAccountsAdded; the
                        // value may be null if the data key is unset.
                        if (addKey.equals(tempKey)) {
                            zkDataValues.put(info.getTenantnumber(), info.getTenantData());
                            zkListenerTenant(info.getTenantnumber());
                        }
                        // Each listener receives every add or remove event, in ascending order.
                        for (TenantListenerWrapper dcl : getDcls()) {
                            if (addKey.equals(tempKey)) {
                                dcl.getListener().onTenantAccountsAdded(info);
                            } else if (removeKey.equals(tempKey)) {
                                dcl.getListener().onTenantAccountsRemoved(info);
                            }
                        }
                        // Removal happens after the listeners run, so getTenantData still returns
                        // the old data inside onTenantAccountsRemoved.
                        if (removeKey.equals(tempKey)) {
                            zkDataValues.remove(info.getTenantnumber());
                        }
                    }
                }
                // Stored last so the next change is diffed against this value.
                zkDataValues.put(tenantIdsKey, String.valueOf(newValue));
            }
        });
    	// Starts one data watcher per tenant number cached above.
    	for(String tenantNumber : zkDataValues.keySet()) {
    		if (!tenantIdsKey.equalsIgnoreCase(tenantNumber)) {
    			zkListenerTenant(tenantNumber);
    		}
    	}
    }

    /**
     * Default order is 0; because Collections.sort is stable, listeners with equal order are
     * called in registration order.
     */
    public static void addTenantListener(TenantListener dcl) {
    	dcls.add(new TenantListenerWrapper(dcl));
    }

    public static void addTenantListener(TenantListener dcl, int order) {
    	dcls.add(new TenantListenerWrapper(dcl, order));
    }
    
    /**
     * Returns null for a tenant number that was never cached or has been removed.
     */
    public static String getTenantData(String tenantNumber) {	
    	return zkDataValues.get(tenantNumber);
    }
    
    /**
     * Every call registers a further observer that keeps this tenantNumber for later callbacks.
     */
    private static void zkListenerTenant(String tenantNumber) {
    	String tenantKey = String.format(MC_TENANT_ALLDATA_KEY, tenantNumber);
    	ConfigurationUtil.observeChange(tenantKey, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                // 1: compare all tenantCenter
                Map<String, TenantListenerInfo> result =
                        compareTenantDataStr(tenantNumber, zkDataValues.get(tenantNumber), String.valueOf(newValue));
                // 2: notify
                for (TenantListenerWrapper dclwrapper : getDcls()) {
                	TenantListener dcl = dclwrapper.getListener();
                    for (Entry<String, TenantListenerInfo> entry : result.entrySet()) {
                        String tempKey = entry.getKey();
                        TenantListenerInfo info = entry.getValue();
                        // The result is a HashMap, so the order of the add and remove callbacks is
                        // not fixed.
                        if (addKey.equals(tempKey)) {
                            dcl.onTenantAccountsAdded(info);
                        } else if (removeKey.equals(tempKey)) {
                            dcl.onTenantAccountsRemoved(info);
                        }
                    }
                    // onTenantChanged reaches every listener on each change, even when no account
                    // was added or removed; its account list is parsed in full from the new
                    // string.
                    TenantListenerInfo tenantListenerInfo = new TenantListenerInfo();
                    tenantListenerInfo.setTenantnumber(tenantNumber);
                    tenantListenerInfo.setTenantData(String.valueOf(newValue));
                    tenantListenerInfo.setAccountList(getAccountList(tenantNumber,String.valueOf(newValue)));
                    // changed
                    dcl.onTenantChanged(tenantListenerInfo);
                }
                // Cached only after all listeners are notified, so during these callbacks
                // getTenantData returns the previous data.
                zkDataValues.put(tenantNumber, String.valueOf(newValue));
            }
        });
    }
    
    /**
     * Diffs the account lists by datacenterid. Example: old [{datacenterid:1},{datacenterid:2}]
     * and new [{datacenterid:2},{datacenterid:3}] give an "add" entry with account 3 and a
     * "remove" entry with account 1. Both entries carry newStr as their tenant data. A map with no
     * datacenterid is keyed as "null", and of two maps with the same id the later one wins.
     */
    private static Map<String, TenantListenerInfo> compareTenantDataStr(String tenantNumber,String oldStr, String newStr) {
        Map<String, TenantListenerInfo> resultMap = new HashMap<>();
    	
        Map<String, Map<String, Object>> oldMap = new HashMap<>(2);
        for (Map<String, Object> map : jsonStrCastToMapList(oldStr)) {
            String accountId = String.valueOf(map.get("datacenterid"));
            oldMap.put(accountId, map);
        }
        Map<String, Map<String, Object>> newMap = new HashMap<>(2);
        for (Map<String, Object> map : jsonStrCastToMapList(newStr)) {
            String accountId = String.valueOf(map.get("datacenterid"));
            newMap.put(accountId, map);
        }
        List<Account> accountAddList = new ArrayList<>(newMap.size());
        for(Entry<String, Map<String, Object>> entry : newMap.entrySet()) {
        	String key = entry.getKey();
        	if(!oldMap.containsKey(key)) {
        		Map<String,Object> map = entry.getValue();
        		// Empty maps produce no Account.
        		if(!map.isEmpty()) {
        			Account account = MCApiUtil.getAccount(map);
        			account.setTenantId(tenantNumber);
        			accountAddList.add(account);
        		}
        	}
        }
        // An entry is put only when its list is non-empty, so the result has zero, one or two
        // keys.
        if (!accountAddList.isEmpty()) {
        	TenantListenerInfo info = new TenantListenerInfo();
        	info.setAccountList(accountAddList);
        	info.setTenantnumber(tenantNumber);
        	info.setTenantData(newStr);
        	resultMap.put(addKey, info);
        }
        List<Account> accountRemoveList = new ArrayList<>(oldMap.size());
        for(Entry<String, Map<String, Object>> entry : oldMap.entrySet()) {
        	String key = entry.getKey();
        	if(!newMap.containsKey(key)) {
        		Map<String,Object> map = entry.getValue();
        		if(!map.isEmpty()) {
        			Account account = MCApiUtil.getAccount(map);
        			account.setTenantId(tenantNumber);
        			accountRemoveList.add(account);
        		}
        	}
        }
        if (!accountRemoveList.isEmpty()) {
        	TenantListenerInfo info = new TenantListenerInfo();
        	info.setAccountList(accountRemoveList);
        	info.setTenantnumber(tenantNumber);
        	info.setTenantData(newStr);
        	resultMap.put(removeKey, info);
        }
        return resultMap;
    }
    /**
     * Diffs the tenant lists by tenantid, but each result is labelled by its tenantnumber. Unlike
     * compareTenantDataStr, both "add" and "remove" keys are always present, holding possibly
     * empty lists.
     */
    private static Map<String, List<TenantListenerInfo>> compareTenantIdListStr(String oldStr, String newStr) {
        Map<String, List<TenantListenerInfo>> result = new HashMap<>();
        // 1: 格式转换,id作为本地缓存key
        List<Map<String, Object>> oldList = jsonStrCastToMapList(oldStr);
        Map<String, Map<String, Object>> oldIdMap = new HashMap<>(oldList.size());
        for (Map<String, Object> map : oldList) {
            String tenantidStr = String.valueOf(map.get("tenantid"));
            oldIdMap.put(tenantidStr, map);
        }
        List<Map<String, Object>> newList = jsonStrCastToMapList(newStr);
        Map<String, Map<String, Object>> newIdMap = new HashMap<>(newList.size());
        for (Map<String, Object> map : newList) {
            String tenantidStr = String.valueOf(map.get("tenantid"));
            newIdMap.put(tenantidStr, map);
        }

        // 2: compare add
        List<TenantListenerInfo> addList = new ArrayList<TenantListenerInfo>(newIdMap.size());
        for (Entry<String, Map<String, Object>> entry : newIdMap.entrySet()) {
            String key = entry.getKey();
            if (!oldIdMap.containsKey(key)) {
            	Map<String,Object> map = entry.getValue();
            	TenantListenerInfo tempInfo = new TenantListenerInfo();
            	String tenantNumber = String.valueOf(map.get("tenantnumber"));
            	tempInfo.setTenantnumber(tenantNumber);
            	
            	// The added tenant's data is read directly from configuration, not from the cache.
            	String tenantdata = ConfigurationUtil.getString(String.format(MC_TENANT_ALLDATA_KEY, tempInfo.getTenantnumber()));
            	tempInfo.setTenantData(tenantdata);
            	
            	tempInfo.setAccountList(getAccountList(tenantNumber,tenantdata));
            	addList.add(tempInfo);
            }
        }
        // 3: compare remove
        List<TenantListenerInfo> deleteList = new ArrayList<TenantListenerInfo>();
        for (Entry<String, Map<String, Object>> entry : oldIdMap.entrySet()) {
            String key = entry.getKey();
            if (!newIdMap.containsKey(key)) {
            	Map<String,Object> map = entry.getValue();
            	TenantListenerInfo tempInfo = new TenantListenerInfo();
            	String tenantNumber = String.valueOf(map.get("tenantnumber"));
            	tempInfo.setTenantnumber(tenantNumber);
            	String tenantdata = ConfigurationUtil.getString(String.format(MC_TENANT_ALLDATA_KEY, tempInfo.getTenantnumber()));
            	tempInfo.setTenantData(tenantdata);
            	// A removed tenant's accounts come from AccountUtils and are not parsed from its
            	// data string; a copy, as AccountUtils empties its own list on removal.
            	tempInfo.setAccountList(new ArrayList<>(AccountUtils.getAllAccounts(tempInfo.getTenantnumber())));
            	deleteList.add(tempInfo);
            }
        }
        // 4: add
        result.put(addKey, addList);
        // 5: remove
        result.put(removeKey, deleteList);
        return result;
    }
    /**
     * Turns each map of a tenant's data string into an Account whose tenant id is set to the
     * tenant number; empty or "null" data gives an empty list.
     */
    private static List<Account> getAccountList(String tenantNumber,String tenantData){
    	List<Account> resultList = new ArrayList<Account>();
    	List<Map<String, Object>> list = jsonStrCastToMapList(tenantData);
        if (!list.isEmpty()) {
            for (Map<String, Object> centerMap : list) {
                Account center = MCApiUtil.getAccount(centerMap);
                center.setTenantId(tenantNumber);
                resultList.add(center);
            }
        }
        return resultList;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> jsonStrCastToMapList(String jsonStr) {
        // Callers pass String.valueOf of possibly null values, which yields the text "null"; that
        // case is treated like an empty string.
        if (StringUtils.isEmpty(jsonStr) || "null".equalsIgnoreCase(jsonStr)) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            // An IOException from parsing becomes a KDException whose message includes the cluster
            // name and the raw string.
            list = (List<Map<String, Object>>) JSONUtils.cast(jsonStr, ArrayList.class, HashMap.class);
        } catch (IOException e) {
            String erroString = ClusterUtil.getClusterNameForUsingDataCenter() + String.format(
                    Resources.get("bos-dbengine", "TenantListenerManager_0",
                            "json串解析-->List<Map<String,Object>>出错。value=%s"), jsonStr);
            throw new KDException(BosErrorCode.jSONParsing, new Object[] {erroString});
        }
        return list;
    }

    private static List<TenantListenerWrapper> getDcls() {
        // Sorts the shared list in place on every call, so listeners run in ascending order.
        Collections.sort(dcls, new Comparator<TenantListenerWrapper>() {
            public int compare(TenantListenerWrapper o1, TenantListenerWrapper o2) {
                return o1.getOrder() - o2.getOrder();
            };
        });
        return dcls;
    }

    /**
     * Pairs a listener with its order value; the single-argument constructor leaves the order at
     * 0.
     */
    private static class TenantListenerWrapper {

        private TenantListener dcl;
        private int order = 0;

        TenantListenerWrapper(TenantListener dcl){
        	this.dcl = dcl;
        }
        
        TenantListenerWrapper(TenantListener dcl, int order){
            this.dcl = dcl;
            this.order = order;
        }

        public TenantListener getListener() {
            return this.dcl;
        }
        
        public int getOrder() {
            return this.order;
        }

    }

}
