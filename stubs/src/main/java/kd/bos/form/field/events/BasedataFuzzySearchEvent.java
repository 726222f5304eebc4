// Stand-in for the platform's BasedataFuzzySearchEvent: the rows found by a fuzzy search on a base-data field.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class BasedataFuzzySearchEvent extends EventObject {

    private final List<Map<String, Object>> queryData;

    public BasedataFuzzySearchEvent(Object source, List<Map<String, Object>> queryData) {
        super(source);
        this.queryData = queryData;
    }

    public List<Map<String, Object>> getQueryData() {
        return queryData;
    }
}
