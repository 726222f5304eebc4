/*
 * Describes the fields that a jzjt sign on output invoices works with. Each constant pairs a field
 * path with a localized label, an algo DataType, the entity it belongs to, a second entity name
 * and a scheme-empty-filter flag. getInstance turns a field path string back into its constant and
 * falls back to DEFAULT when nothing matches. The two static lists split the constants into
 * invoice-side fields read from sim_vatinvoice and sign-side fields held in
 * tcvat_output_invoice_sign. Dotted paths such as "taxorg.id" reach a property of a referenced
 * object, and the base, .id and .name variants reuse one resource key, so all three show the same
 * label.
 */
package kd.taxc.tcvat.common.enums;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

/**
 * 销项发票即征即退标识字段
 */
public enum OutputJzjtSignFieldEnum {

    /**
     * The bare reference path is typed LongType, the same as its .id variant, while the .name
     * variant is StringType. The same split holds for BASEINVOICETYPE, JZJTPRODUCT and OPERATOR.
     */
    TAXORG("taxorg",new MultiLangEnumBridge(ResManager.loadKDString("税务组织","OutputJzjtSignFieldEnum_0", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_0","taxc-tcvat") , DataType.LongType, "sim_vatinvoice", "sim_vatinvoice", false),
    TAXORG_ID("taxorg.id",new MultiLangEnumBridge(ResManager.loadKDString("税务组织","OutputJzjtSignFieldEnum_0", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_0","taxc-tcvat") , DataType.LongType, "sim_vatinvoice", "sim_vatinvoice", false),
    TAXORG_NAME("taxorg.name",new MultiLangEnumBridge(ResManager.loadKDString("税务组织","OutputJzjtSignFieldEnum_0", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_0","taxc-tcvat") , DataType.StringType, "sim_vatinvoice", "sim_vatinvoice", false),
    ISSUETIME("issuetime",new MultiLangEnumBridge(ResManager.loadKDString("开票日期","OutputJzjtSignFieldEnum_1", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_1","taxc-tcvat") , DataType.TimestampType, "sim_vatinvoice", "sim_vatinvoice", false),
    BASEINVOICETYPE("baseinvoicetype",new MultiLangEnumBridge(ResManager.loadKDString("发票类型","OutputJzjtSignFieldEnum_2", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_2","taxc-tcvat") , DataType.LongType, "sim_vatinvoice", "sim_vatinvoice", false),
    BASEINVOICETYPE_ID("baseinvoicetype.id",new MultiLangEnumBridge(ResManager.loadKDString("发票类型","OutputJzjtSignFieldEnum_2", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_2","taxc-tcvat") , DataType.LongType, "sim_vatinvoice", "sim_vatinvoice", false),
    BASEINVOICETYPE_NAME("baseinvoicetype.name",new MultiLangEnumBridge(ResManager.loadKDString("发票类型","OutputJzjtSignFieldEnum_2", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_2","taxc-tcvat") , DataType.StringType, "sim_vatinvoice", "sim_vatinvoice", false),
    INVOICENO("invoiceno",new MultiLangEnumBridge(ResManager.loadKDString("发票号码","OutputJzjtSignFieldEnum_3", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_3","taxc-tcvat") , DataType.StringType, "sim_vatinvoice", "sim_vatinvoice", false),
    INVOICECODE("invoicecode",new MultiLangEnumBridge(ResManager.loadKDString("发票代码","OutputJzjtSignFieldEnum_4", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_4","taxc-tcvat") , DataType.StringType, "sim_vatinvoice", "sim_vatinvoice", false),
    BUYERNAME("buyername",new MultiLangEnumBridge(ResManager.loadKDString("购方企业名称","OutputJzjtSignFieldEnum_5", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_5","taxc-tcvat") , DataType.StringType, "sim_vatinvoice", "sim_vatinvoice", false),
    INVOICESTATUS("invoicestatus",new MultiLangEnumBridge(ResManager.loadKDString("发票状态","OutputJzjtSignFieldEnum_6", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_6","taxc-tcvat") , DataType.StringType, "sim_vatinvoice", "sim_vatinvoice", false),
    //子单据体
    ITEMS_GOODSNAME("items.goodsname",new MultiLangEnumBridge(ResManager.loadKDString("商品名称","OutputJzjtSignFieldEnum_7", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_7","taxc-tcvat") , DataType.StringType, "sim_vatinvoice", "sim_vatinvoice", true),
    /**
     * Among the items.* entry fields, only goods name and specification set the
     * scheme-empty-filter flag. Tax rate, tax and amount leave it false.
     */
    ITEMS_SPECIFICATION("items.specification",new MultiLangEnumBridge(ResManager.loadKDString("商品规格","OutputJzjtSignFieldEnum_8", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_8","taxc-tcvat") , DataType.StringType, "sim_vatinvoice", "sim_vatinvoice", true),
    ITEMS_TAXRATE("items.taxrate",new MultiLangEnumBridge(ResManager.loadKDString("税率","OutputJzjtSignFieldEnum_9", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_9","taxc-tcvat") , DataType.StringType, "sim_vatinvoice", "sim_vatinvoice", false),
    ITEMS_TAX("items.tax",new MultiLangEnumBridge(ResManager.loadKDString("税额","OutputJzjtSignFieldEnum_10", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_10","taxc-tcvat") , DataType.BigDecimalType, "sim_vatinvoice", "sim_vatinvoice", false),
    ITEMS_AMOUNT("items.amount",new MultiLangEnumBridge(ResManager.loadKDString("金额","OutputJzjtSignFieldEnum_11", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_11","taxc-tcvat") , DataType.BigDecimalType, "sim_vatinvoice", "sim_vatinvoice", false),


    /**
     * Sign-side fields name tcvat_output_invoice_sign as their table and empty_invoice_sign as
     * their empty table. Every invoice-side field uses sim_vatinvoice for both.
     */
    JZJTSIGN("jzjtsign",new MultiLangEnumBridge(ResManager.loadKDString("即征即退标识","OutputJzjtSignFieldEnum_12", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_12","taxc-tcvat") , DataType.StringType, "tcvat_output_invoice_sign", "empty_invoice_sign", true),
    SIGNEDTAX("signedtax",new MultiLangEnumBridge(ResManager.loadKDString("已标识税额","OutputJzjtSignFieldEnum_13", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_13","taxc-tcvat") , DataType.BigDecimalType, "tcvat_output_invoice_sign", "empty_invoice_sign", false),
    JZJTPRODUCT("jzjtproduct",new MultiLangEnumBridge(ResManager.loadKDString("即征即退产品","OutputJzjtSignFieldEnum_14", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_14","taxc-tcvat") , DataType.LongType, "tcvat_output_invoice_sign", "empty_invoice_sign", true),
    JZJTPRODUCT_ID("jzjtproduct.id",new MultiLangEnumBridge(ResManager.loadKDString("即征即退产品","OutputJzjtSignFieldEnum_14", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_14","taxc-tcvat") , DataType.LongType, "tcvat_output_invoice_sign", "empty_invoice_sign", true),
    JZJTPRODUCT_NAME("jzjtproduct.name",new MultiLangEnumBridge(ResManager.loadKDString("即征即退产品","OutputJzjtSignFieldEnum_14", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_14","taxc-tcvat") , DataType.StringType, "tcvat_output_invoice_sign", "empty_invoice_sign", true),
    SIGNTIME("signtime",new MultiLangEnumBridge(ResManager.loadKDString("标识时间","OutputJzjtSignFieldEnum_15", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_15","taxc-tcvat") , DataType.TimestampType, "tcvat_output_invoice_sign", "empty_invoice_sign", false),
    OPERATOR("operator",new MultiLangEnumBridge(ResManager.loadKDString("操作人","OutputJzjtSignFieldEnum_16", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_16","taxc-tcvat") , DataType.LongType, "tcvat_output_invoice_sign", "empty_invoice_sign", false),
    OPERATOR_ID("operator.id",new MultiLangEnumBridge(ResManager.loadKDString("操作人","OutputJzjtSignFieldEnum_16", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_16","taxc-tcvat") , DataType.LongType, "tcvat_output_invoice_sign", "empty_invoice_sign", false),
    OPERATOR_NAME("operator.name",new MultiLangEnumBridge(ResManager.loadKDString("操作人","OutputJzjtSignFieldEnum_16", "taxc-tcvat",new Object[]{}),"OutputJzjtSignFieldEnum_16","taxc-tcvat") , DataType.StringType, "tcvat_output_invoice_sign", "empty_invoice_sign", false),

    /**
     * getInstance returns this fallback for any unmatched path, so callers receive a null name and
     * a null type here. Its empty field path also means getInstance("") resolves to DEFAULT
     * itself.
     */
    DEFAULT("", null, null, "","", false);


    /**
     * These fields are not final and have setters. Because each enum constant is a single shared
     * instance, a setter call changes the value that every reader of that constant sees.
     */
    private String field;
    private MultiLangEnumBridge name;
    private DataType type;
    private String table;
    /**
     * Holds the entity name paired with table: empty_invoice_sign for sign-side fields and
     * sim_vatinvoice for invoice-side ones.
     */
    private String emptyTable;
    /**
     * True only for ITEMS_GOODSNAME, ITEMS_SPECIFICATION, JZJTSIGN and the three JZJTPRODUCT
     * constants. It is false everywhere else, DEFAULT included.
     */
    private boolean hasSchemeEmptyFilter;

    /**
     * Stores each argument exactly as given, with no checks, so DEFAULT keeps its null name and
     * null type.
     */
    OutputJzjtSignFieldEnum(String field, MultiLangEnumBridge name, DataType type, String table,String emptyTable, boolean hasSchemeEmptyFilter){
        this.field = field;
        this.name = name;
        this.type = type;
        this.table = table;
        this.emptyTable = emptyTable;
        this.hasSchemeEmptyFilter = hasSchemeEmptyFilter;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public void setName(MultiLangEnumBridge name) {
        this.name = name;
    }

    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    /**
     * Reports the per-constant flag as it was set in the constructor. No setter exists for it, so
     * it never changes after construction.
     */
    public boolean hasSchemeEmptyFilter() {
        return hasSchemeEmptyFilter;
    }

    /**
     * Scans the constants in declaration order and returns the first whose field equals the
     * argument exactly, case included. For example, "taxorg.name" yields TAXORG_NAME, while
     * "TaxOrg.name" matches nothing and yields DEFAULT. A null argument also yields DEFAULT,
     * because equals(null) is false for every constant's non-null field.
     */
    public static OutputJzjtSignFieldEnum getInstance(String field){
        for (OutputJzjtSignFieldEnum value : OutputJzjtSignFieldEnum.values()) {
            // The argument sits on the right of equals, so a null argument does not throw here.
            if (value.getField().equals(field)){
                return value;
            }
        }
        return DEFAULT;
    }


    /**
     * Returns the 16 invoice-side constants, all with table sim_vatinvoice, in declaration order.
     * The entry-level items.* fields are included. Arrays.asList builds a new fixed-size list on
     * each call, so add or remove on it throws UnsupportedOperationException, and set changes only
     * that caller's copy.
     */
    public static List<OutputJzjtSignFieldEnum> getMainInvoiceFieldList(){
        return Arrays.asList(OutputJzjtSignFieldEnum.TAXORG,OutputJzjtSignFieldEnum.TAXORG_ID,OutputJzjtSignFieldEnum.TAXORG_NAME,
                OutputJzjtSignFieldEnum.ISSUETIME,OutputJzjtSignFieldEnum.BASEINVOICETYPE,OutputJzjtSignFieldEnum.BASEINVOICETYPE_ID,OutputJzjtSignFieldEnum.BASEINVOICETYPE_NAME,
                OutputJzjtSignFieldEnum.INVOICENO,OutputJzjtSignFieldEnum.INVOICECODE,OutputJzjtSignFieldEnum.BUYERNAME,OutputJzjtSignFieldEnum.INVOICESTATUS,
                OutputJzjtSignFieldEnum.ITEMS_GOODSNAME,OutputJzjtSignFieldEnum.ITEMS_SPECIFICATION,OutputJzjtSignFieldEnum.ITEMS_TAXRATE,OutputJzjtSignFieldEnum.ITEMS_TAX,
                OutputJzjtSignFieldEnum.ITEMS_AMOUNT);
    }

    /**
     * Returns the 9 sign-side constants, all with table tcvat_output_invoice_sign. It is built the
     * same fixed-size way as the invoice list. DEFAULT belongs to neither list, so iterating both
     * lists never reaches it.
     */
    public static List<OutputJzjtSignFieldEnum> getJzjtSignFieldList(){
        return Arrays.asList(OutputJzjtSignFieldEnum.JZJTSIGN,OutputJzjtSignFieldEnum.SIGNEDTAX,
                OutputJzjtSignFieldEnum.JZJTPRODUCT,OutputJzjtSignFieldEnum.JZJTPRODUCT_ID,OutputJzjtSignFieldEnum.JZJTPRODUCT_NAME,
                OutputJzjtSignFieldEnum.SIGNTIME,OutputJzjtSignFieldEnum.OPERATOR,OutputJzjtSignFieldEnum.OPERATOR_ID,OutputJzjtSignFieldEnum.OPERATOR_NAME);
    }

}
