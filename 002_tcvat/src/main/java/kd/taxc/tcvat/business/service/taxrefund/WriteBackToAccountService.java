/*
 * Copies the first entry of an org's refund application for a tax period onto a refund account
 * object, and clears those fields again. Nothing is saved here; the caller owns the account object
 * and persists it.
 */
package kd.taxc.tcvat.business.service.taxrefund;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;

public class WriteBackToAccountService {

	public static void writeBack(DynamicObject account, Long orgId, Date skssqq, Date skssqz) {
		// 获取退税申请
		DynamicObject applyDyo = TaxRefundAssistService.getTaxRefundApply(orgId, skssqq, skssqz);
		// 申请的退税项目
		String applicationProjectForReturn = null;
		// 本期申请退税 - 增量留抵税额
		BigDecimal applyIncrementTaxAmount = BigDecimal.ZERO;
		// 本期申请退税 - 存量留抵税额
		BigDecimal applyStockTaxAmount = BigDecimal.ZERO;
		// 办理进度
		String process = null;
		// 预约退税上门办理时间
		String timeTorTaxRefund = null;
		// Only an application with billstatus C is copied; otherwise the fields below are written
		// as null or zero.
		if (null != applyDyo && "C".equals(applyDyo.getString("billstatus"))) {
			account.set("ldtssqbbm", applyDyo.getString("billno"));
			DynamicObjectCollection entryentity = applyDyo.getDynamicObjectCollection("entryentity");
			if (!CollectionUtils.isEmpty(entryentity)) {
				DynamicObject applyEntry = entryentity.get(0);
				applicationProjectForReturn =applyEntry.getString("sqthxm");
				applyIncrementTaxAmount = applyEntry.getBigDecimal("bqsqthdzlldse");
				applyStockTaxAmount = applyEntry.getBigDecimal("bqsqthdclldse");
				process = applyEntry.getString("bljd");
				timeTorTaxRefund = applyEntry.getString("zytssj");
			}
		}
		// These fields are always overwritten, but ldtssqbbm is set only when an application is
		// copied, so a stale value stays in place otherwise.
		account.set("sqthxm", applicationProjectForReturn);
		account.set("bqsqthzlldtse", applyIncrementTaxAmount);
		account.set("bqsqthclldtse", applyStockTaxAmount);
		account.set("tsbljd", process);
		account.set("zytssj", timeTorTaxRefund);
	}

	public static void deleteData(DynamicObject account) {
		account.set("ldtssqbbm", null);
		account.set("sqthxm", null);
		account.set("bqsqthzlldtse", null);
		account.set("bqsqthclldtse", null);
		// Progress is reset to the fixed code "wsq" rather than null.
		account.set("tsbljd", "wsq");
		account.set("zytssj", null);
	}
}
