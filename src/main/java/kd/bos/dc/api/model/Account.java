/*
 * Holds one account record (ids, names, number, login settings and version flags) together with
 * its list of database instances, and picks instances from that list by route key or read-only
 * flag. The list stays null until setDBInstanceList is called, and the lookup methods then return
 * null. Equality and hashing depend on the account number alone, so two records with the same
 * number act as one key in sets and maps.
 */
package kd.bos.dc.api.model;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 账套信息
 */
public class Account implements Serializable {

	private String accountId;
	
	private String accountName;
	
	private String accountNumber;
	
	private boolean isDefault;
	
	private String version;
	
	private String eid;
	
	private String yzjUrl;
	
	private String ssoPlugin;
	
	private String yzjWeb;
	
	private String yzjOrgNo;
	
	private String userSourceType;
	
	private String keyFile;

	//租户ID
	private String tenantId;
	
	/**
	 * Null until set; getDBInstanceList(boolean) streams this field directly and so needs it set
	 * first, while the other lookups return null instead.
	 */
	private List<DBInstance> DBInstanceList = null;

	/**
	 * Starts as an empty string rather than null, so callers reading it before setProductVersion
	 * still get text.
	 */
	private String productVersion = "";

	private boolean splittingRead;

	private boolean isdtsenable;

	private String docDomain;

