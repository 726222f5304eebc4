/*
 * Runs a two-tab rule configuration page with an organization tree on the left. When a tree node
 * is picked, the org permission check runs, CURRENT_NODE is stored in the page cache, and the
 * product or agricultural-product rules are loaded into the grid of the active tab. Clicking a
 * rule card or button opens the matching rule bill for add or edit, and closing that bill rebuilds
 * the tree. The page cache carries RULE_TYPE, CURRENT_NODE and CURRENT_TAB between events.
 * RULE_TYPE is set in afterCreateNewData, which runs before any load reads it.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.tree.SearchUtil;
import kd.taxc.tcvat.business.service.rule.NcpRuleConfService;
import kd.taxc.tcvat.business.service.rule.RuleService;
import kd.taxc.tcvat.common.dto.base.ResponseDto;

/**
 * 农产品规则配置插件
 */
public class NcpRuleConfPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TabSelectListener {

    private static final Log logger = LogFactory.getLog(NcpRuleConfPlugin.class);

    /**
     * Keys of the product tab controls that get click listeners. Any of them opens the product
     * rule form. Keys that start with "product" (add, up, down, label, image) open a new bill, and
     * the others edit the selected row.
     */
    private Set<String> productKeys = new HashSet<>(Arrays.asList("productadd", "productup", "productdown", "productlabel", "cardflexpanelap2", "cardflexpanelap3", "cardflexpanelap4", "cardflexpanelap5", "cardflexpanelap7", "product_image", "labelap_modifydate", "labelap_cpmc", "labelap_dhzsfs", "labelap_enable", "labelap_disable"));
    /**
     * Same role as productKeys for the agricultural-product tab. Keys starting with "ncp" open a
     * new bill, and the rest edit the selected row.
     */
    private Set<String> ncpKeys = new HashSet<>(Arrays.asList("ncpadd", "ncpup", "ncpdown", "ncplabel", "cardflexpanelap11", "cardflexpanelap21", "cardflexpanelap31", "cardflexpanelap41", "cardflexpanelap51", "cardflexpanelap71", "ncp_image", "labelap_modifydate1", "labelap_hyncpmc", "labelap_ylfl", "labelap_enable1", "labelap_disable1"));

    /**
     * Used both as the tree control key and as the page cache key that orgSearchListener reads the
     * serialized tree root from.
     */
    private static String TREE_ORG = "treeviewap";
    private static final String CURRENT_NODE = "CURRENT_NODE";

    private static final String PRODUCT = "product";
    private static final String NCP = "ncp";
    private static final String RULE_TYPE = "ruleType";

    private static final String CURRENT_TAB = "CURRENT_TAB";

    private NcpRuleConfService ncpRuleConfService = new NcpRuleConfService();

