// Stand-in for the platform's SearchClickEvent: the values a person chose in a filter panel, by field.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchClickEvent extends EventObject {

    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.filterValues = filterValues == null ? new HashMap<>() : filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
