/*
 * Edits the sharing plans of one tax organization as a single bill: the header holds the org, a
 * card entry of plans, and under each plan nested entries of shared orgs and of rule ids by type.
 * The header fields planname, synsrlx and autoshar mirror the selected plan card. resetPlanName
 * copies a card into them, and propertyChanged writes header edits back to that card. Opening the
 * form or changing the org looks up that org's stored plan bill and reloads the same view through
 * showBill and a refresh operation. Page-cache keys "refresh", "refreshybnsr" and "refreshxgmnsr"
 * coordinate reloads. Save is validated per plan, and closing compares the page with the stored
 * bill.
 */
package kd.taxc.tcvat.formplugin.rule;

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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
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
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxorg.TaxOrgUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.common.enums.SharingPlanOperateEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * Receives card-selection events from the plan card entry and tab switches from the tab control;
 * both listeners are attached in initialize.
 */
@Deprecated
public class SharingPlanEdit extends AbstractBillPlugIn implements SelectRowsEventListener, TabSelectListener {
    private static final String TABAP = "tabap";
    private static final String CURRENT_TAB = "current_tab";
    private static final String ORG = "org";
    public static final String SYNSRLX = "synsrlx";
    private static final String ITEM_CLOSE = "bar_close";
    /**
     * Resource project passed to every ResManager.loadKDString call for the localized captions and
     * messages.
     */
    private static final String systemType = "taxc-tcvat";

    /**
     * Joins the per-plan change messages built in checkChangeData.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");
    private static final String PLANENTITY = "planentity";
    private static final String RULEENTITY = "ruleentity";
    private static final String ORGENTITY = "orgentity";

    /**
     * True only while resetPlanName runs, so that its programmatic set of synsrlx does not clear
     * the org and rule entries in propertyChanged.
     */
    private Boolean exchange = Boolean.FALSE;

    /**
     * Only replaces the window caption with the localized plan title before the form opens.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setCaption(ResManager.loadKDString("共享方案", "SharingPlanEdit_11", systemType));
    }

    /**
     * Attaches this plug-in to the plan cards (driving selectRowsChange) and to the tab control
     * (driving tabSelected).
     */
    @Override
    public void initialize() {
        CardEntry planentity = (CardEntry) this.getControl("planentity");
        planentity.addSelectRowsListener(this);
        Tab tab = getView().getControl(TABAP);
        tab.addTabSelectListener(this);
    }

    /**
     * The four add-org controls and the create label are handled in click; the tbmain item
     * listener is what lets beforeItemClick intercept the close button.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("flex_addorg", "vector_addorg", "label_addorg", "label_moreorg", "labelcreate");
        this.addItemClickListeners("advcontoolbarap1");
        Toolbar toolbarMain = (Toolbar) this.getControl("tbmain");
        toolbarMain.addItemClickListener(this);
    }

        /**
         * Resolves the header org from the "orgid" custom param, or the user's default org when
         * none is set, then loads that org's stored plan bill or opens a blank one.
         */
        @Override
        public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            getModel().setValue(ORG,getOrgid(customParams));

            DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        // getOrgid yields "" when no orgid was passed; the null check then falls back to the
        // permission default org.
        if(org == null){
            Long orgid = PermissionUtils.getDefaultOrgId();
            getModel().setValue(ORG,orgid);
        }

            org = (DynamicObject) getModel().getValue(ORG);

        // Entity that is queried for the org's existing plan bill; without it no lookup happens
        // and a new bill is shown.
        String formId = (String) customParams.get("formId");

