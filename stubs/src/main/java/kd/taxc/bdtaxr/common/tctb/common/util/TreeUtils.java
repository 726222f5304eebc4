// Stand-in for the tax base module's tree helper: tax organisation lists by condition, tree nodes kept in the page cache,
// selecting (focus + click) a node of a tree view.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeUtils {

    private static final String TAX_ORG_FIELDS = "org.id as id, org.name as name, org.number as number, status, taxpayer";

    public static Map<String, List<Object>> convertParam(String key, Object value) {
        return convertParam(key, value, new HashMap<>(4));
    }

    public static Map<String, List<Object>> convertParam(String key, Object value, Map<String, List<Object>> map) {
        List<Object> values = map.computeIfAbsent(key, k -> new ArrayList<>());
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null) {
            values.add(value);
        }
        return map;
    }

    private static String column(String key) {
        return "id".equals(key) || "name".equals(key) || "number".equals(key) ? "org." + key : key;
    }

    private static Object typed(String key, Object value) {
        return "id".equals(key) && !(value instanceof Long) ? Long.valueOf(String.valueOf(value)) : value;
    }

    // Tax organisations (bastax_taxorg) matching every key: id / name / number of the organisation, status ...
    public static DynamicObjectCollection queryOrgListByCondition(Map<String, List<Object>> condition) {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, List<Object>> entry : condition.entrySet()) {
            List<Object> values = entry.getValue().stream().map(v -> typed(entry.getKey(), v)).collect(Collectors.toList());
            filters.add(values.size() == 1 ? new QFilter(column(entry.getKey()), "=", values.get(0))
                    : new QFilter(column(entry.getKey()), "in", values));
        }
        return QueryServiceHelper.query("bastax_taxorg", TAX_ORG_FIELDS, filters.toArray(new QFilter[0]), "org.number");
    }

    // Usable tax organisations the user may see (enabled ones only when asked).
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult perm, boolean onlyEnable) {
        List<QFilter> filters = new ArrayList<>();
        if (!perm.hasAllOrgPerm()) {
            filters.add(new QFilter("org", "in", perm.getHasPermOrgs()));
        }
        if (onlyEnable) {
            filters.add(new QFilter("status", "=", "1"));
        }
        return QueryServiceHelper.query("bastax_taxorg", TAX_ORG_FIELDS, filters.toArray(new QFilter[0]), "org.number");
    }

    // Nodes whose parent is not in the list.
    public static List<TreeNode> findRoot(List<TreeNode> nodes) {
        Set<String> ids = nodes.stream().map(TreeNode::getId).collect(Collectors.toSet());
        return nodes.stream().filter(n -> n.getParentid() == null || !ids.contains(n.getParentid())).collect(Collectors.toList());
    }

    public static <T> T getCache(IPageCache cache, String key, Class<T> type) {
        String json = cache.get(key);
        return json == null ? null : SerializationUtils.fromJsonString(json, type);
    }

    // The node of the tree kept in the page cache under the tree's key.
    public static TreeNode getTreeNode(IPageCache cache, TreeView treeView, String nodeId) {
        if (nodeId == null) {
            return null;
        }
        TreeNode root = getCache(cache, treeView.getKey(), TreeNode.class);
        return root == null ? treeView.findNode(nodeId) : root.getTreeNode(nodeId, 100);
    }

    // Focuses and clicks the node, as a person selecting it.
    public static void checkNode(IPageCache cache, TreeView treeView, String nodeId) {
        TreeNode node = getTreeNode(cache, treeView, nodeId);
        if (node != null) {
            treeView.focusNode(node);
            treeView.treeNodeClick(node.getParentid(), node.getId());
        }
    }

    // Selects the first organisation of the tree.
    public static void checkFirstNode(IPageCache cache, TreeView treeView) {
        TreeNode root = getCache(cache, treeView.getKey(), TreeNode.class);
        if (root != null && root.getChildren() != null && !root.getChildren().isEmpty()) {
            checkNode(cache, treeView, root.getChildren().get(0).getId());
        }
    }
}
