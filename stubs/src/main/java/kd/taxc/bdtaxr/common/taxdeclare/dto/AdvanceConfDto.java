// Stand-in for the tax base module's advanced configuration request of a rule entry row.
package kd.taxc.bdtaxr.common.taxdeclare.dto;

import java.math.BigDecimal;

public class AdvanceConfDto {

    private String advanceconfKey;
    private String datatype;
    private Boolean differenceInvoice;
    private String tableNumber;
    private BigDecimal vatrate;
    private boolean onlyRead;
    private String convertExrateJson;

    public String getAdvanceconfKey() {
        return advanceconfKey;
    }

    public void setAdvanceconfKey(String advanceconfKey) {
        this.advanceconfKey = advanceconfKey;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public Boolean getDifferenceInvoice() {
        return differenceInvoice;
    }

    public void setDifferenceInvoice(Boolean differenceInvoice) {
        this.differenceInvoice = differenceInvoice;
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public void setTableNumber(String tableNumber) {
        this.tableNumber = tableNumber;
    }

    public BigDecimal getVatrate() {
        return vatrate;
    }

    public void setVatrate(BigDecimal vatrate) {
        this.vatrate = vatrate;
    }

    public boolean isOnlyRead() {
        return onlyRead;
    }

    public void setOnlyRead(boolean onlyRead) {
        this.onlyRead = onlyRead;
    }

    public String getConvertExrateJson() {
        return convertExrateJson;
    }

    public void setConvertExrateJson(String convertExrateJson) {
        this.convertExrateJson = convertExrateJson;
    }
}
