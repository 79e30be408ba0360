// Stand-in for the platform's per-thread SQL hint scope.
package kd.bos.util.hint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SQLHintContext implements AutoCloseable {

    static final String DB_READONLY = "DB_READONLY";

    private static final ThreadLocal<List<String>> hints = ThreadLocal.withInitial(Collections::emptyList);

    private final List<String> previous;
    private boolean closed;

    private SQLHintContext(String hint) {
        previous = hints.get();
        List<String> now = new ArrayList<>(previous);
        now.add(hint);
        hints.set(Collections.unmodifiableList(now));
    }

    public static SQLHintContext createDBReadOnlyHint() {
        return new SQLHintContext(DB_READONLY);
    }

    static List<String> current() {
        return hints.get();
    }

    /**
     * Restores the hints the thread had before this scope opened; a second close does nothing.
     */
    @Override
    public void close() {
        if (!closed) {
            closed = true;
            hints.set(previous);
        }
    }
}
