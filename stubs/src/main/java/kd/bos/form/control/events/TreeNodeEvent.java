// Stand-in for the platform's TreeNodeEvent: a tree node clicked or expanded.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {

    /**
     * Kept but not exposed in this stub, which has no getter for the parent node id the platform's
     * event gives.
     */
    private final Object parentNodeId;
    private final Object nodeId;
    private boolean cancel;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
