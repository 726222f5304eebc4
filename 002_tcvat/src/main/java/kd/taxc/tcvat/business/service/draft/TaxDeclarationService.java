/*
 * Static helpers for VAT declaration drafts: picking the tree node of the current organization,
 * reading a decimal scale parameter, testing whether a date range is a whole month or quarter, and
 * building the period list for a declaration. getRealQuarter gets a start and end either from the
 * provision-plan cycle or from the organization change record. It then lets PeriodService clip
 * those dates to the query range and expand them into distinct periods.
 */
package kd.taxc.tcvat.business.service.draft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;

import org.apache.commons.collections.CollectionUtils;

public class TaxDeclarationService {
	private static Log logger = LogFactory.getLog(TaxDeclarationService.class);
	/**
	 * 获取初始组织
	 * 
	 * @param getView
	 * @param nodeList
	 * @return
	 */
	@Deprecated
	public static TreeNode getDefaultOrg(IFormView getView,List<TreeNode> nodeList) {
		// Starts from the request's organization and is replaced by the parent view's "org" value.
		// Any exception, such as a missing parent view or a null org, is only logged, and the
		// request organization is kept.
		String currOrgId = String.valueOf(RequestContext.get().getOrgId());
		DynamicObject org = null;
		try {
			org = (DynamicObject) getView.getParentView().getModel().getValue("org");
			currOrgId = org.getString("id");
		} catch (Exception ee) {
			logger.error(ee);
		}
		TreeNode defaultOrg = null;
		
		// The first node whose id matches wins; the result is null when the list is empty or
		// nothing matches.
		for (TreeNode node : nodeList) {
			if (currOrgId.equals(node.getId())) {
				defaultOrg = node;
				break;
			}
		}
		return defaultOrg;
	} 
	/**
	 * 获取即征即退的销售额销售额占比保留的小数位数
	 * @return 实际Int型的保留数
	 */
	public static int getJzjtJxseSplitRateScale(Long orgid) {
		String innosplittaxratescale=(String) SystemParamUtil.getAppParameter("tcvat", "innosplittaxratescale", orgid);
		// The parameter defaults to 4 and is never allowed below 4, so "2" gives 4 and "6" gives
		// 6. A non-numeric value makes parseInt throw.
		int result=4;
		if(innosplittaxratescale!=null) {
			result=Integer.parseInt(innosplittaxratescale);
		}
		if(result<=4) {
			result=4;
		}
		return result;
	}
	/**
	 * 判断时间是否是完整的自然月或自然季度
	 * @param startDate 开始时间
	 * @param endDate 结束时间
	 * @return true 为自然月或自然季度
	 */
	public static boolean isNature(Date startDate,Date endDate) {
		if (startDate == null || endDate == null) {
			return false;
		}
		if (DateUtils.getYearOfDate(startDate) != DateUtils.getYearOfDate(endDate)) {
			return false;
		}
		//相差月份
		int diff = Math.abs(DateUtils.getMonthOfDate(endDate) - DateUtils.getMonthOfDate(startDate));
		if (diff == 0) {
			Date startDay = DateUtils.getFirstDateOfMonth(startDate);
			Date lastDay = DateUtils.getLastDateOfMonth(endDate);
			// Compares formatted strings rather than Date objects. The start must be the first day
			// and the end the last day of the month.
			return (DateUtils.format(startDate).equals(DateUtils.format(startDay)) && DateUtils.format(endDate).equals(DateUtils.format(lastDay)));
		}else if (diff == 2) {
			Date startDay = DateUtils.getFirstDateOfSeason(startDate);
			Date lastDay = DateUtils.getLastDateOfSeason(endDate);
			return (DateUtils.format(startDate).equals(DateUtils.format(startDay)) && DateUtils.format(endDate).equals(DateUtils.format(lastDay)));
		}
		return false;
	}


	/**
	 * 计算实际的申报期间
	 *
	 * @param draftPurpose 申报目的
	 * @param orgId 组织id
	 * @param skssqq 查询开始时间
	 * @param skssqz 查询结束时间
	 * @return 期间列表
	 */
	public static List<String> getRealQuarter (String draftPurpose, String orgId, String skssqq, String skssqz) {
		DynamicObject object = null;
		Date starDate;
		Date endDate;
		String deadline;
		// 先获取政策周期，再按政策周期计算当前期间
		if ("sjjt".equals(draftPurpose)) {
			String cycle = PeriodService.getCycleByProvisionPlan(Collections.singletonList(Long.parseLong(orgId)),DateUtils.stringToDate(skssqq),DateUtils.stringToDate(skssqz));
			Map<String, Date> stringDateMap = PeriodService.nowProvisionPeriod(DateUtils.stringToDate(skssqq), cycle);
			  starDate = stringDateMap.get("startDate");
			  endDate = stringDateMap.get("endDate");
			if (starDate == null || endDate == null) {
				starDate = DateUtils.stringToDate(skssqq);
				endDate = DateUtils.stringToDate(skssqz);
			}
			deadline = TaxDeclareHelper.getDeadLine(draftPurpose, orgId,starDate,endDate);
		} else {
			object = OrgChangeRecordUtil.loadChangeRecord(orgId, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
			if (null == object) {
				// With no change record there is no period to compute.
				return new ArrayList<>(1);
			}
			// 获取起始时间
			 starDate = object.getDate("taxstartdate");
			// 获取结束时间
			 endDate = object.getDate("taxenddate");
			 deadline = object.getString("deadline");
		}

		// When the end date is blank, the end becomes the query start plus one month if the
		// deadline is "aysb", and plus three months otherwise.
		List<String> realZone = Arrays.asList(
			DateUtils.format(starDate),
			StringUtils.isBlank(endDate) ? DateUtils.format(DateUtils
					.addMonth(DateUtils.stringToDate(skssqq), "aysb".equals(deadline) ? 1 : 3)) : DateUtils.format(endDate));
		List<Date> realDates = PeriodService.getRealDates(realZone, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
		if (CollectionUtils.isEmpty(realDates)) {
			return new ArrayList<>();
		}
		// getRealDates must return the clipped start and end as its first two elements. Distinct
		// drops periods repeated in the generated list.
		return PeriodService.getPeriodList(realDates.get(0), realDates.get(1)).stream().distinct().collect(Collectors.toList());
	}
}
