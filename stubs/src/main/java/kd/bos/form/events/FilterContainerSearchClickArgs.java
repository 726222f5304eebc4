// Stand-in for the platform's FilterContainerSearchClickArgs: the search button of a list's filter panel was clicked.
package kd.bos.form.events;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs {

    private final SearchClickEvent searchClickEvent;
    private final FilterParameter filterParameter;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent, FilterParameter filterParameter) {
        this.searchClickEvent = searchClickEvent;
        this.filterParameter = filterParameter;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }
}
