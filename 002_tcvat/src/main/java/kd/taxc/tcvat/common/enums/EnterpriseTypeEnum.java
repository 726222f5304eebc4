/*
 * Maps each enterprise type to a lowercase code and a display name loaded through ResManager under
 * the taxc-tcvat resource, with one resource key per constant. getEnumByname accepts either a
 * user-facing name or a code and returns the code, so callers can pass whichever form they hold.
 * Lookup is a linear scan over the sixteen constants in declaration order.
 */
package kd.taxc.tcvat.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 留抵退税企业类型：辅助资料中的名称与企业类型编码
 */
public enum EnterpriseTypeEnum {

    YBQY("ybqy", ResManager.loadKDString("一般企业", "EnterpriseTypeEnum_0", "taxc-tcvat", new Object[0])),
    XXQY("xxqy", ResManager.loadKDString("小型企业", "EnterpriseTypeEnum_1", "taxc-tcvat", new Object[0])),
    WXQY("wxqy", ResManager.loadKDString("微型企业", "EnterpriseTypeEnum_2", "taxc-tcvat", new Object[0])),
    NLMYY("nlmyy", ResManager.loadKDString("农、林、牧、渔业", "EnterpriseTypeEnum_3", "taxc-tcvat", new Object[0])),
    ZZY("zzy", ResManager.loadKDString("制造业", "EnterpriseTypeEnum_4", "taxc-tcvat", new Object[0])),
    KXYJHJSFWY("kxyjhjsfwy", ResManager.loadKDString("科学研究和技术服务业", "EnterpriseTypeEnum_5", "taxc-tcvat", new Object[0])),
    DLRLRQJSSCHGYY("dlrlrqjsschgyy", ResManager.loadKDString("电力、热力、燃气及水生产和供应业", "EnterpriseTypeEnum_6", "taxc-tcvat", new Object[0])),
    RJHXXJSFWY("rjhxxjsfwy", ResManager.loadKDString("软件和信息技术服务业", "EnterpriseTypeEnum_7", "taxc-tcvat", new Object[0])),
    STBHHHJZLY("stbhhhjzly", ResManager.loadKDString("生态保护和环境治理业", "EnterpriseTypeEnum_8", "taxc-tcvat", new Object[0])),
    JTYSCCHYZY("jtyscchyzy", ResManager.loadKDString("交通运输、仓储和邮政业", "EnterpriseTypeEnum_9", "taxc-tcvat", new Object[0])),
    PFHLSY("pfhlsy", ResManager.loadKDString("批发和零售业", "EnterpriseTypeEnum_10", "taxc-tcvat", new Object[0])),
    ZSHCYY("zshcyy", ResManager.loadKDString("住宿和餐饮业", "EnterpriseTypeEnum_11", "taxc-tcvat", new Object[0])),
    JMFWXLHQTFWY("jmfwxlhqtfwy", ResManager.loadKDString("居民服务、修理和其他服务业", "EnterpriseTypeEnum_12", "taxc-tcvat", new Object[0])),
    JY("jy", ResManager.loadKDString("教育", "EnterpriseTypeEnum_13", "taxc-tcvat", new Object[0])),
    WSHSHGZ("wshshgz", ResManager.loadKDString("卫生和社会工作", "EnterpriseTypeEnum_14", "taxc-tcvat", new Object[0])),
    WHTYHYLY("whtyhyly", ResManager.loadKDString("文化、体育和娱乐业", "EnterpriseTypeEnum_15", "taxc-tcvat", new Object[0]));

    /**
     * Lowercase key returned by lookups; it is compared exactly, so letter case matters.
     */
    private final String code;
    /**
     * Resolved once when the enum is initialized, so the text stays fixed for the life of the
     * class.
     */
    private final String name;

    EnterpriseTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * 名称（或编码）对应的企业类型编码；未知时为空串
     */
    public static String getEnumByname(String name) {
        // Null gets the same result as an unmatched name instead of throwing.
        if (name == null) {
            return "";
        }
        // Leading and trailing whitespace is ignored, so " 制造业 " matches ZZY and returns "zzy".
        // Inner spaces and letter case are not normalized.
        String trimmed = name.trim();
        // The first constant whose name or code equals the trimmed input wins, so passing a code
        // such as "jy" returns it unchanged.
        for (EnterpriseTypeEnum value : values()) {
            if (value.name.equals(trimmed) || value.code.equals(trimmed)) {
                return value.code;
            }
        }
        return "";
    }
}
