/*
 * Each constant names one section of an "sjjt" summary draft. It pairs an account metadata name
 * with a map from detail metadata names to the names they resolve to. SjjtHzDraftMetaDataHandler
 * turns each constant into a DraftMetaDataInfo. Constants with no details carry an empty map, not
 * null.
 */
package kd.taxc.tcvat.business.service.draft.metadata.handler.hz.sjjt;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.tcvat.common.constant.DraftConstant;

public enum SjjtHzDraftMetaDataEnum {
    POLICY_CONFIRM(DraftConstant.YBHZ_HZ_POLICY_CONFIRM, new HashMap<>()),
    /**
     * Most keys map to themselves; the tax-deduction sum key is the exception and resolves to its
     * SJJT-specific name.
     */
    INCOME(DraftConstant.YBHZ_HZ_ACCOUNT_SUMMARY_SJJT, new HashMap<String, String>() {{
        put(DraftConstant.YBHZ_HZ_INVOICE_DETAIL, DraftConstant.YBHZ_HZ_INVOICE_DETAIL);
        put(DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL, DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL);
        put(DraftConstant.YBHZ_HZ_TAX_DEDUCTION_SUM, DraftConstant.YBHZ_HZ_TAX_DEDUCTION_SUM_SJJT);
    }}),
    DIFF(DraftConstant.YBHZ_DIFF_SUMMARY_SJJT, new HashMap<String, String>() {{
        put(DraftConstant.YBHZ_DIFF_DETAIL, DraftConstant.YBHZ_DIFF_DETAIL);
    }}),
    /**
     * Both the wait-deduct detail key and the page wait-deduction detail key resolve to the same
     * wait-deduct detail name, so values can repeat across keys.
     */
    WAITDEDUCTION(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_SUM_SJJT, new HashMap<String, String>() {{
        put(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET, DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET);
        put(DraftConstant.PAGE_WAIT_DEDUCTION_DETAIL, DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET);
    }}),
    TAXREDUCTION(DraftConstant.YBHZ_TAX_REDUCTION_SUMMARY_SJJT, new HashMap<String, String>() {{
        put(DraftConstant.YBHZ_TAX_REDUCTION_DETAIL, DraftConstant.YBHZ_TAX_REDUCTION_DETAIL);
        put(DraftConstant.YBHZ_TAX_REDUCETION_SUM, DraftConstant.YBHZ_TAX_REDUCETION_SUM_SJJT);
    }}),
    ROLLOUT(DraftConstant.YBHZ_ROLLOUT_SUMMARY_SJJT, new HashMap<String, String>() {{
        put(DraftConstant.YBHZ_ACCOUNTING_DETAIL, DraftConstant.YBHZ_ACCOUNTING_DETAIL);
    }}),
    /**
     * The deduction detail bill key is redirected to the deduct detail name, so two of the four
     * keys share one value.
     */
    DEDUCTION(DraftConstant.YBHZ_DEDUCTION_SUMMARY_SJJT, new HashMap<String, String>() {{
        put(DraftConstant.YBHZ_DEDUCT_DETAIL, DraftConstant.YBHZ_DEDUCT_DETAIL);
        put(DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL, DraftConstant.YBHZ_DEDUCT_DETAIL);
        put(DraftConstant.YBHZ_DEDUCTION_DETAIL, DraftConstant.YBHZ_DEDUCTION_DETAIL);
        put(DraftConstant.YBHZ_DEDUCT_INPUT_AUTH_DETAIL, DraftConstant.YBHZ_DEDUCT_INPUT_AUTH_DETAIL);
    }}),
    /**
     * An empty anonymous map: this section has an account name but no detail names.
     */
    ADDDEDUCTION(DraftConstant.YBHZ_HZ_INCOME_ADD_TEM_SJJT, new HashMap<String, String>() {{

    }}),
    PERPRE(DraftConstant.YBHZ_PERPRE_SUM_SJJT, new HashMap<String, String>() {{
        put(DraftConstant.YBHZ_PERPRE_DET, DraftConstant.YBHZ_PERPRE_DET);
    }}),

    ;

    private String accountMetaDataName;

    private Map<String, String> detailMetaDataNameMap;

    SjjtHzDraftMetaDataEnum(String accountMetaDataName, Map<String, String> detailMetaDataNameMap) {
        this.accountMetaDataName = accountMetaDataName;
        this.detailMetaDataNameMap = detailMetaDataNameMap;
    }

    public String getAccountMetaDataName() {
        return accountMetaDataName;
    }

    /**
     * Returns the map held by the constant itself, so every caller gets the same instance.
     */
    public Map<String, String> getDetailMetaDataNameMap() {
        return detailMetaDataNameMap;
    }
}
