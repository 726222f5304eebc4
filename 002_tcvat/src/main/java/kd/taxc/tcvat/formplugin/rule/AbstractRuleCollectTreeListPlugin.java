/*
 * Drives a tree-plus-list page of tax rules: the left tree shows rule groups under a parent id
 * passed in the page's custom parameters, and the list shows rules of the selected group. Tree
 * refresh, list filtering and list column creation all read the current tree node, treating the
 * root as all groups under that parent. Toolbar operations branch by key: allocation validates the
 * selected rules, opens a share plan list, and on its close callback appends the rules to each
 * chosen plan and saves; adding a private or public rule and copying a rule open the group's rule
 * form in a new tab. Subclasses supply the share plan form id and may override the add-rule
 * pre-check.
 */
package kd.taxc.tcvat.formplugin.rule;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.tcvat.business.service.rule.RuleService;
import kd.taxc.tcvat.common.enums.RuleTypeStrategyEnum;

/**
 * 规则集合树列表插件
 */
public abstract class AbstractRuleCollectTreeListPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener {

    /**
     * Operation keys of the two add buttons; each is also passed to the new form as its ruletype,
     * and a selected rule whose ruletype equals the private value blocks share plan allocation.
     */
    protected static final String PRIVATE_STR= "private";
    protected static final String PUBLIC_STR= "public";
    /**
     * Operation key of the copy button, which accepts exactly one selected rule.
     */
    protected static final String COPY = "copy";
    /**
     * Serves both as the allocation button's operation key and as the close callback action id
     * that routes the share plan selection back into closedCallBack.
     */
    protected static final String ALLOCATIONSHAREPLAN = "allocationshareplan";

    protected final RuleService ruleService = new RuleService();

    /**
     * 注册事件监听器
     */
    @Override
    public void registerListener(EventObject e) {
        // Listens on the toolbar so itemClick fires, and registers this plugin with the tree
        // control so treeNodeClick receives node clicks.
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        TreeView tree = this.getView().getControl("treeview");
        tree.addTreeNodeClickListener(this);
    }

    /**
     * Keeps the base toolbar setup, then hides the panel that holds the tree's buttons.
     */
    @Override
    public void initTreeToolbar(EventObject e){
        super.initTreeToolbar(e);
        //隐藏树形菜单上的按钮面板
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanel_treebtn"});
    }

    /**
     * 刷新树节点
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The parent custom parameter is required and must parse as a long; if it is missing the
        // toString call fails. As a tree filter it limits the groups to those directly under that
        // parent, ordered by creation time.
        Long parent = Long.valueOf(customParams.get("parent").toString());
        this.getTreeModel().getTreeFilter().add(new QFilter("parent", QCP.equals, parent));
        ((TreeListModel)this.getTreeModel()).getQueryParas().put("order","createtime asc");
        // The root is renamed before the base refresh runs, so it shows the label from
        // getRootNodeName.
        TreeNode root = this.getTreeModel().getRoot();
        root.setText(getRootNodeName());
        super.refreshNode(e);
    }

    /**
     * 树列表根节点名称
     */
    public String getRootNodeName(){
        // Subclasses may override this to change the root text set in refreshNode.
        return ResManager.loadKDString("全部","AbstractRuleCollectTreeListPlugin_0","taxc-tcvat",new Object[0]);
    }

