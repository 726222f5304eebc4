/*
 * Pre-fills a list's org filter from the orgid custom parameter passed when the list is opened.
 * Only a String value is used, and it is split on commas, so "101,102" becomes the defaults
 * ["101", "102"].
 */
package kd.taxc.tcvat.business.service;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class PassedOrgIdListPlugin extends AbstractListPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(customParams.get("orgid") instanceof String) {
            String orgid = (String) customParams.get("orgid");
            List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for (FilterColumn filterColumn : filterColumnList) {
                // Field names are matched by substring, and the loop breaks after the first match,
                // so only the first common filter column whose name contains "org" receives the
                // defaults.
                if (filterColumn.getFieldName().contains("org")) {
                    if (null != orgid)
                        filterColumn.setDefaultValues(Arrays.asList(orgid.split(",")));
                    else
                        continue;
                    break;
                }
            }
        }
    }
}
