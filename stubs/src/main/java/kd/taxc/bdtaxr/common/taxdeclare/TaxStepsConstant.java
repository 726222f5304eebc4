// Stand-in for the tax base module's wizard step definitions of the VAT drafts and declarations (step no -> page).
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaxStepsConstant {

    private static Map<String, DeclarePageType> steps(String... pageAndNames) {
        Map<String, DeclarePageType> map = new LinkedHashMap<>();
        for (int i = 0; i < pageAndNames.length; i += 2) {
            map.put(String.valueOf(i / 2 + 1), new DeclarePageType(pageAndNames[i], pageAndNames[i + 1]));
        }
        return map;
    }

    public static Map<String, DeclarePageType> getTcvatDraftYbnsr() {
        return steps("tcvat_policy_confirm", "政策确认", "tcvat_draft_edit", "计税底稿", "tcvat_zlb_ybnsr", "增量表");
    }

    public static Map<String, DeclarePageType> getTcvatXgmnsr() {
        return steps("tcvat_xgm_policy_confirm", "政策确认", "tcvat_dg_xgmnsr", "计税底稿", "tcvat_zlb_xgmnsr", "增量表");
    }

    public static Map<String, DeclarePageType> getTcvatYbnsrYBHz() {
        return steps("tcvat_ybhz_policy_confirm", "政策确认", "tcvat_draft_edit", "计税底稿", "tcvat_zlb_zzsybnsr_ybhz", "增量表");
    }

    public static Map<String, DeclarePageType> getTcvatYbnsr() {
        return steps("tcvat_policy_confirm", "政策确认", "tcvat_draft_edit", "计税底稿", "tcvat_zlb_ybnsr", "增量表",
                "bdtaxr_declare_edit", "申报表");
    }

    public static Map<String, DeclarePageType> getTcvatPrepay() {
        return steps("tcvat_project_accountlist", "预缴底稿", "bdtaxr_declare_edit", "申报表");
    }
}