    /**
     * Left empty, so nothing is added when new data is created on this page.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

    }

    /**
     * 过滤条件：把“组织”默认条件设置为页面参数中传入的组织
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without an orgid parameter the organization filters keep their own defaults.
        if(null == customParams.get("orgid")){
            return;
        }
        List<FilterColumn> commonFilters = args.getCommonFilterColumns();
        for(FilterColumn filterColumn : commonFilters){
            String fieldName = filterColumn.getFieldName();
            // Every common filter on a field under org, such as one named org.id, gets the passed
            // orgid as its only default value.
            if(fieldName.startsWith("org.")){
                filterColumn.setDefaultValues(new Object[]{customParams.get("orgid")});
            }
        }
    }

    /**
     * 数据列表查询前：设置 ‘组织’ 控件查询条件
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Delegates the narrowing of the organization picker in the filter panel to OrgUtils.
        OrgUtils.listFilterByIsTaxpayerAndEnableAndAudit(args);
    }

    /**
     * 树形节点改变触发的事件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
        TreeNode root = this.getTreeModel().getRoot();
        TreeNode currentNode = root.getTreeNode(currentNodeId, 100);
        // Only the root node adds a filter here, so the list shows rules whose group sits directly
        // under the page's parent; for a child node this method adds nothing.
        if(root.getId().equals(currentNode.getId())){
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Long parent = Long.valueOf(customParams.get("parent").toString());
            //只过滤全部父节点
            QFilter qFilter = new QFilter("group.parent", QCP.equals, parent);
            e.getQFilters().add(qFilter);
        }
    }

    /**
     * Each group maps to a strategy in RuleTypeStrategyEnum that supplies extra list columns for
     * its rule type; when the root is current the default columns stay unchanged.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args){
        // 获取分组id
		TreeNode currentNode = this.getTreeModel().getRoot()
				.getTreeNode(String.valueOf(this.getTreeModel().getCurrentNodeId()));
		// 若分组id为全部节点id则不添加列，否则根据所选分组id查询对应的策略枚举，设置节点下列表列
        if(this.getTreeModel().getRoot().getId().equals(currentNode.getId())){
        	return ;
        }
        List<IListColumn> customListColumn = RuleTypeStrategyEnum.getStrategyByGroupId(currentNode.getId()).getListColumnByRuleType();
        // The group's columns are inserted starting at position 6, so the default column list must
        // already hold at least six columns; with eight defaults, the extra columns land between
        // the sixth and seventh.
        List<IListColumn> listColumns = args.getListColumns();
        // 选择策略分组枚举中的列集合
        listColumns.addAll(6, customListColumn);
    }

    /**
     * 列表操作前的事件：分配共享方案、新增、复制等按钮操作
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only Donothing operations are handled, and their key picks one of three paths: share
        // plan allocation, adding a private or public rule, or copying.
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if(source instanceof Donothing){
            String operationKey = ((Donothing) source).getOperateKey();

            if(ALLOCATIONSHAREPLAN.equals(operationKey)){
                //选择方案并分配
                Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
                //查询选择的分配规则的组织，如果有私有类型则不能分配
                DynamicObjectCollection ruleCollection = QueryServiceHelper.query("tcvat_all_rule_config", "org,taxpayertype,ruletype", new QFilter[]{
                        new QFilter("id", QCP.in, primaryKeyValues),
                });
                // An empty selection yields an empty query result, and the operation ends without
                // a message.
                if (ruleCollection.isEmpty()) {
                    return;
                }
                // The sets collapse duplicates, so their sizes count the distinct organizations
                // and taxpayer types across the selected rules.
                Set<String> orgidSet = new HashSet<>(8);
                Set<String> taxPayerTypeSet = new HashSet<>(2);
                boolean hasPrivateRule = false;
                for (DynamicObject dynamicObject : ruleCollection) {
                    orgidSet.add(dynamicObject.getString("org"));
                    taxPayerTypeSet.add(dynamicObject.getString("taxpayertype"));
                    if (PRIVATE_STR.equals(dynamicObject.getString("ruletype"))) {
                        hasPrivateRule = true;
                    }
                }
                // Checks run in the order organization, private type, taxpayer type, and only the
                // first failure is shown; two private rules from different organizations report
                // only the organization message.
                if (orgidSet.size() > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择同一创建组织的可分配规则进行操作。","AbstractRuleCollectTreeListPlugin_1","taxc-tcvat",new Object[0]));
                    return;
                }
                if (hasPrivateRule) {
                    this.getView().showErrorNotification(ResManager.loadKDString("自用规则不能指定共享方案，请重新选择。","AbstractRuleCollectTreeListPlugin_2","taxc-tcvat",new Object[0]));
                    return;
                }
                if (taxPayerTypeSet.size() > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择纳税人类型一致的取数规则指定共享方案。","AbstractRuleCollectTreeListPlugin_6","taxc-tcvat",new Object[0]));
                    return;
                }

                //打开共享方案列表供选择
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(sharePlanFormId(), true);
                // Passes the selected rule ids to the share plan list as a custom parameter.
                listShowParameter.setCustomParam("ruleidarray", Arrays.asList(primaryKeyValues));

                // The checks above proved that all selected rules share one organization and
                // taxpayer type, so the first row stands for the whole selection when filtering
                // share plans by taxpayer type and creating organization.
                QFilter taxPayerTypeFilter = new QFilter("taxpayertype", "=", ruleCollection.get(0).getString("taxpayertype"));
                QFilter createOrgFilter = new QFilter("createorg", "=", ruleCollection.get(0).getLong("org"));
                listShowParameter.getListFilterParameter().setFilter(taxPayerTypeFilter.and(createOrgFilter));

                // The callback id lets closedCallBack recognize the share plan selection when the
                // list closes.
                listShowParameter.setCloseCallBack(new CloseCallBack(this, ALLOCATIONSHAREPLAN));
                this.getView().showForm(listShowParameter);
                return;
            }

            // Shared by the add and copy paths below; each fills in its own form id, status and
            // custom parameters.
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            if(PRIVATE_STR.equals(operationKey) || PUBLIC_STR.equals(operationKey)){
                String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
                //当前选中的节点是否为根节点
                TreeNode root = this.getTreeModel().getRoot();
                TreeNode currentNode = root.getTreeNode(currentNodeId, 100);
                // Adding needs a group child node, because the form to open comes from that
                // group's strategy; on the root the operation is cancelled with a message.
                if(root.getId().equals(currentNode.getId())){
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择规则分组子节点。","AbstractRuleCollectTreeListPlugin_3","taxc-tcvat",new Object[0]));
                    args.setCancel(true);
                    return;
                }

                //打开新增分录界面
                String formId = RuleTypeStrategyEnum.getStrategyByGroupId(currentNodeId).getFormId();
                // The new rule form opens in add mode in a new main tab, receiving the operation
                // key as its ruletype and the resolved creating organization.
                baseShowParameter.setFormId(formId);
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                baseShowParameter.setStatus(OperationStatus.ADDNEW);
                baseShowParameter.getShowParameter().getCustomParams().put("ruletype", operationKey);
                Long createOrgId = this.getCreateOrgId();
                baseShowParameter.getShowParameter().getCustomParams().put("createorg", createOrgId);
                //校验前置条件
                if(createOrgId.compareTo(0L) != 0 && !checkBeforeAddRule(createOrgId, operationKey, formId)){
                    return;
                }
                this.getView().showForm(baseShowParameter);
                return;
            }
            if(COPY.equals(operationKey)){
                Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
                // Exactly one row must be selected; zero or several rows show a tip and nothing
                // opens.
                if(primaryKeyValues.length != 1){
                    this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。","AbstractRuleCollectTreeListPlugin_4","taxc-tcvat",new Object[0]));
                    return;
                }
                //根据选择的规则查询对应的分组id及规则类型
                DynamicObject ruleObject = QueryServiceHelper.queryOne("tcvat_sbx_rule_config", "ruletype,group,org", new QFilter[]{
                        new QFilter("id", QCP.equals, primaryKeyValues[0])
                });
                //打开新增分录界面
                String formId = RuleTypeStrategyEnum.getStrategyByGroupId(ruleObject.getString("group")).getFormId();
                // The source rule's organization is passed as createorg only when the helper
                // confirms it is a tax main organization; otherwise the form gets no createorg
                // parameter.
                long orgid = ruleObject.getLong("org");
				if ((boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgid).getData()) {
					baseShowParameter.getShowParameter().getCustomParams().put("createorg", orgid);
				}
                baseShowParameter.setFormId(formId);
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                baseShowParameter.setStatus(OperationStatus.ADDNEW);
                // The copy opens in add mode with the source rule's pk id, flags marking it as a
                // copy that leaves out related entities and empty rows, and the source rule's
                // ruletype.
                baseShowParameter.getShowParameter().getCustomParams().put("iscopy", Boolean.TRUE);
				baseShowParameter.getShowParameter().getCustomParams().put("isCopyRelateEntity", Boolean.FALSE);
                baseShowParameter.getShowParameter().getCustomParams().put("CopyEmptyRow", Boolean.FALSE);
                baseShowParameter.getShowParameter().getCustomParams().put("ruletype", ruleObject.getString("ruletype"));
                baseShowParameter.setPkId(primaryKeyValues[0]);
                this.getView().showForm(baseShowParameter);

            }
        }
    }

    /**
     * 打开新增规则分录前校验是否可以进行操作
     */
    protected boolean checkBeforeAddRule(Long createOrgId, String ruleType, String formId){
        // The default allows every add; subclasses override it to stop the form from opening, and
        // it is only called with a nonzero organization.
        return true;
    }


