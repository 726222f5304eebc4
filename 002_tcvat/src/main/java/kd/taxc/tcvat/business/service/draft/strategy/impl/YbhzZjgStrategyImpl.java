/*
 * Extends the summary-declaration strategy for one template family. It blocks org changes that
 * resolve to the "draft_zzsybnsr_hz_fzjg" template and picks which formula template feeds the
 * summary tax calculation. It leaves changeZlbData as a no-op and checks whether any deduction
 * draft row has input tax above tax.
 */
package kd.taxc.tcvat.business.service.draft.strategy.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.zlb.YbhzTaxCalculateService;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

public class YbhzZjgStrategyImpl extends YbhzStrategyImpl {
	
	@Override
	public Boolean propertyChangedCheck(Object value, IPageCache pageCache, IFormView view) {
		// The org comes from the cache unless a new org object was selected, in which case its id
		// is used.
		String orgId = pageCache.get("orgid");
		if (value!=null){
			orgId = ((DynamicObject)value).get("id").toString();
		}
		String startDate = pageCache.get("skssqq");
		String endDate = pageCache.get("skssqz");
		Map<String, Object> cache = TaxDeclareHelper.getTemplateType("draft",orgId, startDate, endDate);
		String templatetype = (String)cache.get("templatetype");
		// Only the "draft_zzsybnsr_hz_fzjg" template returns true. The tip text shown comes from
		// the same lookup.
		boolean result = "draft_zzsybnsr_hz_fzjg".equals(templatetype);
		if (result){
			view.showTipNotification((String)cache.get("taxpayertypemsg"));
		}
		return result;
	}

	@Override
	public void calculate(String orgId,String startdate,String enddate,String templateType,IPageCache pageCache){
		Map<String, String> dataMap;
		// Two template types are mapped to their summary formula templates. Any other type is
		// queried under its own name.
		if ("draft_zzsybnsr_hz_zjg".equals(templateType)) {
			dataMap = FormulaService.query(pageCache, "draft_zzsybnsr_ybhz", orgId, startdate, enddate, true);
		}else if ("draft_zzsybnsr_hz_zjg_sjjt".equals(templateType)) {
			dataMap = FormulaService.query(pageCache, "draft_zzsybnsr_ybhz_sjjt", orgId, startdate, enddate, true);
		}else {
			dataMap = FormulaService.query(pageCache, templateType, orgId, startdate, enddate, true);
		}
		// The calculation service receives the formula results together with the org and the
		// period.
		YbhzTaxCalculateService.calculate(dataMap, orgId, startdate, enddate);
	}

	@Override
	public void changeZlbData(Map<String, String> sejszlbData, String orgId, String startdate, String enddate, String taxpayerType, String prelevyrate) {
		//不处理
	}

	@Override
	public Boolean validDeductionDraft(DraftDto draftDto) {
		String selectFields = "taxamount,inputtaxamount,startdate,deductiontype";
		DynamicObjectCollection genericObjects = deductionService.queryHzDeductionDraftData(draftDto, selectFields,"startdate,deductiontype");
		if (genericObjects.size()>0){
			for (DynamicObject deduction : genericObjects){
				// The method returns true on the first row where input tax exceeds tax, for
				// example 120 against 100. Equal amounts or an empty result give false.
				if (deduction.getBigDecimal("inputtaxamount").compareTo(deduction.getBigDecimal("taxamount"))>0){
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}
}
