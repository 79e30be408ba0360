/*
 * Holds the process-wide read/write splitting settings, which configuration observers refresh at
 * runtime, together with a set of per-account off switches fed by tenant change events. The static
 * checks combine these: isSplittingReadEnable joins the global flag with the current request's
 * tenant#account key, and allowSplittingRead tests table names against a per-account allow list
 * parsed from a config string. Each observer swaps in a whole new map or set rather than changing
 * the existing one in place. Events that add or remove accounts only call DisCardUtil.discard.
 */
package kd.bos.db.splittingread;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.DisCardUtil;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.ConcurrentHashSet;

public class SplittingReadConfig {
    /**
     * Maps an account id to its allowed table names, lowercased; "*" allows every table. An
     * account missing from the map is not restricted at all.
     */
    private static Map<String, Set<String>> allowSplittingReadTableMap = new HashMap<>();
    /**
     * Holds tenantId#accountId keys for accounts whose splitting read is turned off; a key that is
     * absent means the account is on.
     */
    private static Set<String> turnOffAccountSet = new ConcurrentHashSet<>();
    private static boolean splittingReadEnable = true;
    private static boolean splittingAutoReadWrite = false;
    private static boolean splittingLogConnection = false;
    private static boolean logDebugInfo = false;
    private static Set<String> enableKeyWhiteSet = new ConcurrentHashSet<>();
    /**
     * Stays null until the temptablestrategy observer below assigns it.
     */
    private static TempTableInReadWriteContextStrategy tempTableInReadWriteContextStrategy;

    enum TempTableInReadWriteContextStrategy {
        WRITE_FORCE("write_force"),
        READ_FORCE("read_force");

        private String value;

        TempTableInReadWriteContextStrategy(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }


