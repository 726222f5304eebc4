/*
 * Maps roll-out type codes to localized descriptions held in MultiLangEnumBridge objects. Codes
 * "1" to "8" each have a base entry plus "-export" and "-jzjt" variants. Codes "9" to "12" have
 * only a base entry. getNameByValue scans the constants for an exact code match and resolves that
 * constant's description, returning an empty string when nothing matches.
 */
package kd.taxc.tcvat.common.enums;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum RollouttypeEnum {

    /**
     * Every "-export" variant shares resource key RollouttypeEnum_10 and every "-jzjt" variant
     * shares RollouttypeEnum_11, so those descriptions are identical whatever the number before
     * the suffix.
     */
    BQRZXFDZZSZYFP("1", new MultiLangEnumBridge("免税项目用", "RollouttypeEnum_0", "taxc-tcvat")),
    YYCKYW1("1-export", new MultiLangEnumBridge("用于出口业务", "RollouttypeEnum_10", "taxc-tcvat")),
    YYJZJTYW1("1-jzjt", new MultiLangEnumBridge("用于即征即退业务", "RollouttypeEnum_11", "taxc-tcvat")),
    BQRZXFDTXFFP("2", new MultiLangEnumBridge("集体福利、个人消费", "RollouttypeEnum_3", "taxc-tcvat")),
    YYCKYW2("2-export", new MultiLangEnumBridge("用于出口业务", "RollouttypeEnum_10", "taxc-tcvat")),
    YYJZJTYW2("2-jzjt", new MultiLangEnumBridge("用于即征即退业务", "RollouttypeEnum_11", "taxc-tcvat")),
    HGJKZZSZYJKS3("3", new MultiLangEnumBridge("非正常损失", "RollouttypeEnum_6", "taxc-tcvat")),
    YYCKYW3("3-export", new MultiLangEnumBridge("用于出口业务", "RollouttypeEnum_10", "taxc-tcvat")),
    YYJZJTYW3("3-jzjt", new MultiLangEnumBridge("用于即征即退业务", "RollouttypeEnum_11", "taxc-tcvat")),
    NCPSGFPHZXSFP("4", new MultiLangEnumBridge("简易计税方法征税项目用", "RollouttypeEnum_9", "taxc-tcvat")),
    YYCKYW4("4-export", new MultiLangEnumBridge("用于出口业务", "RollouttypeEnum_10", "taxc-tcvat")),
    YYJZJTYW4("4-jzjt", new MultiLangEnumBridge("用于即征即退业务", "RollouttypeEnum_11", "taxc-tcvat")),
    DKDJSSJKPZ("5", new MultiLangEnumBridge("免抵退税办法不得抵扣的进项税额", "RollouttypeEnum_12", "taxc-tcvat")),
    YYCKYW5("5-export", new MultiLangEnumBridge("用于出口业务", "RollouttypeEnum_10", "taxc-tcvat")),
    YYJZJTYW5("5-jzjt", new MultiLangEnumBridge("用于即征即退业务", "RollouttypeEnum_11", "taxc-tcvat")),
    JJKCNCPJXSE("6", new MultiLangEnumBridge("按比例转出", "RollouttypeEnum_15", "taxc-tcvat")),
    YYCKYW6("6-export", new MultiLangEnumBridge("用于出口业务", "RollouttypeEnum_10", "taxc-tcvat")),
    YYJZJTYW6("6-jzjt", new MultiLangEnumBridge("用于即征即退业务", "RollouttypeEnum_11", "taxc-tcvat")),
    LKYSFWKSPZ("7", new MultiLangEnumBridge("其它", "RollouttypeEnum_18", "taxc-tcvat")),
    YYCKYW7("7-export", new MultiLangEnumBridge("用于出口业务", "RollouttypeEnum_10", "taxc-tcvat")),
    YYJZJTYW７("7-jzjt", new MultiLangEnumBridge("用于即征即退业务", "RollouttypeEnum_11", "taxc-tcvat")),
    QT("8", new MultiLangEnumBridge("红字专用发票信息表注明的进项税额", "RollouttypeEnum_21", "taxc-tcvat")),
    YYCKYW8("8-export", new MultiLangEnumBridge("用于出口业务", "RollouttypeEnum_10", "taxc-tcvat")),
    YYJZJTYW8("8-jzjt", new MultiLangEnumBridge("用于即征即退业务", "RollouttypeEnum_11", "taxc-tcvat")),
    /**
     * From here on no suffixed variants exist, so a lookup of "9-export" or "12-jzjt" finds no
     * constant and yields "".
     */
    BQRZXFDJDCXSTYFP("9", new MultiLangEnumBridge("纳税检查调减进项税", "RollouttypeEnum_24", "taxc-tcvat")),
    SQLDSEDJQS("10", new MultiLangEnumBridge("上期留抵税额抵减欠税", "RollouttypeEnum_25", "taxc-tcvat")),
    SQLDSETS("11", new MultiLangEnumBridge("上期留抵税额退税", "RollouttypeEnum_26", "taxc-tcvat")),
    YCPZZCJXSE("12", new MultiLangEnumBridge("异常凭证转出进项税额", "RollouttypeEnum_27", "taxc-tcvat"));

    /**
     * Matched by exact, case-sensitive equals, so "1-Export" or " 1" matches nothing.
     */
    private String value;
    /**
     * Holds a bridge rather than a fixed string; getDescription is called on each use, so the text
     * returned is resolved at call time.
     */
    private MultiLangEnumBridge name;

    private RollouttypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Linear scan in declaration order. A null or unknown code returns an empty string, never
     * null, because equals(null) is false for every constant. For example, "3-jzjt" matches
     * YYJZJTYW3 and returns the RollouttypeEnum_11 description, while "13" returns "".
     */
    public static String getNameByValue(String value) {
        for (RollouttypeEnum enumType : RollouttypeEnum.values()) {
            if (enumType.value.equals(value)) {
                return enumType.name.getDescription();
            }
        }
        return "";
    }

    public String getValue() {
        return value;
    }

    /**
     * Resolves the description on every call instead of caching it, matching what getNameByValue
     * returns for this constant's code.
     */
    public String getName() {
        return this.name.getDescription();
    }

}
