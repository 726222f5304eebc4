/*
 * Manages invoice rules for tax organizations: a tree of organizations sits on the left, and two
 * tabs list the selected organization's rules of two kinds, each opening a rule bill form to add
 * or edit one. All state is shared through the page cache: the accepted node id (CURRENT_NODE),
 * the active tab (CURRENT_TAB), the serialized tree and the organization's taxpayer type. Tree
 * node clicks and control clicks first pass judgeHasRule and the isYbnsr check, and only then load
 * a grid or open a form. afterCreateNewData builds the tree and picks a default node, tab and node
 * events reload the matching grid, and closing an opened rule form rebuilds the tree through
 * refreshData.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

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
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.tree.SearchUtil;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tcvat.common.util.TcvatCommonUtil;

import org.apache.commons.compress.utils.Sets;

/**
 * 发票规则配置
 *
 */
public class RuleInvoicePlugin extends AbstractFormPlugin implements TreeNodeClickListener, TabSelectListener {

    private static Log logger = LogFactory.getLog(RuleInvoicePlugin.class);
    private final static String TREE_ORG = "treeviewap"; // 左侧组织树
    /**
     * Cache key for the id string of the last node that passed every check; this plugin writes it
     * only in treeNodeClick, and the loaders, click and openRuleForm read it.
     */
    private static final String CURRENT_NODE = "CURRENT_NODE"; // 当前选中节点
    private static final String CURRENT_TAB = "CURRENT_TAB"; // 当前选中tab

    private static final String INCOMEPROJECTTAB = "incomeprojecttab"; //收入项目分录标签
    private static final String ENTITY_INCOMEPROJECT = "tcvat_rule_incomeproject"; //收入项目规则单

    private static final String ENTITY_OUTPUTPROJECT = "tcvat_rule_outputproject"; //输出项目规则单




    /**
     * Controls whose click opens the income-project rule form; click tests membership here, and
     * keys containing "incomeproject" always open a new bill, while the flex panels keep the
     * selected row's id.
     */
    private static final Set<String> incomeProjectKeys = Sets.newHashSet("incomeprojectup", "incomeprojectdown","incomeprojectadd","incomeprojectlabel", "income_flex1","cardflexpanelap7",
              "cardflexpanelap2", "cardflexpanelap3","cardflexpanelap4");
    /**
     * Output-project counterpart of the set above; keys containing "outputproject" open a new bill
     * and the rest open the selected row.
     */
    private static final Set<String> outputProjectKeys = Sets.newHashSet("outputprojectup", "outputprojectdown","outputprojectadd","outputprojectlabel", "output_flex1","cardflexpanelap71",
            "cardflexpanelap21", "cardflexpanelap31","cardflexpanelap41");

    @Override
    public void initialize() {
        // The tree and the tab container are registered here so that treeNodeClick and tabSelected
        // on this plugin receive their events.
        TreeView tree = this.getView().getControl(TREE_ORG);
        tree.addTreeNodeClickListener(this);
        Tab tabap = (Tab) this.getControl("tabap");
        tabap.addTabSelectListener(this);

    }

    @Override
    public void registerListener(EventObject e) {
        Search sl = (Search) this.getControl("entitysearchap");
        sl.addEnterListener(this::orgSearchListener);
        // Every key in both sets is routed to click, which decides by set membership which rule
        // form to open.
        addClickListeners(incomeProjectKeys.toArray(new String[0]));
        addClickListeners(outputProjectKeys.toArray(new String[0]));
        // Toolbar items go to itemClick, where only "refresh" does anything.
        addItemClickListeners("toolbarap");

    }

