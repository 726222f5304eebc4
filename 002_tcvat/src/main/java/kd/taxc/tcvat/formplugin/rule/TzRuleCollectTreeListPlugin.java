/*
 * Tree-list plugin for ledger rules that supplies its root caption and share-plan form id, and
 * gates rule creation on the inherited ruleService.isybnsr test. The test runs on the
 * organization's taxpayer category entries and is passed no rule type. When the test passes, a
 * rule may be added on any form. Otherwise the apportion and wkpsr forms each show their own error
 * naming the organization, and the call returns false.
 */
package kd.taxc.tcvat.formplugin.rule;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class TzRuleCollectTreeListPlugin extends AbstractRuleCollectTreeListPlugin implements TreeNodeClickListener{

	/**
	 * Compared with formId to choose which error message to show.
	 */
	private String RULE_TYPE_APPORTION = "tcvat_rule_apportion";
	private String RULE_TYPE_WKPSR="tcvat_rule_wkpsr";
    
	@Override
	public String getRootNodeName() {
		return ResManager.loadKDString("台账规则", "TzRuleCollectTreeListPlugin_0", "taxc-tcvat", new Object[0]);
	}
	
	@Override
	protected boolean checkBeforeAddRule(Long createOrgId, String ruleType,String formId) {
		 // list stays null when no record is found or its categoryentryentity is empty; orgName
		 // falls back to an empty string when no record is found.
		 DynamicObjectCollection list = null;
		 TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(createOrgId));
          if (EmptyCheckUtils.isNotEmpty(result.getData()) && EmptyCheckUtils.isNotEmpty(result.getData().get(0).getDynamicObjectCollection("categoryentryentity"))) {
                  list = result.getData().get(0).getDynamicObjectCollection("categoryentryentity");
          }
		 String orgName = EmptyCheckUtils.isNotEmpty(result.getData()) ? result.getData().get(0).getString("orgid.name") : "";
		 boolean isybnsr = ruleService.isybnsr(list, null, false);
		 if(isybnsr) {
			 return true;
		 }
		 else if (RULE_TYPE_APPORTION.equals(formId)) {	
			 getView().showErrorNotification(
						String.format(ResManager.loadKDString("当前税务组织“%1$s“非一般纳税人，不适用进项转出比例分摊台账规则，无法执行当前操作。",
								"TzRuleCollectTreeListPlugin_1", "taxc-tcvat", new Object[0]), orgName));
				
				return false;
		 }
		 else if (RULE_TYPE_WKPSR.equals(formId)) {
			 getView().showErrorNotification(
						String.format(ResManager.loadKDString("当前税务组织“%1$s“非一般纳税人，不适用未开票收入台账规则，无法执行当前操作。",
	                            "TzRuleCollectTreeListPlugin_2", "taxc-tcvat", new Object[0]), orgName));
			 return false;
		 }
		
		return false;
	}

	@Override
	protected String sharePlanFormId() {
	    return "tcvat_tz_shareplan";
	}
	
}
