/*
 * Builds lowercase sharding ids from a database config, and supplies helpers that parse query
 * strings into maps and append parameters to a JDBC URL. Subclasses build a base URL, turn
 * configured append strings into maps with toMap or toMapWithWhiteList, and pass those maps to
 * appendURL. appendURL skips any key that the URL's query already carries with a value. Because of
 * that, whichever append runs first wins for a given key.
 */
package kd.bos.db.datasource.urlcreator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.db.DBType;
import kd.bos.db.datasource.DBConfig;
import kd.bos.ksql.CONSTANT;

public abstract class DataSourceURLCreatorBase implements DataSourceURLCreator {

    // Built from tenant, URL without query string and account, plus parts that depend on the database type
    @Override
    public String createShardingId(DBConfig dbConfig){
        String sharingId = "";
        int queryIndex = dbConfig.getUrl().indexOf('?');
        String urlId = null;
        if(queryIndex == -1){
            urlId = dbConfig.getUrl();
        }else{
            urlId = dbConfig.getUrl().substring(0,queryIndex);
        }
        sharingId = (dbConfig.getTenantId()+'#'+urlId+'#'+dbConfig.getAccountId()).toLowerCase();
        DBType dbType = dbConfig.getDBType();
        // Only Oracle, DM and GS100 add the lowercased user. The PostgreSQL family adds the schema
        // only when the schema is non-null.
        if(dbType == DBType.Oracle || dbType == DBType.DM || dbType == DBType.GS100){
            sharingId = sharingId +'#'+ dbConfig.getUser().toLowerCase();
        }else if (dbConfig.getSchema()!= null
                && (dbType == DBType.PostgreSQL
                || dbType == DBType.GaussDB
                || dbType == DBType.Gauss200
                || dbType == DBType.GS
                || dbType == DBType.Greenplum)){
            sharingId = sharingId +'#'+ dbConfig.getSchema().toLowerCase();
            if(CONSTANT.CONNECTION_SHARD
                    && dbType == DBType.PostgreSQL
                    && dbConfig.getMode() != null) {
                sharingId = sharingId + '#'+ dbConfig.getMode().toLowerCase();
            }
            // Read-only cluster configs get their own id, so they never share one with a
            // read-write config for the same target.
            if (dbConfig.isCluster() && dbConfig.isReadOnly()) {
                sharingId += "#readonly";
            }
        }else if (dbType == DBType.HANA){
            // HANA and ClickHouse parts are not lowercased, and a null part is concatenated as the
            // text "null".
            sharingId = sharingId + '#' + dbConfig.getSchema() + '#' + dbConfig.getMode()+ '#' + dbConfig.getUser();
        }else if (dbType == DBType.ClickHouse){
            sharingId = sharingId + '#' + dbConfig.getSchema() + '#' + dbConfig.getMode()+ '#' + dbConfig.getUser();
        }
        return sharingId;
    }

    /**
     * Parses the query string, then keeps only the keys found in whiteList. Matching is exact and
     * case-sensitive.
     */
    protected static Map<String,String> toMapWithWhiteList(String url, Set<String> whiteList) {
        Map<String,String> map = toMap(url);
        Map<String,String> allow = new HashMap<>(map.size());
        for(Map.Entry<String,String> entry : map.entrySet()) {
            if(whiteList.contains(entry.getKey())) {
                allow.put(entry.getKey(),entry.getValue());
            }
        }
        return allow;
    }

    /**
     * Strips one leading '&' or '?' and splits on the first '=' of each pair, so values may
     * contain '='. Pairs with no '=' or an empty value are dropped. For example, "?a=1&b=&c" gives
     * {a=1}, and "" gives an empty map. The TreeMap sorts keys, so appended parameters come out in
     * alphabetical order. For a repeated key, the last value wins.
     */
    protected static Map<String,String> toMap(String appendURL) {
        if (appendURL.startsWith("&") || appendURL.startsWith("?")) {
            appendURL = appendURL.substring(1);
        }
        Map<String,String> map = new TreeMap<>();
        String[] kvs = appendURL.split("&");
        for(String kv : kvs){
            int eq = kv.indexOf('=');
            if (eq == -1 || eq == kv.length() - 1) {
                continue;
            }
            map.put(kv.substring(0,eq),kv.substring(eq+1));
        }
        return map;
    }

    protected static String appendURL(String url, Map<String,String> appendMap) {
        int queryIndex = url.indexOf('?');
        Map<String,String> existsMap;
        if(queryIndex == -1){
            existsMap = new HashMap<>();
        } else {
            existsMap = toMap(url.substring(queryIndex+1));
        }
        StringBuilder sb = new StringBuilder(url);
        // '?' opens a new query and '&' extends an existing one. After the first appended pair,
        // the separator is always '&'.
        char link = queryIndex == -1 ? '?' : '&';

        for (Map.Entry<String, String> entry : appendMap.entrySet()){
            String key = entry.getKey();
            // Existing keys are kept and never overwritten. A key present with an empty value is
            // not in existsMap, so it would be appended again.
            if (!existsMap.containsKey(key)) {
                sb.append(link).append(key).append('=').append(entry.getValue());
                link = '&';
            }
        }
        return sb.toString();
    }

}
