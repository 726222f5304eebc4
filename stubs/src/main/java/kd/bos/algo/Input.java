// Stand-in for the platform's algo Input: a source of rows with their RowMeta for Algo.createDataSet.
package kd.bos.algo;

import java.util.Collection;

public interface Input {
    RowMeta getRowMeta();

    Collection<Object[]> getRows();
}
