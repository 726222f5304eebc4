// Stand-in for the platform's TreeView: holds the nodes it shows and the focused one; clicking a node fires treeNodeClick.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private String focusNodeId;

    public TreeView() {
    }

    public TreeView(String key) {
        super(key);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        show("nodes", nodes);
    }

    public void deleteAllNodes() {
        nodes.clear();
        focusNodeId = null;
        show("nodes", nodes);
    }

    public TreeNode findNode(String nodeId) {
        for (TreeNode n : nodes) {
            TreeNode found = n.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node == null ? null : node.getId();
        show("focus", focusNodeId);
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    // A person clicks a node: it gets the focus and treeNodeClick is fired.
    public void treeNodeClick(String parentNodeId, String nodeId) {
        focusNodeId = nodeId;
        show("focus", nodeId);
        TreeNodeEvent evt = new TreeNodeEvent(this, parentNodeId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(evt);
        }
    }
}
