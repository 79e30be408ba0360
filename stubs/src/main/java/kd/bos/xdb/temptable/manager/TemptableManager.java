// Stand-in for the sharding engine's temp-table service registry.
package kd.bos.xdb.temptable.manager;

public final class TemptableManager {

    /** The host class whose static initialiser registers the host's service. */
    private static final String HOST_REGISTRAR = "kd.bos.db.pktemptable.manager.impl.StandardTemptableManager";

    private static volatile TemptableService service;

    private TemptableManager() {
    }

    public static void register(TemptableService s) {
        service = s;
    }

    public static TemptableService get() {
        if (service == null) {
            try {
                Class.forName(HOST_REGISTRAR, true, TemptableManager.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No TemptableService registered and " + HOST_REGISTRAR + " not found", e);
            }
            if (service == null) {
                throw new IllegalStateException("No TemptableService registered");
            }
        }
        return service;
    }
}
