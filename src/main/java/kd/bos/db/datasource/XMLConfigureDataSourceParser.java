/*
 * Turns an XML data-source description into Account objects holding DBInstance lists. The
 * constructor requires a version of exactly 1.0 under the root's first child. parse first collects
 * every dbinstance element into a map by id. Then, for each datacenter, it builds one account from
 * its tenantId and accountId attributes and resolves each dbconfig's instance references against
 * that map into per-route copies marked read-write or read-only.
 */
package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class XMLConfigureDataSourceParser implements ConfiguredDataSourceParser
{
    private final Element root;

    public XMLConfigureDataSourceParser(Document document)
    {
        this.root = document.root();
        String version = root.child(0).getElementsByTag("version").first().text();
        if (!"1.0".equals(version))
        {
            throw new IllegalArgumentException("version error");
        }
    }

    /**
     * Maps a case-insensitive database type name to the code string stored on DBInstance; null or
     * an unlisted name throws KDException.
     */
    private String transDbType(String source)
    {
        if (source == null) {
            throw new KDException(BosErrorCode.bOS, new Object[] { "dbtype can't be null" });
        }
        switch (source.toLowerCase(Locale.ENGLISH)) {
        case "oracle":
            return "0";
        case "pg":
            return "1";
        case "mysql":
            return "2";
        case "dm":
            return "3";
        case "gs":
            return "4";
        case "gs100":
            return "5";
        case "sqlserver":
            return "6";
        case "derby":
            return "10";
        case "hana":
            return "101";
        case "opengauss":
            return "14";
        case "kingbase":
            return "15";
        case "vastbase":
            return "16";
        case "tdsql":
            return "17";
        case "gbase":
            return "18";
        case "tidb":
            return "19";
        case "yasdb":
            return "20";
        case "oceanbase_oracle":
            return "21";
        case "clickhouse":
            return "105";
        }

        throw new KDException(BosErrorCode.bOS, new Object[] { "unknown db type: " + source });
    }

    private HashMap<String, DBInstance> parseDBInstanceList(Element root)
    {
        // getElementsByTag searches all descendants, so dbinstance elements are found wherever
        // they sit in the document.
        Elements dbinstances = root.getElementsByTag("dbinstance");
        HashMap<String, DBInstance> dbMap = new HashMap<>(dbinstances.size());
        for (Element element : dbinstances) {
            DBInstance instance = new DBInstance();
            // A missing dbtype tag gives null from getTagValue, which transDbType rejects; a
            // missing host, port, db, schema or username tag is stored as null.
            instance.setDbtype(transDbType(getTagValue(element, "dbtype")));
            instance.setDbip(getTagValue(element, "host"));
            instance.setDbport(getTagValue(element, "port"));
            instance.setDBInsatnce(getTagValue(element, "db"));
            instance.setDbSchema(getTagValue(element, "schema"));
            instance.setDbuser(getTagValue(element, "username"));
            instance.setDbpassword(Encrypters.decode(getTagValue(element, "password")));
            String id = element.id();
            // Ids must be unique across the whole document; the second dbinstance with an id
            // already seen aborts parsing.
            if (dbMap.containsKey(id)) {
                throw new KDException(BosErrorCode.bOS, new Object[] { "Duplicate dbinstance id:" + id });
            }
            dbMap.put(id, instance);
        }
        return dbMap;
    }

    /**
     * Adds a copy of the named template, not the template itself, tagged with the route key;
     * readonly sets the read-only flag to "1" and load factor 1, otherwise "0" and 0.
     */
    private void buildDBInstance(HashMap<String, DBInstance> dbMap, List<DBInstance> instances, String routeKey, String instanceId, boolean readonly)
    {
        // jsoup returns an empty string for an absent attribute, so a readwrite or readonly
        // element without a dbinstance attribute fails here, as does one holding only spaces.
        if (instanceId.trim().isEmpty()) {
            throw new KDException(BosErrorCode.bOS, new Object[] { "dbinstance id is null or empty" });
        }
        DBInstance dbInstance = dbMap.get(instanceId);
        if (dbInstance == null) {
            throw new KDException(BosErrorCode.bOS, new Object[] { "dbinstance id: " + instanceId + " not exists" });
        }
        DBInstance instance = dbInstance.copy();
        instance.setRouteKey(routeKey);
        instance.setReadOnly(String.valueOf(readonly ? 1 : 0));
        instance.setLoadFactor(readonly ? 1 : 0);
        instances.add(instance);
    }

    @Override
    public List<Account> parse()
    {
        HashMap<String, DBInstance> dbMap = parseDBInstanceList(this.root);

        Elements datacenters = this.root.getElementsByTag("datacenter");
        List<Account> accounts = new ArrayList<>(datacenters.size());
        for (Element element : datacenters) {
            String tenantId = element.attr("tenantId");
            String accountId = element.attr("accountId");

            Elements dbconfigs = element.getElementsByTag("dbconfig");
            List<DBInstance> instances = new ArrayList<>(dbconfigs.size());
            for (Element dbconfig : dbconfigs) {
                String routeKey = dbconfig.attr("routeKey");
                String instanceId = dbconfig.attr("dbinstance");
                // A dbinstance attribute on dbconfig itself means one read-write instance, and any
                // readwrite or readonly children are then ignored.
                if (!(instanceId.isEmpty())) {
                    buildDBInstance(dbMap, instances, routeKey, instanceId, false);
                }
                else {
                    // Otherwise at most one readwrite and one readonly child are allowed; either
                    // may be absent. Example: routeKey r with readwrite a and readonly b yields
                    // two copies routed to r, a with read-only "0" and b with "1".
                    Elements readwrite = dbconfig.getElementsByTag("readwrite");
                    if (!(readwrite.isEmpty())) {
                        if (readwrite.size() > 1) {
                            throw new KDException(BosErrorCode.bOS, new Object[] { "multiple readwrite dbinstance on " + dbconfig.toString() });
                        }
                        instanceId = readwrite.get(0).attr("dbinstance");
                        buildDBInstance(dbMap, instances, routeKey, instanceId, false);
                    }
                    Elements readonly = dbconfig.getElementsByTag("readonly");
                    if (!(readonly.isEmpty())) {
                        if (readonly.size() > 1) {
                            throw new KDException(BosErrorCode.bOS, new Object[] { "multiple readonly dbinstance on " + dbconfig.toString() });
                        }
                        instanceId = readonly.get(0).attr("dbinstance");
                        buildDBInstance(dbMap, instances, routeKey, instanceId, true);
                    }
                }
            }

            // An account is added even when it ends up with no instances.
            Account account = new Account();
            account.setAccountId(accountId);
            account.setTenantId(tenantId);
            account.setDBInstanceList(instances);
            accounts.add(account);
        }

        return accounts;
    }

    private String getTagValue(Element element, String tagName)
    {
        // Only the first matching descendant counts, and a missing tag gives null.
        Element child = element.getElementsByTag(tagName).first();
        if (child == null) {
            return null;
        }
        return child.text();
    }
}
