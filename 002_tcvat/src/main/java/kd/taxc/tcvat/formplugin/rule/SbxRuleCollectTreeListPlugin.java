/*
 * Tree-list plugin for declaration-item rules that supplies its root caption and share-plan form
 * id to the inherited tree list, and adds two checks. Before a rule is added on a form listed in
 * ruleFormIdSet, the inherited ruleService.isybnsr test runs on the organization's taxpayer
 * category entries, and the add is refused with an error if the test fails. After a clean enable,
 * it looks for disabled tcvat_rule_wkpsr records whose rulename points at the enabled rows and
 * offers to enable them; confirmCallBack runs that enable.
 */
package kd.taxc.tcvat.formplugin.rule;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcvat.business.service.rule.RuleService;

public class SbxRuleCollectTreeListPlugin extends AbstractRuleCollectTreeListPlugin implements TreeNodeClickListener{

	/**
	 * Only these form ids get the isybnsr test in checkBeforeAddRule; any other form id passes
	 * unchecked.
	 */
	@SuppressWarnings({"serial", "unchecked"})
	private Set<String> ruleFormIdSet = new HashSet<String>() {
		{
			add("tcvat_rule_rollout");
			add("tcvat_rule_deduct");
			add("tcvat_rule_perpre");
			add("tcvat_rule_mdts");
			
		}
	};
	
	@Override
	public String getRootNodeName() {
		return ResManager.loadKDString("申报项规则", "SbxRuleCollectTreeListPlugin_0", "taxc-tcvat", new Object[0]);
	}
	
	@Override
	protected boolean checkBeforeAddRule(Long createOrgId, String ruleType,String formId) {
		RuleService.loadTaxPayerTypeChangeRecord(String.valueOf(createOrgId),ruleType);
		DynamicObjectCollection list = null;
		 TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(createOrgId));
        // list stays null when the lookup returns no record or the first record has no
        // categoryentryentity rows; only the first record is read, because the query asks for one
        // organization.
        if (EmptyCheckUtils.isNotEmpty(result.getData()) && EmptyCheckUtils.isNotEmpty(result.getData().get(0).getDynamicObjectCollection("categoryentryentity"))) {
                list = result.getData().get(0).getDynamicObjectCollection("categoryentryentity");
        }
		if (ruleFormIdSet.contains(formId)) {
			boolean isybnsr = ruleService.isybnsr(list, ruleType, false);
			if(!isybnsr) {
				// The current tree node's text fills the second placeholder of the error message,
				// naming the rule kind being added.
				String currentNodeId=(String) this.getTreeModel().getCurrentNodeId();
				TreeNode root = this.getTreeModel().getRoot();
				TreeNode currentNode=root.getTreeNode(currentNodeId, 100);
				// The organization name falls back to an empty string when the lookup returned
				// nothing, so the format call always gets two arguments.
				getView().showErrorNotification(
						String.format(ResManager.loadKDString("当前税务组织“%1$s“非一般纳税人，不适用%2$s，无法执行当前操作。",
								"SbxRuleCollectTreeListPlugin_1", "taxc-tcvat", new Object[0]), EmptyCheckUtils.isNotEmpty(result.getData()) ? result.getData().get(0).getString("orgid.name") : "", currentNode.getText()));	
				return false;
			}
		}
		return true;
	}
	
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		FormOperate operate = (FormOperate) args.getSource();
		// The follow-up prompt is skipped if there is no operation result or the result has any
		// error or validation entry.
		if ("enable".equals(operate.getOperateKey()) && null != args.getOperationResult()
				&& args.getOperationResult().getAllErrorOrValidateInfo().size() == 0) {
			ListSelectedRowCollection listSelectedData = operate.getListSelectedData();
			Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
			// Matches wkpsr records whose rulename is one of the just-enabled keys and whose
			// enable flag is "0"; existence alone decides whether to ask.
			boolean exists = QueryServiceHelper.exists("tcvat_rule_wkpsr", 
					new QFilter[] { new QFilter("rulename", "in", primaryKeyValues), new QFilter("enable", "=", "0") });
			if (exists) {
				// confirmCallBack recognises this prompt by the callback id "enable".
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("enable",this);
				this.getView().showConfirm(ResManager.loadKDString("是否同时启用关联的未开票收入台账规则？", "IncomeRulePlugin_10", "taxc-tcvat", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBacks);
			}
		}
	}
    @Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
    	String callBackId = evt.getCallBackId();
		if ("enable".equals(callBackId) && MessageBoxResult.Yes == evt.getResult()) {
			// The keys come from the list's current selection, and the disabled wkpsr records are
			// reloaded with the same filter before their enable operation runs.
			Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
			DynamicObject[] wkpsrRule = BusinessDataServiceHelper.load("tcvat_rule_wkpsr", "id,enable", 
					new QFilter[] { new QFilter("rulename", "in", primaryKeyValues), new QFilter("enable", "=", "0") });
			List<Long> wkpsrId = Arrays.stream(wkpsrRule).map(w -> w.getLong("id")).collect(Collectors.toList());
			OperationResult resultesult = OperationServiceHelper.executeOperate("enable", "tcvat_rule_wkpsr",
					wkpsrId.toArray(new Long[0]), OperateOption.create());
			// Only success is reported; a failed result shows nothing here.
			if(resultesult.isSuccess()) {
				this.getView().showSuccessNotification(ResManager.loadKDString("未开票收入规则启用成功。", "IncomeRulePlugin_11", "taxc-tcvat", new Object[0]));
			}
		}
	}

	@Override
	protected String sharePlanFormId() {
		return "tcvat_sbx_shareplan";
	}
    
}
