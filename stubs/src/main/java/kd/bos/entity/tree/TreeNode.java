// Stand-in for the platform's TreeNode: a node of a tree (id, parent id, text, children, extra data).
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TreeNode implements Serializable {

    private String id;
    private String parentid;
    private String text;
    private boolean isOpened;
    private Object data;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean hasChildren) {
        this(parentid, id, text);
        if (hasChildren) {
            children = new ArrayList<>();
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    // Finds the node with the id in this node and its descendants down to the depth.
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (children == null || depth <= 0) {
            return null;
        }
        for (TreeNode c : children) {
            TreeNode found = c.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        String s = text + "[" + id + "]";
        if (data instanceof Map && !((Map<?, ?>) data).isEmpty()) {
            s += data;
        }
        return children == null || children.isEmpty() ? s : s + children;
    }
}
