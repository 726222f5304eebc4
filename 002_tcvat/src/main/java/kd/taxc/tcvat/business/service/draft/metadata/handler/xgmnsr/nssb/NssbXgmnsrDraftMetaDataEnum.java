/*
 * Each constant names one section of the "nssb" small-scale draft. It pairs an account metadata
 * name with a map from detail metadata names to the names they resolve to, and
 * NssbXgmnsrDraftMetaDataHandler reads these pairs.
 */
package kd.taxc.tcvat.business.service.draft.metadata.handler.xgmnsr.nssb;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.tcvat.common.constant.DraftConstant;

public enum  NssbXgmnsrDraftMetaDataEnum {

    POLICY_CONFIRM(DraftConstant.XGMNSR_POLICY_CONFIRM, new HashMap<>()),
    INCOME(DraftConstant.XGMNSR_ACCOUNT_SUMMARY, new HashMap<String, String>() {{
        // The income section's detail keys are YBNSR constants, and each key maps to itself.
        put(DraftConstant.YBNSR_INCOME_DETAIL, DraftConstant.YBNSR_INCOME_DETAIL);
        put(DraftConstant.YBNSR_INCOME_INVOICE_DETAIL, DraftConstant.YBNSR_INCOME_INVOICE_DETAIL);
        put(DraftConstant.YBNSR_INCOME_TAX_DEDUCTION_SUM, DraftConstant.YBNSR_INCOME_TAX_DEDUCTION_SUM);
    }}),
    DIFF(DraftConstant.XGMNSR_DIFF_SUMMARY, new HashMap<String, String>() {{
        put(DraftConstant.XGMNSR_DIFF_DETAIL, DraftConstant.XGMNSR_DIFF_DETAIL);
    }}),
    /**
     * The waiting-deduction, rollout and deduction sections each carry a null account name with an
     * empty map. The handler still builds a DraftMetaDataInfo for each of them.
     */
    WAITDEDUCTION(null, new HashMap<String, String>() {{

    }}),
    TAXREDUCTION(DraftConstant.XGMNSR_TAX_REDUCTION_SUMMARY, new HashMap<String, String>() {{
        put(DraftConstant.XGMNSR_TAX_REDUCTION_DETAIL, DraftConstant.XGMNSR_TAX_REDUCTION_DETAIL);
        put(DraftConstant.XGMNSR_TAX_REDUCETION_SUM, DraftConstant.XGMNSR_TAX_REDUCETION_SUM);
    }}),
    ROLLOUT(null, new HashMap<String, String>() {{

    }}),
    DEDUCTION(null, new HashMap<String, String>() {{

    }});

    private String accountMetaDataName;

    private Map<String, String> detailMetaDataNameMap;

    NssbXgmnsrDraftMetaDataEnum(String accountMetaDataName, Map<String, String> detailMetaDataNameMap) {
        this.accountMetaDataName = accountMetaDataName;
        this.detailMetaDataNameMap = detailMetaDataNameMap;
    }

    public String getAccountMetaDataName() {
        return accountMetaDataName;
    }

    public Map<String, String> getDetailMetaDataNameMap() {
        return detailMetaDataNameMap;
    }
}
