/*
 * Configures one-key generation for consolidated general-taxpayer VAT and checks its
 * preconditions. The engine list holds the policy, accounting and summary engines in that order.
 * validate requires an earlier policy record with a non-blank deduction rate and a bqsfsyjzzc
 * default from the previous period, reporting all missing items in one message. It then calls
 * validateDeductionRate, which checks that a matching tpo_tcvat_assist entry covers the latest
 * earlier rate for the whole period. handleException shows failures in an OK/Cancel dialog, and
 * getStatus returns the consolidated step count.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tcvat.business.service.account.PolicyConfirmService;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.onekeygenerate.engine.ybhz.YbhzAccountingEngine;
import kd.taxc.tcvat.business.service.onekeygenerate.engine.ybhz.YbhzPolicyEngine;
import kd.taxc.tcvat.business.service.onekeygenerate.engine.ybhz.YbhzZlbEngine;

/**
 * @Description 合并
 */
@SuppressWarnings("rawtypes")
public class YbhzHandler extends AbstractEngineHandlerAdapter {

	private static final List<IEngine> engineList = new ArrayList<IEngine>() {
		{
			// 取数逻辑
			add(new YbhzPolicyEngine());// 适用政策
			add(new YbhzAccountingEngine());// 台账计算
			add(new YbhzZlbEngine());// 主附表汇总
		}
	};

	// 重写 获取引擎方法
	@Override
	public List<IEngine> getEngineList() {
		return engineList;
	}

	// 扩展校验
	public void validate(EngineModel engineModel) throws KDBizException {
		String orgId = engineModel.getOrgId();
		String startDate = engineModel.getStartDate();
		engineModel.getDeclareType();

		String draftpurpose = (String) engineModel.getCustom().getOrDefault("draftpurpose","nssb");
		QFilter q1 = new QFilter("orgid", "=", Long.parseLong(orgId));
		QFilter q2 = new QFilter("startdate", "<", DateUtils.stringToDate(startDate));
		QFilter q3 = new QFilter("taxplayeraptitude", "=", "zzsybnsr");
		// A usable rate is neither empty, a single space nor null; together with q2, only records
		// starting before this period qualify.
		QFilter q4 = new QFilter("deductionrate", "!=", "").and("deductionrate", "!=", " ")
				.and(QFilter.isNotNull("deductionrate"));
		QFilter q5 = new QFilter("draftpurpose", "=", draftpurpose);
		boolean exists = QueryServiceHelper.exists("tcvat_ybhz_policy_confirm", new QFilter[] { q1, q2, q3, q4,q5 });

		Map<String,Date> map = PeriodService.preTaxPeriod(orgId, DateUtils.stringToDate(startDate));
    	Date preStart = map.get("startDate");
    	Date preEnd = map.get("endDate");
		// Keeps records starting on or after the previous period's start and ending on or before
		// its end, with the same draft purpose.
		QFilter preDateFilter = new QFilter("startdate", ">=", preStart)
				.and(new QFilter("enddate", "<=", preEnd)).and(new QFilter("draftpurpose","=",draftpurpose));

		// 按上期数据查询本期适用政策的默认值
		String bqsfsyjzzc = PolicyConfirmService.queryBqsfsyjzzcDefaultValue(draftpurpose,
				"tcvat_ybhz_policy_confirm", Long.parseLong(orgId), startDate, engineModel.getEndDate(),
				preDateFilter);
		
		// Each missing item is appended with its trailing "、" (as in the default texts), and the
		// substring below drops the final character; for example, a missing rate alone yields
		// 加计抵减比例.
		StringBuilder tips = new StringBuilder();
		if (!exists) {
			tips.append(ResManager.loadKDString("加计抵减比例、", "YbhzHandler_0", "taxc-tcvat", new Object[0]));
		}
		if (StringUtil.isBlank(bqsfsyjzzc)) {
			tips.append(ResManager.loadKDString("适用小微企业“六税两费”减免政策、", "YbhzHandler_1", "taxc-tcvat", new Object[0]));
		}
		if (StringUtil.isNotBlank(tips)) {
			String result = tips.substring(0, tips.length() - 1);
			throw new KDBizException(String.format(ResManager.loadKDString("未找到【%s】，请前往底稿编制页面新增。", "YbhzHandler_2", "taxc-tcvat", new Object[0]), result));
		}
		// Reached only when both items exist, because the exception above ends validation first.
		validateDeductionRate(engineModel);

	}

