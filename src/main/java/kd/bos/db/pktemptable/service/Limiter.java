/*
 * Limits temp table creation and inserts per database instance through a limiter library reached
 * only by reflection. The static block loads the limiter classes, configures and initializes the
 * limiter, and caches the acquire method and action constants; if a step fails, the error is kept,
 * and acquire then logs it and returns a ticket that holds nothing. acquire and Ticket.close each
 * run in their own new transaction, and the callers shown hold the ticket in try-with-resources
 * around the limited work.
 */
package kd.bos.db.pktemptable.service;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.datasource.DataSourceInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

class Limiter {

    private static final Log log = LogFactory.getLog(Limiter.class);

    private static Method reflectAcquire;

    private static Field reflectActionOfCreate;

    private static Field reflectActionOfInsert;

    private static Field reflectLimitTypeOfDBInstance;

    private static Class<?> reflectLimitAcquireException;

    /**
     * Non-null means initialization failed; every later acquire then logs this and skips limiting.
     */
    private static Exception reflectException = null;

    static {
        try {
            Class<?> reflectLimiterClass = Class.forName("kd.bos.limiter.impl.TmpTableLimiter");
            Class<?> reflectLimitTypeClass = Class.forName("kd.bos.limiter.constant.TmpTableLimitType");
            // The DB_INSTANCE limit type is both set in the init config and used later as the key
            // of the acquire map.
            reflectLimitTypeOfDBInstance = reflectLimitTypeClass.getField("DB_INSTANCE");
            Class<?> reflectLimiterTmpTableInitConfigClass = Class.forName("kd.bos.limiter.impl.TmpTableInitConfig");
            Object reflectLimiterTmpTableInitConfig = reflectLimiterTmpTableInitConfigClass.newInstance();
            Method setTmpTableLimitTypeMethod = reflectLimiterTmpTableInitConfigClass.getMethod(
                    "setTmpTableLimitType", reflectLimitTypeClass);
            setTmpTableLimitTypeMethod.invoke(
                    reflectLimiterTmpTableInitConfig, reflectLimitTypeOfDBInstance.get(null));
            Method setTenantIsolationMethod = reflectLimiterTmpTableInitConfigClass.getMethod(
                    "setTenantIsolation", boolean.class);
            // Tenant isolation on, concurrency 128 and lock timeout 300 are set on the single
            // config passed to init.
            setTenantIsolationMethod.invoke(reflectLimiterTmpTableInitConfig, true);
            Method setConcurrencyMethod = reflectLimiterTmpTableInitConfigClass.getMethod(
                    "setConcurrency", long.class);
            setConcurrencyMethod.invoke(reflectLimiterTmpTableInitConfig, 128);
            Method setLockTimeoutMethod = reflectLimiterTmpTableInitConfigClass.getMethod(
                    "setLockTimeout", long.class);
            setLockTimeoutMethod.invoke(reflectLimiterTmpTableInitConfig, 300);
            Set<Object> initConfigs = new HashSet<>();
            initConfigs.add(reflectLimiterTmpTableInitConfig);
            Method initConfigMethod = reflectLimiterClass.getMethod("init", Set.class);
            // init is static, hence the null target; the same holds for acquire.
            initConfigMethod.invoke(null, initConfigs);
            reflectAcquire = reflectLimiterClass.getMethod("acquire",
                    Class.forName("kd.bos.limiter.constant.TmpTableAction"), Map.class);
            Class<?> reflectActionClass = Class.forName("kd.bos.limiter.constant.TmpTableAction");
            reflectActionOfCreate = reflectActionClass.getField("CREATE");
            reflectActionOfInsert = reflectActionClass.getField("INSERT");
            reflectLimitAcquireException =
                    Class.forName("kd.bos.limiter.exception.AcquireFailedException");
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException |
                 InstantiationException | IllegalAccessException | InvocationTargetException
                 exception) {
            // Only the listed reflective exceptions are caught here; the class still loads and
            // acquire falls back to no limiting.
            log.warn("Cause an error when init limiter, detail message: " +
                    exception.getMessage(), exception);
            reflectException = exception;
        }
    }

    /**
     * Names the database instance for the current tenant and account on the route: the cluster URL
     * for a cluster, otherwise host and port joined as host:port.
     */
    private static String getDBInstanceByRouteKey(String routeKey) {
        RequestContextInfo rc = RequestContextInfo.get();
        DataSourceInfo dataSourceInfo = DataSourceFactory.getDataSource(
                rc.getTenantId(), routeKey, rc.getAccountId(), false);
        DBConfig dbConfig = dataSourceInfo.getDBConfig();
        if(dbConfig.isCluster()){
            return dbConfig.getClusterDbUrl();
        } else {
            return String.format("%s:%d", dbConfig.getIp(), dbConfig.getPort());
        }
    }

    public static Ticket acquire(Action action, String routeKey) {
        AutoCloseable impl = null;
        try {
            // The acquire call runs in a new transaction, kept apart from any transaction the
            // caller has open.
            try (TXHandle handle = TX.requiresNew()) {
                if (reflectException == null) {
                    Map<Object, String> map = new HashMap<>();
                    map.put(reflectLimitTypeOfDBInstance.get(null),
                            getDBInstanceByRouteKey(routeKey));
                    Object implAction;
                    // Any action other than CREATE_TABLE maps to the INSERT constant.
                    if (action == Action.CREATE_TABLE) {
                        implAction = reflectActionOfCreate.get(null);
                    } else {
                        implAction = reflectActionOfInsert.get(null);
                    }
                    // The limiter's ticket is cast to AutoCloseable so Ticket can release it
                    // without reflection.
                    impl = (AutoCloseable) reflectAcquire.invoke(null, implAction, map);
                } else {
                    log.warn("Cause an exception when create limiter reflector: "
                            + reflectException.getMessage(), reflectException);
                }
            }
        } catch (Exception exception) {
            Throwable throwable = exception;
            // Reflection wraps the limiter's own exception, so the real cause is unwrapped first.
            if (exception instanceof InvocationTargetException) {
                throwable = ((InvocationTargetException) exception).getTargetException();
            }
            // Only a limiter AcquireFailedException that is a RuntimeException is rethrown to the
            // caller; any other failure is logged and the work proceeds without a limit.
            if (reflectException != null || !reflectLimitAcquireException.isInstance(throwable)
                    || !(throwable instanceof RuntimeException)) {
                log.warn("Cause a unchecked exception when acquire limit ticket, detail message: "
                        + exception.getMessage(), exception);
            } else throw  (RuntimeException) throwable;
        }
        // impl is null after a logged failure or failed initialization, so closing this ticket
        // does nothing.
        return new Ticket(impl);
    }

    public enum Action {

        CREATE_TABLE,

        INSERT_DATA
    }

    public static class Ticket implements AutoCloseable {

        private final AutoCloseable impl;

        public Ticket(AutoCloseable impl) {
            this.impl = impl;
        }

        @Override
        public void close() {
            // Release also runs in its own new transaction, and any Throwable is logged rather
            // than thrown, so closing never propagates an error to the caller.
            if (impl != null) {
                try {
                    try (TXHandle handle = TX.requiresNew()) {
                        impl.close();
                    }
                } catch (Throwable throwable) {
                    log.warn("Cause an exception when release temp table limiter, detail message: "
                            + throwable.getMessage(), throwable);
                }
            }
        }
    }
}
