/*
 * Answers the MC lookups with plain JDBC queries, opening one MC connection per call.
 * getAllAccounts runs an account query and an instance query for the tenant. It then nests each
 * account's instance rows under "instancelist" by matching datacenterid and hands the maps to the
 * shared account conversion. getWholeTenantsByCurrentEnv reads every tenant. Any failure leaves as
 * a KDException.
 */
package kd.bos.dc.mc.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.db.datasource.DBConfig;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.tenant.TenantInfo;

/**
 * Reads the management center's database over DBConfig.getMCConnection(): tables mc_tenant,
 * mc_account and mc_dbinstance (see stubs/mc/mc-schema.sql). Rows become maps keyed like the MC
 * JSON (column labels in lower case, dcDomain and isCluster renamed), so MCApiUtil.getAccount turns
 * them into accounts.
 */
public class LoginMCServiceDbImpl implements LoginMCService {

    /**
     * Has no parameter; query is called with a null tenantId, so nothing is bound.
     */
    private static final String TENANT_SQL = "/*dialect*/select tenantid, tenantnumber from mc_tenant order by tenantnumber";

    /**
     * The single parameter is bound to the tenantId argument, compared with tenantnumber.
     */
    private static final String ACCOUNT_SQL = "/*dialect*/select datacenterid, datacentername, datacenternumber, isdefault,"
            + " eid, keyfile, ssoplugin, usersourcetype, version, yzjorgno, yzjurl, yzjweb, productversion, dbreadonly,"
            + " isdtsenable, dcdomain from mc_account where tenantnumber = ? order by datacenterid";

    /**
     * Fetches the instances of every account of the tenant in one query; getAllAccounts splits
     * them by datacenterid.
     */
    private static final String INSTANCE_SQL = "/*dialect*/select i.datacenterid, i.routekey, i.readonly, i.dbtype, i.dbip, i.dbport,"
            + " i.dbinstance as dbinsatnce, i.dbschema, i.dbuser, i.dbpassword, i.loadfactor, i.iscluster, i.dburl, i.defaultproperties"
            + " from mc_dbinstance i inner join mc_account a on a.datacenterid = i.datacenterid where a.tenantnumber = ?";

    @Override
    public List<Account> getAllAccounts(String tenantId) {
        // Both queries run on this one connection, which closes when the try block exits,
        // including on failure.
        try (Connection con = DBConfig.getMCConnection()) {
            List<Map<String, Object>> accounts = query(con, ACCOUNT_SQL, tenantId);
            List<Map<String, Object>> instances = query(con, INSTANCE_SQL, tenantId);
            for (Map<String, Object> account : accounts) {
                // Remove-then-put leaves only the camel-case key; a null column value stays null.
                account.put("dcDomain", account.remove("dcdomain"));
                List<Map<String, Object>> instanceList = new ArrayList<>();
                for (Map<String, Object> instance : instances) {
                    // Compares the getObject values of the two result sets; each account scans
                    // every instance row.
                    if (Objects.equals(account.get("datacenterid"), instance.get("datacenterid"))) {
                        instance.put("isCluster", instance.remove("iscluster"));
                        instanceList.add(instance);
                    }
                }
                // Set even when nothing matched, so an account with no instance gets an empty
                // list.
                account.put("instancelist", instanceList);
            }
            return LoginMCServiceZKImpl.toAccounts(tenantId, accounts);
        } catch (Exception e) {
            // Covers SQL errors and failures in the conversion alike.
            throw wrap(e);
        }
    }

    @Override
    public List<TenantInfo> getWholeTenantsByCurrentEnv() {
        try (Connection con = DBConfig.getMCConnection()) {
            return LoginMCServiceZKImpl.toTenants(query(con, TENANT_SQL, null));
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * With a null tenantId no parameter is bound, which suits only SQL without placeholders. Keys
     * are lower-cased column labels, so SQL aliases take effect. Value types are whatever the
     * driver's getObject returns.
     */
    private static List<Map<String, Object>> query(Connection con, String sql, String tenantId) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            if (tenantId != null) {
                ps.setString(1, tenantId);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<Map<String, Object>> rows = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        // Locale.ENGLISH keeps lower-casing independent of the default locale, so
                        // labels such as "ISCLUSTER" map to the same keys everywhere.
                        row.put(md.getColumnLabel(i).toLowerCase(Locale.ENGLISH), rs.getObject(i));
                    }
                    rows.add(row);
                }
                return rows;
            }
        }
    }

    /**
     * KDExceptions pass through unchanged. Anything else is wrapped as loginMCServerFailed with
     * its message prefixed "mc db: ".
     */
    private static KDException wrap(Exception e) {
        if (e instanceof KDException) {
            return (KDException) e;
        }
        return new KDException(e, LoginErrorCode.loginMCServerFailed, new Object[] { "mc db: " + e.getMessage() });
    }
}
