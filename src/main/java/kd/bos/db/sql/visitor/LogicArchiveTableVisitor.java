package kd.bos.db.sql.visitor;

import java.util.HashSet;
import java.util.Set;

import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLWithSubqueryClause;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.DBArchiveManager;

/**
 * Gives each table of a statement that has a logic-archive table the logic suffix; other tables
 * and references to CTEs stay. A renamed table without alias keeps its old name as alias, so
 * column references still resolve.
 */
public class LogicArchiveTableVisitor extends SQLASTVisitorAdapter {

    private final String logicSuffix;
    private final Set<String> cteNames = new HashSet<>();

    public LogicArchiveTableVisitor(String logicSuffix) {
        this.logicSuffix = logicSuffix;
    }

    @Override
    public boolean visit(SQLWithSubqueryClause.Entry x) {
        cteNames.add(ArchiveName.of(x.getAlias()).getOriginalName());
        return true;
    }

    @Override
    public boolean visit(SQLExprTableSource x) {
        String table = x.getTableName();
        if (table == null || logicSuffix.isEmpty()) {
            return true;
        }
        String name = ArchiveName.of(table).getOriginalName();
        String logicTable = name + logicSuffix;
        if (!cteNames.contains(name) && DBArchiveManager.get().getArchiveConfigProvider().getConfig(logicTable) != null) {
            if (x.getAlias() == null) {
                x.setAlias(table);
            }
            x.setSimpleName(logicTable);
        }
        return true;
    }
}
