/*
 * Flattens one write-off comparison entry into an export row with three groups of columns: the
 * write-off part (type, date, period), the voucher part (dates, numbers, subject, match flag,
 * amounts) and the invoice part (code, number, date, type, status, buyer, goods, amounts, rate,
 * tax). Every column is a String field whose ExcelProperty gives a key pair and a column index,
 * running from 0 to 20 with no gaps. The two dates and the four amounts also carry formatter
 * patterns, and the type and subject columns carry the '.name' expand suffix. Accessors only store
 * and return values, so all formatting is left to the annotations.
 */
package kd.taxc.tcvat.common.dto.wfrecord;

import kd.taxc.bdtaxr.common.annotation.BeanFieldExpandName;
import kd.taxc.bdtaxr.common.annotation.BeanFieldFormatter;
import kd.taxc.bdtaxr.common.annotation.ExcelProperty;

/**
 * Field declaration order follows the index values 0 to 20. Keeping the two in step lets a reader
 * see the column order straight from the source.
 */
public class AccInvCompareEntryExportDto extends AbstractEntryExportDto{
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
    @ExcelProperty(value = {"accperiod", "accperiod"}, index = 2)
    private String accperiod;

    /**
     * 经济业务日期
     */
    @ExcelProperty(value = {"pzjzdate", "pzjzdate"}, index = 3)
    @BeanFieldFormatter("yyyy-MM-dd")
    private String pzjzdate;

    /**
     * 会计凭证号
     */
    @ExcelProperty(value = {"kjpzh", "kjpzh"}, index = 4)
    private String kjpzh;

    /**
     * 凭证行号
     */
    @ExcelProperty(value = {"pzhh", "pzhh"}, index = 5)
    private String pzhh;

    /**
     * 子单据编号
     */
    @ExcelProperty(value = {"subbillno", "subbillno"}, index = 6)
    private String subbillno;

    /**
     * 科目
     */
    @ExcelProperty(value = {"balance", "balance"}, index = 7)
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
    @ExcelProperty(value = {"curwfdata", "curwfdata"}, index = 10)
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
     * 开票日期
     */
    @ExcelProperty(value = {"invoicedate", "invoicedate"}, index = 13)
    private String invoicedate;

    /**
     * 发票类型
     */
    @ExcelProperty(value = {"invoicetype", "invoicetype"}, index = 14)
    private String invoicetype;

    /**
     * 发票状态
     */
    @ExcelProperty(value = {"invoicestatus", "invoicestatus"}, index = 15)
    private String invoicestatus;

    /**
     * 发票抬头
     */
    @ExcelProperty(value = {"buyername", "buyername"}, index = 16)
    private String buyername;

    /**
     * 商品名称
     */
    @ExcelProperty(value = {"goodsname", "goodsname"}, index = 17)
    private String goodsname;

    /**
     * 不含税金额
     */
    @ExcelProperty(value = {"amount", "amount"}, index = 18)
    @BeanFieldFormatter("#0.00#")
    private String invoiceamount;

    /**
     * 税率
     */
    @ExcelProperty(value = {"taxrate1", "taxrate1"}, index = 19)
    private String taxrate;

    /**
     * 税额
     */
    @ExcelProperty(value = {"taxamount", "taxamount"}, index = 20)
    @BeanFieldFormatter("#0.00#")
    private String taxamount;

    public String getWriteofftype() {
        return writeofftype;
    }

    public void setWriteofftype(String writeofftype) {
        this.writeofftype = writeofftype;
    }

    /**
     * wfdate is a String, yet its pattern yyyy-MM-dd asks for a four-digit year, a two-digit month
     * and a two-digit day joined by hyphens. pzjzdate at index 3 uses the same pattern.
     */
    public String getWfdate() {
        return wfdate;
    }

    public void setWfdate(String wfdate) {
        this.wfdate = wfdate;
    }

    public String getAccperiod() {
        return accperiod;
    }

    public void setAccperiod(String accperiod) {
        this.accperiod = accperiod;
    }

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

    /**
     * balance is exported under the key 'balance' at index 7 and carries the '.name' expand
     * suffix, as writeofftype does at index 0.
     */
    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    /**
     * je goes to index 9 under the key pair 'amount', the same pair invoiceamount uses at index
     * 18, so only the index tells the two columns apart. Its #0.00# pattern, in
     * java.text.DecimalFormat syntax, shows two to three decimals: 12.5 becomes 12.50, and 12.3456
     * becomes 12.346.
     */
    public String getJe() {
        return je;
    }

    public void setJe(String je) {
        this.je = je;
    }

    /**
     * curwfdata uses the same #0.00# amount pattern as je, at index 10, so a value of 0 shows as
     * 0.00.
     */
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

    public String getInvoicedate() {
        return invoicedate;
    }

    public void setInvoicedate(String invoicedate) {
        this.invoicedate = invoicedate;
    }

    public String getInvoicetype() {
        return invoicetype;
    }

    public void setInvoicetype(String invoicetype) {
        this.invoicetype = invoicetype;
    }

    public String getInvoicestatus() {
        return invoicestatus;
    }

    public void setInvoicestatus(String invoicestatus) {
        this.invoicestatus = invoicestatus;
    }

    public String getBuyername() {
        return buyername;
    }

    public void setBuyername(String buyername) {
        this.buyername = buyername;
    }

    public String getGoodsname() {
        return goodsname;
    }

    public void setGoodsname(String goodsname) {
        this.goodsname = goodsname;
    }

    /**
     * invoiceamount sits at index 18 and shares the key 'amount' with je. Renaming either field
     * leaves both keys unchanged.
     */
    public String getInvoiceamount() {
        return invoiceamount;
    }

    public void setInvoiceamount(String invoiceamount) {
        this.invoiceamount = invoiceamount;
    }

    /**
     * taxrate is keyed 'taxrate1' rather than by its field name. Unlike the amounts beside it, it
     * carries no number pattern, so it is exported as stored.
     */
    public String getTaxrate() {
        return taxrate;
    }

    public void setTaxrate(String taxrate) {
        this.taxrate = taxrate;
    }

    public String getTaxamount() {
        return taxamount;
    }

    public void setTaxamount(String taxamount) {
        this.taxamount = taxamount;
    }

    /**
     * verifymatch sits at index 8, between balance and je, even though its accessors come last. It
     * has no formatter, so its text goes out as stored.
     */
    public String getVerifymatch() {
        return verifymatch;
    }

    public void setVerifymatch(String verifymatch) {
        this.verifymatch = verifymatch;
    }
}
