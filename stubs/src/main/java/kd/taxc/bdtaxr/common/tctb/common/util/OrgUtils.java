// Stand-in for the tax base module's organisation helper: names and states of organisations (bos_org, bastax_taxorg),
// org group (summary) plans (tctb_org_group_latest), permitted tax organisation trees and F7 filters.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUtils {

    public static final String ORG_GROUP = "tctb_org_group_latest";
    public static final String TAX_MAIN = "tctb_tax_main";
    public static final String DEFAULT_VIEW_NUMBER = "01";

    public static String getOrgNameById(String orgId) {
        if (orgId == null || orgId.isEmpty()) {
            return null;
        }
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[]{new QFilter("id", "=", Long.valueOf(orgId))});
        return org == null ? null : org.getString("name");
    }

    // Status of the tax organisation ("1" usable); null when the organisation is no tax organisation.
    public static String getOrgStatusById(String orgId) {
        if (orgId == null || orgId.isEmpty()) {
            return null;
        }
        DynamicObject taxOrg = QueryServiceHelper.queryOne("bastax_taxorg", "status", new QFilter[]{new QFilter("org", "=", Long.valueOf(orgId))});
        return taxOrg == null ? null : taxOrg.getString("status");
    }

    // Id of the default (administrative) org view: the view numbered "01" in the org structure.
    public static long getLocalDefaultViewId() {
        DynamicObject row = QueryServiceHelper.queryOne("bos_org_structure", "view.id as viewid",
                new QFilter[]{new QFilter("view.number", "=", DEFAULT_VIEW_NUMBER)});
        return row == null ? 1L : row.getLong("viewid");
    }

    private static QFilter[] planFilters(long orgId, String taxType, Date start, Date end) {
        return new QFilter[]{new QFilter("status", "=", "2"), new QFilter("orgrow.orgid", "=", orgId),
                new QFilter("taxtype", "=", taxType), new QFilter("effectdate", "<=", start),
                new QFilter("invaliddate", "is null", null).or(new QFilter("invaliddate", ">=", end))};
    }

    // The audited VAT summary plan that holds the organisation and is in force over the period.
    public static DynamicObject getOrgDeclarePlan(Long orgId, Date start, Date end) {
        DynamicObject plan = QueryServiceHelper.queryOne(ORG_GROUP, "id", planFilters(orgId, "zzs", start, end));
        return plan == null ? null : BusinessDataServiceHelper.loadSingle(plan.get("id"), ORG_GROUP);
    }

    // How the organisation declares in its summary plan ("1" alone, "2" collecting, "3" collected); null without plan.
    public static String getOrgGroupDeclaration(Long orgId, String taxType, Date start, Date end) {
        DynamicObject plan = QueryServiceHelper.queryOne(ORG_GROUP, "id", planFilters(orgId, taxType, start, end));
        if (plan == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(ORG_GROUP, "orgrow.declaration as declaration",
                new QFilter[]{new QFilter("id", "=", plan.get("id")), new QFilter("orgrow.orgid", "=", orgId)});
        return row == null ? null : row.getString("declaration");
    }

    // The rows (orgid, levelname, declaration, issuesbb) of the plan in which the organisation collects, in force at the date.
    public static DynamicObjectCollection queryOrgGroupDetailForCollectedOrg(String taxType, String orgId, String date) {
        Date day = kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate(date);
        QFilter[] filters = planFilters(Long.parseLong(orgId), taxType, day, day);
        filters[1] = filters[1].and(new QFilter("orgrow.declaration", "=", "2"));
        DynamicObject plan = QueryServiceHelper.queryOne(ORG_GROUP, "id", filters);
        if (plan == null) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query(ORG_GROUP, "orgrow.orgid as orgid, orgrow.levelname as levelname, "
                        + "orgrow.declaration as declaration, orgrow.issuesbb as issuesbb",
                new QFilter[]{new QFilter("id", "=", plan.get("id"))});
    }

    // Enabled tax organisations (tax main cards) with a card of the tax category (e.g. "zzs").
    static List<Long> taxOrgIds(String category) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));
        if ("zzs".equals(category)) {
            filters.add(new QFilter("categoryentryentity.taxtype.id", "=", 1L));
        } else if (category != null) {
            filters.add(new QFilter("categoryentryentity.taxtype.number", "=", category));
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(TAX_MAIN, "orgid.id as orgid", filters.toArray(new QFilter[0]))) {
            if (!ids.contains(row.getLong("orgid"))) {
                ids.add(row.getLong("orgid"));
            }
        }
        return ids;
    }

    // Tree nodes (flat, with parent ids from the default org view) of the permitted tax organisations of a category.
    public static List<TreeNode> getAllPermNodes(String appId, String entityId, String category) {
        HasPermOrgResult perm = PermissionUtils.getAllPermOrgs(appId, entityId, PermissionUtils.VIEW_PERM_ITEM);
        List<Long> orgIds = new ArrayList<>();
        for (Long id : taxOrgIds(category)) {
            if (perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(id)) {
                orgIds.add(id);
            }
        }
        return nodesOf(orgIds);
    }

    static List<TreeNode> nodesOf(List<Long> orgIds) {
        List<TreeNode> nodes = new ArrayList<>();
        if (orgIds.isEmpty()) {
            return nodes;
        }
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org.id as org, parent.id as parent",
                new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("view.number", "=", DEFAULT_VIEW_NUMBER)})) {
            parents.put(row.getLong("org"), row.getLong("parent"));
        }
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id, name, number", new QFilter[]{new QFilter("id", "in", orgIds)}, "number")) {
            Long parent = parents.get(org.getLong("id"));
            TreeNode node = new TreeNode(parent != null && orgIds.contains(parent) ? String.valueOf(parent) : "",
                    org.getString("id"), org.getString("name"));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("number", org.getString("number"));
            node.setData(data);
            nodes.add(node);
        }
        return nodes;
    }

    // Builds the tree of the permitted tax organisations under a root node, shows it and keeps it in the page cache
    // under the tree's key.
    public static TreeNode buildOrgTree(IFormView view, TreeView treeView, IPageCache cache) {
        List<TreeNode> nodes = getAllPermNodes(view.getFormShowParameter().getAppId(), view.getEntityId(), null);
        TreeNode root = new TreeNode("", "0", "全部");
        Map<String, TreeNode> byId = new HashMap<>();
        nodes.forEach(n -> byId.put(n.getId(), n));
        for (TreeNode node : nodes) {
            TreeNode parent = byId.get(node.getParentid());
            if (parent == null) {
                node.setParentid(root.getId());
                root.addChild(node);
            } else {
                parent.addChild(node);
            }
        }
        treeView.addNode(root);
        cache.put(treeView.getKey(), SerializationUtils.toJsonString(root));
        return root;
    }

    // F7 of organisations: only permitted, enabled tax organisations.
    public static void addFilterByConditionBeforeF7Select(BeforeF7SelectEvent event, IFormView view, Object appId,
                                                          Object entityId, Object permItem) {
        HasPermOrgResult perm = PermissionUtils.getAllPermOrgs(view);
        List<Long> ids = new ArrayList<>();
        for (Long id : taxOrgIds(null)) {
            if (perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(id)) {
                ids.add(id);
            }
        }
        event.addCustomQFilter(new QFilter("id", "in", ids));
    }

    // Organisation filter of a list: taxpayer tax organisations that are enabled and audited.
    public static void listFilterByIsTaxpayerAndEnableAndAudit(BeforeFilterF7SelectEvent event) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(TAX_MAIN, "orgid.id as orgid", new QFilter[]{
                new QFilter("enable", "=", "1"), new QFilter("istaxpayer", "=", "1"), new QFilter("status", "=", "C")})) {
            ids.add(row.getLong("orgid"));
        }
        event.addCustomQFilter(new QFilter("id", "in", ids));
    }
}
