// Stand-in for the KSQL translator: rewrites the KSQL forms the engine sends into PostgreSQL or MySQL SQL.
package kd.bos.ksql;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TransUtil {

    private static final String DIALECT = "/*dialect*/";
    /** PostgreSQL, GS, GaussDB, KingBase, Vastbase, Gauss200, Greenplum. */
    private static final Set<Integer> PG_FAMILY = new HashSet<>(Arrays.asList(5, 12, 14, 15, 16, 103, 104));
    /** MySQL, TDSQL, TiDB. */
    private static final Set<Integer> MYSQL_FAMILY = new HashSet<>(Arrays.asList(6, 17, 19));

    private static final int CI = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern LEADING_COMMENTS = Pattern.compile("(?:\\s*/\\*.*?\\*/)*\\s*", Pattern.DOTALL);
    private static final Pattern ALTER_PK = Pattern.compile(
            "EXEC\\s+P_ALTERPK\\s+'([^']+)'\\s*,\\s*'([^']+)'\\s*,\\s*'([^']+)'(?:\\s*,\\s*'[^']*')?\\s*;?\\s*", CI);
    private static final Pattern DROP_IDX = Pattern.compile("EXEC\\s+P_DROPIDX\\s+'([^']+)'\\s*,\\s*'([^']+)'\\s*;?\\s*", CI);
    private static final Pattern SELECT_TOP = Pattern.compile("SELECT\\s+TOP\\s+(\\d+)\\s+(.*?)\\s*;?\\s*", CI);
    private static final Pattern SHOW_TABLES = Pattern.compile("SHOW\\s+TABLES\\s*;?\\s*", CI);
    private static final Pattern TABLE_DDL = Pattern.compile("(?:CREATE|ALTER)\\s+(?:UNLOGGED\\s+)?TABLE\\b.*", CI);
    private static final Pattern DATETIME = Pattern.compile("\\bdatetime\\b", CI);
    private static final Pattern CATALOG_VIEW = Pattern.compile("\\b(KSQL_USERTABLES|KSQL_USERCOLUMNS|KSQL_INDEXES)\\b", CI);
    private static final Pattern CATALOG_NAME_EQ = Pattern.compile(
            "\\b(KSQL_TABNAME|KSQL_INDNAME|KSQL_COL_NAME)\\s*=\\s*(\\?|'(?:[^']|'')*')", CI);

    // The catalog views, over the current schema; names are upper case and compared that way.
    private static final String PG_USERTABLES =
            "SELECT UPPER(tablename) AS KSQL_TABNAME FROM pg_tables WHERE schemaname = current_schema()";
    private static final String PG_USERCOLUMNS = "SELECT UPPER(table_name) AS KSQL_TABNAME, UPPER(column_name) AS KSQL_COL_NAME"
            + " FROM information_schema.columns WHERE table_schema = current_schema()";
    private static final String PG_INDEXES = "SELECT UPPER(tablename) AS KSQL_TABNAME, UPPER(indexname) AS KSQL_INDNAME"
            + " FROM pg_indexes WHERE schemaname = current_schema()";
    private static final String PG_SHOW_TABLES = "SELECT tablename FROM pg_tables WHERE schemaname = current_schema()";
    private static final String MYSQL_USERTABLES = "SELECT UPPER(table_name) AS KSQL_TABNAME FROM information_schema.tables"
            + " WHERE table_schema = DATABASE() AND table_type = 'BASE TABLE'";
    private static final String MYSQL_USERCOLUMNS = "SELECT UPPER(table_name) AS KSQL_TABNAME, UPPER(column_name) AS KSQL_COL_NAME"
            + " FROM information_schema.columns WHERE table_schema = DATABASE()";
    private static final String MYSQL_INDEXES = "SELECT DISTINCT UPPER(table_name) AS KSQL_TABNAME, UPPER(index_name) AS KSQL_INDNAME"
            + " FROM information_schema.statistics WHERE table_schema = DATABASE()";

    private TransUtil() {
    }

    /**
     * Translates KSQL for the database type (kd.bos.db.DBType value). SQL starting with the dialect
     * marker is returned as is; leading comments are kept. For a type other than the PostgreSQL and
     * MySQL families, SQL without KSQL forms passes unchanged and KSQL forms are refused.
     */
    public static String translate(String ksql, int dbType) throws SQLException {
        if (ksql == null || ksql.trim().startsWith(DIALECT)) {
            return ksql;
        }
        Matcher lead = LEADING_COMMENTS.matcher(ksql);
        lead.lookingAt();
        String body = ksql.substring(lead.end());
        boolean mysql = MYSQL_FAMILY.contains(dbType);
        String sql = rewrite(body, !mysql);
        if (!mysql && !PG_FAMILY.contains(dbType)) {
            if (!sql.equals(body)) {
                throw new SQLFeatureNotSupportedException("KSQL translation for database type " + dbType
                        + " is not available: " + ksql);
            }
            return ksql;
        }
        return ksql.substring(0, lead.end()) + sql;
    }

    private static String rewrite(String body, boolean pg) {
        Matcher m = ALTER_PK.matcher(body);
        if (m.matches()) {
            return "ALTER TABLE " + m.group(2) + " ADD CONSTRAINT " + m.group(1) + " PRIMARY KEY (" + m.group(3) + ")";
        }
        m = DROP_IDX.matcher(body);
        if (m.matches()) {
            return pg ? "DROP INDEX " + m.group(1) : "DROP INDEX " + m.group(1) + " ON " + m.group(2);
        }
        if (pg && SHOW_TABLES.matcher(body).matches()) {
            return PG_SHOW_TABLES;
        }
        if (pg && TABLE_DDL.matcher(body).matches()) {
            return DATETIME.matcher(body).replaceAll("timestamp");
        }
        String sql = body;
        m = SELECT_TOP.matcher(sql);
        if (m.matches()) {
            sql = "SELECT " + m.group(2) + " LIMIT " + m.group(1);
        }
        m = CATALOG_VIEW.matcher(sql);
        if (m.find()) {
            StringBuffer sb = new StringBuffer();
            do {
                String view = m.group(1).toUpperCase();
                String query;
                if ("KSQL_USERTABLES".equals(view)) {
                    query = pg ? PG_USERTABLES : MYSQL_USERTABLES;
                } else if ("KSQL_USERCOLUMNS".equals(view)) {
                    query = pg ? PG_USERCOLUMNS : MYSQL_USERCOLUMNS;
                } else {
                    query = pg ? PG_INDEXES : MYSQL_INDEXES;
                }
                m.appendReplacement(sb, Matcher.quoteReplacement("(" + query + ") " + view));
            } while (m.find());
            m.appendTail(sb);
            sql = CATALOG_NAME_EQ.matcher(sb.toString()).replaceAll("$1 = UPPER($2)");
        }
        return sql;
    }
}
