// Stand-in for the platform's DB: runs the project's SQL on the stand-in H2 database.
package kd.bos.db;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.stub.Database;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

public class DB {
    private static final Pattern TABLE = Pattern.compile("(?i)^\\s*(insert\\s+into|update|delete\\s+from)\\s+(\\w+)");

    public static boolean execute(DBRoute route, String sql) {
        Database.execute(sql, new Object[0]);
        return true;
    }

    /** Runs a statement once per parameter row; the rows written are recorded as an effect. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = Database.executeBatch(sql, params);
        Matcher m = TABLE.matcher(sql);
        Host.effect("db: " + Arrays.stream(counts).sum() + " row(s) " + (m.find() ? m.group(1) + " " + m.group(2) : sql.trim()));
        return counts;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return Database.query(sql, new Object[0], handler::handle);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Database.query(sql, params, handler::handle);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Database.dataSet(sql, params);
    }

    /** New ids for a table's rows. */
    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    /** New text ids for a table's rows. */
    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Long.toString(Store.newId(), 36).toUpperCase();
        }
        return ids;
    }
}
