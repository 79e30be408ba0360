/*
 * Resolves archive routing for the current request from the tenant's data-center configuration.
 * Tenant data is a JSON list of data-center entries, read from ZooKeeper or from a system property
 * depending on tenantDataType. getDCInfo picks the entry for the request's account. get() groups
 * that entry's archiveInfo list into one RouteInfo per main route key, and getESArchiveInfo reads
 * its ES archive list. get(routeKey) selects one RouteInfo, and get(routeKey, entityNumber)
 * narrows it to the archives an entity was actually archived into, using ES routes for log
 * entities when they are configured.
 */
package kd.bos.db.archive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bundle.Resources;
import kd.bos.db.RequestContextInfo;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkModule;

import org.apache.curator.framework.CuratorFramework;

/**
 * MC 归档路由获取
 */
@SdkModule(name = "kd.bos.archive",
    desc = "归档路由获取")
public class MCArchive {
    /**
     * Both log and LOG come from the "DB" category, so messages from either end up in the same
     * log.
     */
    private static final Log log = LogFactory.getLog("DB");
    private final static String ZK_SEP = "/";
    private final static String ZK_COMMON_PROP_PATH = "config/common/prop";
    /**
     * Format for the tenant data key: tenant "t1" gives "mc.tenant.t1.data", which serves as both
     * the ZooKeeper node name and the system property name.
     */
    private static final String ZK_TENANT_DATA_KEY = "mc.tenant.%s.data";
    private static final Log LOG = LogFactory.getLog("DB");

    @SdkInternal
    public static final String CURRENT_ARCHIVE_ROUTE = "cur_database";
    /**
     * Chooses where tenant data is read from: "zk" in any letter case means ZooKeeper, and any
     * other value, including the default "system", means JVM system properties.
     */
    private static String tenantDataType = "system";

