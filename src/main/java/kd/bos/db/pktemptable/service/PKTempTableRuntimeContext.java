/*
 * Process-wide holder of the core services, one per physical database, in a copy-on-write list so
 * readers iterate a snapshot while services are added. Context bundles request context, route and
 * operator for background tasks.
 */
package kd.bos.db.pktemptable.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.table.PKTempTableOperator;

/**
 * The temp table services running in this JVM, one per physical database.
 */
public class PKTempTableRuntimeContext {

    private static final PKTempTableRuntimeContext INSTANCE = new PKTempTableRuntimeContext();

    private final List<PKTempTableCoreService> services = new CopyOnWriteArrayList<>();

    private PKTempTableRuntimeContext() {
    }

    public static PKTempTableRuntimeContext getInstance() {
        return INSTANCE;
    }

    public void register(PKTempTableCoreService service) {
        // No duplicate check: registering the same service twice lists it twice.
        services.add(service);
    }

    /**
     * Where a background task works: tenant and account, route, and the database's operator.
     */
    public static class Context {

        private final RequestContextInfo rc;

        private final DBRoute route;

        private final PKTempTableOperator operator;

        /**
         * All three fields are final and set only here; toString dereferences route and operator.
         */
        public Context(RequestContextInfo rc, DBRoute route, PKTempTableOperator operator) {
            this.rc = rc;
            this.route = route;
            this.operator = operator;
        }

        public RequestContextInfo getRc() {
            return rc;
        }

        public DBRoute getRoute() {
            return route;
        }

        public PKTempTableOperator getOperator() {
            return operator;
        }

        @Override
        public String toString() {
            // The operator is shown by its simple class name, the request context by its own
            // toString.
            return "Context{route=" + route.getRouteKey() + ", rc=" + rc + ", operator="
                    + operator.getClass().getSimpleName() + '}';
        }
    }
}
