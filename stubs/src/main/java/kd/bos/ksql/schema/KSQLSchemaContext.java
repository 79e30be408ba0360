// Stand-in for the KSQL layer's per-thread schema: the driver wrapper switches to it before KSQL statements.
package kd.bos.ksql.schema;

public final class KSQLSchemaContext {

    private static final ThreadLocal<KSQLSchemaContext> CURRENT = new ThreadLocal<>();

    private String schema;
    private boolean changeSchema;

    private KSQLSchemaContext() {
    }

    public static KSQLSchemaContext getOrCreate() {
        KSQLSchemaContext context = CURRENT.get();
        if (context == null) {
            context = new KSQLSchemaContext();
            CURRENT.set(context);
        }
        return context;
    }

    /** This thread's context, or null. */
    public static KSQLSchemaContext get() {
        return CURRENT.get();
    }

    public static void clear() {
        CURRENT.remove();
    }

    /** The driver wrapper needs only the schema; the route key is not kept. */
    public void setRouteKey(String routeKey) {
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getSchema() {
        return schema;
    }

    public void setChangeSchema(boolean changeSchema) {
        this.changeSchema = changeSchema;
    }

    public boolean isChangeSchema() {
        return changeSchema;
    }
}
