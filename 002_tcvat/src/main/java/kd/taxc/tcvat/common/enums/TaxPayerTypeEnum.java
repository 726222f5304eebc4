/*
 * Maps a taxpayer type key to the form ids of three pages: the account page, the policy
 * confirmation history page and the policy confirmation page. Several types share the same pages,
 * and getEnumByTaxPayerType resolves a key to its constant, falling back to the general taxpayer
 * type.
 */
package kd.taxc.tcvat.common.enums;

public enum TaxPayerTypeEnum {
    /**
     * 一般纳税人
     */
    ZZSYBNSR("zzsybnsr", "tcvat_taxdata_tab", "tcvat_history_policy", "tcvat_policy_confirm"),

     /**
     * 一般纳税人分支机构
     */
    ZZSYBNSR_YZ_FZJG("zzsybnsr_yz_fzjg", "tcvat_taxdata_tab", "tcvat_history_policy", "tcvat_policy_confirm"),

    /**
     * 小规模纳税人
     */
    ZZSXGMNSR("zzsxgmnsr", "tcvat_xgm_taxdata_tab", "tcvat_history_policy", "tcvat_xgm_policy_confirm"),

    /**
     * 小规模纳税人季度
     */
    ZZSXGMNSRJIDU("zzsxgmnsrjidu", "tcvat_taxdata_tab", "tcvat_history_policy", "tcvat_xgm_policy_confirm"),

    /**
     * 一般纳税人_总机构
     */
    ZZSYBNSR_ZJG("zzsybnsr_zjg", "tcvat_hz_taxdata_tab", "tcvat_history_policy", "tcvat_hz_policy_confirm"),

    /**
     * 一般纳税人_分支机构
     */
    ZZSYBNSR_FZJG("zzsybnsr_fzjg", "tcvat_fz_taxdata_tab", "tcvat_history_policy", "tcvat_fz_policy_confirm"),
    /**
     * 一般纳税人_一般汇总
     */
    ZZSYBNSR_YBHZ("zzsybnsr_ybhz", "tcvat_hz_taxdata_tab", "tcvat_ybhz_history_policy", "tcvat_ybhz_policy_confirm"),

    /**
     * 一般纳税人_汇总总机构
     */
    ZZSYBNSR_HZ_ZJG("zzsybnsr_hz_zjg", "tcvat_hz_taxdata_tab", "tcvat_ybhz_history_policy", "tcvat_ybhz_policy_confirm"),

    /**
     * Uses the same three pages as ZZSYBNSR_HZ_ZJG; only the key differs.
     */
    ZZSYBNSR_YZ_ZJG("zzsybnsr_yz_zjg", "tcvat_hz_taxdata_tab", "tcvat_ybhz_history_policy", "tcvat_ybhz_policy_confirm"),

    ZZSYJSKB("zzsyjskb", "tcvat_project_accountlist", "", "");


    /**
     * Assigns fields that are declared below it; in Java, the order of the declarations does not
     * affect this.
     */
    TaxPayerTypeEnum(String taxPayerType, String accountPage, String policyConfirmHistoryPage, String policyConfirmPage) {
        this.taxPayerType = taxPayerType;
        this.accountPage = accountPage;
        this.policyConfirmHistoryPage = policyConfirmHistoryPage;
        this.policyConfirmPage = policyConfirmPage;
    }


    /**
     * These fields have no setters, so they keep the values the constructor set.
     */
    private String taxPayerType;
    private String accountPage;
    private String policyConfirmHistoryPage;
    private String policyConfirmPage;


    /**
     * Makes an exact, case-sensitive match on the key. A null or unknown key returns ZZSYBNSR, so
     * the result is never null.
     */
    public static TaxPayerTypeEnum getEnumByTaxPayerType(String taxPayerType) {
        for (TaxPayerTypeEnum taxPayerTypeEnum : TaxPayerTypeEnum.values()) {
            if (taxPayerTypeEnum.getTaxPayerType().equals(taxPayerType)) {
                return taxPayerTypeEnum;
            }
        }
        return ZZSYBNSR;
    }

    public String getTaxPayerType() {
        return taxPayerType;
    }

    public String getAccountPage() {
        return accountPage;
    }

    public String getPolicyConfirmHistoryPage() {
        return policyConfirmHistoryPage;
    }

    public String getPolicyConfirmPage() {
        return policyConfirmPage;
    }
}
