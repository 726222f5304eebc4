/*
 * Flattens one invoice from the write-off comparison into an export row of eleven String columns,
 * indexed 0 to 10: code, number, date, type, status, buyer, goods, untaxed amount, rate, tax
 * amount and the amount not yet written off. The three amount columns carry the #0.00# pattern.
 * The rest carry none, invoicedate included, unlike the yyyy-MM-dd dates of the other export rows.
 * Accessors only store and return values.
 */
package kd.taxc.tcvat.common.dto.wfrecord;

import kd.taxc.bdtaxr.common.annotation.BeanFieldFormatter;
import kd.taxc.bdtaxr.common.annotation.ExcelProperty;

/**
 * These columns match the invoice part of the entry export row in their keys, including 'amount'
 * for invoiceamount and 'taxrate1' for taxrate, but they start at index 0 instead of 11.
 */
public class AccInvCompareInvoiceExportDto extends AbstractEntryExportDto {

    /**
     * 发票代码
     */
    @ExcelProperty(value = {"invoicecode", "invoicecode"}, index = 0)
    private String invoicecode;

    /**
     * 发票号码
     */
    @ExcelProperty(value = {"invoiceno", "invoiceno"}, index = 1)
    private String invoiceno;

    /**
     * 开票日期
     */
    @ExcelProperty(value = {"invoicedate", "invoicedate"}, index = 2)
    private String invoicedate;

    /**
     * 发票类型
     */
    @ExcelProperty(value = {"invoicetype", "invoicetype"}, index = 3)
    private String invoicetype;

    /**
     * 发票状态
     */
    @ExcelProperty(value = {"invoicestatus", "invoicestatus"}, index = 4)
    private String invoicestatus;

    /**
     * 发票抬头
     */
    @ExcelProperty(value = {"buyername", "buyername"}, index = 5)
    private String buyername;

    /**
     * 商品名称
     */
    @ExcelProperty(value = {"goodsname", "goodsname"}, index = 6)
    private String goodsname;

    /**
     * 不含税金额
     */
    @ExcelProperty(value = {"amount", "amount"}, index = 7)
    @BeanFieldFormatter("#0.00#")
    private String invoiceamount;

    /**
     * 税率
     */
    @ExcelProperty(value = {"taxrate1", "taxrate1"}, index = 8)
    private String taxrate;

    /**
     * 税额
     */
    @ExcelProperty(value = {"taxamount", "taxamount"}, index = 9)
    @BeanFieldFormatter("#0.00#")
    private String taxamount;

    /**
     * 发票未核销金额
     */
    @ExcelProperty(value = {"nowriteoff", "nowriteoff"}, index = 10)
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

    public String getInvoiceamount() {
        return invoiceamount;
    }

    public void setInvoiceamount(String invoiceamount) {
        this.invoiceamount = invoiceamount;
    }

    /**
     * The key 'taxrate1' differs from the field name, so renaming the field leaves the exported
     * key unchanged.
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
     * nowriteoff is the one column this row adds beyond the entry export's invoice part. It sits
     * at index 10 with the #0.00# pattern, so 0 shows as 0.00 and 7.1 as 7.10.
     */
    public String getNowriteoff() {
        return nowriteoff;
    }

    public void setNowriteoff(String nowriteoff) {
        this.nowriteoff = nowriteoff;
    }
}
