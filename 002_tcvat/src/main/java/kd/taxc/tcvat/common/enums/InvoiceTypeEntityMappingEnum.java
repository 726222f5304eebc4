/*
 * Lists the entities that store invoice type codes, each with its table, the field holding the
 * type, and the type numbers that apply to it. invoiceType is kept as one comma-separated string
 * and is not split or checked here. The values are fixed and only read through getters.
 */
package kd.taxc.tcvat.common.enums;

/**
 * 按发票类型编码记录发票类型的实体：升级为发票类型基础资料（fbaseinvoicetype）
 */
public enum InvoiceTypeEntityMappingEnum {

    /**
     * All three constants use the same field, invoicetype; only the entity, table and type list
     * differ.
     */
    INPUT_INVOICE_SIGN("tcvat_input_invoice_sign", "t_tcvat_input_invoice_sign", "invoicetype", "1,2,3,4,5,9,10,12,15,16,20,21,26,27"),
    ROLLOUT_REGISTER("tcvat_rollout_register", "t_tcvat_rollout_register", "invoicetype", "2,4,15"),
    DEDUCT_INPUT_AUTH("tcvat_deduct_input_auth", "t_tcvat_deduct_input_auth", "invoicetype", "2,4,12,15,21");

    private final String invoiceEntity;
    private final String tableName;
    private final String fieldName;
    private final String invoiceType;

    InvoiceTypeEntityMappingEnum(String invoiceEntity, String tableName, String fieldName, String invoiceType) {
        this.invoiceEntity = invoiceEntity;
        this.tableName = tableName;
        this.fieldName = fieldName;
        this.invoiceType = invoiceType;
    }

    public String getInvoiceEntity() {
        return invoiceEntity;
    }

    public String getTableName() {
        return tableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getInvoiceType() {
        return invoiceType;
    }
}