	public Account() {
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
	
	/**
	 * Only the text "true", in any letter case, sets the flag; null, "yes", "1" or any other text
	 * leave it false.
	 */
	public void setDefault(String isD) {
		isDefault=false;
		if(isD!=null&&"true".equalsIgnoreCase(isD)){
			isDefault=true;
		}
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getEid() {
		return eid;
	}

	public void setEid(String eid) {
		this.eid = eid;
	}

	public String getYzjUrl() {
		return yzjUrl;
	}

	public void setYzjUrl(String yzjUrl) {
		this.yzjUrl = yzjUrl;
	}

	public String getSsoPlugin() {
		return ssoPlugin;
	}

	public void setSsoPlugin(String ssoPlugin) {
		this.ssoPlugin = ssoPlugin;
	}

	public String getYzjWeb() {
		return yzjWeb;
	}

	public void setYzjWeb(String yzjWeb) {
		this.yzjWeb = yzjWeb;
	}

	public String getYzjOrgNo() {
		return yzjOrgNo;
	}

	public void setYzjOrgNo(String yzjOrgNo) {
		this.yzjOrgNo = yzjOrgNo;
	}

	public String getUserSourceTypeOutput() {
		return userSourceType;
	}

	/**
	 * Parses the stored text into source type codes, falling back to {"2"} when it is null or
	 * blank. Brackets and spaces are removed before splitting on commas, so "[1, 3]" becomes {"1",
	 * "3"} and "4" becomes {"4"}.
	 */
	public String[] getAllSourceTypes() {
		String[] args = new String[] {"2"};
		if (userSourceType != null) {
			String tempString = userSourceType;
			if ((tempString != null) && (tempString.trim().length() > 0)) {
				tempString = tempString.replace("[", "");
				tempString = tempString.replace("]", "");
				tempString = tempString.replace(" ", "");
				args = tempString.split(",");
			}
		}
		return args;
	}

	public void setUserSourceType(String userSourceType) {
		this.userSourceType = userSourceType;
	}

	public String getKeyFile() {
		return keyFile;
	}

	public void setKeyFile(String keyFile) {
		this.keyFile = keyFile;
	}
	
	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public List<DBInstance> getDBInstanceList() {
		return DBInstanceList;
	}

	/**
	 * Returns a new list holding only the instances whose isReadOnly result equals the argument;
	 * the stored list is left unchanged.
	 */
	public List<DBInstance> getDBInstanceList(boolean readonly) {
		return DBInstanceList.stream().filter(i -> i.isReadOnly() == readonly).collect(Collectors.toList());
	}

	public void setDBInstanceList(List<DBInstance> dBInstanceList) {
		DBInstanceList = dBInstanceList;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	/**
	 * 获得默认的分库实例
	 * (先寻找routeKey为basedata,readonly为0的分库的实例，如果没有，则获得routeKey为空，readonly为0，排在最后的实例)
	 */
	public DBInstance getDefaultDBInstance() {
        // Example: for instances (route key "", readonly "0"), (route key "basedata", readonly
        // "1") and (route key "", readonly "0"), the second is skipped as read-only and the third,
        // the last empty-key match, is returned. A read-write "BaseData" entry anywhere would be
        // returned at once. An instance with a null route key never matches.
        DBInstance returnInstance = null;
        DBInstance instanceTmp = null;
        if (DBInstanceList != null) {
            Iterator<DBInstance> iterator = DBInstanceList.iterator();
            while (iterator.hasNext()) {
                DBInstance instance = iterator.next();
                if ("0".equals(instance.getReadOnly()) && "basedata".equalsIgnoreCase(instance.getRouteKey())) {
                    returnInstance = instance;
                    break;
                } else if ("0".equals(instance.getReadOnly()) && ("".equals(instance.getRouteKey()) || "basedata".equalsIgnoreCase(instance.getRouteKey()))) {
                    instanceTmp = instance;
                }
            }
            if (returnInstance == null) {
                returnInstance = instanceTmp;
            }
            return returnInstance;
        } else {
            return returnInstance;
        }
    }
	
	/**
	 * 根据ROUTEKEY获得分库实例
	 */
	public DBInstance getDBInstanceByRouteKey(String routeKey) {
		DBInstance returnInstance=null;
		// A null key or an unset list gives null; otherwise the first instance whose key matches
		// ignoring case wins, so later duplicates are never returned.
		if(routeKey==null||DBInstanceList==null) {
			return returnInstance;
		}
		for (DBInstance instance:DBInstanceList) {
			if(routeKey.equalsIgnoreCase(instance.getRouteKey())){
				returnInstance=instance;
				break;
			}
		}
		return returnInstance;
	}
	
	@Override
	public boolean equals(Object temp) {
		boolean isEquals=false;
		// The comparison uses only accountNumber; when this record's number is null the result is
		// false for every argument.
		if(accountNumber!=null&&temp instanceof Account&&temp!=null){
			if(this.accountNumber.equals(((Account)temp).accountNumber)){
				isEquals=true;
			}
		}
		return isEquals;
	}
	
	/**
	 * 判断是否是读写分离
	 */
	public boolean isSplittingRead() {
		return splittingRead;
	}

	/**
	 * 设置是否是读写分离 
	 */
	public void setSplittingRead(boolean splittingRead) {
		this.splittingRead = splittingRead;
	}
	
	/**
     * 判断是否使用DTS同步
     */
    public boolean isDtsEnable() {
        return isdtsenable;
    }

    /**
     * 是否使用DTS同步
     */
    public void setDtsEnable(boolean isdtsenable) {
        this.isdtsenable = isdtsenable;
    }

    public String getDocDomain() {
        return docDomain;
    }

    public void setDocDomain(String docDomain) {
        this.docDomain = docDomain;
    }

    @Override
	public int hashCode() {
		// An account without a number hashes to 17; with one, the result is 17 * 31 plus the
		// number's hash.
		int hash=17;
		// Only the number, as in equals.
		if(accountNumber!=null) {
			hash=hash*31+accountNumber.hashCode();
		}
		return hash;
	}

	
	@Override
	public String toString() {
		// Labels the output "DataCenter" and prints the instance list through its own toString;
		// productVersion, splittingRead, the DTS flag and docDomain are not printed.
		return "DataCenter [accountId=" + accountId + ", accountName=" + accountName + ", accountNumber="
				+ accountNumber + ", isDefault=" + isDefault + ", version=" + version + ", eid=" + eid + ", yzjUrl="
				+ yzjUrl + ", ssoPlugin=" + ssoPlugin + ", yzjWeb=" + yzjWeb + ", yzjOrgNo=" + yzjOrgNo
				+ ", userSourceType=" + userSourceType + ", keyFile=" + keyFile + ", tenantId=" + tenantId
				+ ", DBInstanceList=" + DBInstanceList + "]";
	}

}
