package kd.bos.db.archive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ArchiveConfigProvider;
import kd.bos.db.archive.configchanged.DBArchiveConfigInfo;
import kd.bos.db.archive.configchanged.DBArchiveConfigNotifier;
import kd.bos.db.archive.configchanged.DBArchiveIndexConfigNotifier;

/**
 * The archive configs of one tenant/account, read from t_db_archive_config (route sys): one row
 * per archived table of an entity and archive route. Loaded once; an entity's rows are read again
 * when a reload is fired for it.
 */
public final class DBArchiveRuntime implements ArchiveConfigProvider {

    private static final DBRoute ROUTE = DBRoute.of("sys");
    private static final String SQL = "SELECT fentitynumber, ftablename, farchivekey, fplanname, fislog FROM t_db_archive_config";

    private static final Map<String, DBArchiveRuntime> runtimes = new ConcurrentHashMap<>();

    static {
        DBArchiveConfigNotifier.registerReloadArchiveConfigListener(DBArchiveRuntime::reload);
        DBArchiveIndexConfigNotifier.registerReloadArchiveIndexConfigListener(DBArchiveRuntime::reload);
    }

    private final Object loadLock = new Object();
    private volatile boolean loaded;
    private Thread loadThread;
    private volatile List<ArchiveConfig> configs = Collections.emptyList();
    private volatile Map<String, ArchiveConfig> tableConfigs = Collections.emptyMap();

    private DBArchiveRuntime() {
    }

    public static DBArchiveRuntime get() {
        RequestContextInfo rc = RequestContextInfo.get();
        return runtimes.computeIfAbsent(rc.getTenantId() + "#" + rc.getAccountId(), k -> new DBArchiveRuntime());
    }

    /**
     * Loads the configs unless they are loaded already; a call made by the loading query itself
     * returns at once.
     */
    public void loadArchiveConfigs(boolean forceReload) {
        if (loaded && !forceReload) {
            return;
        }
        synchronized (loadLock) {
            if (loadThread == Thread.currentThread() || (loaded && !forceReload)) {
                return;
            }
            loadThread = Thread.currentThread();
            try {
                setConfigs(query(SQL, new Object[0]));
                loaded = true;
            } finally {
                loadThread = null;
            }
        }
    }

    @Override
    public ArchiveConfig getConfig(String tableName) {
        return tableConfigs.get(tableName.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Archiving is on for the account when it has archive configs.
     */
    public boolean getArchiveAccountEnable() {
        loadArchiveConfigs(false);
        return !configs.isEmpty();
    }

    /**
     * The archive routes the entity's data was archived to, or null.
     */
    public List<String> loadHasArchiveEntity(String entityNumber) {
        loadArchiveConfigs(false);
        List<String> keys = new ArrayList<>();
        for (ArchiveConfig ac : configs) {
            if (ac.getEntityNumber().equalsIgnoreCase(entityNumber) && !keys.contains(ac.getArchiveKey())) {
                keys.add(ac.getArchiveKey());
            }
        }
        return keys.isEmpty() ? null : keys;
    }

    public Boolean isLogEntity(String entityNumber) {
        loadArchiveConfigs(false);
        for (ArchiveConfig ac : configs) {
            if (ac.getEntityNumber().equalsIgnoreCase(entityNumber) && ac.isLog()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The plan name of the archive route, or null.
     */
    public String loadArchivePlanName(String archiveKey) {
        loadArchiveConfigs(false);
        for (ArchiveConfig ac : configs) {
            if (ac.getArchiveKey().equalsIgnoreCase(archiveKey) && ac.getPlanName() != null) {
                return ac.getPlanName();
            }
        }
        return null;
    }

    /**
     * Reads the entity's rows again under the tenant/account of the message. A runtime that has
     * not loaded yet reads them with its first load.
     */
    private static void reload(DBArchiveConfigInfo info) throws Exception {
        try (AutoCloseable c = new RequestContextInfo(info.getTenantId(), info.getAccountId()).setupThreadRequestContext()) {
            DBArchiveRuntime rt = get();
            if (!rt.loaded) {
                return;
            }
            List<ArchiveConfig> entityConfigs = query(SQL + " WHERE fentitynumber = ?", new Object[] { info.getEntityName() });
            synchronized (rt.loadLock) {
                List<ArchiveConfig> all = new ArrayList<>(entityConfigs);
                for (ArchiveConfig ac : rt.configs) {
                    if (!ac.getEntityNumber().equalsIgnoreCase(info.getEntityName())) {
                        all.add(ac);
                    }
                }
                rt.setConfigs(all);
            }
        }
    }

    private void setConfigs(List<ArchiveConfig> list) {
        Map<String, ArchiveConfig> map = new HashMap<>();
        for (ArchiveConfig ac : list) {
            map.put(ac.getTableName(), ac);
        }
        tableConfigs = map;
        configs = list;
    }

    private static List<ArchiveConfig> query(String sql, Object[] params) {
        return DB.query(ROUTE, sql, params, rs -> {
            List<ArchiveConfig> list = new ArrayList<>();
            while (rs.next()) {
                list.add(new ArchiveConfig(rs.getString(1).trim(), rs.getString(2).trim().toLowerCase(Locale.ENGLISH),
                        rs.getString(3).trim(), rs.getString(4), "1".equals(rs.getString(5))));
            }
            return list;
        });
    }
}
