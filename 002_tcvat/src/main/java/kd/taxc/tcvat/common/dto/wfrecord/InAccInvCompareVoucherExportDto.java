/*
 * Describes one exported spreadsheet row for the voucher side of the same matching difference. It
 * has eight String fields mapped to columns 0 to 7. The date and the two money fields carry
 * formatter patterns, and balance also carries an expand-name suffix. The accessors only copy
 * values in and out.
 */
package kd.taxc.tcvat.common.dto.wfrecord;

import kd.taxc.bdtaxr.common.annotation.BeanFieldExpandName;
import kd.taxc.bdtaxr.common.annotation.BeanFieldFormatter;
import kd.taxc.bdtaxr.common.annotation.ExcelProperty;

/**
 * 进项-进销匹配差异（凭证）
 */
public class InAccInvCompareVoucherExportDto extends AbstractEntryExportDto{
    @ExcelProperty(value = {"voucherdate", "voucherdate"}, index = 0)
    @BeanFieldFormatter("yyyy-MM-dd")
    private String voucherdate;
    @ExcelProperty(value = {"vouchercode", "vouchercode"}, index = 1)
    private String vouchercode;
    @ExcelProperty(value = {"voucherrow", "voucherrow"}, index = 2)
    private String voucherrow;
    @ExcelProperty(value = {"subbillno", "subbillno"}, index = 3)
    private String subbillno;
    /**
     * Unlike the other fields, balance adds a BeanFieldExpandName of ".name" on top of its header
     * key balance1.
     */
    @ExcelProperty(value = {"balance1", "balance1"}, index = 4)
    @BeanFieldExpandName(".name")
    private String balance;
    /**
     * The column index, not where the accessors sit, decides placement. verifymatch is column 5
     * even though its getter and setter come last in the class.
     */
    @ExcelProperty(value = {"verifymatch3","verifymatch3"}, index = 5)
    private String verifymatch;
    /**
     * The field je is exported under the header key amount with the money pattern.
     */
    @ExcelProperty(value = {"amount","amount"}, index = 6)
    @BeanFieldFormatter("#0.00#")
    private String je;
    /**
     * This uses the same key nowriteoff1 as the invoice row, but here it sits at index 7.
     */
    @ExcelProperty(value = {"nowriteoff1","nowriteoff1"}, index = 7)
    @BeanFieldFormatter("#0.00#")
    private String nowriteoff;

    public String getVoucherdate() {
        return voucherdate;
    }

    public void setVoucherdate(String voucherdate) {
        this.voucherdate = voucherdate;
    }

    public String getVouchercode() {
        return vouchercode;
    }

    public void setVouchercode(String vouchercode) {
        this.vouchercode = vouchercode;
    }

    public String getVoucherrow() {
        return voucherrow;
    }

    public void setVoucherrow(String voucherrow) {
        this.voucherrow = voucherrow;
    }

    public String getSubbillno() {
        return subbillno;
    }

    public void setSubbillno(String subbillno) {
        this.subbillno = subbillno;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getJe() {
        return je;
    }

    public void setJe(String je) {
        this.je = je;
    }

    public String getNowriteoff() {
        return nowriteoff;
    }

    public void setNowriteoff(String nowriteoff) {
        this.nowriteoff = nowriteoff;
    }

    public String getVerifymatch() {
        return verifymatch;
    }

    public void setVerifymatch(String verifymatch) {
        this.verifymatch = verifymatch;
    }
}
