/*
 * Counts database accesses per request thread in a ThreadTruck slot and aborts the request with a
 * KDException once that count reaches a configured maximum. init must run first to seed the
 * counter at zero, checkCount then runs before each access, and end logs a warning when the final
 * count sits between the warning level and the maximum. All three do nothing unless isLimit
 * reports the limit enabled and system boot finished. Limits come from system properties, where a
 * key prefixed with the current tenant id can override the global one.
 */
package kd.bos.db;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.sdk.KDCounter;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.LimiterUtil;
import kd.bos.util.StringUtils;

public class DBLimiter {

    private static final Log log = LogFactory.getLog(DBLimiter.class);

    /**
     * 是否启用数据库访问次数限制，取值：[true|false]，默认是false
     * */
    public static final String LIMIT_ENABLE = "db.limit.enable";
    /**
     * 数据库访问次数阈值，默认是20000
     * */
    public static final String MAX_COUNT = "db.limit.maxCount";
    /**
     * Warning threshold for DB visits, value must between 50-100. Default is 80.
     */
    private static final String WARN_THRESHOLD = "db.limit.warn.threshold";

    /**
     * ThreadTruck key of the per-thread counter read and written by init, checkCount and end.
     */
    private static final String DB_ACCESS_COUNT = "DB_ACCESS_COUNT";
    public static final int DEFAULT_MAX_COUNT = 20000;
    private static final int DEFAULT_WARN_THRESHOLD = 80;
    /**
     * Incremented once for each request rejected by checkCount.
     */
    public static final KDCounter counter = KDCounter.build("db_rate_limiter", "DB Rate Limiter");

    /**
     * 增加数据库访问次数，如果数据库访问次数超过阈值，则抛出异常停止性能不好的请求
     * **/
    public static void checkCount() {
        if (isLimit()) {
            Object count = ThreadTruck.get(DB_ACCESS_COUNT);
            if (count == null) {
                // 沒有乾淨的變量池，無法計數
                return;
            }
            int accessCount = (int) count;
            // The check comes before the increment, so with a maximum of 20000 calls 1 to 20000
            // pass and call 20001 throws, leaving the stored count at 20000.
            if (accessCount >= getMaxCount()) {
                String msg= "Operate was terminated by DB Limiter. maxCount: " + getMaxCount();
                // The event is reported and the monitor counter bumped before the throw, so each
                // rejection is recorded even if the caller swallows the exception.
                EventDataReporter.report(LimitEvent.ComponentLimitEvent.getInstance(), msg);
                counter.inc();
                throw new KDException(BosErrorCode.dbOverMaxCount, msg);
            }
            accessCount++;
            // The boxed value is written back because the local int is a copy of what ThreadTruck
            // holds.
            ThreadTruck.put(DB_ACCESS_COUNT, accessCount);
        }
    }

    /**
     * 初始化数据库访问计数器
     * **/
    public static void init() {
        if(isLimit()) {
            Object count = ThreadTruck.get(DB_ACCESS_COUNT);
            // Only seeds an absent slot, so a second init in the same thread keeps the running
            // count instead of resetting it.
            if (count == null) {
                ThreadTruck.put(DB_ACCESS_COUNT, 0);
            }
        }
    }

    /**
     * 判断当前请求时本次访问是否超过了阈值的50%-100%，是则记录日志
     * */
    public static void end() {
        if (isLimit()) {
            Object count = ThreadTruck.get(DB_ACCESS_COUNT);
            if (count != null) {
                int accessCount = (int)count;
                // With maximum 20000 and threshold 80 the warning level is 16000, so final counts
                // 16000 to 19999 are logged; a count of 20000 means checkCount already rejected
                // the request.
                if (accessCount < getMaxCount() && accessCount >= getWarnCount()) {
                    log.warn("DB access count exceeds the warning threshold. access count: " + accessCount + ", warning threshold: " + getWarnCount());
                }
            }
        }
    }

    /**
     * A tenant key such as tenantId_db.limit.maxCount takes precedence over the global
     * db.limit.maxCount, then 20000; a non-numeric tenant value makes parseInt throw, and the
     * catch returns 20000.
     */
    private static int getMaxCount() {
        // 获取自定义的最大调用次数限制
        int ret;
        try {
            // 获取租户id
            String tenantId = getTenantId();
            if (!StringUtils.isEmpty(tenantId)) {
                // 根据租户id加MAX_COUNT组成KEY获取租户特定配置值
                String key = tenantId + "_" + MAX_COUNT;
                String tenantMaxCount = System.getProperty(key);
                if (!StringUtils.isEmpty(tenantMaxCount)) {
                    ret = Integer.parseInt(tenantMaxCount);
                } else {
                    ret = Integer.getInteger(MAX_COUNT, DEFAULT_MAX_COUNT);
                }
            } else {
                ret = Integer.getInteger(MAX_COUNT, DEFAULT_MAX_COUNT);
            }
        }catch (Exception e) {
            ret = DEFAULT_MAX_COUNT;
        }
        return ret;
    }

    /**
     * 获取当前是否启动了数据库访问次数限制
     * */
    public static boolean isLimit() {
        // 限制次数全局开关。
        boolean enable = false;
        // 优先获取全局配置值
        String limitEnable = System.getProperty(LIMIT_ENABLE);
        // A non-empty global value always wins, even "false", and the tenant key is then ignored;
        // parseBoolean yields true only for "true" in any case.
        if (!StringUtils.isEmpty(limitEnable)) {
            enable = Boolean.parseBoolean(limitEnable);
        } else {
            // 获取租户id
            String tenantId = getTenantId();
            if (!StringUtils.isEmpty(tenantId)) {
                // 根据租户id加LIMIT_ENABLE组成KEY获取租户特定配置值
                String key = tenantId + "_" + LIMIT_ENABLE;
                enable = Boolean.parseBoolean(System.getProperty(key, "false"));
            }

        }
        // Until boot has finished this returns false, so counting, rejection and warnings are all
        // skipped.
        return LimiterUtil.isSystemBootFinish() && enable;
    }

    private static int getWarnCount() {
        int threshold = thresholdRestrict(Integer.getInteger(WARN_THRESHOLD, DEFAULT_WARN_THRESHOLD));
        try {
            // Integer division truncates: maximum 99 at threshold 80 gives 7920 / 100 = 79.
            return getMaxCount() * threshold / 100;
        } catch (Exception e) {
            log.error("DB get warn count error.", e);
            return getMaxCount();
        }
    }

    /**
     * Values outside 50 to 100 become 100, e.g. 40 becomes 100, which puts the warning level at
     * the maximum so end never logs.
     */
    private static int thresholdRestrict(int threshold) {
        if (threshold < 50 || threshold > 100) {
            threshold = 100;
        }
        return threshold;
    }

    /**
     * 获取租户的tenantId。如果没有获取到返回空。
     */
    private static String getTenantId() {
        // Null is returned when there is no request context or the lookup throws; callers treat
        // null and empty alike through StringUtils.isEmpty.
        String tenantId = null;

        try {
            RequestContextInfo request = RequestContextInfo.get();
            if (request != null) {
                tenantId = request.getTenantId();
            }
        } catch (Exception e) {
            return null;
        }

        return tenantId;
    }

}
