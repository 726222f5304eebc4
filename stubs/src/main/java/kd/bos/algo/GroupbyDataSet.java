// Stand-in for the platform's GroupbyDataSet: groups a DataSet's rows by fields and aggregates (sum/count/max/min).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    private final List<String[]> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields == null ? new String[0] : groupFields;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggs.add(new String[]{"sum", field, alias});
        return this;
    }

    public GroupbyDataSet count() {
        return count("count");
    }

    public GroupbyDataSet count(String alias) {
        aggs.add(new String[]{"count", null, alias});
        return this;
    }

    public GroupbyDataSet max(String field) {
        return max(field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        aggs.add(new String[]{"max", field, alias});
        return this;
    }

    public GroupbyDataSet min(String field) {
        return min(field, field);
    }

    public GroupbyDataSet min(String field, String alias) {
        aggs.add(new String[]{"min", field, alias});
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int g = groupFields.length;
        int[] gi = new int[g];
        Field[] fields = new Field[g + aggs.size()];
        for (int i = 0; i < g; i++) {
            gi[i] = meta.getFieldIndex(groupFields[i]);
            fields[i] = meta.getField(gi[i]);
        }
        int[] ai = new int[aggs.size()];
        for (int j = 0; j < aggs.size(); j++) {
            String[] a = aggs.get(j);
            ai[j] = a[1] == null ? -1 : meta.getFieldIndex(a[1]);
            DataType t = ai[j] < 0 ? DataType.LongType : meta.getDataType(ai[j]);
            if ("sum".equals(a[0])) {
                t = t == DataType.LongType || t == DataType.IntegerType ? DataType.LongType : DataType.BigDecimalType;
            }
            fields[g + j] = new Field(a[2], t);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : source.rows()) {
            List<Object> key = new ArrayList<>(g);
            for (int i : gi) {
                key.add(AlgoSql.key(r[i]));
            }
            Object[] acc = groups.computeIfAbsent(key, k -> {
                Object[] o = new Object[fields.length];
                for (int i = 0; i < g; i++) {
                    o[i] = r[gi[i]];
                }
                for (int j = 0; j < aggs.size(); j++) {
                    String kind = aggs.get(j)[0];
                    o[g + j] = "sum".equals(kind) ? BigDecimal.ZERO : "count".equals(kind) ? (Object) 0L : null;
                }
                return o;
            });
            for (int j = 0; j < aggs.size(); j++) {
                String kind = aggs.get(j)[0];
                Object v = ai[j] < 0 ? null : r[ai[j]];
                Object cur = acc[g + j];
                if ("count".equals(kind)) {
                    acc[g + j] = (Long) cur + 1;
                } else if (v != null) {
                    if ("sum".equals(kind)) {
                        acc[g + j] = ((BigDecimal) cur).add(DataType.toDecimal(v));
                    } else if (cur == null) {
                        acc[g + j] = v;
                    } else {
                        int c = v instanceof Number && cur instanceof Number
                                ? DataType.toDecimal(v).compareTo(DataType.toDecimal(cur))
                                : v.getClass() == cur.getClass() && v instanceof Comparable
                                ? ((Comparable) v).compareTo(cur) : v.toString().compareTo(cur.toString());
                        if ("max".equals(kind) ? c > 0 : c < 0) {
                            acc[g + j] = v;
                        }
                    }
                }
            }
        }
        RowMeta out = new RowMeta(fields);
        List<Object[]> rows = new ArrayList<>(groups.size());
        for (Object[] acc : groups.values()) {
            rows.add(DataSet.conform(out, acc));
        }
        return new DataSet(out, rows);
    }
}
