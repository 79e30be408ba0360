// Stand-in for the platform's check for SQL with literal values instead of parameters: reports them as warnings.
package kd.bos.audit.sql;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ForbidHardSQL {

    private static final Logger log = LoggerFactory.getLogger("kd.bos.audit");

    private static final Pattern COMMENT = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);
    // a quoted string, or a number compared or listed in IN (...)
    private static final Pattern LITERAL = Pattern.compile("'[^']*'|[=<>]\\s*-?\\d|\\bin\\s*\\(\\s*-?\\d",
            Pattern.CASE_INSENSITIVE);

    private ForbidHardSQL() {
    }

    public static void audit(String sql) {
        if (sql != null && LITERAL.matcher(COMMENT.matcher(sql).replaceAll(" ")).find()) {
            log.warn("SQL with literal values instead of parameters: {}", sql);
        }
    }
}
