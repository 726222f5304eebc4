// Stand-in for the platform's DataSet: rows in memory with their RowMeta, read once as a cursor (copy() to read again);
// where/select/orderBy/executeSql expressions run on H2 over the rows, grouping and joins are done in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private static final Pattern SQL_ALIAS = Pattern.compile("(?i)\\bas\\s+([A-Za-z_]\\w*)");
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    static Object[] conform(RowMeta meta, Object[] values) {
        Object[] out = new Object[meta.getFieldCount()];
        for (int i = 0; i < out.length && i < values.length; i++) {
            out[i] = meta.getDataType(i).convert(values[i]);
        }
        return out;
    }

    List<Object[]> rows() {
        return rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    public int count(String field, boolean distinct) {
        int f = meta.find(field);
        if (f < 0) {
            return rows.size();
        }
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Object[] r : rows) {
            if (r[f] != null && (!distinct || seen.add(AlgoSql.key(r[f])))) {
                n++;
            }
        }
        return n;
    }

    public DataSet where(String condition) {
        return pick(AlgoSql.query(meta, rows, "select r_i from {t} where " + AlgoSql.rewrite(condition, meta) + " order by r_i"));
    }

    public DataSet filter(String condition) {
        return where(condition);
    }

    public DataSet orderBy(String[] fields) {
        StringBuilder order = new StringBuilder();
        for (String f : fields) {
            order.append(AlgoSql.rewrite(f, meta)).append(", ");
        }
        return pick(AlgoSql.query(meta, rows, "select r_i from {t} order by " + order + "r_i"));
    }

    private DataSet pick(AlgoSql.Result res) {
        List<Object[]> out = new ArrayList<>(res.rows.size());
        for (Object[] r : res.rows) {
            out.add(rows.get((Integer) r[0]));
        }
        return new DataSet(meta, out);
    }

    public DataSet select(String fields) {
        return select(AlgoSql.splitTop(fields));
    }

    public DataSet select(String[] items) {
        int n = items.length;
        int[] plain = new int[n];
        Field[] fields = new Field[n];
        StringBuilder sql = new StringBuilder("select r_i");
        boolean computed = false;
        for (int k = 0; k < n; k++) {
            String[] ea = AlgoSql.exprAlias(items[k]);
            plain[k] = meta.find(ea[0]);
            if (plain[k] >= 0) {
                fields[k] = new Field(ea[1] != null ? ea[1] : meta.getField(plain[k]).getName(), meta.getDataType(plain[k]));
            } else {
                fields[k] = new Field(ea[1] != null ? ea[1] : ea[0], null);
                sql.append(", (").append(AlgoSql.rewrite(ea[0], meta)).append(") as x_").append(k);
                computed = true;
            }
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        if (!computed) {
            for (Object[] r : rows) {
                Object[] o = new Object[n];
                for (int k = 0; k < n; k++) {
                    o[k] = r[plain[k]];
                }
                out.add(o);
            }
            return new DataSet(new RowMeta(fields), out);
        }
        AlgoSql.Result res = AlgoSql.query(meta, rows, sql.append(" from {t} order by r_i").toString());
        for (int k = 0, c = 1; k < n; k++) {
            if (plain[k] < 0) {
                fields[k] = new Field(fields[k].getName(), res.types[c++]);
            }
        }
        for (Object[] r : res.rows) {
            Object[] src = rows.get((Integer) r[0]);
            Object[] o = new Object[n];
            for (int k = 0, c = 1; k < n; k++) {
                o[k] = plain[k] >= 0 ? src[plain[k]] : r[c++];
            }
            out.add(o);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    public DataSet addField(String expression, String alias) {
        List<String> items = new ArrayList<>(Arrays.asList(meta.getFieldNames()));
        items.add(expression + " as " + alias);
        return select(items.toArray(new String[0]));
    }

    // A select statement over this DataSet, written without a from clause.
    public DataSet executeSql(String sql) {
        AlgoSql.Result res = AlgoSql.query(meta, rows, AlgoSql.withFrom(AlgoSql.rewrite(sql.trim(), meta)));
        List<String> aliases = new ArrayList<>();
        Matcher m = SQL_ALIAS.matcher(sql);
        while (m.find()) {
            aliases.add(m.group(1));
        }
        List<Field> fields = new ArrayList<>();
        List<Integer> cols = new ArrayList<>();
        for (int i = 0; i < res.labels.length; i++) {
            String label = res.labels[i];
            int f = AlgoSql.fieldColumn(label);
            if (f >= 0) {
                fields.add(meta.getField(f));
            } else if (!"r_i".equalsIgnoreCase(label)) {
                fields.add(new Field(aliases.stream().filter(label::equalsIgnoreCase).findFirst().orElse(label.toLowerCase()), res.types[i]));
            } else {
                continue;
            }
            cols.add(i);
        }
        RowMeta out = new RowMeta(fields.toArray(new Field[0]));
        List<Object[]> data = new ArrayList<>(res.rows.size());
        for (Object[] r : res.rows) {
            Object[] o = new Object[cols.size()];
            for (int k = 0; k < o.length; k++) {
                o[k] = r[cols.get(k)];
            }
            data.add(conform(out, o));
        }
        return new DataSet(out, data);
    }

    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rows);
        for (DataSet o : others) {
            for (Object[] r : o.rows) {
                out.add(conform(meta, r));
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            List<Object> key = new ArrayList<>(r.length);
            for (Object v : r) {
                key.add(AlgoSql.key(v));
            }
            if (seen.add(key)) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet top(int n) {
        return new DataSet(meta, new ArrayList<>(rows.subList(0, Math.min(n, rows.size()))));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(Arrays.toString(meta.getFieldNames()));
        for (Object[] r : rows) {
            sb.append('\n').append(Arrays.toString(r));
        }
        return sb.toString();
    }
}
