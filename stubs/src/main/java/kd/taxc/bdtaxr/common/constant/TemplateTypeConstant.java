// Stand-in for the tax base module's declaration template types of VAT and their names.
package kd.taxc.bdtaxr.common.constant;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TemplateTypeConstant {

    // The accrual (sjjt) draft types.
    public static final List<String> TCVAT_SJJT_TYPES = Arrays.asList("draft_zzsybnsr_sjjt", "draft_zzsxgmnsr_sjjt",
            "draft_zzsybnsr_ybhz_sjjt", "draft_zzsybnsr_yz_zjg_sjjt", "draft_zzsybnsr_hz_zjg_sjjt");

    // Template type -> declaration form name.
    public static Map<String, String> getNsrtypemap() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("zzsybnsr", "增值税及附加税费申报表（一般纳税人适用）");
        map.put("zzsxgmnsr", "增值税及附加税费申报表（小规模纳税人适用）");
        map.put("zzsyjskb", "增值税及附加税费预缴表");
        map.put("zzsybnsr_zjg", "增值税汇总纳税总机构申报表");
        map.put("zzsybnsr_fzjg", "增值税汇总纳税分支机构申报表");
        map.put("zzsybnsr_hz_zjg", "增值税汇总纳税总机构申报表");
        map.put("zzsybnsr_hz_fzjg", "增值税汇总纳税分支机构申报表");
        map.put("zzsybnsr_yz_zjg", "增值税预征汇总总机构申报表");
        map.put("zzsybnsr_yz_fzjg", "增值税预征汇总分支机构申报表");
        map.put("zzsybnsr_ybhz", "增值税一般汇总申报表");
        map.put("zzsybnsr_ybfz", "增值税一般汇总分支机构申报表");
        return map;
    }

    // Template type -> taxpayer kind shown in messages.
    public static Map<String, String> getMap() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("zzsybnsr", "一般纳税人");
        map.put("zzsxgmnsr", "小规模纳税人");
        map.put("zzsyjskb", "预缴");
        map.put("zzsybnsr_zjg", "总机构");
        map.put("zzsybnsr_fzjg", "分支机构");
        map.put("zzsybnsr_hz_zjg", "汇总总机构");
        map.put("zzsybnsr_hz_fzjg", "汇总分支机构");
        map.put("zzsybnsr_yz_zjg", "预征总机构");
        map.put("zzsybnsr_yz_fzjg", "预征分支机构");
        map.put("zzsybnsr_ybhz", "一般汇总");
        map.put("zzsybnsr_ybfz", "一般汇总分支机构");
        map.put("zzsaccount_sjjt", "税金计提");
        map.put("zzsaccountmonth_sjjt", "税金计提");
        map.put("draft_zzsybnsr_sjjt", "一般纳税人税金计提");
        map.put("draft_zzsxgmnsr_sjjt", "小规模纳税人税金计提");
        map.put("draft_zzsybnsr_ybhz_sjjt", "一般汇总税金计提");
        map.put("draft_zzsybnsr_yz_zjg_sjjt", "预征总机构税金计提");
        map.put("draft_zzsybnsr_hz_zjg_sjjt", "汇总总机构税金计提");
        return map;
    }
}
