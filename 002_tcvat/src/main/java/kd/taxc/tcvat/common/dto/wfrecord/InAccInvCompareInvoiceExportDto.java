/*
 * Describes one exported spreadsheet row for the invoice side of an input matching difference.
 * Each field holds a String and is tied to a column by its ExcelProperty, which supplies two
 * header keys and an index. The date field and the three money fields also carry a
 * BeanFieldFormatter pattern. The getters and setters only read and write the fields.
 */
package kd.taxc.tcvat.common.dto.wfrecord;

import kd.taxc.bdtaxr.common.annotation.BeanFieldFormatter;
import kd.taxc.bdtaxr.common.annotation.ExcelProperty;

/**
 * 进项-进销匹配差异（发票）
 */
public class InAccInvCompareInvoiceExportDto extends AbstractEntryExportDto {
    /**
     * The index fixes the column position. Here it runs 0 to 8 without gaps, in the same order as
     * the fields.
     */
    @ExcelProperty(value = {"invoicecode","invoicecode"},index = 0)
    private String invoicecode;
    @ExcelProperty(value = {"invoiceno","invoiceno"},index = 1)
    private String invoiceno;
    /**
     * The yyyy-MM-dd pattern is handed to the formatter annotation, but the field itself stays a
     * String.
     */
    @ExcelProperty(value = {"originaltime","originaltime"},index = 2)
    @BeanFieldFormatter("yyyy-MM-dd")
    private String originaltime;
    @ExcelProperty(value = {"invoiceinfo","invoiceinfo"},index = 3)
    private String invoiceinfo;
    @ExcelProperty(value = {"authenticateflag","authenticateflag"},index = 4)
    private String authenticateflag;
    @ExcelProperty(value = {"salername","salername"},index = 5)
    private String salername;
    /**
     * The header keys read invoiceamount1 while the field is invoiceamount, so renaming the field
     * leaves the keys in the annotation unchanged.
     */
    @ExcelProperty(value = {"invoiceamount1","invoiceamount1"},index = 6)
    @BeanFieldFormatter("#0.00#")
    private String invoiceamount;
    /**
     * The field is named taxamount but its header keys are invoicetaxamount. It takes the same
     * money pattern as the other amounts.
     */
    @ExcelProperty(value = {"invoicetaxamount","invoicetaxamount"},index = 7)
    @BeanFieldFormatter("#0.00#")
    private String taxamount;
    /**
     * This is the last column, index 8, and it uses the same #0.00# pattern as the two amount
     * fields.
     */
    @ExcelProperty(value = {"nowriteoff1","nowriteoff1"},index = 8)
    @BeanFieldFormatter("#0.00#")
    private String nowriteoff;

    public String getInvoicecode() {
        return invoicecode;
    }

    public void setInvoicecode(String invoicecode) {
        this.invoicecode = invoicecode;
    }

    public String getInvoiceno() {
        return invoiceno;
    }

    public void setInvoiceno(String invoiceno) {
        this.invoiceno = invoiceno;
    }

    public String getOriginaltime() {
        return originaltime;
    }

    public void setOriginaltime(String originaltime) {
        this.originaltime = originaltime;
    }

    public String getInvoiceinfo() {
        return invoiceinfo;
    }

    public void setInvoiceinfo(String invoiceinfo) {
        this.invoiceinfo = invoiceinfo;
    }

    public String getAuthenticateflag() {
        return authenticateflag;
    }

    public void setAuthenticateflag(String authenticateflag) {
        this.authenticateflag = authenticateflag;
    }

    public String getSalername() {
        return salername;
    }

    public void setSalername(String salername) {
        this.salername = salername;
    }

    public String getInvoiceamount() {
        return invoiceamount;
    }

    public void setInvoiceamount(String invoiceamount) {
        this.invoiceamount = invoiceamount;
    }

    public String getTaxamount() {
        return taxamount;
    }

    public void setTaxamount(String taxamount) {
        this.taxamount = taxamount;
    }

    public String getNowriteoff() {
        return nowriteoff;
    }

    public void setNowriteoff(String nowriteoff) {
        this.nowriteoff = nowriteoff;
    }
}
