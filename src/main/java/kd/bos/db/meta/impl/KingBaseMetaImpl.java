package kd.bos.db.meta.impl;

/**
 * Column metadata of KingBase (PostgreSQL-compatible catalog): the same catalog query as PostgreSqlMetaImpl.
 */
public final class KingBaseMetaImpl extends PostgreSqlMetaImpl {

    public static final KingBaseMetaImpl instance = new KingBaseMetaImpl();
}
