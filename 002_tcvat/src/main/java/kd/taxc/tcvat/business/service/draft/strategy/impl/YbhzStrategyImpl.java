/*
 * Builds the engine model for a group of organisations, runs it through YbhzEngineUtils, rebuilds
 * the check data, recalculates the "draft_zzsybnsr_ybhz" template and checks deduction drafts, all
 * by overriding TcvatStrategy hooks. buildEngineModel stores the org list, the declare map, the
 * plan id and the sub-organisation set in the engine model and its page cache. insertCheckData
 * needs a numeric plan id, as read back from that cache.
 */
package kd.taxc.tcvat.business.service.draft.strategy.impl;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.util.YbhzEngineUtils;
import kd.taxc.tcvat.business.service.zlb.YbhzTaxCalculateService;
import kd.taxc.tcvat.business.service.zlb.YbhzZlbCalculateService;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

public class YbhzStrategyImpl extends TcvatStrategy {
	
	@Override
	public Boolean propertyChangedCheck(Object value, IPageCache pageCache, IFormView view) {
		// Property changes never pass this check in this strategy.
		return Boolean.FALSE;
	}

	@Override
	public TcvatEngineModel buildEngineModel(String orgId, String skssqq, String skssqz, String taxPayerType, IPageCache pageCache ,String draftPurpose ) {
		// The parent builds the base model; everything below only adds custom entries or
		// page-cache keys to it.
		TcvatEngineModel engineModel = (TcvatEngineModel)super.buildEngineModel(orgId,skssqq,skssqz,taxPayerType,pageCache,draftPurpose);

        // Defaults to the requesting organisation alone and is replaced by the group members when
        // the group query returns rows.
        List<Long> curOrgList = Collections.singletonList(Long.parseLong(orgId));
        // Later puts now go to the engine model's own cache, not to the cache the caller passed
        // in.
        pageCache = engineModel.getPageCache();
        Date startDate = DateUtils.stringToDate(skssqq);
        Date endDate = DateUtils.stringToDate(skssqz);
        // The group lookup is keyed on the period end date, not the start date.
        DynamicObjectCollection collection = OrgUtils.queryOrgGroupDetailForCollectedOrg("zzs",orgId, skssqz);
        DynamicObject hzplan = OrgUtils.getOrgDeclarePlan(Long.parseLong(orgId), startDate, endDate);
        // prelevyrate is added only when a declare plan exists for the period.
        if (hzplan != null)
            engineModel.addCustom("prelevyrate", hzplan.getString("prelevyrate"));
        if (collection.isEmpty()) {
            // An empty group still writes "{}" to the cache, but no declaremap custom entry is
            // added.
            pageCache.put("declaremap", JSON.toJSONString(new HashMap<>()));
        } else {
            curOrgList = collection.stream().map(o -> o.getLong("orgid")).collect(Collectors.toList());
            // A repeated orgid keeps its first levelname, so rows ("100","A") and ("100","B") give
            // {"100":"A"}.
            Map<String, String> declareMap = collection.stream().collect(Collectors.toMap(o -> o.getString("orgid"), o -> o.getString("levelname"), (k1, k2) -> k1));
            pageCache.put("declaremap", JSON.toJSONString(declareMap));
            engineModel.addCustom("declaremap", declareMap);
        }
        engineModel.addCustom("orglist", curOrgList);
        
        // 分支机构排除配置不需要合并申报的分支机构id
        DraftMetaDataDTO dto  = engineModel.getDraftMetaDataDTO();
        DynamicObject confirm = TcvatDraftService.loadPolicyConfirm(dto.getDraftPurpose(), dto.getTaxPayerType(), dto.getTemplateType(), orgId, skssqq, skssqz);
        // Without a policy confirmation, hzsbOrgList is never set and planid comes from the
        // declare plan if one exists.
        if (null == confirm){
            //无意图确认时从申报方案取planid
            DynamicObject declarePlanObject = OrgUtils.getOrgDeclarePlan(Long.parseLong(orgId), startDate, endDate);
            if (declarePlanObject != null)
                pageCache.put("planid",declarePlanObject.getString("id"));
        }else{
            //从意图确认分录取分支机构
            DynamicObjectCollection list = confirm.getDynamicObjectCollection("entryentity");
            // Collects every sub-organisation first; rows with nrhzsb false are then taken out of
            // the set.
            Set<Long> hzsbOrgList = list.stream().map(confirmRule -> confirmRule.getLong("suborg.id")).collect(Collectors.toSet());
            //排除不需要合并申报的
            for (DynamicObject confirmRule : list){
                boolean nrhzsb = confirmRule.getBoolean("nrhzsb");
                if (!nrhzsb){
                    // Removal uses the id, so if one sub-org appears once with true and once with
                    // false it is still removed; rows (1,true),(2,false) leave {1}.
                    hzsbOrgList.remove(confirmRule.getLong("suborg.id"));
                }
            }
            engineModel.addCustom("hzsbOrgList", hzsbOrgList);
        }


		engineModel.addCustom("policyconfirmentry", dto.getPolicyConfirm().getAccountMetaDataName());
        // When a confirmation exists, planid is whatever the cache already held, which may be
        // null.
        engineModel.addCustom("planid", pageCache.get("planid"));

		//获取组织关系映射
		Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(curOrgList, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
		engineModel.addCustom("OrgRelationMap", orgRelationMap);
        return engineModel;
	}

	@Override
	public TcvatEngineModel engineExecute(TcvatEngineModel engineModel) throws InterruptedException, ExecutionException, TimeoutException{
        // Runs with the current request context; the model is filled in place and the same
        // instance is returned.
        YbhzEngineUtils.execute(RequestContext.getOrCreate(),engineModel);
        return engineModel;
	}

	@Override
	public void insertCheckData(TcvatEngineModel engineModel,String orgId,String startdate,String enddate,String planid){
		super.insertCheckData(engineModel, orgId, startdate, enddate, planid);
		Map<String,String> invoiceTypeMap = getInvoiceTypeMap();
		String draftPurpose = engineModel.getDraftMetaDataDTO().getDraftPurpose();
		// One filter built from org, period and draft purpose clears all three check tables, so a
		// rerun replaces the rows rather than adding to them.
		QFilter filter = getDeleteCheckDataFilter(orgId, startdate, enddate, draftPurpose);
		DeleteServiceHelper.delete("tcvat_checkdata_rule",new QFilter[]{filter});
		DeleteServiceHelper.delete("tcvat_checkdata_invoice",new QFilter[]{filter});
		DeleteServiceHelper.delete("tcvat_ybnsr_rule_invoice",new QFilter[]{filter});
        //获取申报类型
        DynamicObjectCollection declarePlanObject = QueryServiceHelper.query("tctb_org_group_detail", "orgid, declaration"
                , new QFilter[]{new QFilter("id", "=", Long.valueOf(planid))});
        // Duplicate orgids keep the first declaration value.
        Map<String, String> declareTypeMap = declarePlanObject.stream().collect(Collectors.toMap(k -> k.getString("orgid")
                , v -> v.getString("declaration"), (k1, k2) -> k1));

        //进项明细-校验规则 -> 进项发票归属规则
        saveRepInvoiceData(orgId,engineModel,DateUtils.stringToDate(startdate),DateUtils.stringToDate(enddate),invoiceTypeMap,"tcvat_checkdata_rule",declareTypeMap);
        // Runs after the rule data has been saved, using the entry ids held by the engine model.
        saveInvoiceNotConfigData(engineModel,orgId,engineModel.getEntryIds(),DateUtils.stringToDate(startdate),DateUtils.stringToDate(enddate),invoiceTypeMap,"tcvat_checkdata_invoice",declareTypeMap);
    }

	@Override
	public void calculate(String orgId,String startdate,String enddate,String templateType,IPageCache pageCache){
		Map<String,String> dataMap = FormulaService.query(pageCache, templateType, orgId, startdate, enddate, true);
		// Only this template gets the tax and zlb recalculation; for other templates only the
		// formula query runs.
		if ("draft_zzsybnsr_ybhz".equals(templateType)){
			YbhzTaxCalculateService.calculate(dataMap, orgId, startdate, enddate);
			// The taxpayer type comes from the page cache, so it must have been stored there
			// before calculate is called.
			String taxPayerType = pageCache.get("taxPayerType");
			YbhzZlbCalculateService.calculateSefpZlb(dataMap, orgId, startdate, enddate,taxPayerType);
		}
	}

	@Override
	public void changeZlbData(Map<String, String> sejszlbData, String orgId, String startdate, String enddate, String taxpayerType, String prelevyrate) {
		// Delegates the zlb update; the prelevyrate argument is not passed on.
		YbhzZlbCalculateService.updateSefpZlb(sejszlbData,orgId,startdate,enddate,taxpayerType);
	}

	@Override
	public Boolean validDeductionDraft(DraftDto draftDto) {
		String selectFields = "taxamount,inputtaxamount,startdate,deductiontype";
		// Rows come back ordered by startdate, then deductiontype.
		DynamicObjectCollection genericObjects = deductionService.queryHzDeductionDraftData(draftDto, selectFields,"startdate,deductiontype");
		if (genericObjects.size()>0){
			for (DynamicObject deduction : genericObjects){
				// Returns TRUE at the first row where inputtaxamount exceeds taxamount, e.g. 120
				// against 100; equal amounts or no rows give FALSE.
				if (deduction.getBigDecimal("inputtaxamount").compareTo(deduction.getBigDecimal("taxamount"))>0){
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}
}
