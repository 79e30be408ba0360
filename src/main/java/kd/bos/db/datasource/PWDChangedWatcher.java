/*
 * Watches tenant configuration and, when it changes, reloads every account and applies changed
 * database passwords to the data sources already open. startWatch spawns one daemon thread; after
 * a delay, initWatch snapshots all accounts into accountMap, observes each tenant's config key,
 * and then stays in round. Config listeners only set the shared changed flag under the snoop
 * monitor and wake that thread. The thread then runs checkChangePWD, which compares the reloaded
 * accounts with the snapshot and replaces the snapshot afterwards.
 */
package kd.bos.db.datasource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.tenant.TenantInfo;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.DisCardUtil;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.bos.xdb.util.Threads;

/**
 * 监听账号的密码变化
 **/
public final class PWDChangedWatcher {

    /**
     * Makes startWatch idempotent: only the first call to win compareAndSet spawns the watcher
     * thread.
     */
    private static final AtomicBoolean started = new AtomicBoolean();

    /**
     * Delay in milliseconds (10 s) between starting the thread and initWatch.
     */
    private static final long start_delay = 10 * 1000L;

    public static void startWatch() {
        if (started.compareAndSet(false, true)) {
            Thread th = new Thread(Threads.wrapRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An interrupt during this sleep ends the thread before any watching is
                        // set up.
                        Thread.sleep(start_delay);
                        initWatch();
                    } catch (InterruptedException e) {
                        DisCardUtil.discard();
                    }
                }
            }));
            // Daemon, because round keeps this thread alive indefinitely and it must not block JVM
            // exit.
            th.setDaemon(true);
            th.start();
        }
    }


    /**
     * Formatted with the tenant number, e.g. "t1" gives "mc.tenant.t1.data".
     */
    private static final String MC_TENANT_ALLDATA_KEY = "mc.tenant.%s.data";
    /**
     * Baseline snapshot built by getAccountMap; checkChangePWD compares against it and then
     * replaces it as a whole.
     */
    private static Map<String, Account> accountMap = new ConcurrentHashMap<>();
    /**
     * Records which tenant numbers already have a config observer.
     */
    private static Set<String> watchingTenantNumberSet = new ConcurrentHashSet<>();

    private static Object snoop = new Object();

    /**
     * Set under snoop by a listener and cleared by round(), so a change notified while no thread
     * waits is not lost.
     */
    private static boolean changed = false;

    private static void initWatch() {
        // The baseline is taken before any observer is registered, so the first check compares
        // against accounts as they were at startup.
        accountMap.putAll(getAccountMap());
        for (TenantInfo ti : AccountUtils.getAllTenantsByCurrentEnv()) {
            doWatch(ti.getId());
        }
        // Tenants reported as changed are passed to doWatch, which observes their config only if
        // it is not already watched.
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
                doWatch(tenantListenerInfo.getTenantnumber());
            }
        });
        // Does not return unless the thread is interrupted; the rest of the thread's life is spent
        // here.
        round();
    }

    private static Map<String, Account> getAccountMap() {
        List<Account> allAccountsOfCurrentEnv = AccountUtils.getAllAccountsOfCurrentEnv();
        Map<String, Account> map = new HashMap<>(allAccountsOfCurrentEnv.size());
        for (Account account : allAccountsOfCurrentEnv) {
            // The key is built from the tenant id and the account id with '#'; an account
            // producing an existing key overwrites it, so the last one wins.
            map.put(account.getTenantId() + '#' + account.getAccountId(), account);
        }
        return map;
    }

    private static void doWatch(String tenantNumber) {
        // add returns false for a tenant that is already watched, so each tenant number gets at
        // most one observer.
        if (watchingTenantNumberSet.add(tenantNumber)) {
            String tenantConfigKey = String.format(MC_TENANT_ALLDATA_KEY, tenantNumber);
            DataSourceChangedLogger.log("watch tenant config: " + tenantConfigKey);
            // The callback does no checking itself; it only flags the change for the round thread.
            ConfigurationUtil.observeChange(tenantConfigKey, new ConfigurationChangeListener() {
                @Override
                public void onChange(Object key, Object newValue) {
                    DataSourceChangedLogger.log("tenant config changed, key=" + key);
                    // Setting the flag under snoop ensures a change cannot be lost between the
                    // waiter's test of changed and its call to wait.
                    synchronized (snoop) {
                        changed = true;
                        snoop.notifyAll();
                    }
                }
            });
        }
    }


    /**
     * Each notified change, also one notified while a check runs or before the first wait,
     * triggers one full check while still holding snoop. An interrupt ends the loop.
     */
    private static void round() {
        while (!Thread.currentThread().isInterrupted()) {
            synchronized (snoop) {
                try {
                    // The loop repeats wait on spurious wakeups and skips waiting entirely when a
                    // change was flagged earlier.
                    while (!changed) {
                        snoop.wait();
                    }
                } catch (InterruptedException e) {
                    break;
                }
                // Cleared before the check, so only notifications that arrive after this point
                // cause another pass.
                changed = false;
                checkChangePWD();
            }
        }
    }

    private static void checkChangePWD() {
        DataSourceChangedLogger.log("clear account cache");
        // Runs before getAccountMap reloads the accounts below.
        AccountUtils.clearAccountCache();
        Map<String, Account> newAccountMap = getAccountMap();
        for (Map.Entry<String, Account> entry : newAccountMap.entrySet()) {
            String key = entry.getKey();
            Account oldAccount = accountMap.get(key);
            // Accounts that are in the snapshot but missing from the reload are never visited
            // here; they disappear when the snapshot is replaced.
            if (oldAccount == null) {
                //判定是新加账号, 此时不检测密码变化
                MCDBUtil.removeDataSouce(entry.getValue().getAccountId());
            } else {

                //检查密码是否变化了
                Map<String, DataSourceInfoGroup> accountGroupMap = null;
                Account newAccount = entry.getValue();
                // Both sides are keyed by lower-cased ip#port#instance#user, so a changed host or
                // user counts as a different instance, not as a password change.
                Map<String, DBInstance> oldDBInstanceMap = toDBInstanceMap(oldAccount.getDBInstanceList());
                Map<String, DBInstance> newDBInstanceMap = toDBInstanceMap(newAccount.getDBInstanceList());
                boolean hasChanged = false;
                for (Map.Entry<String, DBInstance> e : oldDBInstanceMap.entrySet()) {
                    DBInstance oldDB = e.getValue();
                    DBInstance newDB = newDBInstanceMap.get(e.getKey());
                    // Only instances present in both maps are compared, using plain string
                    // equality on the password.
                    if (newDB != null && !newDB.getDbpassword().equals(oldDB.getDbpassword())) {
                        if (!hasChanged) {
                            hasChanged = true;
                        }
                        if (accountGroupMap == null) {
                            // Fetched lazily, at most once per account, and only when a changed
                            // password is found.
                            accountGroupMap = DataSourceCreateService.getAccountGroupMap(newAccount.getTenantId(), newAccount.getAccountId());
                        }
                        // The route key is lower-cased to look up the group; an instance without a
                        // group is not updated in place, but the account's data sources are still
                        // removed below.
                        DataSourceInfoGroup dig = accountGroupMap.get(newDB.getRouteKey().toLowerCase());
                        if (dig != null) {
                            DBConfig config = DBConfig.fromDBInstance(newDB, newAccount.getTenantId(), newAccount.getAccountId());
                            dig.changePWD(config);
                        }

                    }
                }

                if (hasChanged) {
                    //只要有一个密码变化了，就刷新缓存
                    //刷新本地的缓存
                    MCDBUtil.removeDataSouce(newAccount.getAccountId());
                }
            }
        }
        //刷新缓存
        accountMap = new ConcurrentHashMap<>(newAccountMap);
    }

    private static Map<String, DBInstance> toDBInstanceMap(List<DBInstance> dbInstanceList) {
        Map<String, DBInstance> map = new HashMap<>(dbInstanceList.size());
        for (DBInstance db : dbInstanceList) {
            // Example: ip "H", port 3306, instance "DB1", user "Sa" give "h#3306#db1#sa".
            String key = (db.getDbip() + '#' + db.getDbport() + '#' + db.getDBInsatnce() + '#' + db.getDbuser()).toLowerCase();
            map.put(key, db);
        }
        return map;
    }
}
