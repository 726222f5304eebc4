/*
 * Recalculates tax-refund accounts for one organisation from the engine model's start date onward.
 * execute reads the engine model and passes it to calSummaryAccountList. That method fetches the
 * accounts from that period start, rebuilds each one through TaxRefundAccountService in recalc
 * mode and saves it. Where a declaration report exists for the account's period, it then deletes
 * that report's refund details and runs the status handler's audit step.
 */
package kd.taxc.tcvat.business.service.taxrefund.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.mq.TaxRefundStatusHandler;
import kd.taxc.tcvat.business.service.taxrefund.StateInitDataService;
import kd.taxc.tcvat.business.service.taxrefund.TaxRefundAccountService;

/**
 * 留抵退税台账重新计算引擎。
 */
public class AccountRecalcEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

	private static Log logger = LogFactory.getLog(AccountRecalcEngine.class);

	@Override
	protected DynamicObject execute() throws Exception {
		try {
			logger.info("开始执行留抵退税台账重新计算引擎");
			long start = System.currentTimeMillis();
			List<DynamicObject> summaryList = new ArrayList<DynamicObject>();
			TcvatEngineModel engineModel = (TcvatEngineModel) getEngineModel();
			calSummaryAccountList(summaryList, engineModel);
			logger.info("结束执行留抵退税台账重新计算引擎，耗时：" + (System.currentTimeMillis() - start));
			// The work is done through saves and handler calls, so the task result is always null.
			return null;
		} catch (Exception e) {
			// Any failure is rethrown unchecked, keeping the original message and cause.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public void calSummaryAccountList(List<DynamicObject> summaryList, EngineModel engineModel) {

	/**
	 * 1) 拉取税款所属期起之后的台账；
	 * 2) 对每条台账重新生成并保存；
	 * 3) 清理对应申报表的旧台账明细并触发审核处理。
	 */
		TaxRefundAccountService taxRefundAccountService = new TaxRefundAccountService();
		TaxRefundStatusHandler taxRefundStatusHandler = new TaxRefundStatusHandler();
		// The org id arrives as a string, and a non-numeric value makes parseLong throw, which
		// execute then rewraps.
		Long orgId = Long.parseLong(engineModel.getOrgId());
		Date skssqq = DateUtils.stringToDate(engineModel.getStartDate());
		/**
		 * 查询从startMonth开始一直到目前的台账数据
		 */
		DynamicObject[] summarys = taxRefundAccountService.getAllTaxRefundFromSkssqqToNow(orgId, skssqq);
		logger.info("要更新的台账条数====  " + summarys.length);
		for (int i = 0; i < summarys.length; i++) {
			DynamicObject account = summarys[i];
			// The rebuilt account replaces the loop variable, so the period dates read below come
			// from the rebuilt object.
			account = taxRefundAccountService.createAccount(account, orgId, account.getDate("skssqq"),
					account.getDate("skssqz"), "recalc");
			summaryList.add(account);
			SaveServiceHelper.save(summaryList.toArray(new DynamicObject[0]));
			DynamicObject declareDyo = StateInitDataService.getDeclareReport(orgId,
					account.getDate("skssqq"), account.getDate("skssqz"));
			// A period with no declaration report is still saved but gets no detail cleanup or
			// audit.
			if (null == declareDyo) {
				continue;
			}

			taxRefundAccountService.deleteTaxRefundDetail(Collections.singletonList(declareDyo.getLong("id")));
			taxRefundStatusHandler.auditHandler(declareDyo);
		}
	}
}
