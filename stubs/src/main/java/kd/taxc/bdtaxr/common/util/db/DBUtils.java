// Stand-in for the tax base module's SQL helper on the platform DB (route "taxc" unless given): execute, batch,
// query into column -> value maps (case-insensitive keys), query into a DataSet, new ids.
package kd.taxc.bdtaxr.common.util.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DBUtils {

    public static final String TAXC = "taxc";

    public static boolean execute(String sql) {
        return DB.execute(DBRoute.of(TAXC), sql);
    }

    public static int[] executeBatch(String sql, List<Object[]> params) {
        return executeBatch(TAXC, sql, params);
    }

    public static int[] executeBatch(String route, String sql, List<Object[]> params) {
        return DB.executeBatch(DBRoute.of(route), sql, params);
    }

    public static List<Map<String, Object>> query(String sql) {
        return query(TAXC, sql);
    }

    public static List<Map<String, Object>> query(String route, String sql) {
        return DB.query(DBRoute.of(route), sql, DBUtils::toMaps);
    }

    private static List<Map<String, Object>> toMaps(ResultSet rs) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                row.put(meta.getColumnLabel(i), rs.getObject(i));
            }
            rows.add(row);
        }
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String sql, Object[] params) {
        return params == null ? DB.queryDataSet(algoKey, DBRoute.of(TAXC), sql)
                : DB.queryDataSet(algoKey, DBRoute.of(TAXC), sql, params);
    }

    public static long getLongId(String table) {
        return DB.genLongId(table);
    }

    public static long[] getLongIds(String table, int count) {
        return DB.genLongIds(table, count);
    }
}
