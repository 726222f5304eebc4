/*
 * Supplies the root node title and the pre-add checks for a rule tree list. Before a rule is
 * added, checkBeforeAddRule runs the parent check, then judgeHasRule validates the chosen
 * organization step by step, and finally TcvatCommonUtil.isYbnsr must report success for it. Each
 * failing step shows its own notification and returns false, so only the first unmet condition is
 * reported.
 */
package kd.taxc.tcvat.formplugin.rule;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcvat.common.util.TcvatCommonUtil;

/**
 * @Description 即征即退标识规则配置
 */
public class JzjtRuleCollectTreeListPlugin extends AbstractRuleCollectTreeListPlugin implements TreeNodeClickListener {

	@Override
	public String getRootNodeName() {
		return ResManager.loadKDString("即征即退标识规则", "JzjtRuleCollectTreeListPlugin_0",
				"taxc-tcvat" ,new Object[0]   );
	}

	@Override
	protected boolean checkBeforeAddRule(Long createOrgId, String ruleType, String formId) {
		// The parent check runs first, but the value this method returns comes only from the
		// checks that follow.
		super.checkBeforeAddRule(createOrgId, ruleType, formId);
		Boolean hasRule = judgeHasRule(createOrgId);
		if (!hasRule) {
			return false;
		} else {
			//判断是否一般纳税人
			Boolean success = TcvatCommonUtil.isYbnsr(createOrgId).getSuccess();
			// When isYbnsr's success flag is false, the organization's name is put into the error
			// and the add is refused.
			if (!success) {
				String orgName = OrgUtils.getOrgNameById(String.valueOf(createOrgId));
				getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织“%1$s“为小规模纳税人，不适用即征即退规则，无法执行当前操作。", "JzjtRuleCollectTreeListPlugin_1", "taxc-tcvat" , new Object[0]), orgName));
				return false;
			}
		}
		return true;
	}

	/**
	 * 是否满足新建基本信息
	 */
	private  Boolean judgeHasRule(Long orgId) {
		//判断左边组织树是否选中组织
		if (orgId.compareTo(0L)==0){
			// An id of 0 means no organization is selected in the tree. Checking it first skips
			// the name, permission and tax lookups below.
			getView().showErrorNotification(ResManager.loadKDString("请先在左边组织树上选择组织。", "RuleInvoicePlugin_2", "taxc-tcvat" , new Object[0]));
			return false;
		}
		String orgName = OrgUtils.getOrgNameById(String.valueOf(orgId));
		HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
		//判断当前组织是否在权限中
		if(!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgResult.getHasPermOrgs().contains(orgId)){
			getView().showTipNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的权限，请联系管理员。", "RuleInvoicePlugin_3", "taxc-tcvat" , new Object[0]), orgName));
			return false;
		}
		//税务组织是否启用
		if(!(Boolean)TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId).getData()){
			getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。","RuleInvoicePlugin_4","taxc-tcvat" ,new Object[0]   ));
			return false;
		}

		//判断是否录入税种并启用增值税，获取企业信息
		TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(orgId));
		// Requires at least one returned record with a non-empty categoryentryentity. Only the
		// first record and its first category row are inspected below.
		if(!(EmptyCheckUtils.isNotEmpty(result.getData())&& EmptyCheckUtils.isNotEmpty(result.getData().get(0).getDynamicObjectCollection("categoryentryentity")) )){
			getView().showErrorNotification(ResManager.loadKDString("请先在基础资料-税务信息中完善税务信息。","RuleInvoicePlugin_7","taxc-tcvat" ,new Object[0]   ));
			return false;
		}else {
			DynamicObjectCollection list = result.getData().get(0).getDynamicObjectCollection("categoryentryentity");
			DynamicObject dy = list.get(0);
			// A null unified social code on the tax organization is taken to mean that company
			// information has not been entered.
			if(Objects.isNull(result.getData().get(0).getString("taxorg.unifiedsocialcode"))){
				getView().showTipNotification(String.format(ResManager.loadKDString("该组织“%s”尚未录入企业信息，请先到基础数据-税务信息界面录入企业信息。","RuleInvoicePlugin_5","taxc-tcvat" ,new Object[0]   ),orgName));
				return false;
			}else if(Objects.equals("0",dy.getString("enable"))){
				getView().showTipNotification(String.format(ResManager.loadKDString("“%s”组织增值税税种尚未启用，如需操作,请前往税务云-基础资料-税务信息进行启用。","RuleInvoicePlugin_6","taxc-tcvat" ,new Object[0]   ),orgName));
				return false;
			}else {
				return true;
			}
		}
	}

	@Override
	protected String sharePlanFormId() {
		return "";
	}

}
