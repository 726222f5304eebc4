// Stand-in for the platform's AbstractListPlugin: base of list plugins (filters, cell formatting, hyperlinks, filter panel).
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;

public class AbstractListPlugin extends AbstractFormPlugin implements SetFilterListener {

    @Override
    public void setFilter(SetFilterEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public ListSelectedRowCollection getSelectedRows() {
        return getView() instanceof IListView ? ((IListView) getView()).getSelectedRows() : new ListSelectedRowCollection();
    }

    public List<Long> getSelectedMainOrgIds() {
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : getSelectedRows()) {
            if (row.getMainOrgId() != null && !ids.contains(Long.valueOf(String.valueOf(row.getMainOrgId())))) {
                ids.add(Long.valueOf(String.valueOf(row.getMainOrgId())));
            }
        }
        return ids;
    }

    public ControlFilters getControlFilters() {
        return getView() instanceof ListView ? ((ListView) getView()).getControlFilters() : new ControlFilters();
    }
}
