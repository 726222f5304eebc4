// Stand-in for the platform's FilterInfo: a report's filter panel values (items, scheme filters, quick search).
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterInfo {

    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();
    private final FastFilter fastFilter = new FastFilter();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void addFilterItem(String propName, Object value, String compareType) {
        filterItems.add(new FilterItemInfo(propName, value, compareType));
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public FastFilter getFastFilter() {
        return fastFilter;
    }

    @Override
    public String toString() {
        return filterItems + (qFilters.isEmpty() ? "" : " " + qFilters);
    }
}
