// Stand-in for the tax base module's tree search: finds nodes by text or data keys and steps to the previous/next node.
package kd.taxc.bdtaxr.common.util.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;

public class SearchUtil {

    // Nodes below the root (depth first) whose text or one of the data keys contains the search text.
    public static List<TreeNode> getList(String text, TreeNode root, List<String> dataKeys) {
        List<TreeNode> found = new ArrayList<>();
        for (TreeNode node : flatten(root)) {
            if (matches(node, text, dataKeys)) {
                found.add(node);
            }
        }
        return found;
    }

    private static boolean matches(TreeNode node, String text, List<String> dataKeys) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        if (node.getText() != null && node.getText().contains(text)) {
            return true;
        }
        if (node.getData() instanceof Map && dataKeys != null) {
            Map<?, ?> data = (Map<?, ?>) node.getData();
            for (String key : dataKeys) {
                Object value = data.get(key);
                if (value != null && value.toString().contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<TreeNode> flatten(TreeNode root) {
        List<TreeNode> nodes = new ArrayList<>();
        if (root != null && root.getChildren() != null) {
            for (TreeNode child : root.getChildren()) {
                nodes.add(child);
                nodes.addAll(flatten(child));
            }
        }
        return nodes;
    }

    // "...before" selects the node above the focused one, otherwise the node below it.
    public static void getLeftOrRight(IPageCache cache, IFormView view, String key, TreeView treeView, String[] buttons, String treeKey) {
        String json = cache.get(treeKey);
        if (json == null) {
            return;
        }
        List<TreeNode> nodes = flatten(SerializationUtils.fromJsonString(json, TreeNode.class));
        if (nodes.isEmpty()) {
            return;
        }
        String current = treeView.getFocusNodeId();
        int index = -1;
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getId().equals(current)) {
                index = i;
            }
        }
        int next = key.equals(buttons[0]) ? index - 1 : index + 1;
        if (next < 0 || next >= nodes.size()) {
            view.showTipNotification(key.equals(buttons[0]) ? ResManager.loadKDString("已经是第一个。", "SearchUtil_0", "taxc-bdtaxr-common")
                    : ResManager.loadKDString("已经是最后一个。", "SearchUtil_1", "taxc-bdtaxr-common"));
            return;
        }
        TreeUtils.checkNode(cache, treeView, nodes.get(next).getId());
    }
}
