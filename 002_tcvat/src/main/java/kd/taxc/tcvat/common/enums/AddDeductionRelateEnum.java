/*
 * Pairs a field name with a draft key for rollout, deduction, small-scale, difference and summary
 * drafts. The _SJJT-style constants name a second draft key. mapping only checks whether a draft
 * key appears on any constant and ignores field. Several constants share one draft key.
 */
package kd.taxc.tcvat.common.enums;

import kd.taxc.tcvat.common.constant.DraftConstant;

public enum AddDeductionRelateEnum {
ROLLOUT_ACCOUNTINGAMOUNT("accountingamount",
        "tcvat_roll_out_summary"),
ROLLOUT_JZJT("jzjtrolloutamount",
        "tcvat_roll_out_summary"),
    ROLLOUT_ACCOUNTINGAMOUNT_SJJT("accountingamount",
            "tcvat_roll_out_sum_sjjt"),
    ROLLOUT_JZJT__SJJT("jzjtrolloutamount",
            "tcvat_roll_out_sum_sjjt"),
    DEDUCTION_AMOUNT("amount",
        "tcvat_deduction_summary"),
DEDUCTION_TAXAMOUNT("taxamount",
        "tcvat_deduction_summary"),
deduction_inputtaxamount("inputtaxamount",
        "tcvat_deduction_summary"),
    DEDUCTION_AMOUNT_SJJT("amount",
            "tcvat_deduction_sum_sjjt"),
    DEDUCTION_TAXAMOUNT_SJJT("taxamount",
            "tcvat_deduction_sum_sjjt"),
    deduction_inputtaxamount_SJJT("inputtaxamount",
            "tcvat_deduction_sum_sjjt"),
    /**
     * From here on every constant has an empty field, so only its draft key takes part in lookups.
     */
    XGMNSR_INCOME_DRAFT("",
    "tcvat_xgm_account_summary"),
XGMNSR_INCOME_DRAFT_SJJT("",
            "tcvat_xgm_account_sum_jt"),
XGMNSR_DIFF_DRAFT("",
        "tcvat_diffdeduct_temp"),
XGMNSR_DIFF_DRAFT_SJJT("",
            "tcvat_diffdeduct_sjjt"),
    HZ_ROLLOUT("",
            "tcvat_hz_roll_out_sum"),
    HZ_DEDUCTION("",
            "tcvat_hz_deduction_sum"),
    /**
     * These two draft keys come from DraftConstant rather than literals, so their values are set
     * there.
     */
    HZ_ROLLOUT_SJJT("",
            DraftConstant.YBHZ_ROLLOUT_SUMMARY_SJJT),
    HZ_DEDUCTION_SJJT("",DraftConstant.YBHZ_DEDUCTION_SUMMARY_SJJT);

    /**
     * The fields are package-private and have setters. Because each enum constant is a single
     * shared instance, changing draft alters what mapping matches for every caller.
     */
    String field;
    String draft;
    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    AddDeductionRelateEnum(String field,
                           String draft) {
        this.field = field;
        this.draft = draft;
    }
    /**
     * Scans the constants in order and stops at the first draft match. For example,
     * "tcvat_deduction_summary" returns true at DEDUCTION_AMOUNT, and any key absent from the list
     * returns false.
     */
    public static boolean mapping(String draft) {
        for (AddDeductionRelateEnum value : AddDeductionRelateEnum.values()) {
            if (value.draft.equals(draft)){
                return true;
            }
        }
        return false;
    }
}
