// Stand-in for the tax base module's rule codes: rule form id -> bill number of its data source key rule (tctb_datasource_pkrules).
package kd.taxc.bdtaxr.common.enums;

public enum RuleCodeEnum {
    DEDUCT("tcvat_rule_deduct", "RULE_DEDUCT"),
    JZJT_JXSE("tcvat_rule_jzjt_jxse", "RULE_JZJT_JXSE");

    private final String formId;
    private final String ruleType;

    RuleCodeEnum(String formId, String ruleType) {
        this.formId = formId;
        this.ruleType = ruleType;
    }

    public static String getRuleType(String formId) {
        for (RuleCodeEnum value : values()) {
            if (value.formId.equals(formId)) {
                return value.ruleType;
            }
        }
        return null;
    }
}