    private void orgSearchListener(SearchEnterEvent event) {
        IPageCache pageCache = this.getPageCache();
        // 从缓存中获得左边的组织树数据
        String treeCache = pageCache.get("treeviewap");
        // With no serialized tree in the cache yet there is nothing to search, so the user only
        // gets a no-data tip.
        if (treeCache == null) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "RuleInvoicePlugin_0", "taxc-tcvat", new Object[0]));
            return;
        }

        // 反序列化组织树
        TreeNode root = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
        List<String> dataKey = new ArrayList<>();
        dataKey.add("number");
        // Matching is done against the "number" data key of the tree nodes only.
        List<TreeNode> nodes = SearchUtil.getList(event.getText(), root, dataKey);
        if (!nodes.isEmpty()) {
            TreeView treeView = this.getView().getControl("treeviewap");
            // 设置树节点选择
            TreeUtils.checkNode(this.getPageCache(), treeView, nodes.get(0).getId());
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "RuleInvoicePlugin_0", "taxc-tcvat", new Object[0]));

        }

    }

    @Override
    public void afterCreateNewData(EventObject e){
        TreeView treeView = this.getView().getControl(TREE_ORG);
        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();
        // The income tab is recorded as current before the tree is built, so a later treeNodeClick
        // loads the income grid.
        this.getPageCache().put(CURRENT_TAB,INCOMEPROJECTTAB);
        //构建组织树
        OrgUtils.buildOrgTree(view, treeView, cache);
        //设置树节点默认选择
        checkNode(treeView, cache);

    }



    @Override
    public void click(EventObject evt) {
        // The guard runs on every click, search navigation keys included, so with no valid current
        // node even the search buttons only show an error.
        Boolean hasRule = judgeHasRule(this.getPageCache().get(CURRENT_NODE));
        if(!hasRule){
            return;
        }
        // An organization that fails the isYbnsr check is treated as a small-scale taxpayer and
        // may not open any rule form.
        Boolean success = TcvatCommonUtil.isYbnsr(this.getPageCache().get(CURRENT_NODE)).getSuccess();
        if(!success){
            this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织为小规模纳税人，不适用即征即退，无法执行当前操作。"
                    , "RuleInvoicePlugin_1", "taxc-tcvat", new Object[0]));
            return ;
        }
        String key = ((Control) evt.getSource()).getKey();
        // Defaults used when no row is selected: a non-system rule ("0") and no primary key, which
        // means add mode.
        String issystem = "0";
        Object pkid = null;
        if (incomeProjectKeys.contains(key)) {
            EntryGrid entryGrid = this.getControl("incomeprojectentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Only the first selected row is read, for its rule id and system flag.
            if(selectRows.length>0){//有选中行时取其id
                pkid  = this.getModel().getValue("incomeid", selectRows[0]);
                issystem = Optional.ofNullable((String) this.getModel().getValue("ruleissystem",selectRows[0])).orElse("0");
            }
            // Keys such as incomeprojectadd or incomeprojectup contain "incomeproject", so the id
            // is dropped and the form opens as a new bill, but issystem still comes from the
            // selected row. For example, with a system row selected, incomeprojectadd opens a new
            // bill in VIEW status.
            if(key.contains("incomeproject")){
               pkid = null; // 按钮类控件按新增打开
            }
            openRuleForm(ENTITY_INCOMEPROJECT,pkid,issystem);
        }else if(outputProjectKeys.contains(key)){
            EntryGrid entryGrid = this.getControl("outputprojectentity");
            int[] selectRows = entryGrid.getSelectRows();
            if(selectRows.length>0){//有选中行时取其id
                pkid  = this.getModel().getValue("outputid", selectRows[0]);
                issystem = Optional.ofNullable( (String) this.getModel().getValue("ruleissystem1",selectRows[0])).orElse("0");
            }
            if(key.contains("outputproject")){
                pkid = null; // 按钮类控件按新增打开
            }
            openRuleForm(ENTITY_OUTPUTPROJECT,pkid,issystem);
        }

        // The search navigation keys belong to neither set, so they fall through both branches and
        // reach only this check.
        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            String[] btns = new String[] {"searchbefore", "searchnext"};
            SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key, this.getControl(TREE_ORG), btns, "treeviewap");
        }
    }
    /**
     * Opens the given rule bill in a new main tab, handing it the current organization and cached
     * taxpayer type; with no organization in the cache it stops at an error.
     */
    private void openRuleForm(String formid,Object pkid,String issystem){
        String orgId = this.getPageCache().get(CURRENT_NODE);
        String taxPayerType = this.getPageCache().get("taxpayertype");
        if (StringUtils.isEmpty(orgId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先在左边组织树上选择组织。", "RuleInvoicePlugin_2", "taxc-tcvat", new Object[0]));
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(formid);
        // A null pkid means ADDNEW, and any other value opens that bill in EDIT with the id as its
        // primary key.
        if(null==pkid){
            showParameter.setBillStatus(BillOperationStatus.ADDNEW);
        }else{
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setPkId(pkid);
        }
        // These custom parameters are what the opened rule form receives: the org id, ruletype
        // "private" and the taxpayer type cached by judgeHasRule.
        Map<String, Object> customParams = new HashMap<String, Object>();
        customParams.put("orgid", orgId);
        customParams.put("ruletype", "private");
        customParams.put("taxpayertype", taxPayerType);
        showParameter.setCustomParams(customParams);
        // The callback id is the form id, but closedCallBack does not look at it and rebuilds the
        // tree after either form closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, formid);
        showParameter.setCloseCallBack(closeCallBack);
        // A system rule ("1") opens read-only; anything else, null included since it became "0",
        // opens editable.
        showParameter.setStatus(("1").equals(issystem)?OperationStatus.VIEW:OperationStatus.EDIT);
        // 打开业务界面
        this.getView().showForm(showParameter);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        IPageCache pageCache = this.getPageCache();

        // When a check fails the click is cancelled and CURRENT_NODE is left alone, so the grids
        // keep showing the earlier organization.
        Boolean hasRule = judgeHasRule(nodeId);
        if(!hasRule){
            evt.setCancel(true);
            return;
        }
        Boolean success = TcvatCommonUtil.isYbnsr(nodeId).getSuccess();
        if(!success){
            this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织为小规模纳税人，不适用即征即退，无法执行当前操作。"
                    , "RuleInvoicePlugin_1", "taxc-tcvat", new Object[0]));
            evt.setCancel(true);
            return;
        }
        pageCache.put(CURRENT_NODE,nodeId);
        String tab = pageCache.get(CURRENT_TAB);
        // The grid of the tab named in CURRENT_TAB is reloaded; any other tab key loads nothing.
        if (StringUtils.isNotEmpty(tab) && INCOMEPROJECTTAB.equals(tab)) {
            loadInvoiceRule();
        }else if (StringUtils.isNotEmpty(tab) && "outputprojecttab".equals(tab)) {
            loadOutputInvoiceRule();
        }
    }


    /**
     * Runs its checks in order: a non-blank id, user permission on the org, tax main data being
     * audited, tax info present, unified social code set, and VAT enabled. Each failure after the
     * blank check shows a message, reselects the previously current node and returns false. On
     * success it caches the taxpayer type as a side effect.
     */
    private Boolean judgeHasRule(String nodeId){
        if(StringUtil.isBlank(nodeId)){
            this.getView().showErrorNotification(ResManager.loadKDString("请先在左边组织树上选择组织。", "RuleInvoicePlugin_2", "taxc-tcvat", new Object[0]));
            return false;
        }
        IPageCache pageCache = this.getPageCache();
        // Captured before any check, so every failure can put the tree selection back on this
        // node.
        String current = this.getPageCache().get(CURRENT_NODE);
        TreeView treeView = this.getControl(TREE_ORG);
        TreeNode treeNode = TreeUtils.getTreeNode(pageCache, treeView, nodeId);
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        // The node id must parse as a long; the permission check is skipped only when the user
        // holds all-org permission.
        if (!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(nodeId))) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的权限，请联系管理员。", "RuleInvoicePlugin_3", "taxc-tcvat", new Object[0]), treeNode.getText()));
            TreeUtils.checkNode(this.getPageCache(), treeView, current);
            return false;
        }
        if (!(Boolean)TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(nodeId)).getData()) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "RuleInvoicePlugin_4", "taxc-tcvat", new Object[0]));
            TreeUtils.checkNode(this.getPageCache(), treeView, current);
            return false;
        }
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.parseLong(nodeId)));
        // Only the first returned record and its first category entry are used; an empty result or
        // empty category list counts as missing tax info.
        if (EmptyCheckUtils.isNotEmpty(result.getData()) && EmptyCheckUtils.isNotEmpty(result.getData().get(0).getDynamicObjectCollection("categoryentryentity"))) {
            DynamicObjectCollection list = result.getData().get(0).getDynamicObjectCollection("categoryentryentity");
            DynamicObject dy = list.get(0);
            // A null unified social code is read as enterprise information not yet entered.
            if (Objects.isNull(result.getData().get(0).getString("taxorg.unifiedsocialcode"))){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("该组织“%s”尚未录入企业信息，请先到基础数据-税务信息界面录入企业信息。", "RuleInvoicePlugin_5", "taxc-tcvat", new Object[0]), treeNode.getText()));
                TreeUtils.checkNode(this.getPageCache(), treeView, current);
                return false;
            }
            // An enable value of "0" on the category entry means the VAT tax type is not enabled
            // for this organization.
            if (Objects.equals("0" , dy.getString("enable"))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”组织增值税税种尚未启用，如需操作,请前往税务云-基础资料-税务信息进行启用。", "RuleInvoicePlugin_6", "taxc-tcvat", new Object[0]), treeNode.getText()));
                TreeUtils.checkNode(this.getPageCache(), treeView, current);
                return false;
            }
            // Stored for openRuleForm, which passes it to the rule form as "taxpayertype".
            pageCache.put("taxpayertype", dy.getString("taxpayertype"));
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请先在基础资料-税务信息中完善税务信息。", "RuleInvoicePlugin_7", "taxc-tcvat", new Object[0]));
            TreeUtils.checkNode(this.getPageCache(), treeView, current);
            return false;
        }
        return true;
    }


    /*
     * 加载收入项目发票规则数据
     */
    private void loadInvoiceRule(){
        // Does nothing when the form lacks the income entry. Otherwise it clears the grid, queries
        // the current org's rules newest-modified first, writes one row per rule, then pushes the
        // grid to the view.
        if (this.getModel().getDataEntityType().getProperty("incomeprojectentity") != null) {
            this.getModel().deleteEntryData("incomeprojectentity");
            Map<String, String> jzjtMap = MetadataUtil.getComboItemsMap(ENTITY_INCOMEPROJECT, "sign");
            // With no current node the filter uses org id 0 rather than failing on a null parse.
            QFilter org = new QFilter("org", "=", Long.parseLong(null ==this.getPageCache().get(CURRENT_NODE) ? "0":this.getPageCache().get(CURRENT_NODE)));
            String fields = "id,org.name as org,org.status as status,ruletype,enable,name,modifytime,sign,issystem";
            DynamicObjectCollection rules = QueryServiceHelper.query(ENTITY_INCOMEPROJECT, fields, new QFilter[]{org}, "modifytime desc");
            this.getModel().beginInit();
            for (DynamicObject rule : rules) {
                int row = this.getModel().createNewEntryRow("incomeprojectentity");
                this.getModel().setValue("incomeid", rule.get("id"), row);
                this.getModel().setValue("incomerulename", rule.getString("name"), row);
                this.getModel().setValue("incomemodifydate", rule.get("modifytime"), row);
                // The stored sign code is shown as its combo caption from the rule entity's
                // metadata; a code missing from the map leaves the cell null.
                this.getModel().setValue("jzjt", jzjtMap.get(rule.getString("sign")), row);
                this.getModel().setValue("ruleissystem",rule.get("issystem"),row);
                this.getModel().setValue("incomeenable",rule.getString("enable"), row);
            }
            this.getModel().endInit();
            this.getView().updateView("incomeprojectentity");
        }

    }


    /*
     * 加载输出项目发票规则数据
     */
    private void loadOutputInvoiceRule(){
        // Same steps as loadInvoiceRule, for the output rule entity and its "1"-suffixed grid
        // fields; the enable value goes into incomeenable1.
        if (this.getModel().getDataEntityType().getProperty("outputprojectentity") != null) {
            this.getModel().deleteEntryData("outputprojectentity");
            Map<String, String> jzjtMap = MetadataUtil.getComboItemsMap(ENTITY_OUTPUTPROJECT, "sign");
            QFilter org = new QFilter("org", "=", Long.parseLong(null ==this.getPageCache().get(CURRENT_NODE) ? "0":this.getPageCache().get(CURRENT_NODE)));
            String fields = "id,org.name as org,org.status as status,ruletype,enable,name,modifytime,sign,issystem";
            DynamicObjectCollection rules = QueryServiceHelper.query(ENTITY_OUTPUTPROJECT, fields, new QFilter[]{org}, "modifytime desc");
            this.getModel().beginInit();
            for (DynamicObject rule : rules) {
                int row = this.getModel().createNewEntryRow("outputprojectentity");
                this.getModel().setValue("outputid", rule.get("id"), row);
                this.getModel().setValue("outputrulename", rule.getString("name"), row);
                this.getModel().setValue("outputmodifydate", rule.get("modifytime"), row);
                this.getModel().setValue("jzjt1", jzjtMap.get(rule.getString("sign")), row);
                this.getModel().setValue("ruleissystem1",rule.get("issystem"),row);
                this.getModel().setValue("incomeenable1",rule.getString("enable"), row);
            }
            this.getModel().endInit();
            this.getView().updateView("outputprojectentity");
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // 刷新
        if ("refresh".equals(itemKey)) {
            refreshData();
        }
    }

    /**
     * Clears and rebuilds the whole tree, then reselects through checkNode, which prefers the
     * cached CURRENT_NODE when it is still valid.
     */
    private void refreshData() {
        TreeView treeView = this.getView().getControl(TREE_ORG);
        treeView.deleteAllNodes();
        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();
        //构建组织树
        OrgUtils.buildOrgTree(view, treeView, cache);
        //设置树节点默认选择
        checkNode(treeView, cache);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Runs after any form opened with this plugin as callback closes, so edits made there show
        // up through the rebuilt tree.
        super.closedCallBack(event);
        // 重建组织树并重新定位节点
        refreshData();
    }




    /**
     * 查询页面树结构，判断输入的组织是否有权限，如果有选中组织，如果没有选中页面第一个组织
     * */
    private void checkNode(TreeView treeView, IPageCache cache) {
        // Picks the node to select by falling back in order. First comes the cached CURRENT_NODE
        // if its status is "1" and it is tax main data, then the parent view's "org" if enabled
        // and tax main data. Next is the user's current org if its status is "1" and it is
        // permitted, and last the tree's first node. A user org without permission only shows a
        // tip and selects nothing.
        String status;

        if(cache.get(CURRENT_NODE)!=null){
            status = OrgUtils.getOrgStatusById(cache.get(CURRENT_NODE));
            if("1".equals(status) && (Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(cache.get(CURRENT_NODE))).getData()){
                TreeUtils.checkNode(cache, treeView, cache.get(CURRENT_NODE));
                return;
            }
        }

        DynamicObject org = null;
        // The form may have no parent view or no "org" field there; the exception is logged and
        // treated as no org.
        try{
            org = (DynamicObject) this.getView().getParentView().getModel().getValue("org");
        }catch (Exception ee){
            logger.error(ee);
            org = null;
        }
        if(org!=null && "1".equals(org.getString("enable")) && (Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData()){
            TreeUtils.checkNode(cache, treeView, org.getString("id"));
        }else {
            Long orgid = RequestContext.get().getOrgId();
            try{
                status = OrgUtils.getOrgStatusById(String.valueOf(orgid));
                if("1".equals(status)){
                    HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
                    if (!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgResult.getHasPermOrgs().contains(orgid)) {
                        String orgname = OrgUtils.getOrgNameById(String.valueOf(orgid));
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的权限，请联系管理员。", "RuleInvoicePlugin_3", "taxc-tcvat", new Object[0]), orgname));
                        return;
                    }
                    TreeUtils.checkNode(cache, treeView, String.valueOf(orgid));
                    return;
                }
            }catch (Exception e){
                logger.error("当前用户业务单元 不在 税务云里 ", e);
            }
            TreeUtils.checkFirstNode(cache, treeView);

        }

    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // The tab key is cached so that later node clicks reload the grid of the tab now in view.
        this.getPageCache().put(CURRENT_TAB, tabKey);
        if (INCOMEPROJECTTAB.equals(tabKey)) {
            loadInvoiceRule();
        } else if ("outputprojecttab".equals(tabKey)) {
            loadOutputInvoiceRule();
        }
    }
}
