// Stand-in for the sharding engine's temp-table facade factory.
package kd.bos.xdb.temptable.facade;

public final class TemptableFacades {

    private TemptableFacades() {
    }

    public static TemptableFacade create(TemptableType type) {
        return new TemptableFacade(type);
    }
}
