/*
 * Translates a field name for a given draft entry into the column it is stored under. Two
 * constants map accountingamount to noneinvoiceamount, one for the income list and one for the
 * summary income list.
 */
package kd.taxc.tcvat.common.enums;

/**
 * 销项草稿字段映射
 */
public enum DraftFieldEnum {

    TCVAT_YBNSR_INCOME_LIST_ACCOUNTINGAMOUNT("tcvat_income_list",
        "accountingamount",
        "noneinvoiceamount"),
    TCVAT_HZ_INCOME_LIST_ACCOUNTINGAMOUNT("tcvat_ybhz_income_list",
        "accountingamount",
        "noneinvoiceamount");

    String entry;
    String dbfield;
    String column;

    public String getEntry() {
        return entry;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    public String getDbfield() {
        return dbfield;
    }

    public void setDbfield(String dbfield) {
        this.dbfield = dbfield;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    DraftFieldEnum(String entry,
                   String dbfield,
                   String column) {
        this.entry = entry;
        this.dbfield = dbfield;
        this.column = column;
    }

    /**
     * No constant here uses this constructor. One that did would start with entry, dbfield and
     * column all null.
     */
    DraftFieldEnum() {

    }

    /**
     * Both entry and dbfield must match. mapping("tcvat_income_list", "accountingamount") returns
     * "noneinvoiceamount", while mapping("tcvat_income_list", "taxamount") falls through and
     * returns "taxamount" unchanged, as does a null drafttype.
     */
    public static String mapping(String drafttype,
                               String fieldName) {
        for (DraftFieldEnum value : DraftFieldEnum.values()) {
            if (value.getEntry().equals(drafttype) && value.getDbfield().equals(fieldName)) {
                return value.getColumn();
            }
        }
        return fieldName;
    }

}
