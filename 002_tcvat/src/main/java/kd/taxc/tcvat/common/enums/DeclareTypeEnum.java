/*
 * Maps declare type codes "1", "2" and "3" to localized names through MultiLangEnumBridge.
 * getNameByValue finds a name by its code.
 */
package kd.taxc.tcvat.common.enums;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum DeclareTypeEnum {

    BHZ("1", new MultiLangEnumBridge("被汇总", "DeclareTypeEnum_0", "taxc-tcvat")),
    HZ("2",new MultiLangEnumBridge("汇总","DeclareTypeEnum_1","taxc-tcvat")),
    /**
     * BHZ3 reuses the text and resource key of BHZ, so codes "1" and "3" show the same name.
     */
    BHZ3("3", new MultiLangEnumBridge("被汇总", "DeclareTypeEnum_0","taxc-tcvat"));

    private String value;

    private MultiLangEnumBridge name;

    DeclareTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Returns the empty string when no code matches, including for null.
     */
    public static String getNameByValue(String value) {

        for (DeclareTypeEnum enumType : values()) {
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
