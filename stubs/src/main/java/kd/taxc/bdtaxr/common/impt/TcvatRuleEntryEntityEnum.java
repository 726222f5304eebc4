// Stand-in for the tax base module's map from VAT rule entities to their rate-bearing entries.
package kd.taxc.bdtaxr.common.impt;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum TcvatRuleEntryEntityEnum {
    TCVAT_RULE_INCOME("tcvat_rule_income", true, TcvatEntryEntityVatRateEnum.ENTRY, TcvatEntryEntityVatRateEnum.ENTRY1),
    TCVAT_RULE_DEDUCT("tcvat_rule_deduct", true, TcvatEntryEntityVatRateEnum.ENTRY, TcvatEntryEntityVatRateEnum.ENTRY1),
    TCVAT_RULE_DEDUCTION("tcvat_rule_deduction", true, TcvatEntryEntityVatRateEnum.ENTRY),
    TCVAT_RULE_JZJTSE("tcvat_rule_jzjt_jxse", true, TcvatEntryEntityVatRateEnum.ENTRY),
    TCVAT_RULE_APPORTION("tcvat_rule_apportion", false, TcvatEntryEntityVatRateEnum.ENTRY),
    TCVAT_RULE_REFUND("tcvat_rule_refund", false, TcvatEntryEntityVatRateEnum.ENTRY),
    OTHER("", false);

    private final String entityName;
    private final boolean needCheckVatRateNot0;
    private final List<TcvatEntryEntityVatRateEnum> entryList;

    TcvatRuleEntryEntityEnum(String entityName, boolean needCheckVatRateNot0, TcvatEntryEntityVatRateEnum... entries) {
        this.entityName = entityName;
        this.needCheckVatRateNot0 = needCheckVatRateNot0;
        this.entryList = Collections.unmodifiableList(Arrays.asList(entries));
    }

    public String getEntityName() {
        return entityName;
    }

    public List<TcvatEntryEntityVatRateEnum> getEntryList() {
        return entryList;
    }

    public static TcvatRuleEntryEntityEnum match(String entityName) {
        return Arrays.stream(values()).filter(e -> e.entityName.equals(entityName)).findFirst().orElse(OTHER);
    }

    public static boolean isNeedCheckVatRateNot0(String entityName) {
        return match(entityName).needCheckVatRateNot0;
    }
}
