/*
 * Decides whether a SQL text writes and which tables it touches, so callers can route it.
 * parseRWTableInfo answers short texts from a shared cache and sends everything else to parse.
 * parse tries Druid parsers for several dialects in turn, and the first one that accepts the text
 * decides the result. For each statement, a SchemaStatVisitor collects the tables, isWrite sets
 * the write flag and getTargetTable supplies the main table. Text that no parser accepts is judged
 * by a keyword regex alone. All names pass through normalize, so the same table always yields the
 * same string.
 */
package kd.bos.db.tx;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLExplainStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLMergeStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLSetStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.ast.statement.SQLUseStatement;
import com.alibaba.druid.sql.dialect.postgresql.ast.stmt.PGSelectQueryBlock;
import com.alibaba.druid.sql.visitor.SchemaStatVisitor;
import com.alibaba.druid.stat.TableStat;

import kd.bos.util.LRUCacheMap;

/**
 * SQL的读写信息：是否写操作、主表（写操作的目标表，否则第一个表）、用到的全部表。表名为小写、无引号、无schema。
 */
public final class RWTableInfo {

    /** KSQL is parsed as SQL Server (SELECT TOP n), native SQL as PostgreSQL or MySQL */
    private static final DbType[] PARSE_TYPES = { DbType.sqlserver, DbType.postgresql, DbType.mysql };

    private static final Pattern READ_PREFIX = Pattern.compile(
            "^(\\s*/\\*.*?\\*/)*\\s*(select|with|show|explain|desc|describe|set|use)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** SQL longer than this is parsed every time rather than cached */
    private static final int CACHE_SQL_LEN = 4096;

    /**
     * Shared by all threads, hence the synchronized wrapper; keys are the full SQL text, at most
     * CACHE_SQL_LEN characters long.
     */
    private static final Map<String, RWTableInfo> cache = Collections.synchronizedMap(new LRUCacheMap<>(1024));

    private final boolean writedSQL;

    /**
     * Null when neither a write target nor any table was found.
     */
    private final String mainTable;

    /**
     * Insertion-ordered: the order in which tables were first seen across the statements.
     */
    private final Set<String> allTables;

    private RWTableInfo(boolean writedSQL, String mainTable, Set<String> allTables) {
        this.writedSQL = writedSQL;
        this.mainTable = mainTable;
        // Read-only because a cached instance is returned to every caller of the same SQL.
        this.allTables = Collections.unmodifiableSet(allTables);
    }

    /**
     * A null sql fails on length(). get and put are separate calls, so two threads may both parse
     * the same text; they build equal results and the later put simply replaces the earlier one.
     */
    public static RWTableInfo parseRWTableInfo(String sql) {
        if (sql.length() > CACHE_SQL_LEN) {
            return parse(sql);
        }
        RWTableInfo info = cache.get(sql);
        if (info == null) {
            info = parse(sql);
            cache.put(sql, info);
        }
        return info;
    }

    /**
     * SQL no parser accepts is judged by its first keyword alone, with no tables.
     */
    private static RWTableInfo parse(String sql) {
        // Order matters: text the SQL Server parser accepts is never tried as PostgreSQL or MySQL.
        for (DbType dbType : PARSE_TYPES) {
            List<SQLStatement> stmts;
            try {
                stmts = SQLUtils.parseStatements(sql, dbType);
            } catch (RuntimeException e) {
                // A parse failure only moves on to the next dialect; the text is not rejected.
                continue;
            }
            boolean writed = false;
            String mainTable = null;
            Set<String> tables = new LinkedHashSet<>();
            for (SQLStatement stmt : stmts) {
                SchemaStatVisitor visitor = SQLUtils.createSchemaStatVisitor(dbType);
                stmt.accept(visitor);
                // Visitor names are normalized, so "dbo.T_A" and "t_a" count as one table.
                for (TableStat.Name name : visitor.getTables().keySet()) {
                    tables.add(normalize(name.getName()));
                }
                // OR over all statements: one writing statement makes the whole batch a write.
                writed |= isWrite(stmt);
                // The main table comes from the first statement that has a write target; later
                // targets are ignored.
                if (mainTable == null) {
                    mainTable = getTargetTable(stmt);
                }
            }
            if (mainTable == null && !tables.isEmpty()) {
                // Fallback for reads: "select * from a join b" gets main table "a".
                mainTable = tables.iterator().next();
            }
            // Returns on the first dialect that parses, even when it yields no statements (write
            // false, no tables).
            return new RWTableInfo(writed, mainTable, tables);
        }
        // Unparsable text counts as a write unless it starts with a read keyword; no tables are
        // known.
        return new RWTableInfo(!READ_PREFIX.matcher(sql).find(), null, new LinkedHashSet<>());
    }

    /**
     * Plain selects are reads. Every other statement kind is a write unless it is an explain, set
     * or use statement, or its class name contains "Show", so DDL and any unlisted kinds are
     * treated as writes.
     */
    private static boolean isWrite(SQLStatement stmt) {
        if (stmt instanceof SQLSelectStatement) {
            // Locking reads belong to the read-write connection.
            SQLSelectQuery query = ((SQLSelectStatement) stmt).getSelect().getQuery();
            if (query instanceof SQLSelectQueryBlock) {
                SQLSelectQueryBlock block = (SQLSelectQueryBlock) query;
                return block.isForUpdate() || block.isForShare()
                        || (block instanceof PGSelectQueryBlock && ((PGSelectQueryBlock) block).getForClause() != null);
            }
            // Queries that are not a single block, such as unions, are treated as plain reads.
            return false;
        }
        return !(stmt instanceof SQLExplainStatement || stmt instanceof SQLSetStatement || stmt instanceof SQLUseStatement
                || stmt.getClass().getSimpleName().contains("Show"));
    }

    /**
     * Only insert, update, delete and a merge into a plain table expression have a target;
     * anything else returns null.
     */
    private static String getTargetTable(SQLStatement stmt) {
        SQLName name = null;
        if (stmt instanceof SQLInsertStatement) {
            name = ((SQLInsertStatement) stmt).getTableName();
        } else if (stmt instanceof SQLUpdateStatement) {
            name = ((SQLUpdateStatement) stmt).getTableName();
        } else if (stmt instanceof SQLDeleteStatement) {
            name = ((SQLDeleteStatement) stmt).getTableName();
        } else if (stmt instanceof SQLMergeStatement && ((SQLMergeStatement) stmt).getInto() instanceof SQLExprTableSource) {
            name = ((SQLExprTableSource) ((SQLMergeStatement) stmt).getInto()).getName();
        }
        return name == null ? null : normalize(name.toString());
    }

    private static String normalize(String name) {
        // Keeps only the part after the last dot: "s.\"T_A\"" becomes "\"T_A\"", then is unquoted
        // and lower-cased to "t_a".
        int p = name.lastIndexOf('.');
        return SQLUtils.normalize(p < 0 ? name : name.substring(p + 1)).toLowerCase(Locale.ENGLISH);
    }

    public String getMainTable() {
        return mainTable;
    }

    /**
     * Never null; empty for unparsable SQL.
     */
    public Collection<String> getAllTables() {
        return allTables;
    }

    public boolean isWritedSQL() {
        return writedSQL;
    }

    @Override
    public String toString() {
        return "RWTableInfo{writed=" + writedSQL + ", mainTable=" + mainTable + ", tables=" + allTables + "}";
    }
}
