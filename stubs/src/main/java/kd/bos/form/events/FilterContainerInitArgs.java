// Stand-in for the platform's FilterContainerInitArgs: the filter panel of a list is being set up.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs {

    private final FilterContainerInitEvent filterContainerInitEvent;
    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> schemeFilterColumns;
    private boolean cancel;

    public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent,
                                   List<FilterColumn> commonFilterColumns, List<FilterColumn> schemeFilterColumns) {
        this.filterContainerInitEvent = filterContainerInitEvent;
        this.commonFilterColumns = commonFilterColumns == null ? new ArrayList<>() : commonFilterColumns;
        this.schemeFilterColumns = schemeFilterColumns == null ? new ArrayList<>() : schemeFilterColumns;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
