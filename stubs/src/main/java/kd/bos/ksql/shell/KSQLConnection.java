// Stand-in for the KSQL driver's connection and statement wrappers: JDK proxies that translate KSQL before the real driver sees it.
package kd.bos.ksql.shell;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kd.bos.ksql.TransUtil;
import kd.bos.ksql.schema.KSQLSchemaContext;
import kd.bos.ksql.shell.timeout.context.ThreadRouteKeyContext;

/**
 * SQL given to prepareStatement/prepareCall/nativeSQL, and to the Statement execute methods and addBatch, is translated
 * unless it starts with the dialect marker. Everything else, SQLExceptions included, passes through;
 * unwrap and isWrapperFor reach the real driver's objects.
 */
final class KSQLConnection implements InvocationHandler {

    private static final Logger log = LoggerFactory.getLogger("kd.bos.ksql");
    private static final Set<String> PREPARE = new HashSet<>(Arrays.asList("prepareStatement", "prepareCall", "nativeSQL"));
    private static final Set<String> EXECUTE = new HashSet<>(
            Arrays.asList("execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch"));

    private final Connection real;
    private final int dbType;
    private final boolean mysql;
    private Connection proxy;

    private KSQLConnection(Connection real, int dbType, boolean mysql) {
        this.real = real;
        this.dbType = dbType;
        this.mysql = mysql;
    }

    static Connection wrap(Connection real, int dbType, boolean mysql) {
        KSQLConnection handler = new KSQLConnection(real, dbType, mysql);
        handler.proxy = (Connection) Proxy.newProxyInstance(KSQLConnection.class.getClassLoader(),
                new Class<?>[] {Connection.class}, handler);
        return handler.proxy;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (PREPARE.contains(method.getName()) && args[0] instanceof String) {
            args[0] = translate((String) args[0]);
        }
        Object result = call(proxy, real, method, args);
        if (result instanceof Statement) {
            result = Proxy.newProxyInstance(KSQLConnection.class.getClassLoader(),
                    new Class<?>[] {method.getReturnType()}, new StatementHandler(result));
        }
        return result;
    }

    private static Object call(Object proxy, Object target, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "unwrap":
                if (((Class<?>) args[0]).isInstance(proxy)) {
                    return proxy;
                }
                break;
            case "isWrapperFor":
                if (((Class<?>) args[0]).isInstance(proxy)) {
                    return true;
                }
                break;
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                break;
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private String translate(String sql) throws SQLException {
        if (sql == null || sql.trim().startsWith("/*dialect*/")) {
            return sql;
        }
        switchSchema();
        String translated;
        try {
            translated = TransUtil.translate(sql, dbType);
        } catch (SQLException e) {
            if (KSQLLogOption.isEnableLog()) {
                log.warn("KSQL translation failed (route {}): {}", ThreadRouteKeyContext.getRouteKey(), sql, e);
            }
            throw e;
        }
        if (KSQLLogOption.isEnableLog() && !translated.equals(sql)) {
            log.debug("KSQL (route {}): {} => {}", ThreadRouteKeyContext.getRouteKey(), sql, translated);
        }
        return translated;
    }

    /** Runs KSQL in the thread's KSQLSchemaContext schema when that context asks for it. */
    private void switchSchema() throws SQLException {
        KSQLSchemaContext context = KSQLSchemaContext.get();
        if (context == null || !context.isChangeSchema() || context.getSchema() == null) {
            return;
        }
        try (Statement statement = real.createStatement()) {
            statement.execute((mysql ? "use " : "set search_path to ") + context.getSchema());
        }
    }

    private final class StatementHandler implements InvocationHandler {

        private final Object target;

        StatementHandler(Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if ("getConnection".equals(method.getName())) {
                return KSQLConnection.this.proxy;
            }
            if (EXECUTE.contains(method.getName()) && args != null && args[0] instanceof String) {
                args[0] = translate((String) args[0]);
            }
            return call(proxy, target, method, args);
        }
    }
}
