// Stand-in for the platform's CellClickEvent: a grid cell clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class CellClickEvent extends EventObject {

    private final int row;
    private final String fieldKey;

    public CellClickEvent(Object source, int row, String fieldKey) {
        super(source);
        this.row = row;
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
