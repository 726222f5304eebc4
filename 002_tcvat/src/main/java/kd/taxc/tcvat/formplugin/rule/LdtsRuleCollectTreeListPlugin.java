/*
 * Supplies the root node title and the pre-add check for a rule tree list. checkBeforeAddRule
 * queries the organization's tax main data and allows adding only when a record with category rows
 * exists and the first row's taxpayertype is not xgmnsr.
 */
package kd.taxc.tcvat.formplugin.rule;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * @Description 留抵退税规则树列表
 */
public class LdtsRuleCollectTreeListPlugin extends AbstractRuleCollectTreeListPlugin implements TreeNodeClickListener {

    @Override
    public String getRootNodeName() {
        return ResManager.loadKDString("留抵退税规则", "LdtsRuleCollectTreeListPlugin_0", "taxc-tcvat", new Object[0]);
    }

    @Override
    protected boolean checkBeforeAddRule(Long createOrgId, String ruleType, String formId) {
        super.checkBeforeAddRule(createOrgId, ruleType, formId);
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(createOrgId));
        // When no record or no category rows come back, false is returned without any
        // notification.
        if (EmptyCheckUtils.isNotEmpty(result.getData()) && EmptyCheckUtils.isNotEmpty(result.getData().get(0).getDynamicObjectCollection("categoryentryentity"))) {
            DynamicObject object = result.getData().get(0).getDynamicObjectCollection("categoryentryentity").get(0);
            String taxpayertype = object.getString("taxpayertype");
            // The xgmnsr type is refused with an error naming the organization from orgid.name;
            // any other type, null included, is allowed.
            if ("xgmnsr".equals(taxpayertype)) {
                getView().showErrorNotification(String.format(
                        ResManager.loadKDString("当前税务组织“%1$s“为小规模纳税人，不适用留抵退税规则，无法执行当前操作。", "LdtsRuleCollectTreeListPlugin_1", "taxc-tcvat", new Object[0]),
                        result.getData().get(0).getString("orgid.name")));
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    protected String sharePlanFormId() {
        return "";
    }
}
