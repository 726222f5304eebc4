// Stand-in for the tax base module's export sheet with its rows.
package kd.taxc.bdtaxr.common.dto;

import java.util.List;

public class MultipleSheetPropety {

    private List<? extends BaseRowModel> data;
    private Sheet sheet;

    public List<? extends BaseRowModel> getData() {
        return data;
    }

    public void setData(List<? extends BaseRowModel> data) {
        this.data = data;
    }

    public Sheet getSheet() {
        return sheet;
    }

    public void setSheet(Sheet sheet) {
        this.sheet = sheet;
    }
}
