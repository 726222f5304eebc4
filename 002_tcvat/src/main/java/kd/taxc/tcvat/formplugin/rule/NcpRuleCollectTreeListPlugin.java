/*
 * Supplies the root node title and the pre-add check for a rule tree list. checkBeforeAddRule
 * hands validation to NcpRuleConfService.checkTreeNode, passing the organization id, its name and
 * the user's permitted organizations. A response code of "0" allows the add; any other code shows
 * the service's message and refuses it.
 */
package kd.taxc.tcvat.formplugin.rule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.tcvat.business.service.rule.NcpRuleConfService;
import kd.taxc.tcvat.common.dto.base.ResponseDto;

/**
 * @Description 农产品规则树插件
 */
public class NcpRuleCollectTreeListPlugin extends AbstractRuleCollectTreeListPlugin implements TreeNodeClickListener {

    /**
     * One service instance is created per plugin instance and reused for every check.
     */
    private NcpRuleConfService ncpRuleConfService = new NcpRuleConfService();

    @Override
    public String getRootNodeName() {
        return ResManager.loadKDString("农产品规则", "NcpRuleCollectTreeListPlugin_0", "taxc-tcvat", new Object[0]);
    }

    @Override
    protected boolean checkBeforeAddRule(Long createOrgId, String ruleType, String formId) {
        super.checkBeforeAddRule(createOrgId, ruleType, formId);
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
        String orgName = OrgUtils.getOrgNameById(String.valueOf(createOrgId));
        ResponseDto response = ncpRuleConfService.checkTreeNode(String.valueOf(createOrgId), orgName, hasPermOrgResult);
        // Calling equals on the "0" literal means a null code is treated as a failure instead of
        // throwing.
        if (!"0".equals(response.getCode())) {
            getView().showErrorNotification(response.getMsg());
            return false;
        }
        return true;
    }

    @Override
    protected String sharePlanFormId() {
        return "";
    }
}
