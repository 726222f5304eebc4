/*
 * Lists the draft categories for the nssb purpose and the hz group. Each constant pairs a main
 * metadata name from DraftConstant with a map from a detail key to the detail metadata name. The
 * constants line up with the category fields of DraftMetaDataDTO, and the two getters give the
 * same pair of values that DraftMetaDataInfo holds.
 */
package kd.taxc.tcvat.business.service.draft.metadata.handler.hz.nssb;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * 申报底稿 汇总纳税人底稿元数据枚举
 */
public enum NssbHzDraftMetaDataEnum {
    /**
     * 0政策确认
     */
    POLICY_CONFIRM(DraftConstant.YBHZ_HZ_POLICY_CONFIRM, new HashMap<>()),
    /**
     * 收入类
     */
    INCOME(DraftConstant.YBHZ_HZ_ACCOUNT_SUMMARY, new HashMap<String, String>() {
            {
                // Each non-empty map here is an anonymous HashMap subclass filled by an instance
                // initializer. In most entries the key equals its value. The exceptions act as
                // aliases that send a second key to an existing detail metadata name.
                put(DraftConstant.YBHZ_HZ_INVOICE_DETAIL, DraftConstant.YBHZ_HZ_INVOICE_DETAIL);
                put(DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL, DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL);
                put(DraftConstant.YBHZ_HZ_TAX_DEDUCTION_SUM, DraftConstant.YBHZ_HZ_TAX_DEDUCTION_SUM);
            }
    }),
    /**
     * 进销差异类
     */
    DIFF(DraftConstant.YBHZ_DIFF_SUMMARY, new HashMap<String, String>() {
        {
            put(DraftConstant.YBHZ_DIFF_DETAIL, DraftConstant.YBHZ_DIFF_DETAIL);
        }
    }),
    /**
     * 待抵扣
     */
    WAITDEDUCTION(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_SUM, new HashMap<String, String>() {
            {
                // Together with the next entry, this gives two keys but only one distinct detail
                // metadata name, so counting values does not count distinct details.
                put(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET, DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET);
                //待抵扣明细页面的标识映射到同一明细元数据
                put(DraftConstant.PAGE_WAIT_DEDUCTION_DETAIL, DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET);
            }
    }),
    /**
     * 税收减免
     */
    TAXREDUCTION(DraftConstant.YBHZ_TAX_REDUCTION_SUMMARY, new HashMap<String, String>() {
        {
            put(DraftConstant.YBHZ_TAX_REDUCTION_DETAIL, DraftConstant.YBHZ_TAX_REDUCTION_DETAIL);
            put(DraftConstant.YBHZ_TAX_REDUCETION_SUM, DraftConstant.YBHZ_TAX_REDUCETION_SUM);
        }
    }),
    /**
     * 进项转出类
     */
    ROLLOUT(DraftConstant.YBHZ_ROLLOUT_SUMMARY, new HashMap<String, String>() {
        {
            put(DraftConstant.YBHZ_ACCOUNTING_DETAIL, DraftConstant.YBHZ_ACCOUNTING_DETAIL);
        }
    }),
    /**
     * 抵免类
     */
    DEDUCTION(DraftConstant.YBHZ_DEDUCTION_SUMMARY, new HashMap<String, String>() {
        {
            put(DraftConstant.YBHZ_DEDUCT_DETAIL, DraftConstant.YBHZ_DEDUCT_DETAIL);
            // This alias sends the YBNSR_DEDUCTION_DETAIL_BILL key to the same detail metadata as
            // YBHZ_DEDUCT_DETAIL on the line above.
            put(DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL, DraftConstant.YBHZ_DEDUCT_DETAIL);
            put(DraftConstant.YBHZ_DEDUCTION_DETAIL, DraftConstant.YBHZ_DEDUCTION_DETAIL);
            put(DraftConstant.YBHZ_DEDUCT_INPUT_AUTH_DETAIL, DraftConstant.YBHZ_DEDUCT_INPUT_AUTH_DETAIL);
        }
    }),
    /**
     * 加计抵减类
     */
    ADDDEDUCTION(DraftConstant.YBHZ_HZ_INCOME_ADD_TEM, new HashMap<String, String>() {
        {
        }
    }),
    /**
     * 预缴类
     */
    PERPRE(DraftConstant.YBHZ_PERPRE_SUM, new HashMap<String, String>() {
        {
            put(DraftConstant.YBHZ_PERPRE_DET, DraftConstant.YBHZ_PERPRE_DET);
        }
    });

    /**
     * 底稿主类元数据
     */
    private String accountMetaDataName;
    /**
     * 底稿子类元数据
     */
    private Map<String, String> detailMetaDataNameMap;

    /**
     * Each map is created once, when the enum class loads, and is then shared by every caller of
     * that constant.
     */
    NssbHzDraftMetaDataEnum(String accountMetaDataName, Map<String, String> detailMetaDataNameMap) {
        this.accountMetaDataName = accountMetaDataName;
        this.detailMetaDataNameMap = detailMetaDataNameMap;
    }

    public String getAccountMetaDataName() {
        return accountMetaDataName;
    }

    /**
     * Returns the stored HashMap itself, not a copy, so a put or remove through it changes the
     * constant for all later lookups.
     */
    public Map<String, String> getDetailMetaDataNameMap() {
        return detailMetaDataNameMap;
    }

}
