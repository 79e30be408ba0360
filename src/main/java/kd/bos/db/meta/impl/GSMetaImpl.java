package kd.bos.db.meta.impl;

/**
 * Column metadata of GS, reached through the PostgreSQL driver: the same catalog query as
 * PostgreSqlMetaImpl.
 */
public final class GSMetaImpl extends PostgreSqlMetaImpl {

    public static final GSMetaImpl instance = new GSMetaImpl();
}