    @Override
    public void initialize() {
        // 绑定树节点点击事件
        TreeView tree = (TreeView) this.getView().getControl(TREE_ORG);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        // 组织查找
        Search search = this.getControl("entitysearchap");
        search.addEnterListener(this::orgSearchListener);

        // 窗体单击事件
        this.addClickListeners(productKeys.toArray(new String[]{}));
        this.addClickListeners(ncpKeys.toArray(new String[]{}));

        // 工具栏-按钮单击事件
        this.addItemClickListeners("toolbarap");

        // 切换Tab页
        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取规则来源类型
        String ruletype = (String) this.getView().getFormShowParameter().getCustomParams().get("ruletype");
        // When no ruletype is passed in, the page treats its rules as "private".
        if (null == ruletype)
            this.getPageCache().put(RULE_TYPE, "private");
        else {
            this.getPageCache().put(RULE_TYPE, ruletype);
        }

        //构建树形控件，并设置选择节点为当前节点
        TreeView treeview = this.getView().getControl(TREE_ORG);
        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();
        // This is the default tab. checkNode may override it with a CURRENT_TAB custom parameter.
        getPageCache().put(CURRENT_TAB, "productruletab");
        OrgUtils.buildOrgTree(view, treeview, cache);
        checkNode(treeview, cache);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // issystem is always "0" here, so forms opened from clicks get OperationStatus.EDIT.
        String issystem = "0";
        if (productKeys.contains(key)) {
            this.doClick(key, issystem, PRODUCT);
        } else if (ncpKeys.contains(key)) {
            this.doClick(key, issystem, NCP);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        IPageCache pageCache = this.getPageCache();
        String current = this.getPageCache().get(CURRENT_NODE);
        TreeView treeView = this.getControl(TREE_ORG);
        TreeNode treeNode = TreeUtils.getTreeNode(pageCache, treeView, nodeId);
        // A click on the node that is already current clears the remembered node. If the check
        // below then fails, the tree is restored with a null node instead of the old one.
        if (nodeId.equals(current)) {
            current = null;
            this.getPageCache().put(CURRENT_NODE, "0");
        }

        // 校验组织权限
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
        String nodeName = treeNode != null ? treeNode.getText() : null;
        ResponseDto response = ncpRuleConfService.checkTreeNode(nodeId, nodeName, hasPermOrgResult);
        // Code "2" gives a tip and "1" gives an error. Any other non-"0" code shows nothing but
        // still reverts the selection and stops.
        if (!"0".equals(response.getCode())) {
            if ("2".equals(response.getCode())) { // 提示
                this.getView().showTipNotification(response.getMsg());
            } else if ("1".equals(response.getCode())) { // 错误提示
                this.getView().showErrorNotification(response.getMsg());
            }

            // 恢复之前选择的节点
            TreeUtils.checkNode(this.getPageCache(), treeView, current);
            return;
        }
        // CURRENT_NODE changes only after the check passes, so rejected nodes never become the org
        // used for loading or opening forms.
        pageCache.put(CURRENT_NODE, nodeId);

        String tab = pageCache.get(CURRENT_TAB);

        // 判断当前所选税务组织是否有纳税人类型变更
        boolean existTypeChange = RuleService.loadTaxPayerTypeChangeRecord(this.getPageCache().get(CURRENT_NODE), this.getPageCache().get(RULE_TYPE));
        // The flag is kept as the string "true" or "false" for the selected org and rule type.
        pageCache.put("existTypeChange", existTypeChange ? "true" : "false");
        // With no tab cached, the product rules load by default.
        if (null != tab) {
            if ("productruletab".equals(tab)) {
                loadProductRule();
            } else if ("ncpruletab".equals(tab)) {
                loadNcpRule();
            }
        } else {
            loadProductRule();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("refresh".equals(itemKey)) {
            refreshData();
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tab = tabSelectEvent.getTabKey();
        getPageCache().put(CURRENT_TAB, tab);
        if ("productruletab".equals(tab)) {
            loadProductRule();
        } else if ("ncpruletab".equals(tab)) {
            loadNcpRule();
        }
    }

    /**
     * Both rule forms register this plugin as their close callback, so closing either one rebuilds
     * the tree and reselects a node.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        this.refreshData();
    }

    /**
     * The entry grid and id field are found by prefix, e.g. "product" + "entity". Example:
     * clicking "cardflexpanelap2" with row 0 selected reads productid of row 0 and opens it for
     * edit. Clicking "productadd" reads the id too, but the prefix match clears it, so a new bill
     * opens. With no row selected, pkid is null and the form always opens as new.
     */
    private void doClick(String key, String issystem, String type) {
        EntryGrid entryGrid = this.getControl(type + "entity");
        int[] selectRows = entryGrid.getSelectRows();
        Object pkid = selectRows.length > 0 ? this.getModel().getValue(type + "id", selectRows[0]) : null;
        if (key.startsWith(type)) {
            pkid = null;
        }
        if (PRODUCT.equals(type)) {
            openRuleForm("tcvat_ncp_product_rule", pkid, issystem);
        } else {
            openRuleForm("tcvat_ncp_rule", pkid, issystem);
        }
    }

    /**
     * Existing nodes are deleted before the rebuild so the tree is not filled twice. checkNode
     * then prefers the cached CURRENT_NODE when that org is still enabled and a tax main.
     */
    private void refreshData() {
        TreeView treeView = this.getView().getControl(TREE_ORG);
        treeView.deleteAllNodes();
        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();
        OrgUtils.buildOrgTree(view, treeView, cache);
        checkNode(treeView, cache);
    }

    /**
     * 查找组织
     */
    private void orgSearchListener(SearchEnterEvent event) {
        IPageCache pageCache = this.getPageCache();
        String treeCache = pageCache.get(TREE_ORG);
        if (treeCache == null) {// 树缓存不存在
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "NcpRuleConfPlugin_0", "taxc-tcvat", new Object[0]));
            return;
        }
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(treeCache, TreeNode.class);
        List<String> dataKey = new ArrayList<>();
        dataKey.add("number");
        List<TreeNode> nodes = SearchUtil.getList(event.getText(), root, dataKey);
        if (!nodes.isEmpty()) {
            TreeView treeView = this.getView().getControl(TREE_ORG);
            TreeUtils.checkNode(this.getPageCache(), treeView, nodes.get(0).getId());
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "NcpRuleConfPlugin_0", "taxc-tcvat", new Object[0]));
        }
    }

    /**
     * @param formId 表单标识
     * @param pkid   规则主键，为空时新增
     * @Description: 打开规则表单
     */
    private void openRuleForm(String formId, Object pkid, String issystem) {
        // An org must be selected before any rule form opens. A null or empty CURRENT_NODE shows
        // an error and nothing is opened.
        String orgId = this.getPageCache().get(CURRENT_NODE);
        if (StringUtils.isEmpty(orgId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先在左边组织树上选择组织。", "NcpRuleConfPlugin_1", "taxc-tcvat", new Object[0]));
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(formId);

        // Only new bills re-run the org permission check. Editing an existing rule goes straight
        // to the form with its pkid.
        if (pkid == null) {
            // 校验组织权限
            showParameter.setBillStatus(BillOperationStatus.ADDNEW);
            IPageCache pageCache = this.getPageCache();
            TreeView treeView = this.getControl(TREE_ORG);
            TreeNode treeNode = TreeUtils.getTreeNode(pageCache, treeView, orgId);
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
            String nodeName = treeNode != null ? treeNode.getText() : null;
            ResponseDto response = ncpRuleConfService.checkTreeNode(orgId, nodeName, hasPermOrgResult);
            // Unlike treeNodeClick, a failed check here leaves the tree selection as it is and
            // only stops the form from opening.
            if (!"0".equals(response.getCode())) {
                if ("2".equals(response.getCode())) {
                    this.getView().showTipNotification(response.getMsg());
                } else if ("1".equals(response.getCode())) {
                    this.getView().showErrorNotification(response.getMsg());
                }
                return;
            }
        } else {
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setPkId(pkid);
        }
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("orgid", orgId);

        // 获取规则来源类型
        customParams.put("ruletype", this.getView().getFormShowParameter().getCustomParams().get("ruletype"));

        showParameter.setCustomParams(customParams);
        //设置close事件回调
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        showParameter.setCloseCallBack(closeCallBack);
        // An issystem of "1" opens the form read-only. Every other value opens it editable.
        showParameter.setStatus("1".equals(issystem) ? OperationStatus.VIEW : OperationStatus.EDIT);
        this.getView().showForm(showParameter);
    }

    /**
     * 选中树形列表的节点，无合适组织时选择第一个节点
     *
     * @param treeView
     * @param cache
     */
    private void checkNode(TreeView treeView, IPageCache cache) {
        // Selection order: an "orgid" custom parameter first, then the cached CURRENT_NODE, then
        // the parent view's org, then the user's current org, and finally the first tree node.
        // Each org fallback needs the org to be enabled ("1") and to be a tax main, or, for the
        // user's org, to be permitted.
        Object orgid = this.getView().getFormShowParameter().getCustomParam("orgid");

        // 选中tab
        String currentTab = (String) this.getView().getFormShowParameter().getCustomParam(CURRENT_TAB);
        // A CURRENT_TAB custom parameter both activates that tab and overrides the cached tab, so
        // the next load uses it.
        if (currentTab != null) {
            getPageCache().put(CURRENT_TAB, currentTab);
            Tab tabap = this.getControl("tabap");
            tabap.activeTab(currentTab);
        }

        if (orgid != null) {
            TreeUtils.checkNode(cache, treeView, String.valueOf(orgid));
        } else {
            if (cache.get(CURRENT_NODE) != null) {
                String status = OrgUtils.getOrgStatusById(cache.get(CURRENT_NODE));
                if ("1".equals(status)) {
                    boolean exist = (Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(cache.get(CURRENT_NODE))).getData();
                    if (exist) {
                        // 如果树中可以找到CURRENT_NODE，则选中树；反之一律默认组织
                        TreeUtils.checkNode(cache, treeView, cache.get(CURRENT_NODE));
                        return;
                    }
                }
            }
            DynamicObject org = null;
            IFormView parentView = this.getView().getParentView();
            // 父视图可能为null
            if (parentView != null && parentView.getModel().getDataEntityType().getProperties().containsKey("org")) {
                org = (DynamicObject) parentView.getModel().getValue("org");
            }
            if (org != null && "1".equals(org.getString("enable"))) {
                boolean exist = (Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData();
                if (exist) {
                    TreeUtils.checkNode(cache, treeView, String.valueOf(org.getString("id")));
                    return;
                }
            }

            // 用户权限
            orgid = RequestContext.get().getOrgId();
            try {
                String status = OrgUtils.getOrgStatusById(String.valueOf(orgid));
                if ("1".equals(status)) {
                    // 校验当前用户是否有当前组织权限
                    HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
                    // The user's org is selected when the user has permission for all orgs or the
                    // id is in the permitted set. Without permission, a tip is shown and the
                    // method returns with no node selected, skipping the first-node fallback.
                    if (hasPermOrgResult.hasAllOrgPerm() || hasPermOrgResult.getHasPermOrgs().contains(orgid)) {
                        TreeUtils.checkNode(cache, treeView, String.valueOf(orgid));
                        return;
                    } else {
                        // 没有权限
                        String orgname = OrgUtils.getOrgNameById(String.valueOf(orgid));
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的权限，请联系管理员。", "NcpRuleConfPlugin_2", "taxc-tcvat", new Object[0]), orgname));
                        return;
                    }
                }
            } catch (Exception e) {
                logger.error("当前用户业务单元 不在 税务云里 ", e);
            }
            TreeUtils.checkFirstNode(cache, treeView);
        }
    }

    /**
     * @Description: 加载产品规则
     */
    private void loadProductRule() {
        // A null CURRENT_NODE queries org 0. A non-numeric cached value would make Long.parseLong
        // throw.
        long orgId = Long.parseLong(getPageCache().get(CURRENT_NODE) == null ? "0" : getPageCache().get(CURRENT_NODE));
        String ruleType = getPageCache().get(RULE_TYPE);

        DynamicObjectCollection rules = ncpRuleConfService.queryProductRules(orgId, ruleType);

        // Maps stored combo values to their display names. A value with no entry in the map writes
        // null into the grid cell.
        Map<String, String> dhzsfsMap = MetadataUtil.getComboItemsMap("tcvat_ncp_product_rule", "dhzsfs");

        loadRule(PRODUCT, rules, (rule, row) -> {
            this.getModel().setValue("cpmc", rule.get("cpmc"), row);

            // 下拉项值转为显示名称
            this.getModel().setValue("dhzsfs", dhzsfsMap.get(rule.getString("dhzsfs")), row);
        });
    }

    /**
     * @Description: 加载农产品规则
     */
    private void loadNcpRule() {
        long orgId = Long.parseLong(getPageCache().get(CURRENT_NODE) == null ? "0" : getPageCache().get(CURRENT_NODE));
        String ruleType = getPageCache().get(RULE_TYPE);

        DynamicObjectCollection rules = ncpRuleConfService.queryNcpRules(orgId, ruleType);

        Map<String, String> ylflMap = MetadataUtil.getComboItemsMap("tcvat_ncp_rule", "ylfl");

        loadRule(NCP, rules, (rule, row) -> {
            this.getModel().setValue("hyncpmc", rule.get("hyncpmc"), row);

            // 下拉项值转为显示名称
            this.getModel().setValue("ylfl", ylflMap.get(rule.getString("ylfl")), row);
        });
    }

    /**
     * Does nothing if the model has no "<type>entity" entry. Otherwise it drops all rows and adds
     * one row per rule in query order. It fills the shared fields (id, name, modify time, enable,
     * ruletype) through the type prefix and the type-specific fields through diySetValueFunc. Row
     * filling sits between beginInit and endInit, and updateView then pushes the whole entry to
     * the client.
     */
    private void loadRule(String type, DynamicObjectCollection rules, BiConsumer<DynamicObject, Integer> diySetValueFunc) {
        // The full data entity is logged as JSON on every tab or node load.
        logger.info(SerializationUtils.toJsonString(this.getModel().getDataEntity(true)));
        if (this.getModel().getDataEntityType().getProperty(type + "entity") != null) {
            this.getModel().deleteEntryData(type + "entity");
            this.getModel().beginInit();
            for (DynamicObject rule : rules) {
                int row = this.getModel().createNewEntryRow(type + "entity");
                this.getModel().setValue(type + "id", rule.get("id"), row);
                this.getModel().setValue(type + "rulename", rule.getString("name"), row);
                this.getModel().setValue(type + "modifydate", rule.get("modifytime"), row);
                this.getModel().setValue(type + "enable", rule.get("enable"), row);
                String ruletype = rule.getString("ruletype");
                this.getModel().setValue(type + "ruletype", ruletype, row);
                diySetValueFunc.accept(rule, row);
                setBackgroundAndImage(row, type);
            }
            this.getModel().endInit();
            this.getView().updateView(type + "entity");
        }
    }

    /**
     * The style follows the page-cached RULE_TYPE, not each rule's own ruletype, so every row on
     * the page looks the same. The same property map is sent for both the "<type>_flex" panel and
     * the "<type>_image" control of that row.
     */
    private void setBackgroundAndImage(int row, String type) {
        Map<String, Object> propertiesMap = new HashMap(16);
        Map<String, Object> pmap = new HashMap(16);
        String ruleType = getPageCache().get(RULE_TYPE);
        // Example: for "private", each row gets background "#FFF2E9" and the swy_zy icon. Any
        // other value, including null, gets "#E7F0FF" and the swy_fp icon.
        if ("private".equals(ruleType)) {
            // 自定义规则图标，背景等颜色处理
            propertiesMap.put("bc", "#FFF2E9");
            propertiesMap.put("src", "/icons/pc/label/swy_zy_61_61.png");
        } else {
            // 预置规则图标，背景等颜色处理
            propertiesMap.put("bc", "#E7F0FF");
            propertiesMap.put("src", "/icons/pc/label/swy_fp_61_61.png");
        }
        pmap.put(type + "_flex", propertiesMap);
        pmap.put(type + "_image", propertiesMap);
        ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // The styling is applied on the client through setCustomProperties with the row index and
        // the per-control property map.
        client.invokeControlMethod(type + "entity", "setCustomProperties", new Object[]{row, pmap});
    }

}
