package kd.bos.db.meta.impl;

/**
 * Column metadata of GaussDB on the openGauss driver (PostgreSQL-derived catalog): the same catalog query as PostgreSqlMetaImpl.
 */
public final class OpenGaussMetaImpl extends PostgreSqlMetaImpl {

    public static final OpenGaussMetaImpl instance = new OpenGaussMetaImpl();
}
