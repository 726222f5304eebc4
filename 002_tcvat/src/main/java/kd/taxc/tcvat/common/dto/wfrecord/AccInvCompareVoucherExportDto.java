/*
 * Flattens one voucher line from the write-off comparison into an export row of eight String
 * columns, indexed 0 to 7: business date, voucher number, line number, sub-bill number, subject,
 * match flag, amount and the amount not yet written off. The date uses yyyy-MM-dd, both amounts
 * use #0.00#, and the subject carries the '.name' expand suffix.
 */
package kd.taxc.tcvat.common.dto.wfrecord;

import kd.taxc.bdtaxr.common.annotation.BeanFieldExpandName;
import kd.taxc.bdtaxr.common.annotation.BeanFieldFormatter;
import kd.taxc.bdtaxr.common.annotation.ExcelProperty;

/**
 * Columns 0 to 4 and column 6 use the same keys as the voucher part of the entry export row, which
 * places them at indexes 3 to 9.
 */
public class AccInvCompareVoucherExportDto extends AbstractEntryExportDto {
    /**
     * 经济业务日期
     */
    @ExcelProperty(value = {"pzjzdate", "pzjzdate"}, index = 0)
    @BeanFieldFormatter("yyyy-MM-dd")
    private String pzjzdate;

    /**
     * 会计凭证号
     */
    @ExcelProperty(value = {"kjpzh", "kjpzh"}, index = 1)
    private String kjpzh;

    /**
     * 凭证行号
     */
    @ExcelProperty(value = {"pzhh", "pzhh"}, index = 2)
    private String pzhh;

    /**
     * 子单据编号
     */
    @ExcelProperty(value = {"subbillno", "subbillno"}, index = 3)
    private String subbillno;

    /**
     * 科目
     */
    @ExcelProperty(value = {"balance", "balance"}, index = 4)
    @BeanFieldExpandName(".name")
    private String balance;

    /**
     * 核销是否匹配
     */
    @ExcelProperty(value = {"verifymatch3", "verifymatch3"}, index = 5)
    private String verifymatch;

    /**
     * 金额
     */
    @ExcelProperty(value = {"amount", "amount"}, index = 6)
    @BeanFieldFormatter("#0.00#")
    private String je;

    /**
     * 未核销金额
     */
    @ExcelProperty(value = {"nowriteoff", "nowriteoff"}, index = 7)
    @BeanFieldFormatter("#0.00#")
    private String nowriteoff;

    public String getPzjzdate() {
        return pzjzdate;
    }

    public void setPzjzdate(String pzjzdate) {
        this.pzjzdate = pzjzdate;
    }

    public String getKjpzh() {
        return kjpzh;
    }

    public void setKjpzh(String kjpzh) {
        this.kjpzh = kjpzh;
    }

    public String getPzhh() {
        return pzhh;
    }

    public void setPzhh(String pzhh) {
        this.pzhh = pzhh;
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

    /**
     * nowriteoff uses #0.00#, like je, so 3 is shown as 3.00.
     */
    public String getNowriteoff() {
        return nowriteoff;
    }

    public void setNowriteoff(String nowriteoff) {
        this.nowriteoff = nowriteoff;
    }

    /**
     * verifymatch is keyed 'verifymatch3' at index 5, not 'verifymatch' as in the entry export
     * row, so the two rows do not share this key.
     */
    public String getVerifymatch() {
        return verifymatch;
    }

    public void setVerifymatch(String verifymatch) {
        this.verifymatch = verifymatch;
    }
}