        // showBill copies "initialized" into the show parameter's custom params, so when the
        // refresh it triggers runs this method again on the same view, the lookup is skipped and
        // cannot loop.
        if (org != null && !customParams.containsKey("initialized")) {
            String orgId = org.getString("id");
            Map<String, Object> custom = new HashMap<>();
            custom.put("orgid", orgId);
            custom.put("initialized",Boolean.TRUE);
            QFilter filter = new QFilter("org", "=", Long.parseLong(orgId));
            DynamicObject plan = null;
            if (StringUtils.isNotEmpty(formId)) {
                plan = QueryServiceHelper.queryOne(formId, "id", new QFilter[]{filter});
            }

            // An existing plan for the org opens in edit mode with that id; otherwise the view is
            // reset to add-new.
            if (plan != null) {
                showBill(plan.getLong("id"), custom);
            }else {
                showBill(null, custom);
            }
        }
    }

    /**
     * Returns the passed-in "orgid" custom param as is, or an empty string when it is absent.
     */
    public Object getOrgid(Map<String, Object> customParams) {
        /**
         * 优先使用传入进来的orgid
         */
        Object orgId=customParams.get("orgid");
        if (orgId!=null){
            return orgId;
        }
        return "";
    }

    /**
     * Of the two add-org labels, exactly one is visible. "label_addorg" shows when the current
     * plan row has no shared orgs, and "label_moreorg" shows once it has at least one.
     */
    private void updateAddLableName(){
        DynamicObjectCollection orgEntity = getModel().getEntryEntity("orgentity");
        if (null == orgEntity || orgEntity.isEmpty()) {
            getView().setVisible(Boolean.FALSE, "label_moreorg");
            getView().setVisible(Boolean.TRUE, "label_addorg");
        } else {
            getView().setVisible(Boolean.TRUE, "label_moreorg");
            getView().setVisible(Boolean.FALSE, "label_addorg");
        }
    }

    /**
     * Loads the first plan card into the header, then filters each tab's rule list by the stored
     * rule rows of its type. A tab key such as "incometab" gives the type "income" and the list
     * control "incomelist".
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        resetPlanName(0);
        DynamicObjectCollection entity = (DynamicObjectCollection) getModel().getEntryEntity(RULEENTITY);
        List<Control> tabList = ((Tab) this.getControl(TABAP)).getItems();
        for (Control tab : tabList) {
            String key = tab.getKey();
            setFilter(entity, key.replace("tab", ""));
        }

        // The setValue calls made by resetPlanName would otherwise leave the freshly loaded bill
        // marked as changed.
        getModel().setDataChanged(false);
    }

    /**
     * Selects the first card and raises the selection change explicitly, so selectRowsChange loads
     * the header and the current tab list as if the user had clicked it.
     */
    @Override
    public void afterBindData(EventObject e) {
        CardEntry planentity = (CardEntry) this.getControl("planentity");
        planentity.selectCard(0);
        planentity.selectRowsChanged(Collections.singletonList(0), null);
        updateAddLableName();
        setVisible();
    }

    /**
     * Swaps between the empty-state panels and the plan cards depending on whether any plan row
     * exists.
     */
    private void setVisible() {
        int row = getModel().getEntryRowCount(PLANENTITY);
        if (row > 0) {
            getView().setVisible(Boolean.FALSE, "flexnodata" , "planflex");
            getView().setVisible(Boolean.TRUE, "flexdata", "planentity");
        } else {
            getView().setVisible(Boolean.TRUE, "flexnodata" , "planflex");
            getView().setVisible(Boolean.FALSE, "flexdata", "planentity");
        }
    }


    /**
     * Routes header edits. An org change reloads the bill. planname and autoshar are written to
     * the selected card. A synsrlx change clears the card's orgs and rules when the user made it,
     * then refreshes lists and tab visibility.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The form's own entity id, used to look up the plan bill stored for the newly chosen org.
        String formId = getView().getFormShowParameter().getFormId();
        if (("org".equals(e.getProperty().getName()))) {
            getModel().setDataChanged(Boolean.FALSE);
            Map<String, Object> custom = new HashMap<>();
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // Only the first change-set entry is read; the header org is a single field.
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            // Reloads only when both old and new values exist. The first fill from null (oldValue
            // null) keeps the form as is.
            if (org != null && newValue != null && oldValue != null) {
                String orgid = org.getString("id");
                custom.put("orgid", orgid);

                QFilter filter = new QFilter("org", "=", Long.parseLong(orgid));
                DynamicObject plan = QueryServiceHelper.queryOne(formId, "id", new QFilter[]{filter});

                if (plan != null) {
                    showBill(plan.getLong("id"), custom);
                } else {
                    showBill(null, custom);
                }
            }else if(newValue == null){
                // Clearing the org is undone by restoring the old value. The nested change event
                // then has a non-null new value and a null old value, so neither branch fires
                // again.
                getModel().setValue(ORG,oldValue);
            }

        } else if (("planname").equals(e.getProperty().getName())) {
            // While a refresh is in progress ("refresh" is "true"), planname changes come from
            // loading, so they are not written back to the card.
            CardEntry planentity = (CardEntry) this.getControl("planentity");
            int[] selectRows = planentity.getSelectRows();
            if(selectRows.length>0 && !"true".equals(getPageCache().get("refresh"))) {
                getModel().setValue("name", e.getChangeSet()[0].getNewValue(),selectRows[0]);
            }
            updateAddLableName();
        }
        else if (("autoshar").equals(e.getProperty().getName())) {
            // Same write-back rule as planname, targeting the card's entryautoshar field.
            CardEntry planentity = (CardEntry) this.getControl("planentity");
            int[] selectRows = planentity.getSelectRows();
            if(selectRows.length>0 && !"true".equals(getPageCache().get("refresh"))) {
                getModel().setValue("entryautoshar", e.getChangeSet()[0].getNewValue(),selectRows[0]);
            }
        }
        else if (("orgid").equals(e.getProperty().getName())) {
            updateAddLableName();
        } else if (e.getProperty().getName().equals(SYNSRLX)) {
            ChangeData[] changeSet = e.getChangeSet();
            String newValue = (String) changeSet[0].getNewValue();
            // A marker left when rows were cleared under this type tells the user that a refresh
            // is needed to see the stored rows again.
            String refresh = getPageCache().get("refresh" + newValue);
            if (StringUtils.isNotBlank(refresh)) {
                getView().showTipNotification(ResManager.loadKDString("请刷新。", "SharingPlanEdit_12", systemType));
            }

            // Skipped during resetPlanName, where the value only mirrors the selected card.
            if(!exchange) {
                int count = getModel().getEntryRowCount(ORGENTITY);
                int count1 = getModel().getEntryRowCount(RULEENTITY);
                // Example: a card with 2 orgs under "ybnsr" is switched to "xgmnsr".
                // "refreshybnsr" becomes "true" and both entries are cleared, so switching back to
                // "ybnsr" shows the refresh tip.
                if (count + count1 > 0) {
                    String oldValue = (String) changeSet[0].getOldValue();
                    getPageCache().put("refresh" + oldValue, "true");
                }
                // These entries are nested under the current plan row, so only that plan's shared
                // orgs and rules are removed.
                getModel().deleteEntryData("orgentity");
                getModel().deleteEntryData("ruleentity");
            }
            // The emptied or reloaded rule ids are pushed into every tab's list.
            List<Control> tabList = ((Tab) this.getControl(TABAP)).getItems();
            for (Control tab : tabList) {
                String key = tab.getKey();
                refreshRuleList(key.replace("tab", ""));
            }
            // The rollout, deduct and mdts tabs are shown for "ybnsr" and hidden for "xgmnsr";
            // other values leave visibility unchanged.
            if ("ybnsr".equals(newValue)) {
                getView().setVisible(Boolean.TRUE, "rollouttab", "deducttab", "mdtstab");
            } else if ("xgmnsr".equals(newValue)) {
                getView().setVisible(Boolean.FALSE, "rollouttab", "deducttab", "mdtstab");
            }
            CardEntry planentity = (CardEntry) this.getControl(PLANENTITY);
            int[] selectRows = planentity.getSelectRows();
            // The bounds check guards against a selection index left over after rows were removed.
            if(selectRows.length>0 && getModel().getEntryRowCount(PLANENTITY) > selectRows[0]) {
                getModel().setValue("taxpayertype", newValue,selectRows[0]);
            }

        }
    }


    /**
     * Reuses the current view instead of opening a new one. It merges the params into the show
     * parameter, switches it to edit with the given pk or to add-new when the pk is null, and the
     * refresh operation then rebuilds the page from it.
     */
    private void showBill(Object pkId, Map<String, Object> customParams) {
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        billShowParameter.getCustomParams().putAll(customParams);
        if (pkId != null) {
            billShowParameter.setPkId(pkId);
            // The model id is also set at once, before the refresh reloads the page.
            getModel().setValue("id", pkId);
            billShowParameter.setBillStatus(BillOperationStatus.EDIT);
            billShowParameter.setStatus(OperationStatus.EDIT);
        } else {
            billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
            billShowParameter.setStatus(OperationStatus.ADDNEW);
        }
        // This fires beforeDoOperation and afterDoOperation for Refresh, which manage the
        // "refresh" cache flag.
        getView().invokeOperation("refresh");
    }

    /**
     * Points the list control of one rule type at the ids stored in the current plan's rule rows,
     * limited to enabled rules, and reloads it. A type without a matching list control is ignored.
     */
    private void refreshRuleList(String type) {
        BillList list = (BillList) getControl(type + "list");
        if(list == null) {
            return;
        }
        // For the "wkpsr" list, the name column shows the display text of the rule's jzjt combo
        // value instead of the stored name.
        if("wkpsr".equals(type)) {
            list.addPackageDataListener(evt -> {
                AbstractColumnDesc columnDesc = (AbstractColumnDesc) evt.getSource();
                DynamicObject rowData= evt.getRowData();
                String key = columnDesc.getKey();
                if("name".equals(key)) {
                    DynamicObject rulename = rowData.getDynamicObject("rulename");
                    ComboProp property = (ComboProp) rulename.getDynamicObjectType().getProperty("jzjt");
                    String itemByName = property.getItemByName(rulename.getString("jzjt"));
                    evt.setFormatValue(itemByName);
                }
            });
        }
        ListFilterParameter filterParameter = new ListFilterParameter();
        List<Long> ids = new ArrayList<>();
        // The nested rule rows of the current plan are scanned, and only those whose type matches
        // contribute ids; with none matching, the id list is empty.
        DynamicObjectCollection entity = (DynamicObjectCollection) getModel().getEntryEntity(RULEENTITY);
        if(entity != null) {
            for(DynamicObject object : entity) {
                if(type.equals(object.getString("type"))) {
                    ids.add(object.getLong("ruleid"));
                }
            }
        }
        // enable = "1" keeps disabled rules out of the list even when a plan still references
        // them.
        QFilter idsFilter = new QFilter("id", "in", ids);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        filterParameter.setFilter(idsFilter.and(enableFilter));
        list.setFilterParameter(filterParameter);
        list.refreshData();
    }
    /**
     * Sets the same id filter as refreshRuleList but without the enable condition and without
     * reloading; beforeBindData uses it before the lists are bound. It has no null guard, so each
     * tab needs a list control.
     */
    private void setFilter(DynamicObjectCollection entity,String type ) {
        BillList list = (BillList) getControl(type + "list");
        ListFilterParameter filterParameter = new ListFilterParameter();
        List<Long> ids = new ArrayList<>();
        if(entity != null) {
            for(DynamicObject object : entity) {
                if(type.equals(object.getString("type"))) {
                    ids.add(object.getLong("ruleid"));
                }
            }
        }
        QFilter idsFilter = new QFilter("id", "in", ids);
        filterParameter.setFilter(idsFilter);
        list.setFilterParameter(filterParameter);

    }

    /**
     * Any of the four add-org controls opens the org picker, provided a plan card is selected. The
     * create label forwards to a click on the add-plan button.
     */
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();

        if ((source instanceof Vector && "vector_addorg".equals((((Vector) source).getKey())))
                || (source instanceof Label && "label_addorg".equals((((Label) source).getKey())))
                || (source instanceof Label && "label_moreorg".equals((((Label) source).getKey())))
                || (source instanceof Container && "flex_addorg".equals((((Container) source).getKey())))) {

            if (checkPlanNotSelected()) {
                return;
            }

            showOrgSelect();
        }  else if ((source instanceof Label && "labelcreate".equals((((Label) source).getKey())))) {
             Button button = (Button)this.getControl("button_addplan");
             button.click();
        }
    }

    /**
     * Returns true after showing an error when no plan card is selected; callers stop on true.
     */
    private boolean checkPlanNotSelected() {
        EntryGrid planentity = getControl(PLANENTITY);
        int[] selectedRows = planentity.getSelectRows();
        if (selectedRows == null || selectedRows.length == 0) {
            getView().showErrorNotification(ResManager.loadKDString("没有共享方案被选中，请先添加共享方案。", "SharingPlanEdit_0", systemType));
            return true;
        }
        return false;
    }

    /**
     * Opens a multi-select org list. It is pre-checked with the orgs already in the selected plan
     * and limited to subordinates of the header org that are main tax orgs matching the header
     * taxpayer type. The choice returns under "selectorg".
     */
    private void showOrgSelect() {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_org", true, 2);
        parameter.setCaption(ResManager.loadKDString("选择被共享组织", "SharingPlanEdit_1", systemType));

        // seq is 1-based, so seq 3 is row index 2; the first card that isCurrentSelect accepts
        // supplies the pre-checked orgs.
        Optional<DynamicObject> optional = getModel().getEntryEntity(PLANENTITY).stream().filter(s -> isCurrentSelect(s.getInt("seq") - 1)).findFirst();

        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

        if (optional.isPresent()) {
            DynamicObject planentity = optional.get();
            DynamicObjectCollection orgEntity = planentity.getDynamicObjectCollection(ORGENTITY);

            for (DynamicObject entity : orgEntity) {
                ListSelectedRow row = new ListSelectedRow();
                DynamicObject org = entity.getDynamicObject("orgid");
                row.setName(org.getString("name"));
                row.setNumber(org.getString("number"));
                row.setPrimaryKeyValue(org.get("id"));
                listSelectedRowCollection.add(row);
            }
        }
        parameter.setListSelectedRowCollection(listSelectedRowCollection);

        DynamicObject org = (DynamicObject) getModel().getValue(ORG);

        // Without a header org there is no root for the subordinate lookup, so the picker is not
        // opened.
        if (org == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先选中税务组织。", "SharingPlanEdit_2", systemType));
            return;
        }
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        List<Long> orgList = new ArrayList<>();
        orgList.add(org.getLong("id"));

        // The subordinate ids are computed under the local default org view, starting from the
        // header org.
        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(OrgUtils.getLocalDefaultViewId(), orgList, true);
        //过滤符合条件的组织（根据共享类型，主体表查询）
        subOrgIds = filterByCondition(subOrgIds);

        filters.add(new QFilter("id", "in", subOrgIds.toArray()));
        // The two "in" filters are combined, so an org must be both a matching subordinate and a
        // main tax org.
        filters.add(new QFilter("id", "in", TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData()));
        parameter.setCloseCallBack(new CloseCallBack(this, "selectorg"));
        getView().showForm(parameter);
    }

    /**
     * Keeps only orgs whose tax main record has a first category row that is enabled ("1") and
     * whose taxpayertype equals the header synsrlx; the result is the records' taxorg ids.
     */
    private List<Long> filterByCondition(List<Long> subOrgIds) {
        String synsrlx = (String) getModel().getValue("synsrlx");
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(subOrgIds);
        // Example: with synsrlx "ybnsr", an org whose first category row is enabled but has
        // "xgmnsr" is dropped, and so is an org with no category rows.
        subOrgIds = result.getData().stream().filter(d -> {
            DynamicObjectCollection categoryentryentity = d.getDynamicObjectCollection("categoryentryentity");
            if (EmptyCheckUtils.isEmpty(categoryentryentity)) {
                return false;
            }
            //获取纳税人类型
            DynamicObject object = categoryentryentity.get(0);
            return Objects.equals(object.getString("enable"), "1") && Objects.equals(object.getString("taxpayertype"), synsrlx);
        }).map(s -> s.getLong("taxorg.id")).collect(Collectors.toList());
        return subOrgIds;
    }

    /**
     * When the selection moves to a card, the header is loaded from it and the current tab is
     * reselected. That raises tabSelected, which refreshes the list with the new plan's rules.
     */
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        List<Integer> newRows = evt.getNewRows();

        if (newRows != null && newRows.size() > 0) {
            Integer startRowIndex = newRows.get(0);
            resetPlanName(startRowIndex);

            // The label update below runs even when the new selection is empty.
            Tab tab = (Tab) getControl(TABAP);
            tab.selectTab(tab.getCurrentTab());
        }
        updateAddLableName();
    }

    /**
     * Copies the plan row at the index into planname, synsrlx and autoshar, or blanks them when no
     * row exists there. -1 is treated as 0, which afterDeleteRow relies on after deleting the
     * first card.
     */
    private void resetPlanName(Integer startRowIndex) {
        if(-1 == startRowIndex) {
            startRowIndex = 0;
        }

        // Raised before the setValue calls so the synsrlx branch of propertyChanged keeps the
        // card's org and rule rows.
        exchange = Boolean.TRUE;
        DynamicObject[] planentities = (DynamicObject[]) getModel().getEntryEntity(PLANENTITY, startRowIndex, startRowIndex + 1);
        if(planentities != null && planentities.length > 0) {
            getModel().setValue("planname", planentities[0].getString("name"));
            String synsrlx = planentities[0].getString("taxpayertype");
            // A card without a stored taxpayer type shows as "ybnsr".
            getModel().setValue("synsrlx", StringUtil.isEmpty(synsrlx) ? "ybnsr" : synsrlx);
            // autoshar is copied only when the card type defines entryautoshar; otherwise the
            // header keeps its previous value.
            if(planentities[0].getDynamicObjectType().getProperties().containsKey("entryautoshar")){
                getModel().setValue("autoshar", planentities[0].getBoolean("entryautoshar"));
            }
        }
        else {
            // The empty branch leaves synsrlx unchanged.
            getModel().setValue("planname", "");
            getModel().setValue("autoshar", Boolean.FALSE);
        }
        exchange = Boolean.FALSE;
    }

    /**
     * A newly added plan card becomes the selected one, and the explicit selection event loads it
     * into the header.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        if (e.getEntryProp().getName().equals(PLANENTITY)) {
            CardEntry planentity = (CardEntry) this.getControl("planentity");
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            // Without row data there is nothing to select.
            if(rowDataEntities == null || rowDataEntities.length <= 0) {
                return;
            }
            int rowIndex = rowDataEntities[0].getRowIndex();
            planentity.selectCard(rowIndex);
            planentity.selectRowsChanged(Collections.singletonList(rowIndex), null);
        }
    }

    /**
     * After a plan card is deleted, the header shows the card before it. For example, deleting row
     * 3 loads row 2, and deleting row 0 gives -1, which resetPlanName maps to row 0.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (e.getEntryProp().getName().equals(PLANENTITY)) {
            // Only the first deleted index is used. Five rule types are then refreshed by name
            // rather than through the tab list.
            resetPlanName(e.getRowIndexs()[0] - 1);
            refreshRuleList("income");
            refreshRuleList("rollout");
            refreshRuleList("deduct");
            refreshRuleList("diff");
            refreshRuleList("deduction");
            updateAddLableName();
        }
    }

    /**
     * Reloads only the newly selected tab's rule list, and only while a plan card is selected.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        EntryGrid planentity = getControl(PLANENTITY);
        int[] rows = planentity.getSelectRows();

        if(rows == null || rows.length == 0) {
            return;
        }
        refreshRuleList(tabKey.replace("tab", ""));
    }

    /**
     * Applies dialog results. "selectorg" replaces the selected plan's shared orgs with the picked
     * ones, and "tcvat_select_rule" replaces its rule rows with the returned type-to-ids map, then
     * refreshes every tab.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if ("selectorg".equals(evt.getActionId())) {
            ListSelectedRowCollection orgs = (ListSelectedRowCollection) evt.getReturnData();

            if (orgs != null) {
                EntryGrid planentity = this.getControl(PLANENTITY);
                int[] selectRows = planentity.getSelectRows();
                // The first selected card becomes the entry's current row so that the nested org
                // entry below refers to it.
                int planIndex = selectRows[0];
                getModel().setEntryCurrentRowIndex(PLANENTITY, planIndex);

                // Existing org rows are replaced rather than merged, since the picker was
                // pre-checked with them.
                getModel().deleteEntryData(ORGENTITY);

                // Each picked org becomes one row, set by primary key under the plan row
                // planIndex.
                for (ListSelectedRow selectedRow : orgs) {
                    int index = getModel().createNewEntryRow(ORGENTITY);
                    getModel().setValue("orgid", selectedRow.getPrimaryKeyValue(), index, planIndex);
                }
            }
        } else if ("tcvat_select_rule".equals(evt.getActionId())) {
            // A null result means the dialog closed without a choice, and the rule rows stay as
            // they were.
            Map<String, Object[]> idmap = (Map<String, Object[]>) evt.getReturnData();
            if (idmap != null) {
                EntryGrid planentity = this.getControl(PLANENTITY);
                int[] rows = planentity.getSelectRows();
                if(rows == null || rows.length <= 0) {
                    return;
                }
                int planindex = rows[0];

                // All rule rows of the selected plan are removed before the returned ids are
                // written.
                getModel().deleteEntryData(RULEENTITY);

                for (Map.Entry<String, Object[]> entry : idmap.entrySet()) {
                    String type = entry.getKey();
                    Object[] value = entry.getValue();
                    // One rule row per id. For example, {"income":[1,2],"diff":[5]} yields three
                    // rows: two of type income and one of type diff.
                    for (Object id : value) {
                        int ruleindex = getModel().createNewEntryRow(RULEENTITY);
                        getModel().setValue("type", type, ruleindex, planindex);
                        getModel().setValue("ruleid", id, ruleindex, planindex);
                    }
                }
                // All tabs are refreshed because the returned map can change several types at
                // once.
                List<Control> tabList = ((Tab) this.getControl(TABAP)).getItems();
                for (Control tab : tabList) {
                    String key = tab.getKey();
                    refreshRuleList(key.replace("tab", ""));
                }
            }
         }
    }

    /**
     * Save is checked plan by plan. Refresh marks the page as reloading and clears the per-type
     * markers. Deleting an org row is cancelled and replaced by a confirmation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //保存前校验方案配置
        if(args.getSource() instanceof Save){
            //判断税务组织对应的增值税纳税主体是否审核过
            DynamicObject org = (DynamicObject) getModel().getValue(ORG);
            // This check cancels but does not return, so the checks below still run and may add
            // their own message.
            if(org != null && !(Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData()) {
                getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。","SharingPlanEdit_13",systemType));
                args.setCancel(true);
            }

            // A bill with no plan cards is rejected before the per-plan loop.
            int planCount = getModel().getEntryRowCount(PLANENTITY);
            if (planCount == 0) {
                getView().showErrorNotification(ResManager.loadKDString("当前数据为空。","SharingPlanEdit_3",systemType));
                args.setCancel(true);
                return;
            }

            DynamicObjectCollection planentity = (DynamicObjectCollection) getModel().getEntryEntity(PLANENTITY);
            Set<String> planMap = new HashSet<>(planentity.size());
            int currentRowIndex = getModel().getEntryCurrentRowIndex(PLANENTITY);
            // Every exit from this loop restores the current row index captured above, so the
            // user's selection is kept.
            for (int row = 0; row < planentity.size(); row++) {
                // Making each plan current lets the nested org and rule entries below be read for
                // that plan.
                getModel().setEntryCurrentRowIndex(PLANENTITY, row);
                int orgCount = getModel().getEntryRowCount(ORGENTITY);
                String planName = planentity.get(row).getString("name");
                // The header taxpayer type belongs to the selected card only, so it is copied into
                // that card before validation.
                if(isCurrentSelect(row)){
                    planentity.get(row).set("taxpayertype", getModel().getValue(SYNSRLX));
                }

                // Example: plan names "A", "B", "A" fail on the third row with the duplicated name
                // in the message.
                if (planMap.contains(planName)) {
                    String errMsg = String.format(ResManager.loadKDString("方案名称（%s）重复，请设置不同的方案名称。", "SharingPlanEdit_4", systemType),
                        planName);
                    getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    getModel().setEntryCurrentRowIndex(PLANENTITY, currentRowIndex);
                    return;
                }
                planMap.add(planName);

                // Each plan needs at least one shared org and at least one rule row.
                if (orgCount == 0) {
                    String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，被共享组织为空，请至少选择一个被共享组织。", "SharingPlanEdit_5",systemType),planName);
                    getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    getModel().setEntryCurrentRowIndex(PLANENTITY, currentRowIndex);
                    return;
                }

                DynamicObjectCollection ruleentity = (DynamicObjectCollection) getModel().getEntryEntity(RULEENTITY);
                if(ruleentity.size() == 0) {
                    String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，共享规则为空，请至少选择一条共享规则。", "SharingPlanEdit_6",systemType),planName);
                    getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    getModel().setEntryCurrentRowIndex(PLANENTITY, currentRowIndex);
                    return;
                }

                DynamicObjectCollection orgentity = (DynamicObjectCollection) getModel().getEntryEntity(ORGENTITY);

                //只对当前选择的方案进行校验
                String selectType = (String) getModel().getValue(SYNSRLX);

                // The plan's shared org ids are sent in one lookup of their tax main records.
                List<Long> orgIds = orgentity.stream().map(entity -> entity.getDynamicObject("orgid").getLong("id")).collect(Collectors.toList());
                TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(orgIds);

                // Records without category rows are ignored, and at most four mismatching orgs are
                // collected for the message.
                List<DynamicObject> unMatchObject = result.getData().stream()
                        .filter(d -> EmptyCheckUtils.isNotEmpty(d.getDynamicObjectCollection("categoryentryentity")))
                        .filter(d -> !selectType.equals(d.getDynamicObjectCollection("categoryentryentity").get(0).getString("taxpayertype"))).limit(4).collect(Collectors.toList());
                // Mismatches are reported only for the selected plan; other plans pass this check.
                if(unMatchObject.size() > 0 && isCurrentSelect(row)){
                    String orgName = unMatchObject.stream().map(u -> TaxOrgUtil.getTaxpayer(u.getDynamicObject("taxorg")))
                            .collect(Collectors.joining("、"));
                    // Example: six mismatching orgs give four names followed by "..."; exactly
                    // four mismatches also reach this count.
                    if(4 == unMatchObject.size()) {
                        orgName += "...";
                    }
                    String errMsg = String.format(ResManager.loadKDString("“%s”与共享方案中的纳税人类型不一致, 请修改共享范围。", "SharingPlanEdit_7",systemType),orgName);
                    getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    getModel().setEntryCurrentRowIndex(PLANENTITY, currentRowIndex);
                    return;
                }
            }
            getModel().setEntryCurrentRowIndex(PLANENTITY, currentRowIndex);
        } else if(args.getSource() instanceof Refresh){
            // While "refresh" is "true", the planname and autoshar changes made by the reload are
            // not written back to the card; afterDoOperation resets the flag.
            getPageCache().put("refresh", "true");
            getPageCache().remove("refreshybnsr");
            getPageCache().remove("refreshxgmnsr");
        } else if(args.getSource() instanceof DeleteEntry) {
            // A delete-entry operation is intercepted here only for its "deleteorg" key.
            DeleteEntry deleteEntry = (DeleteEntry)args.getSource();

            if("deleteorg".equals(deleteEntry.getOperateKey()))
            {
                // The framework delete is cancelled; rows are removed in confirmConfirm only after
                // the user agrees, in confirmCallBack.
                args.setCancel(true);
                EntryGrid entrye=(EntryGrid)this.getControl("orgentity");
                entrye.getSelectRows();

                // The first selected org row supplies the name shown in the prompt, together with
                // the header plan name.
                String orgName = getModel().getEntryRowEntity(ORGENTITY, entrye.getSelectRows()[0]).getString("orgid.name");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgDeleteConform", this);
                Map<Integer, String> btnNameMaps =  new HashMap();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(),ResManager.loadKDString("取消", "SharingPlanEdit_8", systemType));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("确定", "SharingPlanEdit_9", systemType));
                String msg = String.format(ResManager.loadKDString("是否将“%1$s”从“%2$s”方案的共享范围中剔除？", "SharingPlanEdit_10", systemType), orgName, getModel().getValue("planname"));
                this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            }

        }
    }

    /**
     * True when every selected card index equals row; with no selected cards, allMatch returns
     * true for any row.
     */
    private boolean isCurrentSelect(int row){
        EntryGrid planentity = this.getControl(PLANENTITY);
        int[] rows = planentity.getSelectRows();
        return Arrays.stream(rows).allMatch(s -> s == row);
    }


    /**
     * Opens the rule picker for "editrule", persists the bill after a plan card is deleted,
     * defaults the taxpayer type of a new plan, resets the refresh flag and logs saves. The
     * empty-state panels are re-evaluated after every operation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // The rule picker gets the org, the current rule rows, the current tab and the taxpayer
        // type; closedCallBack handles its "tcvat_select_rule" result.
        if(args.getOperateKey().equals("editrule")) {
            if (checkPlanNotSelected()) {
                return;
            }

            Map<String, Object> custom = new HashMap<>();
            custom.put("org", getModel().getValue("org"));
            custom.put("ruleentity", getModel().getEntryEntity(RULEENTITY));
            Tab tabap = (Tab)this.getControl(TABAP);
            custom.put(CURRENT_TAB, tabap.getCurrentTab());
            // hideRollType is true for "xgmnsr", matching the tabs hidden for that type.
            custom.put("hideRollType", getModel().getValue(SYNSRLX).equals("xgmnsr"));
            custom.put("taxpayertype", getModel().getValue(SYNSRLX));
            PageShowCommon.showForm(ShowType.Modal, "tcvat_select_rule", this .getView(), custom, this);
        } else if(args.getSource() instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry)args.getSource();

            // Deleting a plan card is saved to storage at once, and the per-type refresh markers
            // are cleared.
            if("deleteplan".equals(deleteEntry.getOperateKey()))
            {
                DynamicObject dynamicObject = getModel().getDataEntity(true);
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                getPageCache().remove("refreshybnsr");
                getPageCache().remove("refreshxgmnsr");

                // A log dialog entry is written only when the enum has an entry for the operation
                // key and a header org is set; its description is formatted with the org name.
                Map<String, String> operateMap = SharingPlanOperateEnum.getOperateMap(args.getOperateKey());
                if (!operateMap.isEmpty() && getModel().getValue(ORG) != null) {
                    OperatorDialogUtils.operateDialog("zzs", getView().getFormShowParameter().getFormId(), operateMap.get("name"), String.format(operateMap.get("description"), ((DynamicObject)getModel().getValue("org")).getString("name")));
                }
            }
        } else if ("newplan".equals(args.getOperateKey())) {
            // A new plan starts as "ybnsr". Because exchange is false here, propertyChanged also
            // clears that card's org and rule rows.
            getModel().setValue(SYNSRLX, "ybnsr");
        } else if(args.getOperateKey().equals("refresh"))  {
            // Ends the reload window opened in beforeDoOperation, so user edits to planname and
            // autoshar are written to the card again.
            if ("true".equals(getPageCache().get("refresh"))) {
                getPageCache().put("refresh", "false");
            }
        } else if(args.getOperateKey().equals("save")) {
            // After a save the stored rows match the page, so the per-type markers are cleared
            // before the save is logged.
            getPageCache().remove("refreshybnsr");
            getPageCache().remove("refreshxgmnsr");
            Map<String, String> operateMap = SharingPlanOperateEnum.getOperateMap(args.getOperateKey());
            if (!operateMap.isEmpty() && getModel().getValue(ORG) != null) {
                OperatorDialogUtils.operateDialog("zzs", getView().getFormShowParameter().getFormId(), operateMap.get("name"), String.format(operateMap.get("description"), ((DynamicObject)getModel().getValue(ORG)).getString("name")));
            }
        }
        // Runs after every operation, so the empty-state panels follow the current number of plan
        // cards.
        setVisible();
    }

    /**
     * The framework's own unsaved-data prompt is turned off; the close button is checked in
     * beforeItemClick instead.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        e.setCheckDataChange(false);
    }

    /**
     * On the close button, cancels the click and asks for confirmation when checkChangeData
     * reports any change, passing the change details as the dialog's detail text.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (StringUtil.equalsIgnoreCase(evt.getItemKey(), ITEM_CLOSE)) {
            String resultMsg = checkChangeData();
            if(StringUtil.isNotBlank(resultMsg)){
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ITEM_CLOSE, this);
                Map<Integer, String> btnNameMaps =  new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "SharingPlanEdit_14", systemType));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SharingPlanEdit_15", systemType));
                MessageBoxOptions options = MessageBoxOptions.YesNo;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "SharingPlanEdit_16", systemType);
                // The answer arrives in confirmCallBack under the bar_close id; only Yes closes
                // the view.
                this.getView().showConfirm(msg, resultMsg, options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
            }
        }
    }

    /**
     * 共享方案变更校验，返回变更提示信息
     */
    private String checkChangeData() {
        // An empty plan entry can be closed without a prompt, and an unsaved bill yields a single
        // "not saved" message. Otherwise each card is compared with the stored one.
        DynamicObjectCollection planCollection = getModel().getEntryEntity(PLANENTITY);
        if (planCollection.isEmpty()){
            //当明细行无数据时，可以正常关闭页面
            return "";
        }
        // The entity name is used to load the stored bill for comparison.
        String entity = getModel().getDataEntityType().getName();
        StringBuilder msg = new StringBuilder();
        //当数据实体ID是空时，说明是新建页面，此处需要判断是否点击过保存按钮
        Long planId = (Long) getModel().getValue("id");
        // A missing id or 0 means the bill was never saved.
        if(planId == null || planId == 0L){
            String name = ResManager.loadKDString("新增共享方案均未保存！", "SharingPlanEdit_17", systemType);
            msg.append(name);
            return msg.toString();
        }
        //查询数据库原始数据转换Map
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, entity);
        // Stored plan rows are keyed by row id, so page cards are matched by id, not by position.
        Map<String, DynamicObject> oldPlanMap = plan.getDynamicObjectCollection(PLANENTITY).stream()
                .collect(Collectors.toMap(a -> a.getString("id"), b -> b));

        //逐行校验
        for (DynamicObject newPlan: planCollection){
            StringBuilder words = new StringBuilder();
            String newName = newPlan.getString("name");
            String id = newPlan.getString("id");
            //如果是新增的方案，直接返回页面未保存即可
            if(!oldPlanMap.containsKey(id)){
                // A card whose id is not among the stored rows is reported as a new, unsaved plan
                // and is not compared field by field.
                String name = String.format(ResManager.loadKDString("共享方案（%s）为新增方案还未保存！", "SharingPlanEdit_18", systemType), newName);
                if (StringUtil.isBlank(msg)) {
                    msg.append(name);
                } else {
                    msg.append(SEPARATOR).append(name);
                }
                continue;
            }
            //处理原始数据（换成id集合，排除单据体新增顺序对比较的影响）
            DynamicObject oldPlan = oldPlanMap.get(id);
            // Stored rule ids and org ids are read into lists; stored org rows are read through
            // "orgid_id", while page rows go through the orgid object.
            List<String> ruleEntityList = oldPlan.getDynamicObjectCollection("ruleentity")
                    .stream().map(o->o.getString("ruleid")).collect(Collectors.toList());
            List<String> orgEntityList = oldPlan.getDynamicObjectCollection(ORGENTITY)
                    .stream().map(o->o.getString("orgid_id")).collect(Collectors.toList());
            String oldName = oldPlan.getString("name");
            String oldTaxPayerType = oldPlan.getString("taxpayertype");

            //处理新数据
            List<String> ruleList = new ArrayList<>();
            List<String> orgList = new ArrayList<>();
            DynamicObjectCollection ruleCol = newPlan.getDynamicObjectCollection("ruleentity");
            //字段：共享规则卡片
            ruleCol.stream().forEach(ruleRow ->{
                ruleList.add(ruleRow.getString("ruleid"));
            });
            DynamicObjectCollection orgCol = newPlan.getDynamicObjectCollection(ORGENTITY);
            orgCol.stream().forEach(orgRow ->{
                orgList.add(orgRow.getDynamicObject("orgid").getString("id"));
            });
            String newTaxPayerType =newPlan.getString("taxpayertype");
            //校验页面值是否更改
            if (!newName.equals(oldName)){
                String name = ResManager.loadKDString("方案名称", "SharingPlanEdit_19", systemType);
                words.append(name).append(",");
            }
            // The stored taxpayer type and auto-share flag are compared as strings, and auto-share
            // is compared only when both rows define it.
            if (!newTaxPayerType.equals(oldTaxPayerType)){
                String name = ResManager.loadKDString("适用纳税人类型", "SharingPlanEdit_20", systemType);
                words.append(name).append(",");
            }
            //此处自动共享行适配
            if (oldPlan.containsProperty("entryautoshar") && newPlan.containsProperty("entryautoshar")) {
                String newAutoshar = newPlan.getString("entryautoshar");
                String oldAutoshar = oldPlan.getString("entryautoshar");
                if (!newAutoshar.equals(oldAutoshar)) {
                    String name = ResManager.loadKDString("自动共享", "SharingPlanEdit_21", systemType);
                    words.append(name).append(",");
                }
            }
            // isEqualCollection compares element counts and ignores order. For example, [1,2] and
            // [2,1] are equal, while [1,1] and [1] differ.
            if (!CollectionUtils.isEqualCollection(ruleList, ruleEntityList)){
                String name = ResManager.loadKDString("共享规则卡片", "SharingPlanEdit_22", systemType);
                words.append(name).append(",");
            }
            if (!CollectionUtils.isEqualCollection(orgList, orgEntityList)){
                String name = ResManager.loadKDString("被共享范围", "SharingPlanEdit_23", systemType);
                words.append(name).append(",");
            }

            String name = String.format(ResManager.loadKDString("共享方案（%s）变更字段：", "SharingPlanEdit_24",
                    systemType),newName);
            // Changed field labels are comma-joined with the last comma removed. A card with no
            // changed field adds nothing, and each plan's line is separated by SEPARATOR.
            if(StringUtil.isNotBlank(words)){
                words.deleteCharAt(words.lastIndexOf(","));
                if (StringUtil.isBlank(msg)) {
                    msg.append(name).append(words);
                } else {
                    msg.append(SEPARATOR).append(name).append(words);
                }
            }


        }
        return msg.toString();
    }

    /**
     * Handles the two confirmations this form opens: removing org rows and closing with unsaved
     * changes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (org.apache.commons.lang.StringUtils.equals("orgDeleteConform", callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                EntryGrid entrye=(EntryGrid)this.getControl(ORGENTITY);
                // Every selected org row is deleted, not only the one named in the prompt, and
                // then the add-org labels are updated.
                getModel().deleteEntryRows(ORGENTITY,entrye.getSelectRows());
                updateAddLableName();
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                return;
            }
        }
        else if (StringUtil.equalsIgnoreCase(callBackId, ITEM_CLOSE)){
            //只要点击按钮之后返回值是Yes即可
            if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
                // Closing here bypasses the change check, because beforeClosed turned off the
                // framework's data-change prompt.
                this.getView().close();
            }
        }
    }

    }
