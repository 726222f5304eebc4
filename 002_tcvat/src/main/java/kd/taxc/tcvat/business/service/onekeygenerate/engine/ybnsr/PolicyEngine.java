/*
 * Creates the applicable-policy confirmation record for a general VAT taxpayer and period.
 * deleteData removes records matching org, report period start, "zzsybnsr" and draft purpose,
 * which are the same values runEngine writes, so regenerating replaces a record rather than adding
 * a second one. runEngine builds a new record from the org's VAT tax category and its parent
 * record, carries over the deduction rate of the latest earlier record, fills the bqsfsyjzzc
 * default from the previous tax period, attaches the org's rules as JSON and saves it with the
 * "save" operation.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.engine.ybnsr;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.PolicyConfirmService;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

import org.apache.commons.collections.CollectionUtils;

/**
 * 适用政策
 */
public class PolicyEngine implements IEngine<TcvatEngineModel> {

    @Override
    public void deleteData(TcvatEngineModel engineModel) {

        // Long.parseLong throws NumberFormatException for a non-numeric org id, before any delete
        // happens.
        QFilter q1 = new QFilter("orgid", "=", Long.parseLong(engineModel.getOrgId()));
        QFilter q2 = new QFilter("reportperiod", "=", DateUtils.stringToDate(engineModel.getStartDate()));
        QFilter q3 = new QFilter("taxplayeraptitude", "=", "zzsybnsr");
        QFilter q4 = new QFilter("draftpurpose", "=", engineModel.getDraftMetaDataDTO().getDraftPurpose());
		DeleteServiceHelper.delete(engineModel.getDraftMetaDataDTO().getPolicyConfirm().getAccountMetaDataName(),
				new QFilter[]{q1,q2,q3,q4});
    }

    @Override
    public void runEngine(TcvatEngineModel engineModel) {

        QFilter q1 = new QFilter("orgid","=",Long.parseLong(engineModel.getOrgId()));
        // 取税种是增值税
        DynamicObject category = TaxBaseDataUtils.queryCategoryByTaxtype(Long.parseLong(engineModel.getOrgId()),"zzs");
        // Without a VAT ("zzs") category for the org, nothing is created, and the period is left
        // without a policy record.
        if (category != null) {
            Date startDate = DateUtils.stringToDate(engineModel.getStartDate());
            Date endDate = DateUtils.stringToDate(engineModel.getEndDate());

            // The category is a child row; its parent holds the registertype and codeandname
            // values copied below.
            DynamicObject taxMain = (DynamicObject)category.getParent();
			MainEntityType entityType = EntityMetadataCache.getDataEntityType("tcvat_policy_confirm");
			DynamicObject policy = new DynamicObject(entityType);
            policy.set("orgid", Long.parseLong(engineModel.getOrgId()));
            policy.set("billstatus", "A");
            policy.set("reportperiod",startDate);
            policy.set("taxplayeraptitude", "zzsybnsr");
            policy.set("declaretype", "1");
            String draftpurpose = engineModel.getDraftMetaDataDTO().getDraftPurpose();
            policy.set("draftpurpose", draftpurpose);
            // 登记注册类型
            policy.set("registertype", taxMain.get("registertype"));
            policy.set("codeandname", taxMain.get("codeandname"));
            policy.set("levytype", category.getString("levytype"));
            policy.set("deadline", TaxDeclareHelper.getDeadLine(draftpurpose,engineModel.getOrgId(),startDate,endDate));// 申报期限
            // 上期加计抵减比例
            QFilter q3 = new QFilter("taxplayeraptitude", "=", "zzsybnsr");
            QFilter q4 = new QFilter("reportperiod", "<", startDate);
            QFilter q5 = new QFilter("draftpurpose", "=", draftpurpose);
	        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvat_policy_confirm", "id,deductionrate",
					new QFilter[] { q1, q3, q4,q5}, "reportperiod desc");
			if (CollectionUtils.isNotEmpty(dynamicObjects)) {
				policy.set("deductionrate", dynamicObjects.get(0).getString("deductionrate"));
			}
            
            // 按上期税款所属期查询本期适用政策的默认值，无上期则不保存
            Date skssqq = startDate;
			// If the draft purpose and org yield no previous period, the method returns here and
			// the record built so far is never saved.
			Map<String, Date> map = PeriodService.getPreTaxPeriod(draftpurpose, engineModel.getOrgId(), skssqq);
        	Date preStart = map.get("startDate");
        	Date preEnd = map.get("endDate");
        	if(preStart==null || preEnd ==null ) {
        		return;
        	}
        	
			// Restricts the default lookup to records whose report period lies inside the previous
			// period, inclusive at both ends, and that have the same draft purpose.
			QFilter preDateFilter = new QFilter("reportperiod", ">=", preStart).and(new QFilter("reportperiod", "<=", preEnd))
					.and(new QFilter("draftpurpose", "=", draftpurpose));
			String bqsfsyjzzc = PolicyConfirmService.queryBqsfsyjzzcDefaultValue(draftpurpose, "tcvat_policy_confirm",
					Long.parseLong(engineModel.getOrgId()), engineModel.getStartDate(), engineModel.getEndDate(),
					preDateFilter);

			policy.set("bqsfsyjzzc", bqsfsyjzzc);
			
			// 读取规则表，存储规则关系
			String rulePurpose = (String)engineModel.getCustom().get("rulePurpose");
			Map<RuleTypeEnum, List<DynamicObject>> rules = RuleUtils.getSharingAndOrgRules(
                    Long.valueOf(engineModel.getOrgId()), RuleTypeEnum.ALL, "ybnsr",rulePurpose);
			String ruledata = SerializationUtils.toJsonString(rules);
			
			policy.set("ruledata_tag", ruledata);
            
            // Saved under the entity named by the policy confirm's account metadata, the same name
            // deleteData deletes from.
            OperationServiceHelper.executeOperate("save",engineModel.getDraftMetaDataDTO().getPolicyConfirm().getAccountMetaDataName(),new DynamicObject[]{policy},OperateOption.create());
         
            
        }
    }


}
