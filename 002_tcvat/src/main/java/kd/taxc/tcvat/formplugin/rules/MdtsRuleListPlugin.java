/*
 * Clears the default value of the org-name common filter on the rule list, so the list opens
 * without a preset organization filter. Other common filter columns keep their defaults.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class MdtsRuleListPlugin extends AbstractListPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn fc : commonFilterColumns) {
            String fieldName = fc.getFieldName();
            //清除适用组织过滤的默认值
            if ("org.name".equals(fieldName)) {
                fc.setDefaultValue(null);
            }
        }
    }
}
