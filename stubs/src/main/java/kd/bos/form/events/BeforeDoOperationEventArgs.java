// Stand-in for the platform's BeforeDoOperationEventArgs: an operation is about to run; plugins may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends EventObject {

    private final ListSelectedRowCollection listSelectedData;
    private boolean cancel;
    private String cancelMessage;

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.listSelectedData = listSelectedData;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /**
     * No setter exists in this stub, so this always returns null; the platform's event lets a
     * plugin set the message shown when it cancels the operation.
     */
    public String getCancelMessage() {
        return cancelMessage;
    }
}
