// Stand-in for the platform's AbstractReportFormPlugin: base of report form plugins (filter panel, combo items).
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractReportFormPlugin extends AbstractFormPlugin {

    public void filterContainerInit(FilterContainerInitEvent event, ReportQueryParam queryParam) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void getComboItems(String fieldKey, List<ValueMapItem> items) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }
}
