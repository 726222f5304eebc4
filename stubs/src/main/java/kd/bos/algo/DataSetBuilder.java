// Stand-in for the platform's DataSetBuilder: collects rows for a RowMeta, then builds the DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(DataSet.conform(meta, values));
        return this;
    }

    public DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
