/*
 * Maps the pending-deduction codes VAT_JXDK_DDK_1 to VAT_JXDK_DDK_9 to localized names, and
 * getNameByValue resolves a code to its name.
 */
package kd.taxc.tcvat.common.enums;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

/**
 *
 * 待抵扣类型
 */
public enum WaitDeductiontypeEnum {

    /**
     * The nine codes form three runs of three, one run per invoice kind: VAT special invoice, toll
     * invoice, and motor vehicle sales invoice. Within each run the entries are certified this
     * period, certified at period end, and certified at period end but not deductible.
     */
    BQRZXFDZZSZYFP("VAT_JXDK_DDK_1", new MultiLangEnumBridge("本期认证相符的增值税专用发票","WaitDeductiontypeEnum_0","taxc-tcvat")),
    YYCKYW1("VAT_JXDK_DDK_2", new MultiLangEnumBridge("期末已认证相符的增值税专用发票","WaitDeductiontypeEnum_1","taxc-tcvat")),
    YYJZJTYW1("VAT_JXDK_DDK_3", new MultiLangEnumBridge("期末已认证相符的增值税专用发票但不允许抵扣","WaitDeductiontypeEnum_2","taxc-tcvat")),
    BQRZXFDTXFFP("VAT_JXDK_DDK_4", new MultiLangEnumBridge("本期认证相符的通行费发票","WaitDeductiontypeEnum_3","taxc-tcvat")),
    YYCKYW2("VAT_JXDK_DDK_5", new MultiLangEnumBridge("期末已认证相符的通行费发票","WaitDeductiontypeEnum_4","taxc-tcvat")),
    YYJZJTYW2("VAT_JXDK_DDK_6", new MultiLangEnumBridge("期末已认证相符的通行费发票但不允许抵扣","WaitDeductiontypeEnum_5","taxc-tcvat")),
    HGJKZZSZYJKS3("VAT_JXDK_DDK_7", new MultiLangEnumBridge("本期认证相符的机动车销售统一发票","WaitDeductiontypeEnum_6","taxc-tcvat")),
    YYCKYW3("VAT_JXDK_DDK_8", new MultiLangEnumBridge("期末已认证相符的机动车销售统一发票","WaitDeductiontypeEnum_7","taxc-tcvat")),
    YYJZJTYW3("VAT_JXDK_DDK_9", new MultiLangEnumBridge("期末已认证相符的机动车销售统一发票但不允许抵扣","WaitDeductiontypeEnum_8","taxc-tcvat"));
    private String value;
    private MultiLangEnumBridge name;

    WaitDeductiontypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Returns the name of the first entry whose code matches exactly, including case. An unknown
     * or null code gives an empty string.
     */
    public static String getNameByValue(String value) {
        for (WaitDeductiontypeEnum enumType : WaitDeductiontypeEnum.values()) {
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
