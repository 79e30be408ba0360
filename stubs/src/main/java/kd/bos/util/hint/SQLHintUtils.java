// Stand-in for the platform's SQL hint helpers: the thread's active hints as text.
package kd.bos.util.hint;

import java.util.List;

public final class SQLHintUtils {

    private SQLHintUtils() {
    }

    /**
     * "" without hints, otherwise the hints joined by "," inside one SQL comment.
     */
    public static String getSQLHints() {
        List<String> hints = SQLHintContext.current();
        return hints.isEmpty() ? "" : "/*" + String.join(",", hints) + "*/";
    }
}
