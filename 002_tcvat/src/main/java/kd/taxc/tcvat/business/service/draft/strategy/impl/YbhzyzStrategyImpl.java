/*
 * Implements the summary VAT draft strategy for head-office prelevy templates. It warns when a
 * chosen organization resolves to the branch template, and it builds the engine model from the
 * collected org group, the declare plan and the policy-confirmed sub-orgs. It then runs the
 * summary engine, rewrites plan check data, and recomputes the tax apportionment extract, plus the
 * prelevy simple-levy estimate when the prelevy rate is "2". The page cache carries planid,
 * declaremap, taxPayerType and prelevyrate between the model-building and calculation steps, and
 * changeZlbData repeats the extract step for supplied data.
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
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.util.YbhzEngineUtils;
import kd.taxc.tcvat.business.service.zlb.YbhzTaxCalculateService;
import kd.taxc.tcvat.business.service.zlb.YbhzZlbCalculateService;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

public class YbhzyzStrategyImpl extends TcvatStrategy {

    @Override
    public Boolean propertyChangedCheck(Object value, IPageCache pageCache, IFormView view) {
        // The cached orgid is the default; a non-null value is treated as the selected
        // organization DynamicObject, and its id replaces the default.
        String orgId = pageCache.get("orgid");
        if (value != null) {
            orgId = ((DynamicObject)value).get("id").toString();
        }
        String startDate = (String)pageCache.get("skssqq");
        String endDate = (String)pageCache.get("skssqz");
        // The template type lookup uses draft usage and the nssb entry for the org and cached
        // period; the map also supplies the confirm message.
        Map<String, Object> cache = TaxDeclareHelper.getTemplateType("draft",orgId, startDate, endDate, "nssb");

        String templatetype = (String)cache.get("templatetype");

        // True only for draft_zzsybnsr_yz_fzjg; in that case the message is shown before
        // returning, and otherwise nothing is shown.
        boolean result = ("draft_zzsybnsr_yz_fzjg".equals(templatetype)) ? true : false;
        if (result) {
            view.showConfirm((String) cache.get("taxpayertypemsg"), MessageBoxOptions.OK, ConfirmTypes.Save,null);
        }
        return result;
    }

    @Override
    public EngineModel buildEngineModel(String orgId, String skssqq, String skssqz, String taxPayerType, IPageCache pageCache, String draftPurpose) {
        TcvatEngineModel engineModel = (TcvatEngineModel) super.buildEngineModel(orgId,skssqq, skssqz, taxPayerType, pageCache, draftPurpose);
        // The current org alone, replaced by the group member list when the collected-org query
        // returns rows; the singleton list cannot be added to.
        List<Long> curOrgList = Collections.singletonList(Long.parseLong(orgId));
        pageCache = engineModel.getPageCache();
        // Both dates here are parsed from skssqz, and they are used only for the two declare plan
        // lookups; the relation query below parses skssqq and skssqz separately.
        Date startDate = DateUtils.stringToDate(skssqz);
        Date endDate = DateUtils.stringToDate(skssqz);
        DynamicObjectCollection collection = OrgUtils.queryOrgGroupDetailForCollectedOrg("zzs", orgId, skssqz);
        DynamicObject hzplan = OrgUtils.getOrgDeclarePlan(Long.parseLong(orgId), startDate, endDate);
        // A found plan supplies prelevyrate to the engine model and its id to the page cache as
        // planid.
        if(hzplan != null){
            engineModel.addCustom("prelevyrate",hzplan.getString("prelevyrate"));
            pageCache.put("planid",hzplan.getString("id"));
        }
        if (collection.isEmpty()) {
            // An empty group still writes an empty JSON map to the cache, while the engine model
            // gets no declaremap entry.
            pageCache.put("declaremap", JSON.toJSONString(new HashMap<>()));
        } else {
            curOrgList = collection.stream().map(o -> o.getLong("orgid")).collect(Collectors.toList());
            // orgid maps to levelname, and the first row wins on a duplicate orgid; for example,
            // (101,A) and (101,B) give {101=A}.
            Map<String, String> declareMap = collection.stream().collect(Collectors.toMap(o -> o.getString("orgid"), o -> o.getString("levelname"), (k1, k2) -> k1));
            pageCache.put("declaremap", JSON.toJSONString(declareMap));
            engineModel.addCustom("declaremap", declareMap);
        }

        engineModel.addCustom("orglist", curOrgList);

        // 查询政策确认中纳入汇总申报的下级组织
        DraftMetaDataDTO dto = engineModel.getDraftMetaDataDTO();
        DynamicObject confirm = TcvatDraftService.loadPolicyConfirm(dto.getDraftPurpose(), dto.getTaxPayerType(), dto.getTemplateType(), orgId, skssqq, skssqz);
        if (null == confirm) {//申报纳税入口无配置记录,获取当前期间的汇总申报计划
            // Same lookup as above, so an existing plan writes the same planid again.
            DynamicObject declarePlanObject = OrgUtils.getOrgDeclarePlan(Long.parseLong(orgId), startDate, endDate);
            if (declarePlanObject != null) {
                pageCache.put("planid",declarePlanObject.getString("id"));
            }
        } else {
            DynamicObjectCollection list = confirm.getDynamicObjectCollection("entryentity");
            // A sub-org survives only if none of its entries has nrhzsb false; for example,
            // (201,true) and (202,false) leave {201}.
            Set<Long> hzsbOrgList = list.stream().map(confirmRule -> confirmRule.getLong("suborg.id")).collect(Collectors.toSet());
            for (DynamicObject confirmRule : list) {
                boolean nrhzsb = confirmRule.getBoolean("nrhzsb");
                if (!nrhzsb) {
                    hzsbOrgList.remove(confirmRule.getLong("suborg.id"));
                }
            }
            // hzsbOrgList is present in the model only when a confirm record exists.
            engineModel.addCustom("hzsbOrgList", hzsbOrgList);
        }
        engineModel.addCustom("policyconfirmentry", dto.getPolicyConfirm().getAccountMetaDataName());
        // May be null when no plan was found and the cache held no planid before.
        engineModel.addCustom("planid",pageCache.get("planid"));
        // Relations cover the whole group when one exists, otherwise just the current org.
        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(curOrgList, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
        engineModel.addCustom("OrgRelationMap", orgRelationMap);
        return engineModel;
    }

    @Override
    public TcvatEngineModel engineExecute(TcvatEngineModel engineModel) throws InterruptedException, ExecutionException, TimeoutException {
            // Runs the summary engine with the current or a newly created request context and
            // returns the same model instance.
            RequestContext requestContext = RequestContext.getOrCreate();
            YbhzEngineUtils.execute(requestContext, engineModel);
            return engineModel;
    }

    @Override
    public void insertCheckData(TcvatEngineModel engineModel, String orgId, String startdate,
            String enddate, String planid) {
        // Base check data comes first, then the three check-data entities for this org, period and
        // purpose are cleared before being rebuilt.
        super.insertCheckData(engineModel, orgId, startdate, enddate, planid);
        Map<String, String> invoiceTypeMap = getInvoiceTypeMap();
        String draftPurpose = engineModel.getDraftMetaDataDTO().getDraftPurpose();
        QFilter filter = getDeleteCheckDataFilter(orgId, startdate, enddate, draftPurpose);
        DeleteServiceHelper.delete("tcvat_checkdata_rule", new QFilter[] { filter });
        DeleteServiceHelper.delete("tcvat_checkdata_invoice", new QFilter[] { filter });
        DeleteServiceHelper.delete("tcvat_ybnsr_rule_invoice", new QFilter[] {filter });

        // Long.valueOf requires a numeric planid and throws NumberFormatException for null or
        // non-digit text.
        DynamicObjectCollection declarePlanObject = QueryServiceHelper.query("tctb_org_group_detail",
                "orgid, declaration", new QFilter[] { new QFilter("id", "=", Long.valueOf(planid)) });
        // Maps orgid to declaration for the matching rows, keeping the first value on a duplicate
        // orgid.
        Map<String, String> declareTypeMap = declarePlanObject.stream()
                .collect(Collectors.toMap(k -> k.getString("orgid"), v -> v.getString("declaration"), (k1, k2) -> k1));
        // Both saves share invoiceTypeMap and declareTypeMap and write to tcvat_checkdata_rule and
        // tcvat_checkdata_invoice respectively.
        saveRepInvoiceData(orgId, engineModel, DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate),
                invoiceTypeMap, "tcvat_checkdata_rule", declareTypeMap);
        saveInvoiceNotConfigData(engineModel, orgId, engineModel.getEntryIds(), DateUtils.stringToDate(startdate),
                DateUtils.stringToDate(enddate), invoiceTypeMap, "tcvat_checkdata_invoice", declareTypeMap);
    }

    @Override
    public void calculate(String orgId, String startdate, String enddate, String templateType, IPageCache pageCache) {
        // Template types other than these two do nothing here.
        if ("draft_zzsybnsr_yz_zjg".equals(templateType)) {
            //Formula公式引擎批量计算
            Map<String, String> dataMap = FormulaService.query(pageCache, "draft_zzsybnsr_ybhz", orgId, startdate, enddate, true);
            //计算申报底稿-附加税
            YbhzTaxCalculateService.calculate(dataMap, orgId, startdate, enddate, templateType);
            // The formula result dataMap feeds every later step, so the formula query must run
            // first.
            String taxPayerType = (String) pageCache.get("taxPayerType");
            //计算税款分摊摘录表
            YbhzZlbCalculateService.calculateSkftZlb(dataMap, orgId, startdate, enddate, taxPayerType);
            //计算申报底稿-明细-预征简易征收公式测算摘录表
            if("2".equals(pageCache.get("prelevyrate"))) {
                // Runs only when the cached prelevyrate is exactly the string "2"; a null or any
                // other value skips the estimate.
                YbhzZlbCalculateService.calculateYzcs(dataMap, orgId, startdate, enddate, taxPayerType);
            }
        } else if ("draft_zzsybnsr_yz_zjg_sjjt".equals(templateType)) {
            //Formula公式引擎批量计算
            FormulaService.query(pageCache, "draft_zzsybnsr_ybhz_sjjt", orgId, startdate, enddate, true);
        }
    }

    @Override
    public void changeZlbData(Map<String, String> sejszlbData, String orgId, String startdate, String enddate, String taxpayerType, String prelevyrate){
        //计算税款分摊摘录表
        YbhzZlbCalculateService.calculateSkftZlb(sejszlbData, orgId, startdate, enddate, taxpayerType);
        //计算申报底稿-明细-预征简易征收公式测算摘录表
        if("2".equals(prelevyrate)) {
            YbhzZlbCalculateService.calculateYzcs(sejszlbData, orgId, startdate, enddate, taxpayerType);
        }
    }

    @Override
    public Boolean validDeductionDraft(DraftDto draftDto){
        // Returns TRUE once any summary deduction row has inputtaxamount above taxamount, for
        // example 120 against 100; no rows or equal amounts give FALSE.
        String selectFields = "taxamount,inputtaxamount,startdate,deductiontype";
        DynamicObjectCollection genericObjects = deductionService.queryHzDeductionDraftData(draftDto, selectFields, "startdate,deductiontype");
        if(genericObjects.size() > 0){
            for (DynamicObject deduction : genericObjects) {
                if(deduction.getBigDecimal("inputtaxamount").compareTo(deduction.getBigDecimal("taxamount")) > 0){
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

}
