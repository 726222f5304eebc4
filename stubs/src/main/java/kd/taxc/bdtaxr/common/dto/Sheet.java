// Stand-in for the tax base module's export sheet description: number, header rows, name and width mode.
package kd.taxc.bdtaxr.common.dto;

public class Sheet {

    private final int sheetNo;
    private final int headLineMun;
    private String sheetName;
    private Boolean autoWidth = Boolean.FALSE;

    public Sheet(int sheetNo, int headLineMun) {
        this.sheetNo = sheetNo;
        this.headLineMun = headLineMun;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public void setAutoWidth(Boolean autoWidth) {
        this.autoWidth = autoWidth;
    }
}