    static {
        // Registers the config key archive.tenant.data.type with the current value as default; the
        // callback assigns each value it receives to tenantDataType, so later reads follow the
        // setting.
        ConfigurationUtil.observeString("archive.tenant.data.type", tenantDataType, (value) -> tenantDataType = value);
    }
    /**
     * 获取归档路由
     * @param routeKey 当前实体归属名称
     * @return 返回包含一个或多个归档数据中心
     */
    @SdkInternal
    public static RouteInfo get(String routeKey) {
        long ts = System.currentTimeMillis();
        RouteInfo routeInfo = new RouteInfo();
        try {
            // An empty routeKey or a disabled archive account returns an empty RouteInfo; any
            // exception from the runtime check is rethrown wrapped in RuntimeException.
            if (StringUtils.isEmpty(routeKey) || !DBArchiveRuntime.get().getArchiveAccountEnable()) {
                return routeInfo;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Scans the routes of the current request's data center; the first RouteInfo whose main
        // key equals routeKey wins, and otherwise the empty RouteInfo is returned.
        List<RouteInfo> routeInfoList = get();
        for (RouteInfo info:routeInfoList) {
            if (routeKey.equals(info.getRouteKey())) {
                routeInfo = info;
                break;
            }
        }
        // The timing and JSON dump are built only when info logging is on; if serialization fails,
        // the error is logged and the message is still written without the body.
        if (log.isInfoEnabled()) {
            long ms = (System.currentTimeMillis() - ts);
            StringBuilder msg = new StringBuilder().append("----MCArchive.get(String routeKey)@").append(routeKey).append("->return").append("----").append("\r\n");
            try {
                msg.append(JSONUtils.toString(routeInfo));
            } catch (IOException e) {
                LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            msg.append("\r\n").append("#cost:").append(ms).append("ms").append("\r\n");
            log.info(msg.toString());
        }

        return routeInfo;
    }

    /**
     * 获取归档路由
     * @param routeKey 当前实体归属名称
     * @param entityNumber 实体编码
     * @return 返回包含一个或多个归档数据中心
     */
    public static RouteInfo get(String routeKey, String entityNumber) {
        long ts = System.currentTimeMillis();
        try {
            // A missing routeKey, a missing entityNumber or a disabled archive account gives an
            // empty RouteInfo without reading any tenant data.
            if (StringUtils.isEmpty(routeKey) || StringUtils.isEmpty(entityNumber)
                    || !DBArchiveRuntime.get().getArchiveAccountEnable()) {
                return new RouteInfo();
            }
            //获取实体已归档的路由
            Object obj = DBArchiveRuntime.get().loadHasArchiveEntity(entityNumber);
            // With no archive record for the entity there is nothing to route; otherwise obj is
            // read below as a list of archive keys.
            if (obj == null) {
                return new RouteInfo();
            }
            Boolean isLogEntity = DBArchiveRuntime.get().isLogEntity(entityNumber);
            Map<String, ArchiveInfo> existArchiveInfoList = new HashMap<>();
            boolean enableElastic = false;
            //get es
            if (isLogEntity) {
                List<ArchiveInfo> esArchiveInfoList = getESArchiveInfo();
                enableElastic = !esArchiveInfoList.isEmpty();
                existArchiveInfoList = esArchiveInfoList.stream().collect(Collectors.toMap(ArchiveInfo::getKey,
                        archiveInfo -> archiveInfo, (oldValue, newValue) -> newValue));
            }
            if (!enableElastic) {
                //没开启es归档就用mc,只有es,不用走mc
                RouteInfo routeInfo = MCArchive.get(routeKey);
                if (routeInfo.hasArchiveRoute()) {
                    List<ArchiveInfo> archiveInfoList = routeInfo.getArchiveInfo();
                    existArchiveInfoList = archiveInfoList.stream().collect(Collectors.toMap(ArchiveInfo::getKey,
                            archiveInfo -> archiveInfo, (oldValue, newValue) -> newValue));
                }
            }
            // The result always starts with the current entry, then adds only the entity's archive
            // keys that can be resolved, in the entity's own key order.
            RouteInfo routeInfo = new RouteInfo(routeKey);
            routeInfo.getArchiveInfo().add(getCurrent(routeKey));
            for (String key: (List<String>)obj) {
                ArchiveInfo archiveInfo = existArchiveInfoList.get(key);
                if (archiveInfo == null) {
                    // A key not configured directly may be a logical route. A current-archive
                    // logical route gets a new entry keyed by real key plus suffix, with no name
                    // or description. Other logical routes are derived from the real archive's
                    // configured entry and are dropped when that entry is missing.
                    LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute.of(key);
                    if (logicArchiveRoute.isLogicArchiveRoute()) {
                        if (logicArchiveRoute.isCurrentArchive()) {
                            archiveInfo = new ArchiveInfo(logicArchiveRoute.getRealArchiveKey() + logicArchiveRoute.getLogicSuffix(), null, null);
                        } else {
                            ArchiveInfo realArchiveInfo = existArchiveInfoList.get(logicArchiveRoute.getRealArchiveKey());
                            if (realArchiveInfo != null) {
                                archiveInfo = logicArchiveRoute.getLogic2ArchiveInfo(realArchiveInfo);
                            }
                        }
                    }
                }
                if (archiveInfo != null) {
                    // When an archive plan name exists for the key, it overrides both name and
                    // description on this entry, which is the same instance held in the lookup
                    // map.
                    String planName = DBArchiveRuntime.get().loadArchivePlanName(archiveInfo.getKey());
                    if (planName != null) {
                        archiveInfo.setName(planName);
                        archiveInfo.setDesc(planName);
                    }
                    routeInfo.getArchiveInfo().add(archiveInfo);
                }
            }

            if (log.isInfoEnabled()) {
                long ms = (System.currentTimeMillis() - ts);
                StringBuilder msg = new StringBuilder().append("----MCArchive.get(String routeKey, String entityNumber)@").append(routeKey).append("@").append(entityNumber).append("----")
                        .append("\r\n").append("->isLogEntity:").append(isLogEntity).append(",enableElastic:").append(enableElastic).
                        append("----").append("\r\n").append("->return").append("----").append("\r\n");
                try {
                    msg.append(JSONUtils.toString(routeInfo));
                } catch (IOException e) {
                    LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
                msg.append("\r\n").append("#cost:").append(ms).append("ms").append("\r\n");
                log.info(msg.toString());
            }
            return routeInfo;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 判定是否归档表
     *
     * @param routeKey 当前库routekey
     */
    @SdkInternal
    public static boolean isArchiveRoute(String routeKey) {
        // routeKey must not be null; it is trimmed and lowercased in the English locale first, so
        // "ARC1 " matches a configured key "arc1".
        routeKey = routeKey.trim().toLowerCase(Locale.ENGLISH);
        for (RouteInfo ri : get()) {
            for (ArchiveInfo item : ri.getArchiveInfo()) {
                // The second test skips entries whose key equals their route's main key, such as
                // the current entry added by getCurrent, so only real archive targets count.
                if (routeKey.equals(item.getKey()) && ! ri.getRouteKey().equals(item.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取租户下所有数据中心信息
     *
     * @param tenantId 租户id
     */
    @SdkInternal
    public static List<Map> __getAllDCInfo(String tenantId) {
        try {
            // Any failure, including a cast error, is logged and turned into a null result, so
            // callers must handle null.
            String data = getTenantDataValue(tenantId);
            ArrayList dcs = JSONUtils.cast(data, ArrayList.class);
            return (List<Map>) dcs;
        } catch (Exception e) {
            LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return null;
    }

    /**
     * get dcinfo
     *
     * @param accountId 数据中心id
     * @param tenantId 租户id
     * @return 返回匹配数据中心的归档配置信息
     */
    @SdkInternal
    public static Map getDCInfo(String accountId, String tenantId) {
        try {
            String data = getTenantDataValue(tenantId);
            ArrayList dcs = JSONUtils.cast(data, ArrayList.class);
            // Entries without datacenterid are skipped, and the first entry whose datacenterid
            // equals accountId is returned as is; a failure anywhere in parsing or matching is
            // logged and yields null, the same as no match.
            for (Object o : dcs) {
                LinkedHashMap dc = (LinkedHashMap) o;
                if (Objects.isNull(dc.get("datacenterid"))) {
                    continue;
                }
                String dcId = (String) dc.get("datacenterid");
                if (accountId.equals(dcId)) {
                    return dc;
                }
            }
        } catch (Exception e) {
            LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return null;
    }

    private static String getTenantDataValue(String tenantId) {
        String tenantDataValue;
        String tenantDataKey = String.format(ZK_TENANT_DATA_KEY, tenantId);
        if (tenantDataType.equalsIgnoreCase("zk")) {
            String zkUrl = System.getProperty("configUrl");
            String rootPath = ZKFactory.getZkRootPath(zkUrl);
            // The node path is the root path derived from configUrl, then the cluster name, then
            // config/common/prop/ and the tenant key.
            String tenantDataPath = rootPath + Instance.getClusterName() + ZK_SEP + ZK_COMMON_PROP_PATH + ZK_SEP
                    + tenantDataKey;
            CuratorFramework zkClient = ZKFactory.getZKClient(zkUrl);
            try {
                // A missing node, null data or any client error is logged and returns null instead
                // of propagating; node bytes are decoded as UTF-8.
                byte[] values = zkClient.getData().forPath(tenantDataPath);
                if (Objects.isNull(values)) {
                    throw new Exception("Value from zk is null, key:" + tenantDataKey);
                }
                return new String(values, StandardCharsets.UTF_8);
            } catch (Exception e) {
                LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                return null;
            }
        } else {
            // In system mode the tenant key names a JVM system property, and an unset property
            // gives null.
            tenantDataValue = System.getProperty(tenantDataKey);
            if (tenantDataValue != null) {
                return tenantDataValue;
            }
        }
        return null;
    }

    /**
     * 获取当前数据中心的各个归档路由
     * @return 返回一个或多个归档路由
     */
    @SdkInternal
    public static List<RouteInfo> get() {
        long ts = System.currentTimeMillis();
        List<RouteInfo> rs = new ArrayList<>();
        RequestContextInfo rc;
        try {
            // A request-context failure is rethrown unchecked; if no data center matches the
            // account, the result is an empty list.
            rc = RequestContextInfo.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        //当前账套对应的数据中心信息
        Map dc = getDCInfo(rc.getAccountId(), rc.getTenantId());
        if (dc == null) {
            return rs;
        }
        //当前数据中心的所有库,每个库对应一套分表信息
        List<RouteInfo> routeInfoList = getFromJson(dc.get("archiveInfo"));
        if (log.isInfoEnabled()) {
            long ms = (System.currentTimeMillis() - ts);
            StringBuilder msg = new StringBuilder().append("----MCArchive.get()@")
                    .append("->return").append("----").append("\r\n");
            try {
                msg.append(JSONUtils.toString(routeInfoList));
            } catch (IOException e) {
                LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            msg.append("\r\n").append("#cost:").append(ms).append("ms").append("\r\n");
            log.info(msg.toString());
        }
        return routeInfoList;
    }
    @SdkInternal
    private static List<RouteInfo> getFromJson(Object archiveInfo) {
        // Groups the flat archiveInfo list by mainKey, keeping main keys in the order they first
        // appear, and each group starts with its current entry. For example, entries (a,a1),
        // (b,b1), (a,a2) give route a with current, a1, a2, then route b with current, b1.
        if (Objects.isNull(archiveInfo)) {
            return Collections.emptyList();
        }

        Map<String, RouteInfo> routeInfoMap = new HashMap<>();
        List<String> mainKeys = new ArrayList<>();

        ArrayList archiveKeys = (ArrayList) archiveInfo;
        for (Object o : archiveKeys) {
            LinkedHashMap archiveKey = (LinkedHashMap) o;
            //当前库key
            String mainKey = (String) archiveKey.get("mainKey");
            // The map holds the growing RouteInfo for each mainKey; a new one is seeded with the
            // current entry before its first archive entry is added.
            RouteInfo routeInfo = routeInfoMap.get(mainKey);
            if (Objects.isNull(routeInfo)) {
                routeInfo = new RouteInfo(mainKey);
                routeInfo.getArchiveInfo().add(getCurrent(mainKey));
            }
            //当前分表key
            String key = (String) archiveKey.get("key");
            String name = (String) archiveKey.get("name");
            String desc = (String) archiveKey.get("desc");
            routeInfo.getArchiveInfo().add(new ArchiveInfo(key, name, desc));
            routeInfoMap.put(mainKey, routeInfo);
            if (!mainKeys.contains(mainKey)) {
                mainKeys.add(mainKey);
            }
        }

        // The result is rebuilt from mainKeys so its order follows the configuration, not HashMap
        // iteration order.
        List<RouteInfo> rs = new ArrayList<>(mainKeys.size());
        for (String mainKey : mainKeys) {
            rs.add(routeInfoMap.get(mainKey));
        }
        return rs;
    }
    @SdkInternal
    private static ArchiveInfo getCurrent(String routeKey) {
        // The label comes from the bos-dbengine resource bundle under MCArchive_0, with the given
        // text as fallback; it serves as both name and description, and the key is the route key
        // itself.
        String currentLabel = Resources.get("bos-dbengine","MCArchive_0", "当期");
        return new ArchiveInfo(routeKey, currentLabel, currentLabel);
    }
    @SdkInternal
    public static List<ArchiveInfo> getESArchiveInfo() {
        long ts = System.currentTimeMillis();
        List<ArchiveInfo> rs = new ArrayList<>();
        RequestContextInfo rc;
        try {
            rc = RequestContextInfo.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        //当前账套对应的数据中心信息
        Map dc = getDCInfo(rc.getAccountId(), rc.getTenantId());
        // Without a data center for the current account, no ES archive entries are returned.
        if (dc == null) {
            return rs;
        }

        //是否开启es归档
        boolean enableElastic = false;
        try {
            // A missing isEslogEnable counts as false; a value that is not a Boolean fails the
            // cast, is logged, and also leaves ES archiving off.
            enableElastic = Objects.isNull(dc.get("isEslogEnable")) ? false : (boolean) dc.get("isEslogEnable");
        }catch (Exception ex) {
            log.error("MC config error: isEslogEnable not found.");
        }
        // With ES archiving off the result is an empty list, which get(routeKey, entityNumber)
        // reads as no ES routing and falls back to MC routes.
        if (!enableElastic) {
            log.info("----MCArchive.getES()@" + "->isEslogEnable:false");
            return rs;
        }
        List<ArchiveInfo> routeInfoList = new ArrayList<>();
        if (enableElastic) {
            // ES archive entries come from the data center's esArchiveCluster list.
            routeInfoList = getESArchiveInfo(dc.get("esArchiveCluster"));
        }

        if (log.isInfoEnabled()) {
            long ms = (System.currentTimeMillis() - ts);
            StringBuilder msg = new StringBuilder().append("----MCArchive.getES()@")
                    .append("->isEslogEnable:").append(enableElastic).append("----").append("\r\n")
                    .append("->return").append("----").append("\r\n");
            try {
                msg.append(JSONUtils.toString(routeInfoList));
            } catch (IOException e) {
                LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            msg.append("\r\n").append("#cost:").append(ms).append("ms").append("\r\n");
            log.info(msg.toString());
        }
        return routeInfoList;
    }
    @SdkInternal
    private static List<ArchiveInfo> getESArchiveInfo(Object esLogArchiveInfo) {
        // A missing esArchiveCluster gives an empty list; each configured entry becomes an
        // ES-typed archive entry, with its key trimmed and name and description taken as they are.
        if (Objects.isNull(esLogArchiveInfo)) {
            return Collections.emptyList();
        }
        List<ArchiveInfo> archiveInfo = new ArrayList<>();

        ArrayList archiveKeys = (ArrayList) esLogArchiveInfo;
        for (Object o : archiveKeys) {
            LinkedHashMap archiveKey = (LinkedHashMap) o;
            //当前分表key
            String key = ((String) archiveKey.get("key")).trim();
            String name = (String) archiveKey.get("name");
            String desc = (String) archiveKey.get("desc");
            archiveInfo.add(new ArchiveInfo(key, ArchiveRouteType.ES, name, desc));
        }
        return archiveInfo;
    }
}
