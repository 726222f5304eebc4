/*
 * Flattens one write-off entry that pairs voucher and invoice data into an export row of nineteen
 * String columns, indexed 0 to 18 without gaps. The columns are the write-off type, date and
 * period; then the voucher date, code, row, sub-bill, subject, match flag, amount and current
 * write-off amount; then the invoice code, number, original time, info, authentication flag,
 * seller, and invoice amount and tax. Three dates use yyyy-MM-dd, four amounts use #0.00#, and the
 * type and subject carry the '.name' expand suffix. Accessors only store and return values.
 */
package kd.taxc.tcvat.common.dto.wfrecord;

import kd.taxc.bdtaxr.common.annotation.BeanFieldExpandName;
import kd.taxc.bdtaxr.common.annotation.BeanFieldFormatter;
import kd.taxc.bdtaxr.common.annotation.ExcelProperty;

/**
 * Compared with the entry export row, this row names its voucher columns voucherdate, vouchercode
 * and voucherrow. It adds originaltime, invoiceinfo, authenticateflag and salername, and it drops
 * invoicedate, type, status, buyer, goods and rate. Column positions 0 to 10 line up with that
 * row.
 */
public class InAccInvCompareEntryExportDto extends AbstractEntryExportDto {
    /**
     * 核销类型
     */
    @ExcelProperty(value = {"writeofftype", "writeofftype"}, index = 0)
    @BeanFieldExpandName(".name")
    private String writeofftype;

    /**
     * 核销日期
     */
    @ExcelProperty(value = {"wfdate", "wfdate"}, index = 1)
    @BeanFieldFormatter("yyyy-MM-dd")
    private String wfdate;

    /**
     * 会计区间
     */
    @ExcelProperty(value = {"accperiod1", "accperiod1"}, index = 2)
    private String accperiod;

    /**
     * 经济业务日期
     */
    @ExcelProperty(value = {"voucherdate", "voucherdate"}, index = 3)
    @BeanFieldFormatter("yyyy-MM-dd")
    private String voucherdate;

    /**
     * 凭证号
     */
    @ExcelProperty(value = {"vouchercode", "vouchercode"}, index = 4)
    private String vouchercode;

    /**
     * 分录行
     */
    @ExcelProperty(value = {"voucherrow", "voucherrow"}, index = 5)
    private String voucherrow;

    /**
     * 子单据编号
     */
    @ExcelProperty(value = {"subbillno", "subbillno"}, index = 6)
    private String subbillno;

    /**
     * 科目
     */
    @ExcelProperty(value = {"balance1", "balance1"}, index = 7)
    @BeanFieldExpandName(".name")
    private String balance;

    /**
     * 核销是否匹配
     */
    @ExcelProperty(value = {"verifymatch", "verifymatch"}, index = 8)
    private String verifymatch;

    /**
     * 金额
     */
    @ExcelProperty(value = {"amount", "amount"}, index = 9)
    @BeanFieldFormatter("#0.00#")
    private String je;

    /**
     * 本次核销金额
     */
    @ExcelProperty(value = {"curwfdata1", "curwfdata1"}, index = 10)
    @BeanFieldFormatter("#0.00#")
    private String curwfdata;

    /**
     * 发票代码
     */
    @ExcelProperty(value = {"invoicecode", "invoicecode"}, index = 11)
    private String invoicecode;

    /**
     * 发票号码
     */
    @ExcelProperty(value = {"invoiceno", "invoiceno"}, index = 12)
    private String invoiceno;

    /**
     * 原始时间
     */
    @ExcelProperty(value = {"originaltime", "originaltime"}, index = 13)
    @BeanFieldFormatter("yyyy-MM-dd")
    private String originaltime;

    /**
     * 发票信息
     */
    @ExcelProperty(value = {"invoiceinfo", "invoiceinfo"}, index = 14)
    private String invoiceinfo;

    /**
     * 认证标志
     */
    @ExcelProperty(value = {"authenticateflag", "authenticateflag"}, index = 15)
    private String authenticateflag;

    /**
     * 销方名称
     */
    @ExcelProperty(value = {"salername", "salername"}, index = 16)
    private String salername;

    /**
     * 发票金额
     */
    @ExcelProperty(value = {"invoiceamount1", "invoiceamount1"}, index = 17)
    @BeanFieldFormatter("#0.00#")
    private String invoiceamount;

    /**
     * 发票税额
     */
    @ExcelProperty(value = {"invoicetaxamount", "invoicetaxamount"}, index = 18)
    @BeanFieldFormatter("#0.00#")
    private String taxamount;

    public String getWriteofftype() {
        return writeofftype;
    }

    public void setWriteofftype(String writeofftype) {
        this.writeofftype = writeofftype;
    }

    public String getWfdate() {
        return wfdate;
    }

    public void setWfdate(String wfdate) {
        this.wfdate = wfdate;
    }

    /**
     * accperiod is exported under 'accperiod1', and likewise balance under 'balance1', curwfdata
     * under 'curwfdata1' and invoiceamount under 'invoiceamount1'. These keys differ both from the
     * field names and from the entry export row's keys, so renaming a field does not move its
     * column.
     */
    public String getAccperiod() {
        return accperiod;
    }

    public void setAccperiod(String accperiod) {
        this.accperiod = accperiod;
    }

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

    /**
     * je keeps the key 'amount' at index 9, as in the entry export row. Here no other column
     * shares that key, since invoiceamount uses 'invoiceamount1'.
     */
    public String getJe() {
        return je;
    }

    public void setJe(String je) {
        this.je = je;
    }

    public String getCurwfdata() {
        return curwfdata;
    }

    public void setCurwfdata(String curwfdata) {
        this.curwfdata = curwfdata;
    }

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

    /**
     * originaltime is the third yyyy-MM-dd date here, at index 13. The entry export row gives that
     * position to invoicedate, which has no date pattern there.
     */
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

    /**
     * authenticateflag, like invoiceinfo and salername, has no formatter, so its text goes out as
     * stored.
     */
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

    /**
     * taxamount is keyed 'invoicetaxamount', not 'taxamount' as in the other two invoice rows. It
     * uses #0.00#, so a tax of 3 prints as 3.00.
     */
    public String getTaxamount() {
        return taxamount;
    }

    public void setTaxamount(String taxamount) {
        this.taxamount = taxamount;
    }

    public String getVerifymatch() {
        return verifymatch;
    }

    public void setVerifymatch(String verifymatch) {
        this.verifymatch = verifymatch;
    }
}
