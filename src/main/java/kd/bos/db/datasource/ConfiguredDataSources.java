/*
 * Looks up the file path under the config key, parses that file with Jsoup's XML parser into
 * accounts keyed by tenantId#accountId, and publishes the result through one volatile cache field
 * that later calls reuse. An empty key returns the shared empty instance, which never touches the
 * file system.
 */
package kd.bos.db.datasource;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

/**
 * Reads the configured data sources from the XML file named by config key
 * {@value #CONFIG_FILE_KEY} (see XMLConfigureDataSourceParser for its form). The parsed file is
 * kept until the key or the file's modification time changes.
 */
public final class ConfiguredDataSources {

    public static final String CONFIG_FILE_KEY = "datasource.configured.file";

    /**
     * With an empty map, hasConfiguredDataSource is false and getExtendAccount returns null for
     * every account.
     */
    private static final ConfiguredDataSource NONE = new XMLConfiguredDataSource(null, 0, new HashMap<>());

    /**
     * Threads that see a change at the same time may each parse the file; each publishes a fully
     * built instance, and the later write stays.
     */
    private static volatile XMLConfiguredDataSource cached;

    private ConfiguredDataSources() {
    }

    public static ConfiguredDataSource createConfiguredDataSource() {
        String path = ConfigurationUtil.getString(CONFIG_FILE_KEY);
        if (StringUtils.isEmpty(path)) {
            return NONE;
        }
        File file = new File(path.trim());
        // File.lastModified gives 0 for a missing file, so a vanished file forces a reparse, whose
        // read failure surfaces as a KDException.
        long modified = file.lastModified();
        XMLConfiguredDataSource ds = cached;
        // The cache is reused only when both the trimmed path and the modification time match the
        // parsed instance.
        if (ds == null || !file.getPath().equals(ds.path) || ds.modified != modified) {
            Map<String, Account> accounts = new HashMap<>();
            try {
                for (Account account : new XMLConfigureDataSourceParser(Jsoup.parse(file, "UTF-8", "", Parser.xmlParser())).parse()) {
                    // Two entries with the same tenant and account collapse to one: the later
                    // entry replaces the earlier.
                    accounts.put(account.getTenantId() + '#' + account.getAccountId(), account);
                }
            } catch (IOException e) {
                // A read failure is raised rather than cached, so the next call tries the file
                // again.
                throw new KDException(e, BosErrorCode.bOS, new Object[] { "read configured datasource file failed: " + file });
            }
            ds = new XMLConfiguredDataSource(file.getPath(), modified, accounts);
            cached = ds;
        }
        return ds;
    }

    private static final class XMLConfiguredDataSource implements ConfiguredDataSource {

        private final String path;

        private final long modified;

        /**
         * Keyed by tenantId#accountId.
         */
        private final Map<String, Account> accounts;

        XMLConfiguredDataSource(String path, long modified, Map<String, Account> accounts) {
            this.path = path;
            this.modified = modified;
            this.accounts = accounts;
        }

        @Override
        public boolean hasConfiguredDataSource() {
            return !accounts.isEmpty();
        }

        @Override
        public Account getExtendAccount(String tenantId, String accountId) {
            // Builds the same tenantId#accountId key used when the map was filled.
            return accounts.get(tenantId + '#' + accountId);
        }
    }
}
