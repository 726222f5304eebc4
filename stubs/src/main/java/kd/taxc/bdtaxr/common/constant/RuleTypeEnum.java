// Stand-in for the tax base module's VAT rule types, each naming the rule entity that holds its rules.
package kd.taxc.bdtaxr.common.constant;

public enum RuleTypeEnum {
    ALL(null),
    INCOME("tcvat_rule_income"),
    DEDUCT("tcvat_rule_deduct"),
    DIFF("tcvat_rule_diff"),
    ROLL_OUT("tcvat_rule_rollout"),
    PERPRE("tcvat_rule_perpre"),
    REDUCE("tcvat_rule_deduction"),
    JZJTSE("tcvat_rule_jzjt_jxse"),
    MDTS("tcvat_rule_mdts"),
    REFUND("tcvat_rule_refund"),
    WKPSR("tcvat_rule_wkpsr"),
    NCPXM("tcvat_ncp_rule"),
    JXXM("tcvat_rule_incomeproject"),
    XXXM("tcvat_rule_outputproject");

    private final String entry;

    RuleTypeEnum(String entry) {
        this.entry = entry;
    }

    public String getEntry() {
        return entry;
    }

    public static RuleTypeEnum valueOfEntry(String entry) {
        for (RuleTypeEnum value : values()) {
            if (value.entry != null && value.entry.equals(entry)) {
                return value;
            }
        }
        return null;
    }
}
