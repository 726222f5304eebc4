/*
 * Base form plugin for rule-configuration pages that pair an organisation tree with a tab control.
 * On creation it caches the rule type and menu type in the page cache, builds the tree, and picks
 * an initial node through checkNode. Clicking a node runs permission and tax-registration checks,
 * then records the node, taxpayer type and a change flag in the page cache before handing over to
 * the subclass's loadTab. The page cache is the shared state between the handlers and subclasses.
 * Subclasses must supply getNewRuleFormId, loadTab and the tab-select callback, and may override
 * the two check hooks.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.tree.SearchUtil;
import kd.taxc.tcvat.business.service.rule.RuleService;

import org.apache.commons.lang3.ObjectUtils;

public abstract class AbstractRuleConfigPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TabSelectListener {

    public static Log logger = LogFactory.getLog(AbstractRuleConfigPlugin.class);

    /**
     * Not final; the same key names both the tree control and the page-cache entry holding the
     * serialized tree that the search handler reads back.
     */
    public static String TREE_ORG = "treeviewap";

    /**
     * Page-cache key for the selected organisation id, stored as a string; treeNodeClick writes
     * "0" when the already selected node is clicked again.
     */
    public static final String CURRENT_NODE = "CURRENT_NODE";
    public static final String RULE_TYPE = "ruleType";
    public static final String MENU_TYPE = "menutype";
    public static final String CURRENT_TAB = "CURRENT_TAB";
    public RuleService ruleService = new RuleService();
    @Override
    public void initialize() {
        // Registered here, not in registerListener, so node clicks reach treeNodeClick.
        TreeView tree = getView().getControl(TREE_ORG);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        Search sl = getControl("entitysearchap");
        sl.addEnterListener(this::orgSearchListener);
        addItemClickListeners("toolbarap");
        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);
    }

    /**
     * Searches the cached tree rather than the live control. A missing cache entry means no tree
     * has been stored yet, so only a tip is shown.
     */
    private void orgSearchListener(SearchEnterEvent event) {
        IPageCache pageCache = getPageCache();
        String treeCache = pageCache.get(TREE_ORG);
        if(treeCache == null){
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "AbstractRuleConfigPlugin_0", "taxc-tcvat", new Object[0]));
            return;
        }
        TreeNode root = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
        List<String> dataKey = new ArrayList<>();
        dataKey.add("number");
        // Matches only on the node's "number" data key. Only the first match is selected, even
        // when several nodes match.
        List<TreeNode> nodes = SearchUtil.getList(event.getText(), root, dataKey);
        if (!nodes.isEmpty()) {
            TreeView treeView = getView().getControl(TREE_ORG);
            TreeUtils.checkNode(this.getPageCache(), treeView, nodes.get(0).getId());
        } else {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "AbstractRuleConfigPlugin_0", "taxc-tcvat", new Object[0]));
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        String ruleType = (String) showParameter.getCustomParams().get("ruletype");
        // Any ruletype other than "public", including a missing one, gets the non-shared caption.
        String pageName = "public".equals(ruleType) ? ResManager.loadKDString("申报项规则配置（共享）", "AbstractRuleConfigPlugin_1", "taxc-tcvat", new Object[0]) :
                ResManager.loadKDString("申报项规则配置", "AbstractRuleConfigPlugin_2", "taxc-tcvat", new Object[0]);
        showParameter.setCaption(pageName);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 1、查询组织树之前将单据规则标识的值缓存起来
        String ruletype = (String) getView().getFormShowParameter().getCustomParams().getOrDefault("ruletype", "private");
        getPageCache().put(RULE_TYPE, ruletype);

        String menuType = (String) getView().getFormShowParameter().getCustomParams().get(MENU_TYPE);
        // menutype may be absent, in which case null is put into the cache.
        getPageCache().put(MENU_TYPE, menuType);

        // 2、加载树
        TreeView treeView = getView().getControl(TREE_ORG);
        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();
        OrgUtils.buildOrgTree(view, treeView, cache);
        checkNode(treeView, cache);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if("refresh".equals(itemKey)){
            refreshData();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Any child form closing triggers this, including rule forms opened by openRuleForm. The
        // whole tree is rebuilt and the selection is re-resolved.
        super.closedCallBack(event);
        refreshData();
    }

    public void refreshData() {
        TreeView treeView = getView().getControl(TREE_ORG);
        // Clears the existing nodes so the rebuild starts from an empty tree.
        treeView.deleteAllNodes();
        IFormView view = getView();
        IPageCache cache = getPageCache();
        OrgUtils.buildOrgTree(view, treeView, cache);
        checkNode(treeView, cache);
    }

    /**
     * Chooses the node to select in this order: an explicit orgid parameter, then the cached node
     * if it is still usable, then the parent view's org, then the login organisation, and finally
     * the first tree node. It also reactivates a tab passed in as CURRENT_TAB.
     */
    public void checkNode(TreeView treeView, IPageCache cache) {
        // 组织id参数
        Object orgid = this.getView().getFormShowParameter().getCustomParam("orgid");
        String currentTab = (String) this.getView().getFormShowParameter().getCustomParam(CURRENT_TAB);

        if(currentTab!=null){
            this.getPageCache().put(CURRENT_TAB, currentTab);
            Tab tabap = this.getControl("tabap");
            tabap.activeTab(currentTab);
        }

        // An explicit orgid is selected without the status, tax-subject or permission checks
        // applied to the other candidates.
        if(orgid != null){
            TreeUtils.checkNode(cache, treeView, String.valueOf(orgid));
        } else{
            // This keeps the previous selection after refreshData. A cached "0" parses to 0L and
            // goes through the same checks.
            if(cache.get(CURRENT_NODE) != null){
                String status = OrgUtils.getOrgStatusById(cache.get(CURRENT_NODE));
                // 状态可用，并且是税务主体
                if("1".equals(status) && (Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(cache.get(CURRENT_NODE))).getData()){
                    TreeUtils.checkNode(cache, treeView, cache.get(CURRENT_NODE));
                    return;
                }
            }
            DynamicObject org = null;
            // The parent view may be absent or may lack an "org" field. Any exception is logged
            // and treated as having no org.
            try {
                org = (DynamicObject) this.getView().getParentView().getModel().getValue("org");
            }catch (Exception ee){
                logger.error(ee);
                org=null;
            }
            // 状态可用，并且是税务主体
            if(org != null && "1".equals(org.getString("enable"))
                    && (Boolean)TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData()){
                TreeUtils.checkNode(cache, treeView, org.getString("id"));
            }
            else{
                // 获取当前登录组织的id
                orgid = RequestContext.get().getOrgId();
                try {
                    String status = OrgUtils.getOrgStatusById(String.valueOf(orgid));
                    if ("1".equals(status)) {
                        //判断当前组织是否有权限，如果无权限，则提示当前用户无组织xx权限，请联系管理员。
                        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
                        // The login organisation is selected only if the user holds all-org
                        // permission or that id is in the permitted list. Otherwise a tip names
                        // the organisation and nothing is selected.
                        if (hasPermOrgResult.hasAllOrgPerm() || hasPermOrgResult.getHasPermOrgs().contains(orgid)) {
                            TreeUtils.checkNode(cache, treeView, String.valueOf(orgid));
                        } else {
                            String orgname = OrgUtils.getOrgNameById(String.valueOf(orgid));
                            getView().showTipNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的权限，请联系管理员。", "AbstractRuleConfigPlugin_3", "taxc-tcvat", new Object[0]), orgname));
                            return;
                        }
                    } else {
                        // A login organisation whose status is not "1" falls back to the first
                        // tree node.
                        TreeUtils.checkFirstNode(cache, treeView);
                    }
                } catch (Exception e) {
                    logger.error("当前用户业务单元 不在 税务云里 ", e);
                    TreeUtils.checkFirstNode(cache, treeView);
                }
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String args = e.getEventArgs();
        // Arguments are parsed as a JSON map before the event name is checked.
        Map<String, String> argsMap = SerializationUtils.fromJsonString(args, Map.class);
        String eventName = e.getEventName();
        if ("addNewRule".equals(eventName)) {
            Tab tabap = this.getControl("tabap");
            // With no tab control, an empty tab key is passed to the subclass.
            String currentTab = ObjectUtils.isNotEmpty(tabap)? tabap.getCurrentTab() : "";
            String formId = getNewRuleFormId(currentTab);
            // A null pkid makes openRuleForm open the bill in add-new mode.
            openRuleForm(formId, null, argsMap.get("ruletype"));
        }
    }

    public abstract String getNewRuleFormId(String currentTab);

    /**
     * Requires a selected node in the cache, then the overridable check, before it shows the bill
     * in a new main tab.
     */
    public void openRuleForm(String formId, Object pkid, String ruletype) {
        String orgId = getPageCache().get(CURRENT_NODE);
        String taxPayerType = getPageCache().get("taxpayertype");
        if (StringUtils.isEmpty(orgId)) {
            getView().showErrorNotification(ResManager.loadKDString("请先在左边组织树上选择组织。", "AbstractRuleConfigPlugin_4", "taxc-tcvat", new Object[0]));
            return;
        }

        if(!checkBeforeOpenRuleForm(ruletype, orgId)){
            return;
        }

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(formId);
        // A null pkid gives ADDNEW. Otherwise the bill is opened in EDIT status on that primary
        // key.
        if (pkid == null) {
            showParameter.setBillStatus(BillOperationStatus.ADDNEW);
        } else {
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setPkId(pkid);
        }
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("orgid", orgId);
        // The passed ruletype is forwarded from this page's own show parameters, not from the
        // method argument.
        customParams.put("ruletype", getView().getFormShowParameter().getCustomParams().get("ruletype"));
        customParams.put("taxpayertype", taxPayerType);
        showParameter.setCustomParams(customParams);

        // The close callback is keyed by formId and lands in closedCallBack, which refreshes this
        // page.
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        showParameter.setCloseCallBack(closeCallBack);
        // Only the argument "1" gives VIEW. For example, pkid 123 with ruletype "1" opens bill 123
        // with EDIT bill status but VIEW operation status.
        showParameter.setStatus("1".equals(ruletype) ? OperationStatus.VIEW : OperationStatus.EDIT);
        getView().showForm(showParameter);
    }

    /**
     * Hook that lets subclasses veto opening a rule form; the default allows it.
     */
    public boolean checkBeforeOpenRuleForm(String ruletype, String orgId){
        return true;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        IPageCache pageCache = getPageCache();
        // current holds the previously selected node. Failure paths pass it to TreeUtils.checkNode
        // to restore that selection.
        String current = getPageCache().get(CURRENT_NODE);

        TreeView treeView = this.getControl(TREE_ORG);
        TreeNode treeNode = TreeUtils.getTreeNode(pageCache, treeView, nodeId);
        if (treeNode == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先在左边组织树上选择组织。", "AbstractRuleConfigPlugin_4", "taxc-tcvat", new Object[0]));
            return;
        }
        // Re-clicking the selected node resets the cache to "0" and current to null before
        // validation runs again.
        if (nodeId.equals(current)) {
            current = null;
            getPageCache().put(CURRENT_NODE, "0");
        }

        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        // The node id must parse as a long, or parseLong throws.
        if (!(hasPermOrgResult.hasAllOrgPerm() || hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(nodeId)))) {
            getView().showTipNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的权限，请联系管理员。", "AbstractRuleConfigPlugin_3", "taxc-tcvat", new Object[0]), treeNode.getText()));
            TreeUtils.checkNode(this.getPageCache(), treeView, current);
            return;
        }

        // This failure leaves CURRENT_NODE unchanged and does not restore the previous selection.
        if (!(Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(nodeId)).getData()) {
            getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "AbstractRuleConfigPlugin_5", "taxc-tcvat", new Object[0]));
            return;
        }

        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.parseLong(nodeId)));
        //判断是否维护税种信息
        if (EmptyCheckUtils.isNotEmpty(result.getData()) && EmptyCheckUtils.isNotEmpty(result.getData().get(0).getDynamicObjectCollection("categoryentryentity"))) {
            DynamicObjectCollection list = result.getData().get(0).getDynamicObjectCollection("categoryentryentity");
            DynamicObject dy = list.get(0);

            // A null unified social credit code on the tax organisation blocks selection and
            // restores the previous node.
            if (Objects.isNull(result.getData().get(0).getString("taxorg.unifiedsocialcode"))) {
                getView().showTipNotification(String.format(ResManager.loadKDString("该组织“%s”尚未录入企业信息，请先到基础数据-税务信息界面录入企业信息", "AbstractRuleConfigPlugin_6", "taxc-tcvat", new Object[0]), treeNode.getText()));
                TreeUtils.checkNode(this.getPageCache(), treeView, current);
                return;
            }

            // An enable value of "0" on the category entry blocks selection. Any other value,
            // including null, passes.
            if (Objects.equals("0", dy.getString("enable"))) {
                getView().showTipNotification(String.format(ResManager.loadKDString("“%s”组织增值税税种尚未启用，如需操作,请前往税务云-基础资料-税务信息进行启用。", "AbstractRuleConfigPlugin_7", "taxc-tcvat", new Object[0]), treeNode.getText()));
                TreeUtils.checkNode(this.getPageCache(), treeView, current);
                return;
            }

            // taxpayertype is cached before the hook runs, so it is updated even if the hook
            // rejects the node.
            pageCache.put("taxpayertype", dy.getString("taxpayertype"));

            // The subclass hook can stop the click here. CURRENT_NODE then still holds the earlier
            // node.
            if(!checkbeforeTreeNodeClick(nodeId)){
                return;
            }

            // CURRENT_NODE changes only after every check has passed.
            pageCache.put(CURRENT_NODE, nodeId);
            String tab = pageCache.get(CURRENT_TAB);

            boolean existTypeChange = RuleService.loadTaxPayerTypeChangeRecord(getPageCache().get(CURRENT_NODE), getPageCache().get(RULE_TYPE));
            // The flag is stored as the string "true" or "false" for subclasses to read.
            pageCache.put("existTypeChange", existTypeChange ? "true" : "false");

            // The cached tab may be null if no tab was ever recorded.
            loadTab(tab);

        } else {
            getView().showErrorNotification(ResManager.loadKDString("请先在基础资料-税务信息中完善税务信息", "AbstractRuleConfigPlugin_8", "taxc-tcvat", new Object[0]));
            TreeUtils.checkNode(this.getPageCache(), treeView, current);
        }
    }

    /**
     * Hook for subclass-specific node validation; the default accepts every node.
     */
    public boolean checkbeforeTreeNodeClick(String nodeId){
        return true;
    }

    public abstract void loadTab(String tab);

    /**
     * Builds the org and rule-type filters that subclasses query rule cards with. With no cached
     * node, org becomes 0. For example, a cached "1001" gives org = 1001L and ruletype taken from
     * the cache.
     */
    public List<QFilter> ruleCardQueryCondition() {
        List<QFilter> filters = new ArrayList<>();
        QFilter org = new QFilter("org", "=", Long.parseLong(getPageCache().get(CURRENT_NODE) == null ? "0" : getPageCache().get(CURRENT_NODE)));
        QFilter ruleTypeFilter = new QFilter("ruletype", "=", getPageCache().get(RULE_TYPE));
        filters.add(org);
        filters.add(ruleTypeFilter);
        return filters;
    }

}
