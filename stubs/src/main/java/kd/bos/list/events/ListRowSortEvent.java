// Stand-in for the platform's ListRowSortEvent: a person sorted a list by a column.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowSortEvent extends EventObject {

    private final String fieldKey;
    private final boolean ascending;

    public ListRowSortEvent(Object source, String fieldKey, boolean ascending) {
        super(source);
        this.fieldKey = fieldKey;
        this.ascending = ascending;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
