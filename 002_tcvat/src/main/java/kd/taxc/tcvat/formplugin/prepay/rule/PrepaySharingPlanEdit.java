/*
 * Drives the edit form for an organization's prepayment sharing plan: a card entry of plans, each
 * owning a project entry (the shared scope) and a rule entry (the sharing rules), plus a rule list
 * filtered to the selected plan's rules. When the form opens or the org field switches, it looks
 * up that organization's plan record and reloads this same form in edit or add-new status through
 * a refresh operation. The custom params "orgid" and "initialized" carry the org across that
 * reload and stop the lookup from repeating. Selecting a plan card syncs the header "planname",
 * the add/more-org labels and the rule list. Child pickers return project or rule ids that replace
 * the selected plan's rows in closedCallBack; Save is validated plan by plan first. A page-cache
 * "refresh" flag, set before a refresh and cleared after it, stops the re-filled header name from
 * being copied back into a plan row.
 */
package kd.taxc.tcvat.formplugin.prepay.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.common.enums.SharingPlanOperateEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * Implements SelectRowsEventListener and is registered on the plan card entry in initialize, so
 * selectRowsChange runs whenever the chosen plan card changes.
 */
public class PrepaySharingPlanEdit extends AbstractBillPlugIn implements SelectRowsEventListener {
    private static final String ORG = "org";
    private static final String ITEM_CLOSE = "bar_close";
    /**
     * App id passed as the resource scope to every ResManager.loadKDString call in this plugin.
     */
    private static final String systemType = "taxc-tcvat";
    /**
     * Platform line separator placed between the per-plan lines of the unsaved-change message
     * built by checkChangeData.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");
    /**
     * Key of the plan card entry; each plan row owns its own PROJECTENTITY and RULEENTITY child
     * rows, as read in checkChangeData and showProjectSelect.
     */
    private static final String PLANENTITY = "planentity";
    private static final String RULEENTITY = "ruleentity";
    private static final String PROJECTENTITY = "projectentity";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The caption is set before the form opens, so it replaces whatever caption the incoming
        // show parameter carried.
        e.getFormShowParameter().setCaption(ResManager.loadKDString("共享方案", "PrepaySharingPlanEdit_11", systemType, new Object[0]));
    }

    @Override
    public void initialize() {
        // Listening to the card entry's selection lets selectRowsChange keep the header name,
        // labels and rule list in step with the chosen plan.
        CardEntry planentity = (CardEntry) this.getControl(PLANENTITY);
        planentity.addSelectRowsListener(this);
        // The main toolbar listener is what routes the bar_close item to beforeItemClick, where
        // unsaved changes are checked.
        Toolbar toolbarMain = this.getControl("tbmain");
        toolbarMain.addItemClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        // All five click keys are dispatched in click(): the four add-org controls open the
        // project picker and labelcreate forwards to the add-plan button.
        this.addClickListeners(new String[]{"flex_addorg", "vector_addorg", "label_addorg", "label_moreorg", "labelcreate"});
        this.addItemClickListeners(new String[]{"advcontoolbarap1"});
    }

    /**
     * 自动取组织，根据组织可以自动打开对应下方案编辑页面
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // getOrgid falls back through several sources, so the org field is normally filled before
        // the plan lookup below.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = getOrgid(customParams);
        if (orgid != null) {
            this.getModel().setValue("org", orgid);
        }

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // showBill merges "initialized" into the show parameter's custom params before refreshing,
        // so when this runs again after that refresh the branch is skipped and the form does not
        // keep reloading itself.
        if (org != null && !customParams.containsKey("initialized")) {
            String orgId = org.getString("id");
            Map<String, Object> custom = new HashMap<>();
            custom.put("orgid", orgId);
            custom.put("initialized", Boolean.TRUE);
            // queryOne returns a single plan for the org; if one exists the form reloads in edit
            // status on its id, otherwise in add-new status carrying the same org id.
            QFilter filter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
            DynamicObject plan = QueryServiceHelper.queryOne("tcvat_prepay_sharingplan", "id", new QFilter[]{filter});
            if (plan != null) {
                showBill(plan.getLong("id"), custom);
            } else {
                showBill(null, custom);
            }
        }
    }


    /**
     * 获取当前默认的组织：
     * 1.优先调用方法传入的组织
     * 2.其次选择父界面关联的组织
     * 3.再然后选择当前有权限的组织
     * 4.最后，才选择当前登录的用户自己归属的组织
     *
     * @param customParams
     * @return
     */
    public Object getOrgid(Map<String, Object> customParams) {

        // First choice: an explicit "orgid" custom param, returned as given; the ids written by
        // this class are Strings taken with getString.
        Object orgId = customParams.get("orgid");
        if (orgId!=null){
            return orgId;
        }

        // Second choice: the parent form's org field, returned as a long id.
        if (this.getView().getParentView() != null) {
            DynamicObject dynamicObject = (DynamicObject) this.getView().getParentView().getModel().getValue("org");
            if (dynamicObject != null) {
                return dynamicObject.getLong("id");
            }
        }
        // Third choice: the first organization in the permission lookup for the plan entity,
        // returned as its String id.
        List<Map<String, String>> orgs = OrgViewServiceHelper.getAllPermissionOrgs("tcvat_prepay_sharingplan", "10");
        if (orgs != null && !orgs.isEmpty()) {
            return orgs.get(0).get("id");
        } else {
            // Last resort, when the permission list is null or empty: the org id of the current
            // request context.
            return RequestContext.get().getOrgId();
        }
    }

    /**
     * 多组织的按钮名称
     */
    private void updateAddLableName() {
        // A null or empty project entry shows "label_addorg" and hides "label_moreorg"; any
        // project rows flip the pair.
        DynamicObjectCollection projectentity = (DynamicObjectCollection) getModel().getEntryEntity(PROJECTENTITY);
        if (null == projectentity || projectentity.isEmpty()) {
            getView().setVisible(Boolean.FALSE, new String[]{"label_moreorg"});
            getView().setVisible(Boolean.TRUE, new String[]{"label_addorg"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{"label_moreorg"});
            getView().setVisible(Boolean.FALSE, new String[]{"label_addorg"});
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Fills the header "planname" from the first plan card before binding, matching the card
        // that afterBindData selects.
        resetPlanName(0);

        DynamicObjectCollection entity = getModel().getEntryEntity(RULEENTITY);
        // Only sets the rule list's id filter here, without reloading, because binding follows; an
        // empty rule entry gives an "in" filter over an empty id list.
        setFilter(entity);

    }

    @Override
    public void afterBindData(EventObject e) {

        CardEntry planentity = (CardEntry)this.getControl(PLANENTITY);
        // selectCard only highlights card 0; selectRowsChanged also reports the selection, so
        // listeners such as selectRowsChange sync the name, labels and rule list for it.
        planentity.selectCard(0);
        planentity.selectRowsChanged(Collections.singletonList(0),null);
        updateAddLableName();
        setVisible();
    }

    /**
     * With at least one plan row the data panels and card entry show; with none, the "flexnodata"
     * and "planflex" empty-state panels show instead. Called after binding and after every
     * operation.
     */
    private void setVisible(){
        int row = getModel().getEntryRowCount(PLANENTITY);
        if (row>0){
            getView().setVisible(Boolean.FALSE, new String[]{"flexnodata","planflex"});
            getView().setVisible(Boolean.TRUE, new String[]{"flexdata",PLANENTITY});
        }else {
            getView().setVisible(Boolean.TRUE, new String[]{"flexnodata","planflex"});
            getView().setVisible(Boolean.FALSE, new String[]{"flexdata",PLANENTITY});
        }
    }

    /**
     * 更新名称
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Switching the org is not treated as an edit: the dirty flag is cleared and the form is
        // reloaded for the new organization's plan.
        if (ORG.equals(e.getProperty().getName())) {
            this.getModel().setDataChanged(false);
            Map<String, Object> custom = new HashMap<>();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            // Only a switch between two non-null orgs reloads; the first assignment from null, as
            // in afterCreateNewData, has a null old value and falls through both branches.
            if (org != null && newValue != null && oldValue != null) {
                String orgid = org.getString("id");
                custom.put("orgid", orgid);
                QFilter filter = new QFilter(ORG, QCP.equals, Long.parseLong(orgid));
                DynamicObject plan = QueryServiceHelper.queryOne("tcvat_prepay_sharingplan", "id", new QFilter[]{filter});
                if (plan != null) {
                    showBill(plan.getLong("id"), custom);
                } else {
                    showBill(null, custom);
                }
            } else if (newValue == null) {
                // Clearing the org is undone by writing the old value back; that second change has
                // a null old value, so it falls through both branches without reloading.
                this.getModel().setValue("org", oldValue);
            }
        } else if ("planname".equals(e.getProperty().getName())) {
            CardEntry planentity = (CardEntry) this.getControl(PLANENTITY);
            int[] selectRows = planentity.getSelectRows();
            // Header name edits are copied into the "name" of the first selected plan card, except
            // while the page cache "refresh" flag is "true", which beforeDoOperation sets for a
            // Refresh and afterDoOperation resets.
            if (selectRows.length > 0 && !"true".equals(this.getPageCache().get("refresh"))) {
                this.getModel().setValue("name", e.getChangeSet()[0].getNewValue(), selectRows[0]);

            }
            updateAddLableName();
        } else if ("prepayproject".equals(e.getProperty().getName())) {
            updateAddLableName();
        }

    }

    /**
     * Reloads this same form instead of opening another: the params are merged into the current
     * show parameter, a non-null pkId sets edit status on that record, null sets add-new, and the
     * refresh operation rebuilds the page from those settings.
     */
    private void showBill(Object pkId, Map<String, Object> customParams) {
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        billShowParameter.getCustomParams().putAll(customParams);
        if (pkId != null) {
            billShowParameter.setPkId(pkId);
            this.getModel().setValue("id", pkId);
            billShowParameter.setBillStatus(BillOperationStatus.EDIT);
            billShowParameter.setStatus(OperationStatus.EDIT);
        } else {
            billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
            billShowParameter.setStatus(OperationStatus.ADDNEW);
        }
        this.getView().invokeOperation("refresh");
    }

    /**
     * 刷新共享规则页面
     */
    private void refreshRuleList(){
        BillList list = (BillList) this.getControl("billlistap");
        ListFilterParameter filterParameter = new ListFilterParameter();
        List<Long> ids = new ArrayList<>();
        DynamicObjectCollection entity = getModel().getEntryEntity(RULEENTITY);
        if (entity != null) {
            for (DynamicObject object:entity) {
                ids.add(object.getLong("ruleid"));
            }
        }
        QFilter idsFilter= new QFilter("id", QCP.in,ids);
        filterParameter.setFilter(idsFilter);
        QFilter enableFilter= new QFilter("enable", QCP.equals,"1");
        filterParameter.setFilter(idsFilter.and(enableFilter));

        list.setFilterParameter(filterParameter);
        list.refreshData();
    }


    /**
     * Same id filter as refreshRuleList but without the enabled condition and without reloading
     * the list; used before data binding.
     */
    private void setFilter(DynamicObjectCollection entity) {
        BillList list = (BillList) this.getControl("billlistap");
        ListFilterParameter filterParameter = new ListFilterParameter();
        List<Long> ids = new ArrayList<>();
        if (entity != null) {
            for (DynamicObject object:entity) {
                ids.add(object.getLong("ruleid"));
            }
        }
        QFilter idsFilter= new QFilter("id", QCP.in,ids);
        filterParameter.setFilter(idsFilter);
        list.setFilterParameter(filterParameter);
    }


    /**
     * 被共享范围页面的选择规则
     *
     * @param evt
     */
    public void click(EventObject evt) {
        // Any of the four add-org controls opens the project picker, but only once a plan card is
        // selected; checkPlanNotSelected shows its own error and the click then ends.
        Object source = evt.getSource();
        if (source instanceof Vector && "vector_addorg".equals(((Vector) source).getKey())
                || source instanceof Label && "label_addorg".equals(((Label) source).getKey())
                || source instanceof Label && "label_moreorg".equals(((Label) source).getKey())
                || source instanceof Container && "flex_addorg".equals(((Container) source).getKey())) {
            //先判断是否选中了共享方案
            if (checkPlanNotSelected()) {
                return;
            }
            showProjectSelect();
        } else if (source instanceof Label && "labelcreate".equals(((Label) source).getKey())) {
            // labelcreate reuses the add-plan button by clicking it, so both paths run the same
            // bound action.
            Button button = this.getControl("button_addplan");
            button.click();
        }
    }

    /**
     * 展示项目选择页面
     */
    private void showProjectSelect() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("选择被共享的项目", "PrepaySharingPlanEdit_0", systemType, new Object[0]));

        // Finds the plan whose zero-based index (seq minus 1) is the selected card; click() has
        // already checked that a card is selected, since allMatch over an empty selection would
        // accept every row.
        Optional<DynamicObject> optional = getModel().getEntryEntity(PLANENTITY).stream().filter(s -> isCurrentSelect(s.getInt("seq")-1)).findFirst();
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("caption",ResManager.loadKDString("选择被共享的项目", "PrepaySharingPlanEdit_0", systemType, new Object[0]));

        if(optional.isPresent()){
            DynamicObject planentity = optional.get();
            DynamicObjectCollection projectentity = planentity.getDynamicObjectCollection(PROJECTENTITY);
            // The plan's current project ids go to the picker as "selected"; whatever the picker
            // returns later replaces the whole project entry of that plan.
            Object[] prepayprojects = projectentity.stream().map(p -> p.get("prepayproject.id")).toArray();
            customParams.put("selected",prepayprojects);
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Without an org only an error is shown and the picker is not opened, even though the
        // params were already built.
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选中核算组织。", "PrepaySharingPlanEdit_1", systemType, new Object[0]));
            return;
        }
        parameter.setFormId("tcvat_select_prepayprj");
        parameter.getOpenStyle().setShowType(ShowType.NonModal);
        parameter.setCustomParams(customParams);
        // This callback id matches the branch of closedCallBack that writes the chosen projects
        // back into the selected plan.
        parameter.setCloseCallBack(new CloseCallBack(this, "tcvat_select_prepayprj"));
        this.getView().showForm(parameter);
    }


    /**
     * 是否存在未选中的共享方案
     *
     * @return
     */
    private boolean checkPlanNotSelected() {
        // Returns true, after showing an error, when the plan card entry has a null or empty
        // selection; false means at least one card is selected.
        EntryGrid planentity = (EntryGrid) this.getControl(PLANENTITY);
        int[] selectedRows = planentity.getSelectRows();
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有共享方案被选中，请先添加共享方案。", "PrepaySharingPlanEdit_2", systemType, new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 切换方案时刷新方案名称、按钮和共享规则列表
     *
     * @param evt
     */
    @SuppressWarnings("unchecked")
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        // Only the first newly selected row drives the header name; with no new rows the name is
        // left alone, but the labels and the rule list still refresh.
        List<Integer> newRows = evt.getNewRows();
        if (newRows != null && newRows.size() > 0) {
            Integer startRowIndex = newRows.get(0);
            resetPlanName(startRowIndex);
        }
        updateAddLableName();
        refreshRuleList();
    }

    /**
     * 重置方案名称
     *
     * @param startRowIndex
     */
    private void resetPlanName(Integer startRowIndex) {
        // afterDeleteRow passes -1 when row 0 is deleted, and that maps to row 0 here.
        if (-1 == startRowIndex) {
            startRowIndex = 0;
        }
        DynamicObject[] planentities = getModel().getEntryEntity(PLANENTITY, startRowIndex, startRowIndex + 1);
        // A null or empty one-row slice, e.g. when no plan rows remain, clears the header name.
        if (planentities != null && planentities.length > 0) {
            getModel().setValue("planname", planentities[0].getString("name"));
        } else {
            getModel().setValue("planname", "");
        }
    }

    /**
     * 增行后选中新增的方案卡片
     *
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // A newly added plan card is selected and reported as the new selection, so the header
        // name, labels and rule list switch to it at once.
        if (e.getEntryProp().getName().equals(PLANENTITY)) {
            CardEntry planentity = (CardEntry) this.getControl(PLANENTITY);
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if (rowDataEntities != null && rowDataEntities.length > 0) {
                int rowIndex = rowDataEntities[0].getRowIndex();
                planentity.selectCard(rowIndex);
                planentity.selectRowsChanged(Collections.singletonList(rowIndex), null);
            }
        }
    }

    /**
     * 删除后重置名称，如果上一条为负，则设置为0
     *
     * @param e
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (e.getEntryProp().getName().equals(PLANENTITY)) {
            // Shows the name of the row before the first deleted one; e.g. deleting row 2 shows
            // row 1, and deleting row 0 passes -1, which resetPlanName treats as 0.
            resetPlanName(e.getRowIndexs()[0]-1);
            refreshRuleList();
            updateAddLableName();
        }
    }

    /**
     * 关闭后的操作
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // 被共享范围
        if ("tcvat_select_prepayprj".equals(evt.getActionId())) {
            // Null return data means the picker closed without a choice, and the entry is left
            // untouched.
            Object[] prjIds = (Object[]) evt.getReturnData();
            if (prjIds != null) {
                EntryGrid planentity = (EntryGrid) this.getControl(PLANENTITY);
                int[] selectRows = planentity.getSelectRows();
                int planIndex = selectRows[0];
                // The selected plan is made current before deleteEntryData, so clearing and
                // refilling PROJECTENTITY act on that plan's rows; the picked ids replace the old
                // rows rather than being added to them.
                getModel().setEntryCurrentRowIndex(PLANENTITY, planIndex);
                getModel().deleteEntryData(PROJECTENTITY);
                for (Object id : prjIds) {
                    int index = getModel().createNewEntryRow(PROJECTENTITY);
                    // setValue gets both the new child row index and the parent plan index, so
                    // each id lands in that plan's project row.
                    getModel().setValue("prepayproject", id, index, planIndex);
                }
            }
        } else if ("tcvat_select_pre_rule".equals(evt.getActionId())) {
            Object[] ids = (Object[]) evt.getReturnData();
            if (ids != null) {
                EntryGrid planentity = (EntryGrid) this.getControl(PLANENTITY);
                int[] rows = planentity.getSelectRows();
                // Rules follow the same replace-all pattern, but nothing changes when no plan card
                // is selected; afterwards the rule list is refreshed to show the new ids.
                if (rows != null && rows.length > 0) {
                    int planindex = rows[0];
                    getModel().deleteEntryData(RULEENTITY);
                    for (Object id : ids) {
                        int ruleindex = getModel().createNewEntryRow(RULEENTITY);
                        getModel().setValue("ruleid", id, ruleindex, planindex);
                    }
                    refreshRuleList();
                }
            }
        }
    }

    /**
     * 执行操作前的校验
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            // Saving with no plan cards is cancelled with an error.
            int planCount = getModel().getEntryRowCount(PLANENTITY);
            if (planCount == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前数据为空。", "PrepaySharingPlanEdit_3", systemType, new Object[0]));
                args.setCancel(true);
                return;
            }

            // 保存时候的校验
            DynamicObjectCollection planentity = getModel().getEntryEntity(PLANENTITY);
            Set<String> planMap = new HashSet<>(planentity.size());
            // Each plan is made current in turn so the project and rule rows read below are that
            // plan's. The checks run in order (blank name, duplicate name, no projects, no rules)
            // and the first failure cancels the save and returns.
            for (int row = 0; row < planentity.size(); row++) {
                getModel().setEntryCurrentRowIndex(PLANENTITY, row);
                int orgCount = getModel().getEntryRowCount(PROJECTENTITY);

                String planName = planentity.get(row).getString("name");
                // 校验方案名称不为空
                if (StringUtils.isBlank(planName)) {
                    String errMsg = ResManager.loadKDString("请录入方案名称。", "PrepaySharingPlanEdit_4", systemType, new Object[0]);
                    getView().showErrorNotification(errMsg);
                    args.setCancel(true);

                    // Before returning, the selected card is made current again, since the loop
                    // has moved the current row away from it.
                    EntryGrid entrye = (EntryGrid) this.getControl(PLANENTITY);
                    int[] selectRows1 = entrye.getSelectRows();
                    if (selectRows1.length > 0) {
                        getModel().setEntryCurrentRowIndex(PLANENTITY, selectRows1[0]);
                    }
                    return;
                }
                // 校验方案名称不重名
                if (planMap.contains(planName)) {
                    String errMsg = String.format(ResManager.loadKDString("方案名称（%s）重复，请设置不同的方案名称。", "PrepaySharingPlanEdit_5", systemType, new Object[0]), planName);
                    getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    EntryGrid entrye = (EntryGrid) this.getControl(PLANENTITY);
                    int[] selectRows2 = entrye.getSelectRows();
                    if (selectRows2.length > 0) {
                        getModel().setEntryCurrentRowIndex(PLANENTITY, selectRows2[0]);
                    }
                    return;
                }
                planMap.add(planName);

                // 校验被共享范围不为空
                if (orgCount == 0) {
                    String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，被共享范围为空，请至少选择一个被共享的范围。", "PrepaySharingPlanEdit_6", systemType, new Object[0]), planName);
                    getView().showErrorNotification(errMsg);
                    args.setCancel(true);

                    EntryGrid entrye = (EntryGrid) this.getControl(PLANENTITY);
                    int[] selectRows3= entrye.getSelectRows();
                    if (selectRows3.length > 0) {
                        getModel().setEntryCurrentRowIndex(PLANENTITY, selectRows3[0]);
                    }
                    return;
                }

                // 校验共享规则不为空
                DynamicObjectCollection ruleentity = getModel().getEntryEntity(RULEENTITY);
                if (ruleentity.isEmpty()) {
                    String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，共享规则为空，请至少选择一条共享规则。", "PrepaySharingPlanEdit_7", systemType, new Object[0]), planName);
                    getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    EntryGrid entrye = (EntryGrid) this.getControl(PLANENTITY);
                    int[] selectRows4= entrye.getSelectRows();
                    if (selectRows4.length > 0) {
                        getModel().setEntryCurrentRowIndex(PLANENTITY, selectRows4[0]);
                    }
                    return;
                }

            }
            // After every plan passes, the current row is put back on the selected card before the
            // save runs.
            EntryGrid entrye = (EntryGrid) this.getControl(PLANENTITY);
            getModel().setEntryCurrentRowIndex(PLANENTITY, entrye.getSelectRows()[0]);
        } else if (args.getSource() instanceof Refresh) {
            // Opens the refresh window, so propertyChanged does not copy the re-filled "planname"
            // into a plan row; afterDoOperation sets the flag back to "false".
            this.getPageCache().put("refresh", "true");
        } else if (args.getSource() instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) args.getSource();
            if ("deleteproject".equals(deleteEntry.getOperateKey())) {
                // Deleting a project row is always cancelled here and replaced by a confirm naming
                // the project and the plan; confirmCallBack removes the rows only on Yes.
                args.setCancel(true);
                EntryGrid entrye = (EntryGrid) this.getControl(PROJECTENTITY);
                String orgName = getModel().getEntryRowEntity(PROJECTENTITY, entrye.getSelectRows()[0]).getString("prepayproject.name");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("projectDeleteConform", this);
                Map<Integer, String> btnNameMaps = new HashMap<>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "PrepaySharingPlanEdit_8", systemType, new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "PrepaySharingPlanEdit_9", systemType, new Object[0]));
                String msg =String.format(ResManager.loadKDString("是否将“%1$s”从“%2$s”方案的共享范围中剔除？", "PrepaySharingPlanEdit_10", systemType, new Object[0]),orgName,getModel().getValue("planname"));
                getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            }

        }
    }
    /**
     * True when every selected plan index equals the given row; with one selected card this is a
     * plain equality test.
     */
    private boolean isCurrentSelect(int row) {
        EntryGrid planentity = (EntryGrid) this.getControl(PLANENTITY);
        int[] rows = planentity.getSelectRows();
        return Arrays.stream(rows).allMatch(s -> s == row);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After "selectrule" runs, opens the rule picker modally with the org id, the current rule
        // rows and their ruleids as "selected".
        if (args.getOperateKey().equals("selectrule")) {
            // 共享规则
            if (checkPlanNotSelected()) {
                return;
            }
            Map<String, Object> custom = new HashMap<>();
            custom.put("orgid", ((DynamicObject) getModel().getValue("org")).get("id"));
            // 选择页面显示时，已经添加过的数据
            DynamicObjectCollection ruleentity = getModel().getEntryEntity(RULEENTITY);
            custom.put(RULEENTITY, ruleentity);
            List<Long> ids = new ArrayList<>();
            if (ruleentity != null) {
                for (DynamicObject object:ruleentity) {
                    ids.add(object.getLong("ruleid"));
                }
            }
            custom.put("selected", ids);

            //当前共享方案范围内的所有预提类型
            DynamicObjectCollection projectentity = getModel().getEntryEntity(PROJECTENTITY);
            //保存了项目，则需要进行判断。没有项目时，不需要判断
            if (projectentity!=null && !projectentity.isEmpty()){
                Set<String> prepayTypeSet = projectentity.stream().map(o4 -> o4.getString("prepayproject.prepaytype")).collect(Collectors.toSet());
                custom.put("prepayTypeSet", prepayTypeSet);
            }
            PageShowCommon.showForm(ShowType.Modal, "tcvat_select_pre_rule", getView(), custom, this);
        } else if (args.getSource() instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) args.getSource();
            // After a plan card is deleted, the whole bill is saved straight away, so the deletion
            // is stored without a separate Save.
            if ("deleteplan".equals(deleteEntry.getOperateKey())) {
                DynamicObject dynamicObject = getModel().getDataEntity(true);
                SaveServiceHelper.save(new DynamicObject[] { dynamicObject });

                Map<String, String> operateMap = SharingPlanOperateEnum.getOperateMap(args.getOperateKey());
                // An operation log entry is written only when the enum returns a non-empty mapping
                // for this operate key and an org is set; the org name fills the description
                // template.
                if (!operateMap.isEmpty() && getModel().getValue("org") != null) {
                    OperatorDialogUtils.operateDialog("zzs", "tcvat_prepay_sharingplan", operateMap.get("name"),
                            String.format(operateMap.get("description"), ((DynamicObject)getModel().getValue("org")).getString("name")));
                }
            }
        } else if (args.getOperateKey().equals("refresh")) {
            // Closes the refresh window opened in beforeDoOperation.
            if ("true".equals(this.getPageCache().get("refresh"))) {
                this.getPageCache().put("refresh", "false");
            }

        } else if (args.getOperateKey().equals("save")) {
            Map<String, String> operateMap = SharingPlanOperateEnum.getOperateMap(args.getOperateKey());
            if (!operateMap.isEmpty() && getModel().getValue("org") != null)
                OperatorDialogUtils.operateDialog("zzs", "tcvat_prepay_sharingplan", operateMap.get("name"),
                        String.format(operateMap.get("description"), ((DynamicObject)getModel().getValue("org")).getString("name")));
        }
        // Runs after every operation so the empty-state panels follow the current plan count, e.g.
        // after the last plan is deleted.
        setVisible();
    }

    /**
     * 关闭是否需要提示
     * @param e
     */
    public void beforeClosed(BeforeClosedEvent e) {
        // Turns off the platform's own dirty-data check on close; changes are reported instead by
        // beforeItemClick when bar_close is clicked.
        e.setCheckDataChange(false);
    }

    /**
     * 关闭前检测未保存的变更并提示
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (StringUtil.equalsIgnoreCase(evt.getItemKey(), ITEM_CLOSE)) {
            // The close is cancelled only when checkChangeData reports differences; its text goes
            // into the confirm's detail, and the Yes button closes the view in confirmCallBack.
            String resultMsg = checkChangeData();
            if (StringUtil.isNotBlank(resultMsg)) {
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ITEM_CLOSE, this);
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "PrepaySharingPlanEdit_12", systemType, new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "PrepaySharingPlanEdit_13", systemType, new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.YesNo;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "PrepaySharingPlanEdit_14", systemType, new Object[0]);
                this.getView().showConfirm(msg, resultMsg, options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
            }
        }
    }

    /**
     * 检测是否存在变更
     * @return msg
     */
    private String checkChangeData() {
        // 是否存在变更
        DynamicObjectCollection planCollection = getModel().getEntryEntity(PLANENTITY);
        // With no plan cards there is nothing to compare, so the close goes ahead without a
        // prompt.
        if (planCollection.isEmpty()) {
            return "";
        }
        StringBuilder msg = new StringBuilder();
        // 查询数据库中是否存在
        DynamicObject plan = BusinessDataServiceHelper.loadSingle("tcvat_prepay_sharingplan",
                "id,name,autoshar,creator,createtime,ruleentity,ruleentity.ruleid,ruleentity.id,projectentity,projectentity.orgid,orgentity.prepayproject",
                new QFilter[] { new QFilter("id", QCP.equals, getModel().getValue("id")) });
        // 比较 来源 是页面数据 数据库是server端数据

        if (Objects.isNull(plan)) {
            // No stored record for the page's id means the bill was never saved, so a single
            // not-saved message is returned.
            String name = ResManager.loadKDString("新增共享方案均未保存！", "PrepaySharingPlanEdit_15", systemType, new Object[0]);
            msg.append(name);
            return msg.toString();
        }
        // Stored plans are keyed by row id so each card on the page can be matched to its saved
        // row.
        Map<String, DynamicObject> oldPlanMap = plan.getDynamicObjectCollection(PLANENTITY).stream().collect(Collectors.toMap(a -> a.getString("id"), b -> b));

        // 页面配置
        for (DynamicObject newPlan : planCollection) {
            StringBuilder sb = new StringBuilder();
            String newName = newPlan.getString("name");
            String id = newPlan.getString("id");
            // Cards whose id is not in the stored record are reported as new and not compared
            // further.
            if (!oldPlanMap.containsKey(id)) {
                String name = String.format(ResManager.loadKDString("共享方案（%s）为新增方案还未保存！", "PrepaySharingPlanEdit_16", systemType, new Object[0]), newName);
                if (StringUtil.isBlank(msg)) {
                    msg.append(name);
                    continue;
                }
                msg.append(SEPARATOR).append(name);
                continue;
            }
            DynamicObject oldPlan = oldPlanMap.get(id);
            // Rules are compared by ruleid and projects by row id, as unordered collections with
            // counts (isEqualCollection), so reordering alone is not reported as a change.
            List<String> ruleEntityList = oldPlan.getDynamicObjectCollection(RULEENTITY).stream().map(o -> o.getString("ruleid")).collect(Collectors.toList());
            List<String> projectEntityList = oldPlan.getDynamicObjectCollection(PROJECTENTITY).stream().map(o -> o.getString("id")).collect(Collectors.toList());

            String oldName = oldPlan.getString("name");
            List<String> ruleList = new ArrayList<>();
            DynamicObjectCollection ruleCol = newPlan.getDynamicObjectCollection(RULEENTITY);
            ruleCol.stream().forEach(ruleRow->{
                ruleList.add(ruleRow.getString("ruleid"));
            });
            List<String> projectList = newPlan.getDynamicObjectCollection(PROJECTENTITY).stream().map(e -> e.getString("id")).collect(Collectors.toList());
            if (!newName.equals(oldName)) {
                String name = ResManager.loadKDString("方案名称", "PrepaySharingPlanEdit_17", systemType, new Object[0]);
                sb.append(name).append(",");
            }
            if (!CollectionUtils.isEqualCollection(ruleList, ruleEntityList)) {
                String name = ResManager.loadKDString("共享规则卡片", "PrepaySharingPlanEdit_18", systemType, new Object[0]);
                sb.append(name).append(",");
            }
            if (!CollectionUtils.isEqualCollection(projectList, projectEntityList)) {
                String name = ResManager.loadKDString("被共享范围", "PrepaySharingPlanEdit_19", systemType, new Object[0]);
                sb.append(name).append(",");
            }
            String name = String.format(ResManager.loadKDString("共享方案（%s）变更字段：", "PrepaySharingPlanEdit_20", systemType, new Object[0]), newName);

            // The changed parts are joined with commas, the trailing comma is removed and the
            // plan's prefix is put in front; lines after the first are separated by SEPARATOR.
            // E.g. a name and rule change on plan P gives the P prefix followed by the two labels.
            if (StringUtil.isNotBlank(sb)) {
                sb.deleteCharAt(sb.lastIndexOf(","));
                if(StringUtil.isBlank(msg)){
                    msg.append(name).append(sb);
                    continue;
                }
                msg.append(SEPARATOR).append(name).append(sb);
            }
        }
        return msg.toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 被共享范围-确认删除
        if(org.apache.commons.lang.StringUtils.equals("projectDeleteConform", callBackId)){
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                EntryGrid entrye = (EntryGrid) this.getControl(PROJECTENTITY);
                getModel().deleteEntryRows(PROJECTENTITY, entrye.getSelectRows());
                updateAddLableName();
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                return;
            }
        }else if (StringUtil.equalsIgnoreCase(callBackId,  ITEM_CLOSE)) {
            // Yes is the "exit directly" button; No ("return to edit") keeps the form open with
            // its changes.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().close();
            }
        }
    }

}
