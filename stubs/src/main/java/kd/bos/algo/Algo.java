// Stand-in for the platform's Algo: the factory of in-memory DataSets (from inputs or a builder).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {
    public static Algo create(String key) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    public DataSet createDataSet(Input... inputs) {
        RowMeta meta = inputs[0].getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            for (Object[] r : input.getRows()) {
                rows.add(DataSet.conform(meta, r));
            }
        }
        return new DataSet(meta, rows);
    }
}
