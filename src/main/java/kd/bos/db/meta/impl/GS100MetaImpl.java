package kd.bos.db.meta.impl;

/**
 * GS100 keeps an Oracle-style dictionary (the login user's tables) read the same way as YasDB's.
 */
public final class GS100MetaImpl {

    public static final YasDBMetaImpl instance = YasDBMetaImpl.instance;

    private GS100MetaImpl() {
    }
}
