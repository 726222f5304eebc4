/*
 * Checks the share plans picked in a list before they are returned to the form that opened it. The
 * opener passes in the rule ids and prepay project types it already holds. On close, the selected
 * plans are loaded in full, and the rules on each plan's rule entries are looked up. The close is
 * cancelled if any of those rules is already held or shares a held prepay type. Rule-id clashes
 * are reported first, one line per rule, and when there are any the type clash is not reported.
 */
package kd.taxc.tcvat.formplugin.rule.shareplan.prepay;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class PrepaySharePlanListPlugin extends AbstractListPlugin {

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Both lists come from the opener's custom parameters and are compared against every rule
        // of every selected plan below.
        List<Long> ruleidList = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ruleidarray");
        List<String> prepayTypeSet = (List<String>) this.getView().getFormShowParameter().getCustomParam("prepaytypeset");

        ListView source = (ListView)e.getSource();
        // The rows about to be handed back are read from the list view's non-public field, the
        // same way the rule picker does it.
        Field field = ReflectionUtils.findField(source.getClass(), "returnToParentData");
        AccessibleObject.setAccessible(new AccessibleObject[]{field}, true);
        ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)ReflectionUtils.getField(field, source);
        if (!CollectionUtils.isEmpty(listSelectedRows)) {
            StringBuilder ruleRepeatMeg = new StringBuilder();
            boolean prepayTypeRepeat = false;
            List<Long> sharePlanIdList = listSelectedRows.stream().map(lsr -> Long.parseLong(lsr.getPrimaryKeyValue().toString())).collect(Collectors.toList());
            // Plans are loaded with the entity type of the form this list shows, so each plan's
            // rule entry collection is available.
            DynamicObject[] prepayShareplans = BusinessDataServiceHelper.load(sharePlanIdList.toArray(),
                    EntityMetadataCache.getDataEntityType(((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId()));
            for (DynamicObject sbxShareplan : prepayShareplans) {
                DynamicObjectCollection ruleentityCollection = sbxShareplan.getDynamicObjectCollection("ruleentity");
                // Entries with no rule set are skipped, so the id query only receives ids of rules
                // that are actually set.
                List<Long> prepayRuleIdList = ruleentityCollection.stream()
                        .filter(r -> null != r.getDynamicObject("rule"))
                        .map(r -> r.getDynamicObject("rule").getLong("id"))
                        .collect(Collectors.toList());
                DynamicObjectCollection prepayRuleCollectin = QueryServiceHelper.query("tcvat_all_rule_config", "id,name,prepayproject.prepaytype as prepaytype",
                        new QFilter[]{new QFilter("id","in",prepayRuleIdList)});
                for (DynamicObject rule : prepayRuleCollectin) {
                    // Each rule that is already held adds its own line naming the rule and its
                    // plan, so several clashes are shown together in one message.
                    if (ruleidList.contains(rule.getLong("id"))){
                        ruleRepeatMeg.append(String.format(ResManager.loadKDString("操作失败，规则名称为 %1$s 的规则, 已存在 %2$s 共享方案中。",
                                "PrepaySharePlanListPlugin_0", "taxc-tcvat", new Object[0]),
                                rule.getString("name"), sbxShareplan.getString("name")))
                                .append('\n');
                    }
                    // A type clash only sets a flag and does not record which rule or plan caused
                    // it.
                    if (prepayTypeSet.contains(rule.getString("prepaytype"))){
                        prepayTypeRepeat = true;
                    }
                }
            }
            if (StringUtil.isNotBlank(ruleRepeatMeg)){
                this.getView().showMessage(ResManager.loadKDString("指定共享方案失败", "PrepaySharePlanListPlugin_1", "taxc-tcvat", new Object[0]), ruleRepeatMeg.toString(), MessageTypes.Default);
                e.setCancel(true);
                // Returning here keeps the type message from being shown as well when both kinds
                // of clash occur.
                return;
            }
            if (prepayTypeRepeat){
                this.getView().showMessage(ResManager.loadKDString("指定共享方案失败", "PrepaySharePlanListPlugin_1", "taxc-tcvat", new Object[0]),
                        ResManager.loadKDString("同一个预缴项目类型的规则仅能选择一个进行共享，请重新选择。", "PrepaySharePlanListPlugin_2", "taxc-tcvat", new Object[0]), MessageTypes.Default);
                e.setCancel(true);
            }
        }
    }
}
