// Stand-in for the platform's audit scope.
package kd.bos.audit;

public interface Auditable extends AutoCloseable {

    /**
     * Idempotent.
     */
    @Override
    void close();
}
