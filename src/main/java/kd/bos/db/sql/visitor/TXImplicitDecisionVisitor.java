package kd.bos.db.sql.visitor;

import java.util.List;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLLimit;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumericLiteralExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.druid.sql.dialect.sqlserver.ast.SQLServerSelectQueryBlock;
import com.alibaba.druid.sql.dialect.sqlserver.ast.SQLServerTop;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

/**
 * Decides whether a statement needs an implicit transaction: PostgreSQL-like drivers fetch rows
 * in portions only outside autocommit, so a query that may return many wide rows runs in one.
 * That is a SELECT with no row limit, or one above topCount, whose select list has a star or
 * at least selectFieldCount items. Only the outermost select lists count.
 */
public class TXImplicitDecisionVisitor extends SQLASTVisitorAdapter {

    /** KSQL is parsed as SQL Server (SELECT TOP n), native SQL as PostgreSQL or MySQL */
    private static final DbType[] PARSE_TYPES = { DbType.sqlserver, DbType.postgresql, DbType.mysql };

    private final long selectFieldCount;

    private final long topCount;

    private boolean implicit;

    private TXImplicitDecisionVisitor(long selectFieldCount, long topCount) {
        this.selectFieldCount = selectFieldCount;
        this.topCount = topCount;
    }

    public static boolean needEnableImplicit(String sql, long selectFieldCount, long topCount) {
        List<SQLStatement> stmts = parse(sql);
        if (stmts.size() != 1 || !(stmts.get(0) instanceof SQLSelectStatement)) {
            return false;
        }
        TXImplicitDecisionVisitor visitor = new TXImplicitDecisionVisitor(selectFieldCount, topCount);
        stmts.get(0).accept(visitor);
        return visitor.implicit;
    }

    private static List<SQLStatement> parse(String sql) {
        RuntimeException failure = null;
        for (DbType dbType : PARSE_TYPES) {
            try {
                return SQLUtils.parseStatements(sql, dbType);
            } catch (RuntimeException e) {
                failure = e;
            }
        }
        throw failure;
    }

    @Override
    public boolean visit(SQLUnionQuery x) {
        // A limit on the whole union bounds every branch.
        return !isBounded(x.getLimit() == null ? null : x.getLimit().getRowCount());
    }

    @Override
    public boolean visit(SQLSelectQueryBlock x) {
        SQLLimit limit = x.getLimit();
        SQLExpr rowCount = limit == null ? null : limit.getRowCount();
        if (rowCount == null && x instanceof SQLServerSelectQueryBlock) {
            SQLServerTop top = ((SQLServerSelectQueryBlock) x).getTop();
            rowCount = top == null ? null : top.getExpr();
        }
        if (!isBounded(rowCount)) {
            boolean star = false;
            for (SQLSelectItem item : x.getSelectList()) {
                SQLExpr expr = item.getExpr();
                star |= expr instanceof SQLAllColumnExpr
                        || (expr instanceof SQLPropertyExpr && "*".equals(((SQLPropertyExpr) expr).getName()));
            }
            implicit |= star || x.getSelectList().size() >= selectFieldCount;
        }
        // Subqueries do not shape the rows returned.
        return false;
    }

    /**
     * Only a literal count up to topCount bounds the result; a parameter counts as unbounded.
     */
    private boolean isBounded(SQLExpr rowCount) {
        return rowCount instanceof SQLNumericLiteralExpr
                && ((SQLNumericLiteralExpr) rowCount).getNumber().longValue() <= topCount;
    }
}
