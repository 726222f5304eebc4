// Stand-in for the platform's BeforeQuickAddNewEvent: a new base-data record about to be added from a field.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeQuickAddNewEvent extends EventObject {

    private final FormShowParameter showParameter;
    private boolean cancel;

    public BeforeQuickAddNewEvent(Object source, FormShowParameter showParameter) {
        super(source);
        this.showParameter = showParameter;
    }

    public FormShowParameter getShowParameter() {
        return showParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
