// Stand-in for the sharding engine's parameter-filler lookup: one generic JDBC filler serves every database here.
package kd.bos.xdb.parameter;

import kd.bos.xdb.datasource.DBType;

public final class ParameterFillerFactory {

    private static final ParameterFiller generic = new ParameterFiller();

    private ParameterFillerFactory() {
    }

    public static ParameterFiller get(DBType dbType) {
        return generic;
    }
}
