// Stand-in for the tax base module's report list adapter: the rows a person selected in a report list.
package kd.taxc.bdtaxr.common.adapter;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.report.ReportList;

public class ReportListAdapter {

    public static DynamicObjectCollection getSelectedRow(ReportList reportList) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (int row : reportList.getEntryState().getSelectedRows()) {
            rows.add(reportList.getRowData(row));
        }
        return rows;
    }
}
