/*
 * Ties each input-invoice entity to the invoice type numbers it holds and to the fields that
 * identify one invoice in it. getFilter turns those numbers into an "in" condition on
 * invoice_type.number, and getInvoiceTypeEnum finds the constant for an entity id. The key fields
 * are handed out either as a copied array or as one comma-joined string.
 */
package kd.taxc.tcvat.common.enums;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;

/**
 * 进项发票实体：发票类型过滤与发票唯一标识字段
 */
public enum InputInvoiceFilterEnum {

    SPECIAL("rim_inv_special", new String[]{"2", "4"}, new String[]{"invoice_code", "invoice_no"}),
    ORDINARY("rim_inv_ordinary", new String[]{"1", "3", "5"}, new String[]{"invoice_code", "invoice_no"}),
    TOLL("rim_inv_toll", new String[]{"15"}, new String[]{"invoice_code", "invoice_no"}),
    MOTOR("rim_inv_motor", new String[]{"12"}, new String[]{"invoice_code", "invoice_no"}),
    ELECTRIC("rim_inv_electric", new String[]{"26", "27"}, new String[]{"invoice_no"}),
    TRAIN("rim_inv_train", new String[]{"9"}, new String[]{"invoice_no"}),
    AIR("rim_inv_air", new String[]{"10"}, new String[]{"invoice_no"}),
    TRANSPORT("rim_inv_transport", new String[]{"16", "20"}, new String[]{"invoice_code", "invoice_no"}),
    CUSTOM("rim_inv_custom", new String[]{"21"}, new String[]{"invoice_no"});

    private final String entity;
    private final String[] invoiceTypeNumbers;
    private final String[] invoicepkids;

    InputInvoiceFilterEnum(String entity, String[] invoiceTypeNumbers, String[] invoicepkids) {
        this.entity = entity;
        this.invoiceTypeNumbers = invoiceTypeNumbers;
        this.invoicepkids = invoicepkids;
    }

    public String getEntity() {
        return entity;
    }

    /**
     * 该实体中属于本类发票的记录
     */
    public QFilter getFilter() {
        // Each call builds a new QFilter, for example "invoice_type.number in (2, 4)" for SPECIAL.
        return new QFilter("invoice_type.number", "in", Arrays.asList(invoiceTypeNumbers));
    }

    /**
     * 唯一标识字段：发票代码+发票号码，或发票号码
     */
    public String[] getInvoicepkids() {
        // Returns a copy, so callers cannot change the array shared by the constant.
        return invoicepkids.clone();
    }

    /**
     * For example "invoice_code,invoice_no" for SPECIAL and "invoice_no" for TRAIN.
     */
    public String getInvoicepkid() {
        return String.join(",", invoicepkids);
    }

    /**
     * Matches the entity id exactly and is case-sensitive. Unknown or null input returns null, so
     * callers must check the result.
     */
    public static InputInvoiceFilterEnum getInvoiceTypeEnum(String entity) {
        for (InputInvoiceFilterEnum value : values()) {
            if (value.entity.equals(entity)) {
                return value;
            }
        }
        return null;
    }
}
