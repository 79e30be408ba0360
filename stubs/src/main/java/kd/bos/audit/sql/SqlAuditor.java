// Stand-in for the platform's SQL auditor: every audited SQL as a debug line on logger kd.bos.audit.
package kd.bos.audit.sql;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SqlAuditor {

    private static final Logger log = LoggerFactory.getLogger("kd.bos.audit");

    private SqlAuditor() {
    }

    public static void auditAll(String sql) {
        log.debug("sql: {}", sql);
    }
}
