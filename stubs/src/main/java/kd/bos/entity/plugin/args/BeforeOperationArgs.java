// Stand-in for the platform's before-operation event: the operation key, its bills, and a way to cancel it.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs extends OperationArgs {

    private boolean cancel;
    private String cancelMessage;

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /**
     * Always null in this stub, which has no setter; the platform class lets a plugin set it with
     * setCancelMessage.
     */
    public String getCancelMessage() {
        return cancelMessage;
    }
}
