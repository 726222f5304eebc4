/*
 * Maps the reduction type codes "1" to "4" to their localized names, which getNameByValue looks
 * up.
 */
package kd.taxc.tcvat.common.enums;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum TaxreductiontypeEnum {

    MS("1", new MultiLangEnumBridge("免税", "TaxreductiontypeEnum_0","taxc-tcvat")),
    JZ("2", new MultiLangEnumBridge("减征", "TaxreductiontypeEnum_1","taxc-tcvat")),
    KJ("3", new MultiLangEnumBridge("扣减", "TaxreductiontypeEnum_2","taxc-tcvat")),
    DJ("4", new MultiLangEnumBridge("抵减", "TaxreductiontypeEnum_3","taxc-tcvat"));
    private String value;
    private MultiLangEnumBridge name;

    TaxreductiontypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Codes are strings, so a caller holding the number 1 must pass "1". Any code outside "1" to
     * "4", or null, returns an empty string.
     */
    public static String getNameByValue(String value) {
        for (TaxreductiontypeEnum enumType : TaxreductiontypeEnum.values()) {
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
