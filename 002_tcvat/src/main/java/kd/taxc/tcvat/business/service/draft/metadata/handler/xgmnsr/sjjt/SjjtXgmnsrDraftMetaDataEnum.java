/*
 * Maps each section of a draft for purpose sjjt and taxpayer type zzsxgmnsr to the names of its
 * data. Each section has one summary name and a map of detail names. Each constant fixes both
 * values at class load, and the getters return them unchanged for the handler to read when it
 * builds its metadata.
 */
package kd.taxc.tcvat.business.service.draft.metadata.handler.xgmnsr.sjjt;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.tcvat.common.constant.DraftConstant;

public enum SjjtXgmnsrDraftMetaDataEnum {

    /**
     * 政策确认
     */
    POLICY_CONFIRM(DraftConstant.XGMNSR_POLICY_CONFIRM_SJJT, new HashMap<String, String>()),

    /**
     * 收入
     */
    INCOME(DraftConstant.XGMNSR_ACCOUNT_SUMMARY_SJJT, new HashMap<String, String>() {{
        // Keys are detail table names and each value is the name to read for this purpose. Here
        // the value is the key itself, while the tax deduction sum key maps to its separate SJJT
        // constant.
        put(DraftConstant.XGMNSR_ACCOUNTING_DETAIL, DraftConstant.XGMNSR_ACCOUNTING_DETAIL);
        put(DraftConstant.XGMNSR_INVOICE_DETAIL, DraftConstant.XGMNSR_INVOICE_DETAIL);
        put(DraftConstant.XGMNSR_TAX_DEDUCTION_SUM, DraftConstant.XGMNSR_TAX_DEDUCTION_SUM_SJJT);

    }}),
    /**
     * 差额
     */
    DIFF(DraftConstant.XGMNSR_DIFF_SUMMARY_SJJT, new HashMap<String, String>() {{
        put(DraftConstant.XGMNSR_DIFF_DETAIL, DraftConstant.XGMNSR_DIFF_DETAIL);

    }}),
    /**
     * 待抵扣
     */
    WAITDEDUCTION(null, new HashMap<String, String>() {{


    }}),
    /**
     * 减免税
     */
    TAXREDUCTION(DraftConstant.XGMNSR_TAX_REDUCTION_SUMMARY_SJJT, new HashMap<String, String>() {{
        put(DraftConstant.XGMNSR_TAX_REDUCTION_DETAIL, DraftConstant.XGMNSR_TAX_REDUCTION_DETAIL);
        put(DraftConstant.XGMNSR_TAX_REDUCETION_SUM, DraftConstant.XGMNSR_TAX_REDUCETION_SUM_SJJT);

    }}),
    /**
     * 转出
     */
    ROLLOUT(null, new HashMap<String, String>() {{
    }}),
    /**
     * 扣除
     */
    DEDUCTION(null, new HashMap<String, String>() {{
    }});




    /**
     * 科目附表数据名称
     */
    private String accountMetaDataName;

    /**
     * 明细附表数据名称
     */
    private Map<String, String> detailMetaDataNameMap;

    /**
     * Stores the map reference as given, so each constant keeps the map built in its own
     * declaration. Sections such as WAITDEDUCTION pass a null summary name and an empty map.
     */
    SjjtXgmnsrDraftMetaDataEnum(String accountMetaDataName, Map<String, String> detailMetaDataNameMap) {
        this.accountMetaDataName = accountMetaDataName;
        this.detailMetaDataNameMap = detailMetaDataNameMap;

    }

    public String getAccountMetaDataName() {
        return accountMetaDataName;
    }

    /**
     * Returns the same mutable map on every call, so a change made by any caller is seen by every
     * later reader of this constant.
     */
    public Map<String, String> getDetailMetaDataNameMap() {
        return detailMetaDataNameMap;
    }



}