	public void validateDeductionRate(EngineModel engineModel) {
		// 取所属期开始日期之前最近一期的加计抵减比例
		String draftPurpose = (String) engineModel.getCustom().getOrDefault("draftpurpose", "nssb");
		String orgId = engineModel.getOrgId();
		Date startDate = DateUtils.stringToDate(engineModel.getStartDate());
		Date endDate = DateUtils.stringToDate(engineModel.getEndDate());
		QFilter q1 = new QFilter("orgid", "=", Long.parseLong(orgId));
		QFilter q2 = new QFilter("startdate", "<", startDate);
		QFilter q3 = new QFilter("taxplayeraptitude", "=", "zzsybnsr"); // 一般纳税人
		QFilter q5 = new QFilter("draftpurpose", "=", draftPurpose);
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
				"tcvat_ybhz_policy_confirm","deductionrate,startdate",
				new QFilter[] { q1,q2,q3,q5 }, "startdate desc");
		// With no earlier record the check passes silently, and a rate without "%" is accepted
		// without consulting the assistant table.
		if (dynamicObjects != null && dynamicObjects.size() > 0) {
			String deductionrate = dynamicObjects.get(0).getString("deductionrate");
			if (!deductionrate.contains("%")) {
				return;
			}
			// Converts a percentage to the decimal form matched in the assistant table: "10%"
			// gives 0.1, scaled to "0.10", then the trailing zero is cut to "0.1"; "15%" stays
			// "0.15".
			deductionrate = BigDecimalUtil.toBigDecimal(deductionrate.replace("%", "")).divide(new BigDecimal(100))
					.setScale(2).toString();
			if (deductionrate.endsWith("0")) {
				deductionrate = deductionrate.substring(0, deductionrate.length() - 1);
			}
			// 税务助手中该加计抵减比例的有效期间需覆盖本次取数期间
			if (!validateRateDate(startDate, endDate, deductionrate)) {
				throw new KDBizException(
						ResManager.loadKDString("未找到【加计抵减比例】，请前往底稿编制页面新增。", "YbhzHandler_3", "taxc-tcvat", new Object[0]));
			}
		}
	}

	/**
	 * 校验税务助手中该加计抵减比例的有效期间是否包含本次取数的开始日期和结束日期
	 */
	public boolean validateRateDate(Date startDate, Date endDate, String deductionrate) {
		// Matches the assistant entry numbered 0001_01 whose value equals the converted rate; only
		// the single row queryOne returns is checked, and with none the rate counts as invalid.
		QFilter numberFilter = new QFilter("number", "=", "0001_01");// 这个是加计抵减比例
		QFilter deductionrateFilter = new QFilter("entryentity.fvalue1", "=", deductionrate);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_tcvat_assist",
				"entryentity.startdate,entryentity.enddate", new QFilter[] { numberFilter, deductionrateFilter });
		if (dynamicObject != null) {
			Date validStartdate = dynamicObject.getDate("entryentity.startdate");
			Date validEnddate = dynamicObject.getDate("entryentity.enddate");
			boolean isValidStartDate = false;
			// A period starting exactly on the validity start is accepted directly; otherwise
			// DateUtils.isEffectiveDate decides against the validity range.
			if (startDate.equals(validStartdate)) {
				isValidStartDate = true;
			} else {
				isValidStartDate = DateUtils.isEffectiveDate(startDate, validStartdate, validEnddate);
			}
			boolean isValidEndDate = false;
			if (validEnddate == null) {// 表示结束日期为空，则不需要考虑
				isValidEndDate = true;
			} else {
				// The end date is likewise accepted when it equals the validity start; otherwise
				// it is tested against the range.
				if (endDate.equals(validStartdate)) {
					isValidEndDate = true;
				} else {
					isValidEndDate = DateUtils.isEffectiveDate(endDate, validStartdate, validEnddate);
				}
			}
			if (isValidStartDate && isValidEndDate) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	public void handleException(KDBizException exception, IFormView view, IFormPlugin plugin) {
		// Same confirm handling as the small-scale handler, under the same callback id.
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("handle_onekey_generate_exception",
				plugin);
		view.showConfirm(exception.getMessage(), "", MessageBoxOptions.OKCancel, ConfirmTypes.Wait, confirmCallBacks);
	}

	@Override
	protected String getStatus() {
		// The number of consolidated steps, as text, is returned as the status.
		int size = TaxStepsConstant.getTcvatYbnsrYBHz().size();
		return String.valueOf(size);
	}
}
