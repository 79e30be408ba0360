// Stand-in for the KSQL layer's switches: connection sharing is the JVM system property "ksql.connection.shard".
package kd.bos.ksql;

public final class CONSTANT {

    /** One pool serves several schemas of an instance; read once, default false. */
    public static final boolean CONNECTION_SHARD = Boolean.getBoolean("ksql.connection.shard");

    private CONSTANT() {
    }
}
