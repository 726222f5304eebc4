// Stand-in for the platform's DB: runs SQL on one H2 in-memory database (PostgreSQL mode) and hands out ids.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;

public class DB {
    /**
     * All routes share this one H2 database, kept in memory for the life of the JVM
     * (DB_CLOSE_DELAY=-1), so nothing outlives the process, unlike the platform's routed
     * databases.
     */
    private static final String URL = "jdbc:h2:mem:tcvat;MODE=PostgreSQL;DB_CLOSE_DELAY=-1";
    private static final AtomicLong IDS = new AtomicLong(1_900_000_000_000_000_000L);

    public static Connection getConnection() throws SQLException {
        return DriverManager.getConnection(URL);
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql.trim().replaceAll(";+$", ""));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                ps.setObject(i + 1, p instanceof Date && !(p instanceof java.sql.Date) ? new Timestamp(((Date) p).getTime()) : p);
            }
        }
        return ps;
    }

    private static RuntimeException fail(String sql, Exception e) {
        return new IllegalStateException("SQL failed: " + sql + " : " + e.getMessage(), e);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = getConnection(); PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw fail(sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            String[] names = new String[n];
            DataType[] types = new DataType[n];
            for (int i = 0; i < n; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
                types[i] = typeOf(md.getColumnType(i + 1));
            }
            DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(RowMetaFactory.createRowMeta(names, types));
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                builder.append(row);
            }
            return builder.build();
        });
    }

    private static DataType typeOf(int sqlType) {
        switch (sqlType) {
            case java.sql.Types.BIGINT:
                return DataType.LongType;
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                return DataType.IntegerType;
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
            case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT:
            case java.sql.Types.REAL:
                return DataType.BigDecimalType;
            case java.sql.Types.BOOLEAN:
            case java.sql.Types.BIT:
                return DataType.BooleanType;
            case java.sql.Types.DATE:
                return DataType.DateType;
            case java.sql.Types.TIMESTAMP:
            case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            case java.sql.Types.CHAR:
            case java.sql.Types.VARCHAR:
            case java.sql.Types.NCHAR:
            case java.sql.Types.NVARCHAR:
            case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.CLOB:
                return DataType.StringType;
            default:
                return DataType.AnyType;
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection c = getConnection(); PreparedStatement ps = prepare(c, sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection c = getConnection(); PreparedStatement ps = prepare(c, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection c = getConnection(); PreparedStatement ps = prepare(c, sql, null)) {
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    Object p = params[i];
                    ps.setObject(i + 1, p instanceof Date && !(p instanceof java.sql.Date) ? new Timestamp(((Date) p).getTime()) : p);
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return query(route, "select count(*) from information_schema.tables where lower(table_name) = ? and table_schema <> 'INFORMATION_SCHEMA'",
                new Object[]{table.toLowerCase(Locale.ROOT)}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    /**
     * The table argument is ignored: one JVM-wide counter serves every table and restarts from the
     * same seed on each run, so, unlike the platform's ids, these repeat across runs.
     */
    public static long genLongId(String table) {
        return IDS.incrementAndGet();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(table);
        }
        return ids;
    }

    public static String genStringId(String table) {
        return Long.toString(genLongId(table), 36).toUpperCase(Locale.ROOT);
    }

    public static String[] genStringIds(String table, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId(table);
        }
        return ids;
    }
}
