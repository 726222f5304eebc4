/*
 * When the list's filter panel is initialised, removes the default value from any common filter
 * column on the "taxorg.name" field, after the base class has set the columns up.
 */
package kd.taxc.tcvat.formplugin.account.wfrecord;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class WfRecordManualListPlugin extends AbstractListPlugin  {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for(FilterColumn commonFilterColumn:commonFilterColumns){
            String fieldName=commonFilterColumn.getFieldName();
            // Only the "taxorg.name" column is changed; every other common filter keeps whatever
            // default the base class gave it.
            if("taxorg.name".equals(fieldName)){
                commonFilterColumn.setDefaultValue(null);
            }
        }
    }
}
