// Stand-in for the platform's TreeListModel: the tree of a tree list (root, focused node, filters, query options).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeListModel {

    private TreeNode root = new TreeNode(null, "0", "");
    private Object currentNodeId;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final Map<String, Object> queryParas = new HashMap<>();

    public TreeNode getRoot() {
        return root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId != null ? currentNodeId : root.getId();
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }
}