    static {
        // Example: "acc1=t_a,T_B;acc2=" becomes acc1 -> {t_a, t_b} and acc2 -> an empty set. The
        // lambda passes each name through unchanged.
        ConfigurationUtil.observeString("db.splittingread.tables", "", v -> {
            allowSplittingReadTableMap = fromConfigString(v, table -> new String[]{table});
        });
        ConfigurationUtil.observeBoolean("db.splittingread.enable", splittingReadEnable, v -> {
            splittingReadEnable = v;
        });
        ConfigurationUtil.observeBoolean("db.splittingread.autoreadwrite", splittingAutoReadWrite, v -> {
            splittingAutoReadWrite = v;
        });
        ConfigurationUtil.observeBoolean("db.splittingread.logconnection", splittingLogConnection, v -> {
            splittingLogConnection = v;
        });
        ConfigurationUtil.observeBoolean("db.splittingread.logDebugInfo", logDebugInfo, v -> {
            logDebugInfo = v;
        });
        ConfigurationUtil.observeString("db.splittingread.whitelist", "", v -> {
            // Entries are trimmed and lowercased so that isEnableReadWrite, which lowercases its
            // key, matches without regard to case.
            String[] whiteList = v.split(",");
            ConcurrentHashSet<String> set = new ConcurrentHashSet<>();
            for (String s : whiteList) {
                set.add(s.trim().toLowerCase());
            }
            enableKeyWhiteSet = set;
        });
        ConfigurationUtil.observeString("db.splittingread.temptablestrategy", TempTableInReadWriteContextStrategy.WRITE_FORCE.getValue(), v -> {
            // Any value other than read_force, compared ignoring case, falls back to WRITE_FORCE.
            if (TempTableInReadWriteContextStrategy.READ_FORCE.getValue().equalsIgnoreCase(v)) {
                tempTableInReadWriteContextStrategy = TempTableInReadWriteContextStrategy.READ_FORCE;
            } else {
                tempTableInReadWriteContextStrategy = TempTableInReadWriteContextStrategy.WRITE_FORCE;
            }
        });

        TenantListenerManager.addTenantListener(new TenantListener() {
            @Override
            public void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo) {
                DisCardUtil.discard();
            }

            @Override
            public void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo) {
                DisCardUtil.discard();
            }

            @Override
            public void onTenantChanged(TenantListenerInfo tenantListenerInfo) {
                // Each account in the change event updates the off set, so a per-account toggle
                // takes effect without a restart.
                for (Account account : tenantListenerInfo.getAccountList()) {
                    turnAccount(account);
                }
            }
        });
    }

    /**
     * Repeated calls with the same setting leave the set unchanged.
     */
    public static void turnAccount(Account account) {
        String key = account.getTenantId() + "#" + account.getAccountId();
        if (account.isSplittingRead()) {
            turnOffAccountSet.remove(key);
        } else {
            turnOffAccountSet.add(key);
        }
    }

    private static Map<String, Set<String>> fromConfigString(String v, GetTables gt) {
        Map<String, Set<String>> map = new HashMap<>();
        // A null or empty config string gives an empty map, which leaves every account
        // unrestricted.
        if (v == null || v.length() <= 0) {
            return map;
        }
        String[] ss = v.split(";");
        for (String s : ss) {
            s = s.trim();
            int i = s.indexOf('=');
            // Segments with no '=' or with a blank account id are skipped without error.
            if (i == -1) {
                continue;
            }
            String accountId = s.substring(0, i).trim();
            if (accountId.length() <= 0) {
                continue;
            }
            // "acc=" maps the account to an empty set, so allowSplittingRead returns false for it
            // as soon as at least one table is passed.
            if (s.endsWith("=")) {
                map.put(accountId, new HashSet<>());
            } else {
                String[] items = s.substring(i + 1).split(",");
                Set<String> set = new HashSet<>(items.length);
                for (String name : items) {
                    for (String table : gt.tables(name.trim().toLowerCase())) {
                        set.add(table);
                    }
                }
                map.put(accountId, set);
            }
        }
        return map;
    }

    /**
     * Every table must be in the account's set, matched by the original name from TableName.of.
     * Example: set {t_a} with tables (t_a, t_b) returns false at t_b, and a call with no tables
     * returns true.
     */
    public static boolean allowSplittingRead(String accountId, String... tables) {
        Set<String> set = allowSplittingReadTableMap.get(accountId);
        if (set != null) {
            if (set.contains("*")) {
                return true;
            }
            for (String table : tables) {
                if (!set.contains(TableName.of(table).getOriginalName())) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Uses the same tenant#account key format as turnAccount and needs a current
     * RequestContextInfo.
     */
    public static boolean isSplittingReadEnable() {
        if (splittingReadEnable) {
            RequestContextInfo rc = RequestContextInfo.get();
            String key = rc.getTenantId() + "#" + rc.getAccountId();
            return !turnOffAccountSet.contains(key);
        }
        return false;
    }

    public static boolean isGlobalEnable() {
        return splittingReadEnable;
    }

    /**
     * Checks the per-account switch alone and ignores the global flag.
     */
    public static boolean isAccountEnable() {
        RequestContextInfo rc = RequestContextInfo.get();
        String key = rc.getTenantId() + "#" + rc.getAccountId();
        return !turnOffAccountSet.contains(key);
    }

    /**
     * Auto mode needs its own flag and also splitting read enabled for the current account.
     */
    public static boolean isSplittingAutoReadWrite() {
        return splittingAutoReadWrite && isSplittingReadEnable();
    }

    @Deprecated
    public static boolean isSplittingLogConnection() {
        return splittingLogConnection && isSplittingReadEnable();
    }

    /**
     * A null key returns false; other keys are lowercased to match the lowercased white list.
     */
    public static boolean isEnableReadWrite(String key) {
        if (key == null) {
            return false;
        }
        return enableKeyWhiteSet.contains(key.toLowerCase());
    }

    public static TempTableInReadWriteContextStrategy getTempTableInReadWriteContextStrategy() {
        return tempTableInReadWriteContextStrategy;
    }

    public static boolean isLogDebugInfo() {
        return logDebugInfo;
    }

    @FunctionalInterface
    private interface GetTables {
        String[] tables(String table);
    }
}
