/*
 * Maps a field of the waiting-deduction draft to its localized cell label. Only count, amount and
 * taxamount have labels; null or any other name gives an empty string.
 */
package kd.taxc.tcvat.business.service.account.hzsb;

import kd.bos.dataentity.resource.ResManager;

/**
 * 汇总纳税待抵扣进项税额底稿
 */
public class WaitDeductionFormService {

    /**
     * 待抵扣底稿单元格（份数、金额、税额）的显示名
     */
    public String getCellName(String fieldName) {
        if (fieldName == null) {
            return "";
        }
        switch (fieldName) {
            case "count":
                return ResManager.loadKDString("份数", "WaitDeductionFormService_0", "taxc-tcvat", new Object[0]);
            case "amount":
                return ResManager.loadKDString("金额", "WaitDeductionFormService_1", "taxc-tcvat", new Object[0]);
            case "taxamount":
                return ResManager.loadKDString("税额", "WaitDeductionFormService_2", "taxc-tcvat", new Object[0]);
            default:
                return "";
        }
    }
}
