/*
 * Blocks the rule picker from closing when the chosen prepay rules repeat a prepay project type.
 * When the list closes, it reads the rows the view is about to hand back to its caller and looks
 * up each rule's prepay project type in tcvat_rule_prepay. If any type appears more than once, it
 * shows an error and cancels the close.
 */
package kd.taxc.tcvat.formplugin.rule.shareplan.prepay;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class PrepayRuleF7Plugin extends AbstractListPlugin {

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        ListView source = (ListView)e.getSource();
        // The rows being returned are held in a non-public field of the list view, so they are
        // read through reflection instead of from the current selection.
        Field field = ReflectionUtils.findField(source.getClass(), "returnToParentData");
        AccessibleObject.setAccessible(new AccessibleObject[]{field}, true);
        ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)ReflectionUtils.getField(field, source);
        if (!CollectionUtils.isEmpty(listSelectedRows)){
            List<Long> prepayPlanIdList = listSelectedRows.stream().map(lsr -> Long.parseLong(lsr.getPrimaryKeyValue().toString())).collect(Collectors.toList());
            DynamicObjectCollection query = QueryServiceHelper.query("tcvat_rule_prepay", "prepayproject.prepaytype as prepaytype",
                    new QFilter[]{new QFilter("id","in",prepayPlanIdList)});

            // Grouping by type reduces the check to a group size. For example, picking rules 1, 2
            // and 3 where 1 and 3 share a type gives one group of size 2, which cancels the close.
            Map<Object, List<DynamicObject>> rulesByPrepayType = query.stream().collect(Collectors.groupingBy(row -> row.get("prepaytype")));
            boolean anyMatch = rulesByPrepayType.values().stream().anyMatch(p -> p.size() > 1);
            if (anyMatch){
                this.getView().showErrorNotification(ResManager.loadKDString("同一个预缴项目类型的规则仅能选择一个进行共享，请重新选择。", "PrepayRuleF7Plugin_0", "taxc-tcvat", new Object[0]));
                e.setCancel(true);
            }
        }
    }
}
