/*
 * Maps deduction type codes to localized labels through MultiLangEnumBridge. The codes are the
 * numbers "1" to "12" and "21", plus keys of the form VAT_JXDK_BQDK_n. Each number from 1 to 7
 * also has "-export" and "-jzjt" sub-codes. getNameByValue scans the constants for an exact code
 * and returns that constant's description, or "" when nothing matches. All codes differ, so at
 * most one constant can match.
 */
package kd.taxc.tcvat.common.enums;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum DeductiontypeEnum {
    BQRZXFDZZSZYFP("1", new MultiLangEnumBridge("本期认证相符的增值税专用发票", "DeductiontypeEnum_0", "taxc-tcvat")),
    /**
     * Every "-export" constant shares resource key DeductiontypeEnum_10, and every "-jzjt"
     * constant shares DeductiontypeEnum_11. The label therefore does not show which base number it
     * belongs to: "1-export" and "5-export" render the same text.
     */
    YYCKYW1("1-export", new MultiLangEnumBridge("用于出口业务", "DeductiontypeEnum_10", "taxc-tcvat")),
    YYJZJTYW1("1-jzjt", new MultiLangEnumBridge("用于即征即退业务", "DeductiontypeEnum_11", "taxc-tcvat")),
    BQRZXFDTXFFP("2", new MultiLangEnumBridge("本期认证相符的通行费发票", "DeductiontypeEnum_3", "taxc-tcvat")),
    YYCKYW2("2-export", new MultiLangEnumBridge("用于出口业务", "DeductiontypeEnum_10", "taxc-tcvat")),
    YYJZJTYW2("2-jzjt", new MultiLangEnumBridge("用于即征即退业务", "DeductiontypeEnum_11", "taxc-tcvat")),
    /**
     * Code "3" here and code "21" on HGJKZZSZYJKS share resource key DeductiontypeEnum_23, so both
     * codes show one label.
     */
    HGJKZZSZYJKS3("3", new MultiLangEnumBridge("海关进口增值税专用缴款书", "DeductiontypeEnum_23","taxc-tcvat")),
    YYCKYW3("3-export", new MultiLangEnumBridge("用于出口业务", "DeductiontypeEnum_10", "taxc-tcvat")),
    YYJZJTYW3("3-jzjt", new MultiLangEnumBridge("用于即征即退业务", "DeductiontypeEnum_11", "taxc-tcvat")),
    NCPSGFPHZXSFP("4", new MultiLangEnumBridge("农产品收购发票或者销售发票","DeductiontypeEnum_9","taxc-tcvat")),
    YYCKYW4("4-export", new MultiLangEnumBridge("用于出口业务", "DeductiontypeEnum_10", "taxc-tcvat")),
    YYJZJTYW4("4-jzjt", new MultiLangEnumBridge("用于即征即退业务", "DeductiontypeEnum_11", "taxc-tcvat")),
    DKDJSSJKPZ("5", new MultiLangEnumBridge("代扣代缴税收缴款凭证", "DeductiontypeEnum_12","taxc-tcvat")),
    YYCKYW5("5-export", new MultiLangEnumBridge("用于出口业务", "DeductiontypeEnum_10", "taxc-tcvat")),
    YYJZJTYW5("5-jzjt", new MultiLangEnumBridge("用于即征即退业务", "DeductiontypeEnum_11", "taxc-tcvat")),
    JJKCNCPJXSE("6", new MultiLangEnumBridge("加计扣除农产品进项税额","DeductiontypeEnum_15", "taxc-tcvat")),
    YYCKYW6("6-export", new MultiLangEnumBridge("用于出口业务", "DeductiontypeEnum_10", "taxc-tcvat")),
    YYJZJTYW6("6-jzjt", new MultiLangEnumBridge("用于即征即退业务", "DeductiontypeEnum_11", "taxc-tcvat")),
    LKYSFWKSPZ("7", new MultiLangEnumBridge("旅客运输服务扣税凭证","DeductiontypeEnum_18", "taxc-tcvat")),
    YYCKYW7("7-export", new MultiLangEnumBridge("用于出口业务", "DeductiontypeEnum_10", "taxc-tcvat")),
    /**
     * This constant name ends in a full-width digit 7 rather than the ASCII 7 used by its
     * neighbours, so code that refers to it must use that exact character.
     */
    YYJZJTYW７("7-jzjt", new MultiLangEnumBridge("用于即征即退业务", "DeductiontypeEnum_11", "taxc-tcvat")),
    QT("8", new MultiLangEnumBridge("其他","DeductiontypeEnum_21", "taxc-tcvat")),
BQRZXFDJDCXSTYFP("9", new MultiLangEnumBridge("本期认证相符的机动车销售统一发票", "DeductiontypeEnum_22", "taxc-tcvat")),
QQRZXFDZZSZYFP("10", new MultiLangEnumBridge("前期认证相符的增值税专用发票", "DeductiontypeEnum_25", "taxc-tcvat")),
QQRZXFDTXFFP("11", new MultiLangEnumBridge("前期认证相符的通行费发票", "DeductiontypeEnum_26", "taxc-tcvat")),
QQRZXFDJDCXSTYFP("12", new MultiLangEnumBridge("前期认证相符的机动车销售统一发票", "DeductiontypeEnum_27", "taxc-tcvat")),
HGJKZZSZYJKS("21", new MultiLangEnumBridge("海关进口增值税专用缴款书", "DeductiontypeEnum_23", "taxc-tcvat")),
/**
 * These codes are whole strings, not numbers. A lookup must pass, for example, "VAT_JXDK_BQDK_16"
 * exactly to reach LKYS_ZMLKSFXXDHKYSDZKYXCD.
 */
BQYYGJBDCDKSPZ("VAT_JXDK_BQDK_11", new MultiLangEnumBridge("其中：本期用于购建不动产的扣税凭证", "DeductiontypeEnum_24", "taxc-tcvat")),
LKYS_ZZSDZPTFP("VAT_JXDK_BQDK_15", new MultiLangEnumBridge("旅客运输服务扣税凭证_增值税（电子）普通发票", "DeductiontypeEnum_28", "taxc-tcvat")),
LKYS_ZMLKSFXXDHKYSDZKYXCD("VAT_JXDK_BQDK_16", new MultiLangEnumBridge("旅客运输服务扣税凭证_注明旅客身份信息的航空运输电子客票行程单", "DeductiontypeEnum_29", "taxc-tcvat")),
LKYS_TLLKYSPJ("VAT_JXDK_BQDK_17", new MultiLangEnumBridge("旅客运输服务扣税凭证_铁路旅客运输票据", "DeductiontypeEnum_30", "taxc-tcvat")),
LKYS_ZMLKSFXXDGLSLQTKP("VAT_JXDK_BQDK_18", new MultiLangEnumBridge("旅客运输服务扣税凭证_注明旅客身份信息的公路、水路其他客票", "DeductiontypeEnum_31",  "taxc-tcvat"));

    /**
     * The code is matched with String.equals, so the match is case- and space-sensitive.
     */
    private String value;

    private MultiLangEnumBridge name;

    DeductiontypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Example: "2-jzjt" matches YYJZJTYW2 and returns the description under DeductiontypeEnum_11.
     * "13" or null matches nothing and gives "".
     */
    public static String getNameByValue(String value) {

        for (DeductiontypeEnum enumType : values()) {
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
