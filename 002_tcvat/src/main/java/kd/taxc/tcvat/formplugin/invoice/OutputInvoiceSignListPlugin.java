/*
 * Lets users tag selected output VAT invoices with a prepayment project, or clear that tag, from a
 * list view. The filter hooks limit the invoice-status choices and the default query to the values
 * "0" and "3", and rebuild the main org filter as an "in" condition. Tagging runs in three steps.
 * beforeDoOperation checks that rows are selected and that they share one org. afterDoOperation
 * rechecks org and existing tags, then opens a project list. closedCallBack writes the chosen
 * project id into each selected invoice. Cancelling resets project to 0 and reports per-row
 * counts.
 */
package kd.taxc.tcvat.formplugin.invoice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tcvat.business.service.prepay.PrepayProjectService;

/**
 * @Description 销项-发票核算标识-发票列表插件
 */

public class OutputInvoiceSignListPlugin extends AbstractListPlugin {

    public static final String PROJECT_SIGN_BTN = "projectsignbtn";
    public static final String PROJECT_SIGN_CANCEL_BTN = "cancelsignbtn";
    /**
     * Entity read only by the org check in beforeDoOperation; the tag reads and writes use
     * SIM_VATINVOICE_OUTPUT_SIG instead.
     */
    public static final String OUTPUT_SIGN_ENTITY = "tcvat_output_sign";
    public static final String TCVAT_PREPAY_PROJECT_INFO = "tcvat_prepay_project_info";
    public static final String SIM_VATINVOICE_OUTPUT_SIG = "sim_vatinvoice_output_sig";
    public static final String ORG = "org";
    public static final String ID = "id";
    public static final int FIRST_INDEX = 0;
    public static final String PROJECT_FIELDS = "id,project";
    public static final String PROJECT = "project";
    public static final int NOT_ROWS = 0;
    public static final int ONE_ORG = 1;
    public static final int ONE_SELECTION = 1;
    /**
     * A project value equal to this counts as untagged in afterDoOperation; cancelling writes the
     * int 0 into the same field.
     */
    public static final Long ZERO = 0L;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Common filter columns are the quick filters above the list; the loop below narrows their
        // status combo.
        super.filterContainerInit(args);
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            String fieldName = filterColumn.getFieldName();
            // 筛选器发票状态字段过滤 正常、红冲
            if ("invoicestatus".equals(fieldName)) {
                CommonFilterColumn column = (CommonFilterColumn) filterColumn;
                // Rebuilds the combo list, keeping only items whose value is "0" or "3"; every
                // other status item is dropped from the dropdown.
                column.setComboItems((List<ComboItem>) column.getComboItems().stream()
                        .filter(c -> Arrays.asList("0", "3").contains(c.getValue()))
                        .collect(Collectors.toList()));
            }
        }
        // Scheme filter columns get the same narrowing, so saved filter schemes offer only the
        // same two statuses.
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        for (FilterColumn filterColumn : schemeFilterColumns) {
            String fieldName = filterColumn.getFieldName();
            // 筛选器发票状态字段过滤 正常、红冲
            if ("invoicestatus".equals(fieldName)) {
                SchemeFilterColumn column = (SchemeFilterColumn) filterColumn;
                column.setComboItems((List<ComboItem>) column.getComboItems().stream()
                        .filter(c -> Arrays.asList("0", "3").contains(c.getValue()))
                        .collect(Collectors.toList()));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbar keys are registered here, but beforeItemClick is empty; the real handling
        // runs in the operation hooks keyed by the same strings.
        this.addItemClickListeners(PROJECT_SIGN_BTN,PROJECT_SIGN_CANCEL_BTN);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        //主界面过滤
        // 列表上方过滤组织
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        // Without a main org filter nothing is rewritten, and only the status filter below is
        // added.
        if (mainOrgQFilter != null) {
            List<Long> orgList = null;
            Object value = mainOrgQFilter.getValue();
            // The filter value may arrive as a List or as an array; both become a List<Long> so
            // the rebuilt filter can use QCP.in on the same property.
            if ( value instanceof List) {
                orgList = (List<Long>)mainOrgQFilter.getValue();
            } else if (value.getClass().isArray()){
                orgList = Lists.newArrayList((Long[])value);
            }
            // If the value is neither a List nor an array, orgList stays null and the original
            // main org filter is kept unchanged.
            if (orgList != null) {
                e.setMainOrgQFilter(new QFilter(mainOrgQFilter.getProperty(), QCP.in, orgList));
            }
        }
        // 默认发票状态过滤 正常、红冲
        e.getQFilters().add(new QFilter("invoicestatus",QCP.in, Arrays.asList("0", "3")));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Caches the string form of the metadata check for the invoice view form;
        // billListHyperLinkClick reads it back on each click.
        getPageCache().put("hasImcMd", MetadataUtil.metaIsExist("sim_invoice_show").toString());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args){
        // Default hyperlink handling is cancelled for every field, so clicking any link other than
        // invoiceno does nothing.
        args.setCancel(true);
        if("invoiceno".equals(args.getFieldName())) {
            // Only the exact string "false" blocks; if the cache entry is missing, the view form
            // is still opened.
            if ("false".equals(getPageCache().get("hasImcMd"))) {
                getView().showErrorNotification(ResManager.loadKDString("发票查看失败，请更新发票云元数据。", "OutputInvoiceSignListPlugin_10", "taxc-tcvat", new Object[0]));
                return;
            }
            // The clicked row's primary key is passed to sim_invoice_show as the custom parameter
            // "id", and the form opens in a new main tab.
            Object pkid = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("sim_invoice_show");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
            map.put(ID, pkid);
            formShowParameter.setCustomParams(map);
            getView().showForm(formShowParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        //归集至项目
        if (PROJECT_SIGN_BTN.equals(operate.getOperateKey())){
            // "billlistap" is the list control whose current selection drives every operation in
            // this plugin.
            BillList billList = (BillList) getControl("billlistap");
            ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
            // 未选择数据则提示
            if (listSelectedRows.size() == NOT_ROWS) {
                getView().showErrorNotification(ResManager.loadKDString("请选择需要操作的数据","OutputInvoiceSignListPlugin_0","taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 只选择了一条数据
            else if (listSelectedRows.size() == ONE_SELECTION) {
                List<Long> orgList = new ArrayList<>();
                Object id = listSelectedRows.get(FIRST_INDEX).getPrimaryKeyValue();
                // The primary key goes through String.valueOf before parsing, so both numeric and
                // string keys become a Long.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne(OUTPUT_SIGN_ENTITY, ORG, new QFilter[]{new QFilter(ID, QCP.equals,Long.valueOf(String.valueOf(id)))});
                orgList.add(null != dynamicObject ? dynamicObject.getLong(ORG) : Long.valueOf("0"));
            }
            // 选择多条数据
            else {
                // 先获取选中行的主键id
                ArrayList<Long> ids = new ArrayList<>();
                // The same String-to-Long conversion is applied to every selected key before the
                // batch org lookup.
                listSelectedRows.forEach(row -> ids.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue()))));
                // 查询这些数据对应的组织
                DynamicObjectCollection collection = QueryServiceHelper.query(OUTPUT_SIGN_ENTITY, ORG, new QFilter[]{new QFilter(ID, QCP.in, ids)});
                // Collects the distinct orgs of the selected rows. For example, three rows in orgs
                // 10, 10 and 20 give [10, 20], size 2, and the operation is cancelled. Selected
                // ids with no record in this entity add nothing.
                List<Long> orgList = collection.stream().map(obj -> (Long) obj.getLong(ORG)).distinct().collect(Collectors.toList());
                // 组织如果大于一个 则跨组织
                if (orgList.size() > ONE_ORG) {
                    getView().showErrorNotification(ResManager.loadKDString("请勿跨组织选择数据","OutputInvoiceSignListPlugin_1","taxc-tcvat", new Object[0]));
                    args.setCancel(true);
                    return;
                }

            }
        }
        //取消标识
        else if (PROJECT_SIGN_CANCEL_BTN.equals(operate.getOperateKey())){
            // Cancelling the tag is only blocked on an empty selection; no org check is done for
            // it.
            BillList billList = (BillList) getControl("billlistap");
            ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
            // 未选择数据则提示
            if (listSelectedRows.size() == NOT_ROWS) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择需要取消标识的数据行","OutputInvoiceSignListPlugin_3","taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        super.afterDoOperation(afterDoOperationEventArgs);
        //获取选择的条目
        if (PROJECT_SIGN_BTN.equals(operate.getOperateKey())) {
            BillList billList = (BillList) getControl("billlistap");
            ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
            // Reads org and current project for the same selection, from the invoice tag entity
            // this time.
            DynamicObjectCollection projects = QueryServiceHelper.query(SIM_VATINVOICE_OUTPUT_SIG, "orgid,project", new QFilter[]{new QFilter("id", "in", listSelectedRows.getPrimaryKeyValues())});
            // 处理不同组织的预缴项目销项发票
            long distinctCount = projects.stream().map(e -> e.getLong("orgid")).distinct().count();
            // The operation has already run here, so a mixed-org selection cannot be cancelled;
            // returning just skips opening the project list.
            if (distinctCount > 1L) {
                getView().showErrorNotification(ResManager.loadKDString("请选择核算组织相同的预缴项目销项发票","OutputInvoiceSignListPlugin_9","taxc-tcvat", new Object[0]));
                return;
            }
            // Any selected invoice whose project differs from 0 blocks the whole batch, so
            // already-tagged invoices cannot be retagged without cancelling first.
            List<DynamicObject> project = projects.stream().filter(e -> !ZERO.equals(e.getLong(PROJECT))).collect(Collectors.toList());
            if (!project.isEmpty()){
                getView().showErrorNotification(ResManager.loadKDString("已有发票已归集至项目，请勿重复归集","OutputInvoiceSignListPlugin_7","taxc-tcvat", new Object[0]));
                return;
            }
            ListShowParameter parameter = PrepayProjectService.openProjectList(listSelectedRows.getPrimaryKeyValues());
            // The action id PROJECT_SIGN_BTN lets closedCallBack recognise the project chosen in
            // this dialog.
            parameter.setCloseCallBack(new CloseCallBack(this, PROJECT_SIGN_BTN));
            this.getView().showForm(parameter);
        }
        //处理取消标识
        if (PROJECT_SIGN_CANCEL_BTN.equals(operate.getOperateKey())) {
            BillList billList = (BillList) getControl("billlistap");
            ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
            // These counters feed the result message: notEmptyRows counts cleared tags, emptyRows
            // counts rows that had no project value.
            int emptyRows = NOT_ROWS;
            int notEmptyRows = NOT_ROWS;
            int successRows = NOT_ROWS;
            int failRows = NOT_ROWS;
            //获取选中行的主键id
            ArrayList<Long> ids = new ArrayList<>();
            ArrayList<DynamicObject> cacelIds = new ArrayList<>();
            listSelectedRows.forEach(row -> ids.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue()))));
            // Only id and project are loaded, so the update below writes back just the project
            // field.
            DynamicObject[] collection = BusinessDataServiceHelper.load(SIM_VATINVOICE_OUTPUT_SIG, PROJECT_FIELDS, new QFilter[]{new QFilter(ID, QCP.in, ids)});
            for (int i = 0; i < collection.length; i++) {
                DynamicObject dynamicObject = collection[i];
                // A row whose project value is non-null gets project set to 0 and is queued for
                // update; a null value only increments emptyRows.
                if (dynamicObject.get(PROJECT) != null) {
                    dynamicObject.set(PROJECT, 0);
                    cacelIds.add(dynamicObject);
                    notEmptyRows++;
                } else {
                    emptyRows++;
                }
            }
            // The update runs even when no row was queued, in which case it receives an empty
            // array.
            SaveServiceHelper.update(cacelIds.toArray(new DynamicObject[cacelIds.size()]));
            // Full success is reported only when no loaded row had a null project. Selected ids
            // that load no record are counted in neither total.
            if (emptyRows == NOT_ROWS) {
                getView().showSuccessNotification(ResManager.loadKDString("取消成功","OutputInvoiceSignListPlugin_4","taxc-tcvat", new Object[0]));
                OperatorDialogUtils.operateDialog("zzs", SIM_VATINVOICE_OUTPUT_SIG, ResManager.loadKDString("取消归集","OutputInvoiceSignListPlugin_13","taxc-tcvat", new Object[0]), ResManager.loadKDString("预缴项目销项发票取消归集成功","OutputInvoiceSignListPlugin_11","taxc-tcvat",new Object[0]));
            } else {
                // Example: five rows loaded, three with a project and two with null, give the
                // message for 3 succeeded and 2 failed, and the same text is logged.
                successRows = notEmptyRows;
                failRows = emptyRows;
                String msg = String.format(ResManager.loadKDString("取消成功%1$d行,取消失败%2$d行", "OutputInvoiceSignListPlugin_5", "taxc-tcvat", new Object[0]), successRows, failRows);
                getView().showMessage(msg);
                OperatorDialogUtils.operateDialog("zzs", SIM_VATINVOICE_OUTPUT_SIG, ResManager.loadKDString("取消归集","OutputInvoiceSignListPlugin_13","taxc-tcvat", new Object[0]),msg);
            }
            // The list is refreshed before the selection is cleared, so the reset project values
            // show up at once.
            billList.refreshData();
            billList.clearSelection();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        //选择项目的项目
        String actionId = e.getActionId();
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
        // An empty or missing return value means the project list was closed without a choice, so
        // nothing is saved.
        if (CollectionUtils.isEmpty(returnData)) {
            return;
        }
        if (PROJECT_SIGN_BTN.equals(actionId)) {
            // Only the first returned row is used, so one project is applied to all selected
            // invoices.
            ListSelectedRow row = returnData.get(FIRST_INDEX);
            Long primaryKeyValue = (Long) row.getPrimaryKeyValue();
            BillList billList =(BillList) getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // The list's selection at callback time is loaded in full; it is taken to be the same
            // set that was checked in afterDoOperation.
            DynamicObject[] load = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(SIM_VATINVOICE_OUTPUT_SIG));
            // The project is read again to get its name for the log text; its id is the value
            // written into each invoice's project field.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(TCVAT_PREPAY_PROJECT_INFO, "id,name", new QFilter[]{new QFilter("id", QCP.equals,primaryKeyValue)});
            for (DynamicObject o : load) {
                o.set(PROJECT,dynamicObject.getLong("id"));
            }
            // All selected invoices are saved in one call after the project id is set on each.
            SaveServiceHelper.save(load);
            getView().showSuccessNotification(ResManager.loadKDString("操作成功","OutputInvoiceSignListPlugin_6","taxc-tcvat", new Object[0]));
            // The operation log records the project name inside the success message.
            OperatorDialogUtils.operateDialog("zzs", SIM_VATINVOICE_OUTPUT_SIG,ResManager.loadKDString("归集至项目","OutputInvoiceSignListPlugin_14","taxc-tcvat", new Object[0]), String.format(ResManager.loadKDString("预缴项目销项发票归集至项目【%1$s】成功","OutputInvoiceSignListPlugin_12","taxc-tcvat",new Object[0]), dynamicObject.getString("name")));
            billList.refresh();
            billList.clearSelection();
        }
    }





}
