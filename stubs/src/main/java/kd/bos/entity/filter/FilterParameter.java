// Stand-in for the platform's FilterParameter: the filters (and order) a list loads its rows with.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterParameter {

    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public FilterParameter() {
    }

    public FilterParameter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : new ArrayList<>(qFilters);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    // All filters: the single filter and the list.
    public List<QFilter> allFilters() {
        List<QFilter> all = new ArrayList<>();
        if (filter != null) {
            all.add(filter);
        }
        all.addAll(qFilters);
        return all;
    }

    @Override
    public String toString() {
        return allFilters() + (orderBy == null ? "" : " order by " + orderBy);
    }
}
