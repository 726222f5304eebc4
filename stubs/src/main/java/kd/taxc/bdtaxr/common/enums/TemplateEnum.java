// Stand-in for the tax base module's VAT templates: draft type, the declaration type it feeds and the draft query entity.
package kd.taxc.bdtaxr.common.enums;

public enum TemplateEnum {
    ZZSYBNSR("zzsybnsr", "zzsybnsr", "tcvat_query_ybnsr"),
    ZZSXGMNSR("zzsxgmnsr", "zzsxgmnsr", "tcvat_query_ybnsr"),
    ZZSYBNSR_ZJG("zzsybnsr_zjg", "zzsybnsr_zjg", "tcvat_query_ybnsr"),
    ZZSYBNSR_FZJG("zzsybnsr_fzjg", "zzsybnsr_fzjg", "tcvat_query_ybnsr"),
    ZZSYBNSR_HZ_ZJG("zzsybnsr_hz_zjg", "zzsybnsr_hz_zjg", "tcvat_query_ybnsr"),
    ZZSYBNSR_HZ_FZJG("zzsybnsr_hz_fzjg", "zzsybnsr_hz_fzjg", "tcvat_query_ybnsr"),
    ZZSYBNSR_YZ_ZJG("zzsybnsr_yz_zjg", "zzsybnsr_yz_zjg", "tcvat_query_ybnsr"),
    ZZSYBNSR_YZ_FZJG("zzsybnsr_yz_fzjg", "zzsybnsr_yz_fzjg", "tcvat_query_ybnsr"),
    ZZSYBNSR_YBHZ("zzsybnsr_ybhz", "zzsybnsr_ybhz", "tcvat_query_ybnsr"),
    ZZSYBNSR_YBFZ("zzsybnsr_ybfz", "zzsybnsr_ybfz", "tcvat_query_ybnsr"),
    ZZSYJSKB("zzsyjskb", "zzsyjskb", "tcvat_query_ybnsr"),
    ZZSYBNSR_SJJT("zzsybnsr_sjjt", "zzsybnsr", "tcvat_sjjt_draft_query"),
    ZZSXGMNSR_SJJT("zzsxgmnsr_sjjt", "zzsxgmnsr", "tcvat_sjjt_draft_query"),
    ZZSYBNSR_YBHZ_SJJT("zzsybnsr_ybhz_sjjt", "zzsybnsr_ybhz", "tcvat_sjjt_draft_query"),
    ZZSACCOUNT_SJJT("zzsaccount_sjjt", "zzsaccount_sjjt", "tcvat_sjjt_draft_query"),
    ZZSACCOUNTMONTH_SJJT("zzsaccountmonth_sjjt", "zzsaccountmonth_sjjt", "tcvat_sjjt_draft_query");

    private final String draftType;
    private final String declareType;
    private final String draftQueryPage;

    TemplateEnum(String draftType, String declareType, String draftQueryPage) {
        this.draftType = draftType;
        this.declareType = declareType;
        this.draftQueryPage = draftQueryPage;
    }

    public String getDraftQueryPage() {
        return draftQueryPage;
    }

    public String getDraftType() {
        return draftType;
    }

    public String getDeclareType() {
        return declareType;
    }

    public static TemplateEnum getEnumByDraftType(String draftType) {
        for (TemplateEnum value : values()) {
            // a draft's template type reads "draft_" + the type (e.g. draft_zzsybnsr)
            if (value.draftType.equals(draftType) || ("draft_" + value.draftType).equals(draftType)) {
                return value;
            }
        }
        return null;
    }

    public static TemplateEnum getEnumByDeclareType(String declareType) {
        for (TemplateEnum value : values()) {
            if (value.declareType.equals(declareType)) {
                return value;
            }
        }
        return null;
    }
}
