/*
 * Maps each section of the general-taxpayer sjjt draft to the name of its account-level summary
 * table and to a map of detail tables, where each key is a detail metadata name and each value is
 * the name used for this draft purpose. SjjtYbnsrDraftMetaDataHandler reads every section through
 * the two getters when it builds the draft metadata. It names each constant explicitly, so a
 * section added here also needs a matching call in that handler.
 */
package kd.taxc.tcvat.business.service.draft.metadata.handler.ybnsr.sjjt;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * 一般纳税人计提底稿的科目附表与明细附表
 */
public enum SjjtYbnsrDraftMetaDataEnum {

    /**
     * 政策确认
     */
    POLICY_CONFIRM(DraftConstant.YBNSR_POLICY_CONFIRM_SJJT, new HashMap<String, String>()),

    /**
     * 收入
     */
    INCOME(DraftConstant.YBNSR_INCOME_SUMMARY_SJJT, new HashMap<String, String>() {{
        // The double-brace initializer creates an anonymous HashMap subclass for each constant,
        // and these puts run once, when the enum class is initialised.
        put(DraftConstant.YBNSR_INCOME_INVOICE_DETAIL, DraftConstant.YBNSR_INCOME_INVOICE_DETAIL_SJJT);
        put(DraftConstant.YBNSR_INCOME_DETAIL, DraftConstant.YBNSR_INCOME_DETAIL_SJJT);
        put(DraftConstant.YBNSR_INCOME_TAX_DEDUCTION_SUM, DraftConstant.YBNSR_INCOME_TAX_DEDUCTION_SUM_SJJT);
    }}),
    /**
     * 差额
     */
    DIFF(DraftConstant.YBNSR_DIFF_SUMMARY_SJJT, new HashMap<String, String>() {{
        put(DraftConstant.YBNSR_DIFF_DETAIL, DraftConstant.YBNSR_DIFF_DETAIL_SJJT);
    }}),
    /**
     * 待抵扣
     */
    WAITDEDUCTION(DraftConstant.YBNSR_WAIT_DEDUCTION_SUMMARY_SJJT, new HashMap<String, String>() {{
        put(DraftConstant.PAGE_WAIT_DEDUCTION_DETAIL, DraftConstant.PAGE_WAIT_DEDUCTION_DETAIL_SJJT);
    }}),
    /**
     * 减免税
     */
    TAXREDUCTION(DraftConstant.YBNSR_TAX_REDUCTION_SUMMARY_SJJT, new HashMap<String, String>() {{
        put(DraftConstant.YBNSR_TAX_REDUCTION_DETAIL, DraftConstant.YBNSR_TAX_REDUCTION_DETAIL_SJJT);
        // The key comes from the XGMNSR constant while the value is a YBNSR sjjt name, so a lookup
        // for this detail table must use the XGMNSR key.
        put(DraftConstant.XGMNSR_TAX_REDUCETION_SUM, DraftConstant.YBNSR_TAX_REDUCETION_SUM_SJJT);
    }}),
    /**
     * 转出
     */
    ROLLOUT(DraftConstant.YBNSR_ROLLOUT_SUMMARY_SJJT, new HashMap<String, String>() {{
        put(DraftConstant.YBNSR_ROLLOUT_DETAIL, DraftConstant.YBNSR_ROLLOUT_DETAIL_SJJT);
    }}),
    /**
     * 即征即退进项税额
     */
    JZJTJXSE(DraftConstant.YBNSR_JZJT_JXSE_SUMMARY_SJJT, new HashMap<String, String>() {{
        // Key and value are the same constant, as with PERPRE below, so this detail table keeps
        // its shared name rather than an sjjt-specific one.
        put(DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL, DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL);
    }}),
    /**
     * 扣除
     */
    DEDUCTION(DraftConstant.YBNSR_DEDUCTION_SUMMARY_SJJT, new HashMap<String, String>() {{
        put(DraftConstant.YBNSR_DEDUCTION_DETAIL, DraftConstant.YBNSR_DEDUCTION_DETAIL_SJJT);
        put(DraftConstant.YBNSR_DEDUCTION_CUSTOM_DETAIL, DraftConstant.YBNSR_DEDUCTION_CUSTOM_DETAIL_SJJT);
        put(DraftConstant.YBNSR_DEDUCT_INPUT_AUTH_DETAIL, DraftConstant.YBNSR_DEDUCT_INPUT_AUTH_DETAIL_SJJT);
        put(DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL, DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL_SJJT);
    }}),
    /**
     * 进项加计抵减
     */
    ADDDEDUCTION(DraftConstant.YBNSR_INCOME_ADD_TEMP_SJJT, new HashMap<String, String>() {{
        // Unlike the other sections, the keys here are the summary tables of the deduction,
        // rollout and JZJT sections, each mapped to its sjjt summary name.
        put(DraftConstant.YBNSR_DEDUCTION_SUMMARY, DraftConstant.YBNSR_DEDUCTION_SUMMARY_SJJT);
        put(DraftConstant.YBNSR_ROLLOUT_SUMMARY, DraftConstant.YBNSR_ROLLOUT_SUMMARY_SJJT);
        put(DraftConstant.YBNSR_JZJT_JXSE_SUMMARY, DraftConstant.YBNSR_JZJT_JXSE_SUMMARY_SJJT);
    }}),
    /**
     * 预缴
     */
    PERPRE(DraftConstant.YBNSR_PERPRE_SUMMARY_SJJT, new HashMap<String, String>() {{
        put(DraftConstant.YBNSR_PERPRE_DETAIL, DraftConstant.YBNSR_PERPRE_DETAIL);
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
     * Every constant passes a non-null map, and POLICY_CONFIRM's map is empty, so callers get no
     * detail tables for it rather than null.
     */
    SjjtYbnsrDraftMetaDataEnum(String accountMetaDataName, Map<String, String> detailMetaDataNameMap) {
        this.accountMetaDataName = accountMetaDataName;
        this.detailMetaDataNameMap = detailMetaDataNameMap;
    }

    public String getAccountMetaDataName() {
        return accountMetaDataName;
    }

    /**
     * Returns the enum's own map instance, so a change made by one caller is seen by every later
     * caller in the same JVM.
     */
    public Map<String, String> getDetailMetaDataNameMap() {
        return detailMetaDataNameMap;
    }
}
