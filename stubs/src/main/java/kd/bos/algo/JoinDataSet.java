// Stand-in for the platform's JoinDataSet: joins two DataSets on equal key fields and selects fields of each side.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        String[] lf = leftFields != null ? leftFields : lm.getFieldNames();
        String[] rf = rightFields != null ? rightFields : rm.getFieldNames();
        Field[] fields = new Field[lf.length + rf.length];
        int[] li = new int[lf.length];
        int[] ri = new int[rf.length];
        for (int i = 0; i < lf.length; i++) {
            String[] ea = AlgoSql.exprAlias(lf[i]);
            li[i] = lm.getFieldIndex(ea[0]);
            fields[i] = new Field(ea[1] != null ? ea[1] : lm.getField(li[i]).getName(), lm.getDataType(li[i]));
        }
        for (int i = 0; i < rf.length; i++) {
            String[] ea = AlgoSql.exprAlias(rf[i]);
            ri[i] = rm.getFieldIndex(ea[0]);
            fields[lf.length + i] = new Field(ea[1] != null ? ea[1] : rm.getField(ri[i]).getName(), rm.getDataType(ri[i]));
        }
        int[] lk = new int[on.size()];
        int[] rk = new int[on.size()];
        for (int i = 0; i < on.size(); i++) {
            lk[i] = lm.getFieldIndex(on.get(i)[0]);
            rk[i] = rm.getFieldIndex(on.get(i)[1]);
        }
        List<Object[]> rrows = right.rows();
        Map<List<Object>, List<Integer>> index = new HashMap<>();
        for (int r = 0; r < rrows.size(); r++) {
            List<Object> key = key(rrows.get(r), rk);
            if (key != null) {
                index.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
        }
        boolean[] matched = new boolean[rrows.size()];
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rows()) {
            List<Object> key = key(l, lk);
            List<Integer> hits = key == null ? null : index.get(key);
            if (hits != null) {
                for (int r : hits) {
                    matched[r] = true;
                    out.add(combine(l, rrows.get(r), li, ri));
                }
            } else if (type == JoinType.LEFT || type == JoinType.FULL) {
                out.add(combine(l, null, li, ri));
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int r = 0; r < rrows.size(); r++) {
                if (!matched[r]) {
                    out.add(combine(null, rrows.get(r), li, ri));
                }
            }
        }
        return new DataSet(new RowMeta(fields), out);
    }

    private static List<Object> key(Object[] row, int[] idx) {
        List<Object> key = new ArrayList<>(idx.length);
        for (int i : idx) {
            Object k = AlgoSql.key(row[i]);
            if (k == null) {
                return null;
            }
            key.add(k);
        }
        return key;
    }

    private static Object[] combine(Object[] l, Object[] r, int[] li, int[] ri) {
        Object[] o = new Object[li.length + ri.length];
        for (int i = 0; i < li.length; i++) {
            o[i] = l == null ? null : l[li[i]];
        }
        for (int i = 0; i < ri.length; i++) {
            o[li.length + i] = r == null ? null : r[ri[i]];
        }
        return o;
    }
}
