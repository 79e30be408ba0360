package kd.bos.dc.utils;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;

import kd.bos.dc.api.model.Account;

/**
 * Per-account data source of the account's default database, built from the properties of
 * AccountUtils.getTenantDBInfo (driverClassName, url, username, password, optional currentSchema).
 * Connections open on first use.
 */
public final class MCDBUtil {

    private static final Map<String, DruidDataSource> dataSources = new ConcurrentHashMap<>();

    private MCDBUtil() {
    }

    /**
     * Creates the account's data source unless it exists.
     */
    public static void initalDataSource(Account account, Properties dbProps) {
        dataSources.computeIfAbsent(account.getAccountId(), accountId -> {
            DruidDataSource ds = new DruidDataSource();
            try {
                DruidDataSourceFactory.config(ds, dbProps);
            } catch (Exception e) {
                ds.close();
                throw new IllegalArgumentException("datasource of account " + accountId + ": " + e.getMessage(), e);
            }
            String schema = dbProps.getProperty("currentSchema");
            if (schema != null) {
                ds.addConnectionProperty("currentSchema", schema);
            }
            return ds;
        });
    }

    /**
     * Closes and drops the account's data source, if any.
     */
    public static void removeDataSouce(String accountId) {
        DruidDataSource ds = dataSources.remove(accountId);
        if (ds != null) {
            ds.close();
        }
    }
}
