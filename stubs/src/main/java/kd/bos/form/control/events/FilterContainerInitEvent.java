// Stand-in for the platform's FilterContainerInitEvent: the filter columns a filter panel is built with.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {

    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> schemeFilterColumns;

    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns, List<FilterColumn> schemeFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns == null ? new ArrayList<>() : commonFilterColumns;
        this.schemeFilterColumns = schemeFilterColumns == null ? new ArrayList<>() : schemeFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
