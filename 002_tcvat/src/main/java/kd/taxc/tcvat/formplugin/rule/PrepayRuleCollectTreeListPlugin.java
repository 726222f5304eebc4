/*
 * Guards the share-plan allocation action on the prepay rule list and then opens the share plan
 * picker. When the no-op operation with key allocationshareplan fires, the selected rule ids are
 * looked up in tcvat_all_rule_config and checked. Only if they pass is the tcvat_prepay_shareplan
 * list shown, carrying the rule ids, the prepay types and a close callback under the same key.
 * Every other operation goes to the base class.
 */
package kd.taxc.tcvat.formplugin.rule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预缴项规则统计
 */
public class PrepayRuleCollectTreeListPlugin extends AbstractRuleCollectTreeListPlugin implements TreeNodeClickListener {




    @Override
    public String getRootNodeName() {
        return ResManager.loadKDString("预缴项规则", "PrepayRuleCollectTreeListPlugin_0", "taxc-tcvat");
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the allocationshareplan key is handled here, and on every branch a matching key
        // never reaches super.beforeDoOperation.
        if (args.getSource() instanceof Donothing) {
            String operationKey = ((Donothing) args.getSource()).getOperateKey();
            if ("allocationshareplan".equals(operationKey)) {
                Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                // 同一预缴项目类型的规则只能选择一个进行共享
                DynamicObjectCollection ruleCollection = QueryServiceHelper.query("tcvat_all_rule_config", "org,ruletype,prepayproject.prepaytype as prepaytype", new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
                // If no rule rows are found for the selection, the method returns silently without
                // showing the picker.
                if (ruleCollection.isEmpty()) {
                    return;
                }
                Set<String> orgidSet = new HashSet<>(8);
                boolean hasPrivateRule = false;
                Set<String> prepayTypeSet = new HashSet<>(ruleCollection.size());
                // The loop stops at the first private rule, which leaves both sets partial. This
                // is harmless because the private check below returns before the sets are used.
                for (DynamicObject dynamicObject : ruleCollection) {
                    orgidSet.add(dynamicObject.getString("org"));
                    prepayTypeSet.add(dynamicObject.getString("prepaytype"));
                    if ("private".equals(dynamicObject.getString("ruletype"))) {
                        hasPrivateRule = true;
                        break;
                    }
                }
                if (hasPrivateRule) {
                    getView().showErrorNotification(ResManager.loadKDString("自用规则不能指定共享方案，请重新选择。", "AbstractRuleCollectTreeListPlugin_2", "taxc-tcvat"));
                    return;
                }
                // The number of distinct prepay types must equal the rule count, so each rule
                // needs its own type. For example, three rules typed A, A, B give a set of 2, not
                // 3, and the error is shown.
                if (prepayTypeSet.size() != ruleCollection.size()) {
                    getView().showErrorNotification(ResManager.loadKDString("同一个预缴项目类型的规则仅能选择一个进行共享，请重新选择。", "PrepayRuleF7Plugin_0", "taxc-tcvat"));
                    return;
                }
                if (orgidSet.size() > 1) {
                    getView().showErrorNotification(ResManager.loadKDString("请选择同一创建组织的可分配规则进行操作。", "AbstractRuleCollectTreeListPlugin_1", "taxc-tcvat"));
                    return;
                }
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(this.sharePlanFormId(), true);
                listShowParameter.setCustomParam("ruleidarray", Arrays.asList(primaryKeyValues));
                listShowParameter.setCustomParam("prepaytypeset", prepayTypeSet);
                // At this point orgidSet holds one org, so the first row's org stands for all of
                // them, and the picker lists only share plans created by that org.
                QFilter createOrgFilter = new QFilter("createorg", "=", ruleCollection.get(0).getLong("org"));
                listShowParameter.getListFilterParameter().setFilter(createOrgFilter);
                // The callback key is the same as the operation key, so the close handler can tell
                // this dialog's result apart.
                listShowParameter.setCloseCallBack(new CloseCallBack(this, "allocationshareplan"));
                this.getView().showForm(listShowParameter);
                return;
            }
        }
        super.beforeDoOperation(args);
    }

    @Override
    protected String sharePlanFormId() {
        return "tcvat_prepay_shareplan";
    }

}
