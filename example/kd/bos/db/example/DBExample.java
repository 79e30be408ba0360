package kd.bos.db.example;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.IndexInfo;
import kd.bos.db.PreparedBatch;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.QueryTimeout;

/**
 * The library's example: plays the host's part (one tenant, one account whose "sys" route is the local
 * PostgreSQL, given in the config-center form) and prints what each DB job returns.
 */
public class DBExample {

    private static final DBRoute SYS = DBRoute.of("sys");

    public static void main(String[] args) throws Exception {
        System.setProperty("mc.type", "ZK");
        ConfigurationUtil.setProperty("mc.tenant.ids", "[{\"tenantid\":\"t1\",\"tenantnumber\":\"t1\"}]");
        // The data center id a1 and the route key "sys" here must match the account in the
        // RequestContextInfo built in the worker and the SYS route used by every call in run.
        ConfigurationUtil.setProperty("mc.tenant.t1.data", "[{\"datacenterid\":\"a1\",\"datacenternumber\":\"a1\",\"instancelist\":[{"
                + "\"routekey\":\"sys\",\"dbtype\":\"1\",\"dbip\":\"127.0.0.1\",\"dbport\":\"5432\","
                + "\"dbinsatnce\":\"test\",\"dbschema\":\"public\",\"dbuser\":\"postgres\",\"dbpassword\":\"\","
                + "\"readonly\":\"false\",\"loadfactor\":1}]}]");
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand the worker's throwable back to main.
        Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(ThreadLifeCycleManager.wrapRunnable(() -> {
            try {
                // The context is installed inside the worker because it belongs to the current
                // thread; every DB call in run resolves its route for tenant t1 and account a1
                // through it.
                new RequestContextInfo("t1", "a1").setupThreadRequestContext();
                run();
            } catch (Throwable e) {
                failure[0] = e;
            }
        }));
        worker.start();
        // join makes main wait until run has finished, and also makes the worker's write to
        // failure[0] visible before main checks it.
        worker.join();
        if (failure[0] != null) {
            failure[0].printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static void run() throws Exception {
        // Dropping first keeps a table left by an interrupted earlier run from breaking the create
        // below.
        DB.execute(SYS, "/*dialect*/drop table if exists t_example");
        DB.execute(SYS, "create table t_example (fid bigint not null, fname varchar(50), fqty int, primary key (fid))");
        DB.execute(SYS, "create index idx_example_name on t_example (fname)");

        // Write
        List<Object[]> rows = new ArrayList<>();
        // Row i gets fname "n" + i and fqty i % 10, so fid 17 holds ("n17", 7); later counts rely
        // on these values.
        for (long i = 1; i <= 1200; i++) {
            rows.add(new Object[] { i, "n" + i, (int) (i % 10) });
        }
        // Prints the length of the returned count array, not the counts themselves.
        print("executeBatch rows", DB.executeBatch(SYS, "insert into t_example (fid, fname, fqty) values (?, ?, ?)", rows).length);
        try {
            // An empty parameter list is expected to be refused with IllegalArgumentException; the
            // catch turns that into a printed line, and nothing is printed if the call is
            // accepted.
            DB.executeBatch(SYS, "insert into t_example (fid) values (?)", new ArrayList<>());
        } catch (IllegalArgumentException e) {
            print("executeBatch with an empty list", "refused: " + e.getMessage());
        }
        // Sets fqty to 100 for fid 1, 2 and 3; the long 3L matches the bigint key column.
        print("update", DB.update(SYS, "update t_example set fqty = ? where fid <= ?", new Object[] { 100, 3L }));
        print("execute", DB.execute(SYS, "update t_example set fname = 'first' where fid = 1"));
        // try-with-resources closes the batch, which PreparedBatch requires after use.
        try (PreparedBatch batch = DB.prepareBatch(SYS, "update t_example set fqty = ? where fid = ?")) {
            // Rows fid 4 and 5 get fqty 7, which the timeout query below counts.
            batch.setParams(new Object[] { 7, 4L });
            batch.addBatch();
            batch.setParams(new Object[] { 7, 5L });
            batch.addBatch();
            print("prepareBatch", Arrays.toString(batch.executeBatch()));
        }
        try (PreparedStatement ps = DB.prepareStatement(SYS, "select fname from t_example where fid = ?")) {
            ps.setLong(1, 2L);
            try (ResultSet rs = ps.executeQuery()) {
                // The boolean from next() is not checked, because fid 2 was inserted above.
                rs.next();
                print("prepareStatement", rs.getString(1));
            }
        }

        // Query
        print("query", DB.query(SYS, "select count(*) from t_example", rs -> rs.next() ? rs.getInt(1) : -1));
        try {
            DB.query(null, "select 1", rs -> null);
        } catch (RuntimeException e) {
            print("query without a route", "refused: " + e.getMessage());
        }
        print("query with parameters", DB.query(SYS, "select fname from t_example where fid in (?, ?) order by fid",
                new Object[] { 1L, 2L }, DBExample::names));
        // The DataSet has to be closed; the try block does that once the rows are read.
        try (DataSet ds = DB.queryDataSet("example", SYS, "select fid, fname from t_example where fid <= ? order by fid",
                new Object[] { 3L })) {
            List<String> read = new ArrayList<>();
            for (Row row : ds) {
                // A row's values can be read by column index or by label; this prints [1=first,
                // 2=n2, 3=n3], since fid 1 was renamed just above.
                read.add(row.getLong(0) + "=" + row.get("fname"));
            }
            print("queryDataSet", read);
        }
        // queryAlone takes the query as a supplier and returns its result, here the highest fid,
        // 1200.
        print("queryAlone", DB.queryAlone(() -> DB.query(SYS, "select max(fid) from t_example", rs -> rs.next() ? rs.getLong(1) : -1)));
        try (QueryTimeout timeout = DB.timeout(5)) {
            // fqty = 7 matches the 120 inserted rows whose fid ends in 7, plus fid 4 and 5 from
            // prepareBatch, so the count is 122.
            print("timeout " + timeout.getSeconds() + "s", DB.query(SYS, "select count(*) from t_example where fqty = 7",
                    rs -> rs.next() ? rs.getInt(1) : -1));
        }

        // SqlBuilder, with an IN list long enough to go through a temp table
        List<Object> ids = new ArrayList<>();
        // ids holds the 600 even keys from 2 to 1200; HugeInConfig4DB decides from that count
        // whether appendIn keeps them inline or moves them to a temp table.
        for (long i = 2; i <= 1200; i += 2) {
            ids.add(i);
        }
        SqlBuilder count = new SqlBuilder();
        count.append("select count(*) from t_example where ");
        count.appendIn("fid", ids);
        // Counts the even keys, so the expected result is 600.
        print("SqlBuilder query, appendIn of " + ids.size(), DB.query(SYS, count, rs -> rs.next() ? rs.getInt(1) : -1));
        SqlBuilder update = new SqlBuilder();
        // The trailing 0 binds to the ? placeholder, so every even fid gets fqty 0.
        update.append("update t_example set fqty = ? where ", 0);
        update.appendIn("fid", ids);
        print("SqlBuilder update", DB.update(SYS, update));
        SqlBuilder execute = new SqlBuilder();
        // Both values bind in order to the two placeholders, renaming fid 2 to "second".
        execute.append("update t_example set fname = ? where fid = ?", "second", 2L);
        print("SqlBuilder execute", DB.execute(SYS, execute));
        SqlBuilder select = new SqlBuilder();
        // fid < 3 selects fid 1 and 2, so this prints [first, second].
        select.append("select fid, fname from t_example where fid < ? order by fid", 3L);
        try (DataSet ds = DB.queryDataSet("example", SYS, select)) {
            List<String> read = new ArrayList<>();
            ds.forEach(row -> read.add(String.valueOf(row.get("fname"))));
            print("SqlBuilder queryDataSet", read);
        }

        // Transactions
        try (TXHandle h = TX.required("example")) {
            // The listener is added to the transaction opened by TX.required just above and is
            // told whether it ended in rollback; this block commits.
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onEnded(boolean rollbacked) {
                    print("commit listener heard the end, rolled back", rollbacked);
                }
            });
            DB.update(SYS, "update t_example set fname = ? where fid = ?", new Object[] { "committed", 10L });
            // Read inside the transaction after the update, so a route has already been written.
            print("getWrittenRouteKey", DB.getWrittenRouteKey());
        }
        // Row 11 is written by the outer transaction, row 12 under requiresNew and row 13 under
        // notSupported. The outer one is then marked for rollback, and the query after the block
        // shows which rows kept their new names.
        try (TXHandle h = TX.required("example")) {
            DB.update(SYS, "update t_example set fname = ? where fid = ?", new Object[] { "rolled back", 11L });
            try (TXHandle inner = TX.requiresNew("example-new")) {
                DB.update(SYS, "update t_example set fname = ? where fid = ?", new Object[] { "requiresNew", 12L });
            }
            try (TXHandle none = TX.notSupported("example-none")) {
                DB.update(SYS, "update t_example set fname = ? where fid = ?", new Object[] { "notSupported", 13L });
            }
            // The mark has to be set before the handle closes at the end of the try block.
            h.markRollback();
        }
        print("after commit, markRollback, requiresNew, notSupported", DB.query(SYS,
                "select fname from t_example where fid in (10, 11, 12, 13) order by fid", DBExample::names));

        // Metadata
        print("getDBType", DB.getDBType(SYS));
        print("getDatabaseName", DB.getDatabaseName(SYS));
        print("exitsTable t_example / t_missing", DB.exitsTable(SYS, "t_example") + " / " + DB.exitsTable(SYS, "t_missing"));
        print("existColumn fname / fmissing", DB.existColumn(SYS, "t_example", "fname") + " / "
                + DB.existColumn(SYS, "t_example", "fmissing"));
        // Compared with equalsIgnoreCase, so the case of the returned table names does not matter.
        print("getTables contains t_example", DB.getTables(SYS).stream().anyMatch("t_example"::equalsIgnoreCase));
        print("getColumnNames", DB.getColumnNames(SYS, "t_example"));
        print("getFieldInfo", DB.getFieldInfo(SYS, "t_example").stream()
                .map(f -> f.getFieldName() + " " + f.getDataType()).collect(Collectors.toList()));
        // fid is the primary key and declared not null, while fname has no constraint.
        print("columnIsNullable fid / fname", DB.columnIsNullable(SYS, "t_example", "fid") + " / "
                + DB.columnIsNullable(SYS, "t_example", "fname"));
        print("getIndexInfo", DB.getIndexInfo(SYS, "t_example").stream().map(IndexInfo::getIndexName)
                .collect(Collectors.toList()));
        print("exitsIndex", DB.exitsIndex(SYS, "t_example", "idx_example_name"));
        print("getPrimaryKeys", DB.getPrimaryKeys(SYS, "t_example"));
        // Compares the "sys" route key with itself.
        print("isUseTheSameDatabase", DB.isUseTheSameDatabase("sys", "sys"));

        // Ids
        print("genLongId", DB.genLongId("t_example"));
        // Each gen*Ids call asks for three ids.
        print("genLongIds", Arrays.toString(DB.genLongIds("t_example", 3)));
        print("genStringId", DB.genStringId("t_example"));
        print("genStringIds", Arrays.toString(DB.genStringIds("t_example", 3)));
        print("genGlobalLongId", DB.genGlobalLongId());
        print("genGlobalLongIds", Arrays.toString(DB.genGlobalLongIds(3)));

        // No "if exists" here, because the table was created at the start of run.
        DB.execute(SYS, "/*dialect*/drop table t_example");
    }

    /**
     * Collects column 1 of every row; it must read everything before returning, because the result
     * set is closed once handle returns.
     */
    private static List<String> names(ResultSet rs) throws java.sql.SQLException {
        List<String> names = new ArrayList<>();
        while (rs.next()) {
            names.add(rs.getString(1));
        }
        return names;
    }

    private static void print(String job, Object result) {
        System.out.println(job + ": " + result);
    }
}
