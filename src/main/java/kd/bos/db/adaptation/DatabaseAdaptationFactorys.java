/*
 * Holds one DatabaseAdaptationFactoryImpl, created at class initialization, and returns that same
 * instance to every caller.
 */
package kd.bos.db.adaptation;

public final class DatabaseAdaptationFactorys {
    private static final DatabaseAdaptationFactory factory;

    static {
        factory = new DatabaseAdaptationFactoryImpl();
    }

    public static DatabaseAdaptationFactory getFactory() {
        return factory;
    }
}
