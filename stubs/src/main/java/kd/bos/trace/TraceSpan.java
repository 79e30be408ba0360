// Stand-in for the platform's trace span.
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {

    void addTag(String key, String value);

    /**
     * Idempotent.
     */
    @Override
    void close();
}
