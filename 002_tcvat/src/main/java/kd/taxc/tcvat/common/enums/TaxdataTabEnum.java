/*
 * Lists the working-paper tabs by string key and gives each a localized display name.
 * getNameByValue turns a key into that name, and getName does the same for a constant already in
 * hand.
 */
package kd.taxc.tcvat.common.enums;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum TaxdataTabEnum {

    /**
     * Some keys share one resource key and so show one display name: income and ybhz_income both
     * use TaxdataTabEnum_0, and deduction and deduct both use TaxdataTabEnum_2, so a name cannot
     * be mapped back to a single key.
     */
    INCOME("income", new MultiLangEnumBridge("收入明细底稿", "TaxdataTabEnum_0","taxc-tcvat")),
	YBHZ_INCOME("ybhz_income", new MultiLangEnumBridge("收入明细底稿", "TaxdataTabEnum_0","taxc-tcvat")),
    PREPAY("prepay", new MultiLangEnumBridge("预缴明细底稿", "TaxdataTabEnum_9","taxc-tcvat")),
    ASSIGN("assign", new MultiLangEnumBridge("分配比例计算底稿", "TaxdataTabEnum_10","taxc-tcvat")),
    FZPREPAY("fzprepay", new MultiLangEnumBridge("分支机构预缴底稿", "TaxdataTabEnum_11","taxc-tcvat")),
    DIFF("diff", new MultiLangEnumBridge("差额扣除底稿","TaxdataTabEnum_1","taxc-tcvat")),
    DEDUCTION("deduction", new MultiLangEnumBridge("进项抵扣底稿","TaxdataTabEnum_2","taxc-tcvat")),
    DEDUCT("deduct", new MultiLangEnumBridge("进项抵扣底稿","TaxdataTabEnum_2","taxc-tcvat")),
    ROLLOUT("rollout", new MultiLangEnumBridge("进项转出底稿","TaxdataTabEnum_4","taxc-tcvat")),
    DECREASE("decrease", new MultiLangEnumBridge("加计抵减底稿","TaxdataTabEnum_5","taxc-tcvat")),
    TAXREDUCTION("taxreduction", new MultiLangEnumBridge("减税项目底稿","TaxdataTabEnum_6","taxc-tcvat")),
    WAITDEDUCTION("waitdeduction", new MultiLangEnumBridge("进项待抵扣底稿","TaxdataTabEnum_7","taxc-tcvat")),
    CURRENTTAXPAYMENT("currenttaxpayment", new MultiLangEnumBridge("小微免税判断底稿","TaxdataTabEnum_8","taxc-tcvat")),
    PERPRE("perpre", new MultiLangEnumBridge("分次预缴底稿","TaxdataTabEnum_12","taxc-tcvat"));
    private String value;
    private MultiLangEnumBridge name;

    TaxdataTabEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Linear scan with an exact, case-sensitive match on the key. An unknown or null key yields an
     * empty string rather than null, the same result a blank name would give.
     */
    public static String getNameByValue(String value) {
        for (TaxdataTabEnum enumType : TaxdataTabEnum.values()) {
            if (enumType.value.equals(value)) {
                return enumType.name.getDescription();
            }
        }
        return "";
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.getDescription();
    }
}
