/*
 * Writes one policy-confirmation entry for an organisation and report period into the
 * tcvat_xgm_policy_confirm entity. runEngine reads the organisation's first VAT main-data record
 * and starts a new entry from the model's org, period, payer type and draft purpose. It copies the
 * record's registration type and code-and-name, adds the first category's levy type with a
 * computed deadline, and stores the matching rules as JSON before saving. deleteData removes
 * entries that match org, period start, the zzsxgmnsr aptitude and draft purpose. runEngine never
 * checks for an existing entry, so calling deleteData first keeps entries with that key from
 * piling up.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.engine.xgmnsr;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

/**
 * 小规模纳税人政策确认
 */
public class XgmPolicyEngine implements IEngine<TcvatEngineModel> {

    private static final String POLICY_CONFIRM_PAGE = "tcvat_xgm_policy_confirm";


    @Override
    public void deleteData(TcvatEngineModel engineModel) {
        // Long.parseLong throws NumberFormatException on a non-numeric org id, before any delete
        // runs.
        QFilter q1 = new QFilter("orgid", "=", Long.parseLong(engineModel.getOrgId()));
        // Only the period start is matched, because runEngine stores just the start date as
        // reportperiod.
        QFilter q2 = new QFilter("reportperiod", "=", DateUtils.stringToDate(engineModel.getStartDate()));
        QFilter q3 = new QFilter("taxplayeraptitude", "=", "zzsxgmnsr");
        QFilter q4 = new QFilter("draftpurpose", "=", engineModel.getCustom().get("draftpurpose"));
        DeleteServiceHelper.delete(POLICY_CONFIRM_PAGE, new QFilter[]{q1, q2, q3, q4});
    }

    @Override
    public void runEngine(TcvatEngineModel engineModel) {
        String draftPurpose = engineModel.getDraftMetaDataDTO().getDraftPurpose();
        // Queries with a one-element org list and uses only the first record returned. If none
        // comes back, nothing is built or saved and the method returns quietly.
        List<DynamicObject> data = (List<DynamicObject>) TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.parseLong(engineModel.getOrgId()))).getData();
        if (EmptyCheckUtils.isNotEmpty(data)) {
            DynamicObject taxMain = data.get(0);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(POLICY_CONFIRM_PAGE);
            DynamicObject policy = new DynamicObject(entityType);
            // The org is loaded as a full bos_org object from cache so the entry references it
            // rather than a bare id.
            DynamicObject suborgObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(engineModel.getOrgId()),
                    "bos_org");
            //组织
            policy.set("orgid", suborgObject);
            //单据状态
            policy.set("billstatus", "A");
            //申报属期
            Date startDate = DateUtils.stringToDate(engineModel.getStartDate());
            Date endDate = DateUtils.stringToDate(engineModel.getEndDate());
            // The end date is never stored and only feeds the deadline calculation below.
            policy.set("reportperiod", startDate);
            // 纳税人类型
            policy.set("taxplayeraptitude", engineModel.getCustom().get("taxPayerType"));
            //申报方式
            policy.set("declaretype", "1");
            //底稿用途
            policy.set("draftpurpose", draftPurpose);
            // Registration type and code-and-name are copied as-is from the main-data record.
            policy.set("registertype", taxMain.get("registertype"));
            policy.set("codeandname", taxMain.get("codeandname"));
            DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
            // levytype and deadline are set only when the record has at least one category row,
            // and only its first row is read. Otherwise both fields stay unset.
            if (EmptyCheckUtils.isNotEmpty(categoryentryentity)) {
                DynamicObject category = categoryentryentity.get(0);
                policy.set("levytype", category.getString("levytype"));
                // The deadline is derived from the draft purpose, org and the full start-to-end
                // period.
                policy.set("deadline", TaxDeclareHelper.getDeadLine(draftPurpose, engineModel.getOrgId(), startDate, endDate));
            }
            //规则
            String rulePurpose = (String) engineModel.getCustom().get("rulePurpose");
            // Fetches the shared and organisation-specific rules of every type for the xgmnsr
            // group and the rulePurpose from the custom map, grouped by rule type.
            Map<RuleTypeEnum, List<DynamicObject>> rules = RuleUtils.getSharingAndOrgRules(Long.parseLong(engineModel.getOrgId()),
                    RuleTypeEnum.ALL, "xgmnsr", rulePurpose);
            //规则序列化
            String ruledata = SerializationUtils.toJsonString(rules);
            // The rule map is kept as one JSON string, keyed by rule type.
            policy.set("ruledata_tag", ruledata);
            // Persisted through the entity's save operation, not a plain data write, so the rules
            // configured on that operation apply.
            OperationServiceHelper.executeOperate("save", POLICY_CONFIRM_PAGE, new DynamicObject[]{policy}, OperateOption.create());
        }
    }
}
