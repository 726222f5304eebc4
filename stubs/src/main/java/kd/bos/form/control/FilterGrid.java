// Stand-in for the platform's FilterGrid: a condition editor holding a FilterCondition over an entity's columns.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterGrid extends Control {

    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();
    private final FilterGridState filterGridState = new FilterGridState();
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private String entityNumber;

    public FilterGrid() {
    }

    public FilterGrid(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void SetValue(FilterCondition condition) {
        filterGridState.setFilterCondition(condition);
        show("condition", condition);
    }

    // A person opens the selection list of a base-data condition field.
    public BeforeFilterF7SelectEvent beforeF7Select(String fieldName, String refEntityId) {
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(this, fieldName, refEntityId);
        for (BeforeFilterF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(evt);
        }
        return evt;
    }

    public static class FilterGridState {

        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition == null ? new FilterCondition() : filterCondition;
        }
    }
}