	/**
	 * 获取单据上需要录入的创建组织id<br/>
	 * 如果只选中了一个主组织则使用该组织，否则使用当前组织<br/>
	 * 若该组织不是税务组织，则取用户有权限的组织中第一个税务组织，取不到时返回0<br/>
	 */
    public Long getCreateOrgId(){
		// Exactly one selected main organization is used as is; zero or several fall back to the
		// current request organization, so selecting orgs 10 and 20 uses the context organization.
		List<Long> selectedMainOrgIds = this.getSelectedMainOrgIds();
		Long orgId;
		if (selectedMainOrgIds.size() != 1) {
			orgId = RequestContext.get().getOrgId();
		} else {
			orgId = selectedMainOrgIds.get(0);
		}
		// A non-tax organization is replaced: the result starts at 0 and becomes the tax
		// organization id of the first tax main record among the organizations the current user
		// has permission on for the fixed code passed here.
		if (!(boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId).getData()) {
			orgId = 0L;
			TaxResult<List<Long>> result = PermDataServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(),"40");
			// An empty permission list, or a failed or empty tax main query, leaves the result at
			// 0, which beforeDoOperation treats as no organization.
			if (null != result && result.getData().size() > 0) {
				TaxResult<List<DynamicObject>> orgIdList =
						TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(result.getData());
				if (orgIdList.isSuccess() && orgIdList.getData().size() > 0) {
					orgId = orgIdList.getData().get(0).getLong("taxorg.id");
				}
			}
		}
		return orgId;
	}



    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Handles only the share plan list opened during allocation; a null return means the list
        // closed without a choice, and nothing is saved.
        if(ALLOCATIONSHAREPLAN.equals(closedCallBackEvent.getActionId())){
            Object returnData = closedCallBackEvent.getReturnData();
            if(null == returnData){
                return ;
            }
            BillList list = (BillList)this.getControl("billlistap");
            // Rule ids come from the list's current selection at close time, and the return data
            // is treated as the list of selected share plan rows.
            Object[] ruleIds = list.getSelectedRows().getPrimaryKeyValues();
            List<ListSelectedRow> sharePlanSelectedRow = (List<ListSelectedRow>) closedCallBackEvent.getReturnData();
            List<Object> sharePlanidList = sharePlanSelectedRow.stream().map(s->s.getPrimaryKeyValue()).collect(Collectors.toList());
            // Each chosen plan is loaded in full with its rule entries, gets one new entry per
            // selected rule, and all plans are saved in one call; for 2 plans and 3 rules, 6
            // entries are added.
            DynamicObject[] sharePlanArray = BusinessDataServiceHelper.load(sharePlanidList.toArray(), EntityMetadataCache.getDataEntityType(sharePlanFormId()));
            for (DynamicObject sharePlan : sharePlanArray) {
                DynamicObjectCollection ruleentity = sharePlan.getDynamicObjectCollection("ruleentity");
                for (Object ruleId : ruleIds) {
                    DynamicObject entryObject = ruleentity.addNew();
                    entryObject.set("rule", ruleId);
                }
            }
            SaveServiceHelper.save(sharePlanArray);
            this.getView().showSuccessNotification(ResManager.loadKDString("分配成功！","AbstractRuleCollectTreeListPlugin_5","taxc-tcvat",new Object[0]));
        }
    }

    /**
     * Form id of the share plan entity, used both for the selection list and for loading the plans
     * to update.
     */
    protected abstract String sharePlanFormId();


    /**
     * 左侧树节点点击事件监听
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
    }

    /**
     * 单据列表超链接点击事件监听：打开规则
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink action is cancelled and replaced by opening the rule's own form in
        // a new tab, with the form chosen through its group's strategy.
        args.setCancel(true);
        BillList list = (BillList)this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        Long pkid = (Long)currentSelectedRowInfo.getPrimaryKeyValue();
        DynamicObject ruleObject = QueryServiceHelper.queryOne("tcvat_sbx_rule_config", "group,issystem", new QFilter[]{
                new QFilter("id", QCP.equals, pkid)
        });
        String formId = RuleTypeStrategyEnum.getStrategyByGroupId(ruleObject.getString("group")).getFormId();
        String issystem = ruleObject.getString("issystem");
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkid);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // System rules, whose issystem is 1, open read only; any other value opens the rule for
        // editing.
        showParameter.setStatus("1".equals(issystem)?OperationStatus.VIEW:OperationStatus.EDIT);
        this.getView().showForm(showParameter);
    }

}
