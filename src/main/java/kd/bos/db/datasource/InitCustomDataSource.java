package kd.bos.db.datasource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.db.DBType;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * Registers the locally configured ("custom") data sources. Config key {@value #CUSTOM_KEY} holds
 * a JSON list of objects with routekeys (comma list, "*" for every route), dbtype (a DBType name),
 * ip, port, db, schema, user, password (may be encoded), and optionally tenantid and accountid
 * (both absent: a template for every account), loadfactor (default 1), readonly (default false)
 * and properties (JDBC properties as properties text). They replace the data center's instances
 * of their routes.
 */
final class InitCustomDataSource {

    static final String CUSTOM_KEY = "datasource.custom";

    private static final Log log = LogFactory.getLog(InitCustomDataSource.class);

    private InitCustomDataSource() {
    }

    /**
     * Never throws: a broken entry is logged and skipped.
     */
    @SuppressWarnings("unchecked")
    static void init() {
        String json = ConfigurationUtil.getString(CUSTOM_KEY);
        if (StringUtils.isEmpty(json)) {
            return;
        }
        List<Map<String, Object>> list;
        try {
            list = (List<Map<String, Object>>) JSONUtils.cast(json, ArrayList.class, HashMap.class);
        } catch (Exception e) {
            log.error("invalid " + CUSTOM_KEY + ": " + e.getMessage(), e);
            return;
        }
        for (Map<String, Object> m : list) {
            try {
                Properties props = new Properties();
                if (m.get("properties") != null) {
                    props.load(new StringReader(String.valueOf(m.get("properties"))));
                }
                DataSourceInfo.setupDataSource(str(m, "tenantid"), str(m, "accountid"), str(m, "routekeys"),
                        DBType.valueOf(str(m, "dbtype")), str(m, "ip"), Integer.parseInt(str(m, "port")), str(m, "db"),
                        str(m, "schema"), str(m, "user"), Encrypters.decode(str(m, "password")), props,
                        m.get("loadfactor") == null ? 1 : Integer.parseInt(str(m, "loadfactor")),
                        Boolean.parseBoolean(str(m, "readonly")));
            } catch (Exception e) {
                log.error("invalid custom datasource " + m.get("routekeys") + ": " + e.getMessage(), e);
            }
        }
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? null : String.valueOf(v);
    }
}
