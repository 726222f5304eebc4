/*
 * Passes one row of the query result to a sub-plugin, together with the list of values shown for
 * that row in column order. The plugin can read the row and replace or edit the displayed list.
 */
package kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args;

import java.util.List;

import kd.bos.algo.Row;

/**
 * 一行查询结果与该行要展示的数据（按列顺序）
 */
public class AfterQueryDataSetFieldDataArgs {

    private Row oneRowOfDataSet;
    private List<Object> dataShowList;

    public Row getOneRowOfDataSet() {
        return oneRowOfDataSet;
    }

    public void setOneRowOfDataSet(Row oneRowOfDataSet) {
        this.oneRowOfDataSet = oneRowOfDataSet;
    }

    public List<Object> getDataShowList() {
        return dataShowList;
    }

    public void setDataShowList(List<Object> dataShowList) {
        this.dataShowList = dataShowList;
    }
}
