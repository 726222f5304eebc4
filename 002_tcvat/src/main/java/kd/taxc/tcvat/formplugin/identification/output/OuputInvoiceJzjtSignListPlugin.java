/*
 * Drives a report list of output invoices that users filter by tax organization and then mark or
 * unmark, by hand or automatically. The filter panel only offers organizations drawn from the
 * user's permitted orgs through the service and the tax-main query. A search caches the chosen
 * organization under defaultTaxorg, and the automatic-marking dialog later receives it. Toolbar
 * operations are checked in beforeDoOperation and dispatched in afterDoOperation. Any dialog they
 * open is finished in closedCallBack, matched by the action id given to its CloseCallBack. Each
 * result either opens a form built by the service, whose closing refreshes the list, or shows a
 * success notice and refreshes at once.
 */
package kd.taxc.tcvat.formplugin.identification.output;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.adapter.ReportListAdapter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.identification.output.OuputInvoiceJzjtSignListService;
import kd.taxc.tcvat.common.enums.OutputJzjtSignFieldEnum;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 销项发票标识列表界面
 */
public class OuputInvoiceJzjtSignListPlugin extends AbstractReportFormPlugin {

    private static Log logger = LogFactory.getLog(OuputInvoiceJzjtSignListPlugin.class);

    /**
     * Form ids of the two modal dialogs for manual and automatic marking, and the entity queried
     * for enabled products before manual marking.
     */
    private static final String TCVAT_OUTPUT_SIGN_DIALOG = "tcvat_output_sign_dialog";
    private static final String TCVAT_OUTPUT_AUTOSIGN_DLG = "tcvat_output_autosign_dlg";
    private static final String TCVAT_JZJT_PRODUCT = "tcvat_jzjt_product";

    //按钮
    private static final String BTN_AUTOSIGN = "autosign";
    /**
     * These operation keys are also the action ids of the dialogs' close callbacks, so
     * closedCallBack can tell which dialog returned.
     */
    private static final String BTN_SIGN = "sign";
    private static final String BTN_UNDOSIGN = "undosign";

    /**
     * Built per plugin instance; it supplies permitted orgs, combo items and the result form
     * parameters for each marking action.
     */
    private OuputInvoiceJzjtSignListService ouputInvoiceJzjtSignListService = new OuputInvoiceJzjtSignListService();

    @Override
    public void registerListener(EventObject e) {
        // Toolbar item clicks reach itemClick, which handles selectall and cancelall.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void getComboItems(String fieldKey, List<ValueMapItem> items) {
        super.getComboItems(fieldKey, items);
    }

    /**
     * Limits the organization F7 in the filter panel to ids returned by the tax-main query for the
     * user's permitted orgs. If the query fails or returns no data, the list stays empty and the
     * "in" filter offers no organization.
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        //过滤组织
        if("bos_org".equals(args.getRefEntityId())){
            List<Long> list = new ArrayList<>();
            List<Long> permOrgs = ouputInvoiceJzjtSignListService.getAllPermOrgs();
            TaxResult<List<Long>> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsAndIsTaxpayerAndIsYbnsr(permOrgs);
            if (result.isSuccess() && !ObjectUtils.isEmpty(result.getData())) {
                list = result.getData();
            }
            args.getCustomQFilters().add(new QFilter("id", "in", list));
        }
    }

    /**
     * 左侧过滤面板初始化参数
     * @param contInitEvent
     * @param queryParam
     */
    public void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        //纳税组织下拉
        List<Long> permOrgs = ouputInvoiceJzjtSignListService.getAllPermOrgs();
        // Each returned org becomes an id/number/name map, and the service turns those maps into
        // combo items.
        List<DynamicObject> ybnsrOrgs = ouputInvoiceJzjtSignListService.getYbnsrOrgs(permOrgs);
        List<Map<String,String>> orgItems = new ArrayList<>();
        ybnsrOrgs.stream().forEach( v -> {
            Map<String,String> item = new HashMap<>(16);
            item.put("id", v.getString("id"));
            item.put("number", v.getString("number"));
            item.put("name", v.getString("name"));
            orgItems.add(item);
        });
        List<ComboItem> comboItems = OuputInvoiceJzjtSignListService.getComboItems(orgItems);
        List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
        // Only the first column named taxorg gets the items. Its default is the first item; with
        // no items, no default is set.
        for (int i = 0; i < commonFilterColumns.size(); i++) {
            CommonFilterColumn commFilter = (CommonFilterColumn)commonFilterColumns.get(i);
            String fieldName = commFilter.getFieldName();
            if ("taxorg".equals(fieldName)) {
                commFilter.setComboItems(comboItems);
                if(ObjectUtils.isNotEmpty(comboItems)){
                    commFilter.setDefaultValue(comboItems.get(0).getValue());
                }
                break;
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // 默认组织缓存
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        // The customfilter entry holds the common filter values, among them the tax organization.
        List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");

        // Cleared before each search so a search without a custom filter leaves no stale
        // organization for autoSign to pass on.
        this.getPageCache().remove("defaultTaxorg");

        // 纳税组织
        if (ObjectUtils.isNotEmpty(customFiterList)) {
            // Takes the entry whose FieldName is taxorg.id and caches its first Value as a string.
            Map<String, List<Object>> taxorgField = customFiterList.stream()
                    .filter(e -> "taxorg.id".equals(e.get("FieldName").get(0)))
                    .findFirst().get();
            this.getPageCache().put("defaultTaxorg", (String) taxorgField.get("Value").get(0));
        }

        StringBuilder sb = new StringBuilder();
        // Collects the description of each field whose filter value is the "is empty" marker, when
        // the field maps to a known enum value that does not allow empty filtering. For example,
        // two such fields give "[A][B]" followed by the message.
        for (QFilter qFilter : args.getFilterParameter().getQFilters()) {
            String field = qFilter.getProperty();
            OutputJzjtSignFieldEnum fieldEnum = OutputJzjtSignFieldEnum.getInstance(field);
            if (qFilter.getValue() instanceof QEmptyValue) {
                //过滤条件不支持为空查询，提示用户
                if (OutputJzjtSignFieldEnum.DEFAULT != fieldEnum && !fieldEnum.hasSchemeEmptyFilter()) {
                    String fieldmsg = "[" + fieldEnum.getName().getDescription() + "]";
                    sb.append(fieldmsg);
                }
            }
        }
        if (sb.length() > 0) {
            sb.append(ResManager.loadKDString("过滤条件不支持“为空”，请重新选择", "OuputInvoiceJzjtSignListPlugin_5", "taxc-tcvat", new Object[0]));
            getView().showErrorNotification(sb.toString());
            // Returning before super means the report is not queried while an unsupported empty
            // filter is present.
            return;
        }

        super.filterContainerSearchClick(args);
    }

    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        //全选
        if (StringUtils.equals(itemKey, "selectall")) {
            ReportList reportlist = (ReportList) this.getControl("reportlistap");
            int size = reportlist.getReportModel().getRowCount();
            if (size <= 0) {
                return;
            }
            // Row indexes passed here run from 1 to the row count, so 3 rows select {1, 2, 3}.
            reportlist.selectRows(IntStream.rangeClosed(1, size).toArray(), 1);
        //取消全选
        } else if (StringUtils.equals(itemKey, "cancelall")) {
            ReportList reportlist = (ReportList) this.getControl("reportlistap");
            reportlist.clearSelection();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        logger.info("===OuputInvoiceJzjtSignListPlugin:beforeDoOperation===starttime:"+ System.currentTimeMillis());
        // Only Donothing operations are validated here; other operations pass through unchecked.
        if (args.getSource() instanceof Donothing) {
            String key = ((AbstractOperate) args.getSource()).getOperateKey();
            ReportList reportlist = (ReportList)this.getView().getControl("reportlistap");
            int[] rows = reportlist.getEntryState().getSelectedRows();
            if (BTN_SIGN.equals(key) || BTN_UNDOSIGN.equals(key)) {
                // Marking and undoing need a selection; a first selected index of 0 is treated the
                // same as no selection.
                if (rows.length < 1 || rows[0] == 0) {
                    getView().showErrorNotification(ResManager.loadKDString("请选择数据", "OuputInvoiceJzjtSignListPlugin_0", "taxc-tcvat", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                //手工标识校验所选数据是否同一纳税组织
                if (BTN_SIGN.equals(key)) {
                    // Manual marking compares every selected row's field_taxorg id with the first
                    // row's, because the product check and the dialog that follow work on one
                    // organization.
                    DynamicObjectCollection rowCollections = ReportListAdapter.getSelectedRow(reportlist);
                    long taxorg = rowCollections.get(0).getDynamicObject("field_taxorg").getLong("id");
                    for(final DynamicObject dynamicObject : rowCollections) {
                        if(taxorg != dynamicObject.getDynamicObject("field_taxorg").getLong("id")) {
                            getView().showErrorNotification(ResManager.loadKDString("请选择同一税务组织的数据", "OuputInvoiceJzjtSignListPlugin_1", "taxc-tcvat", new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                    }

                }
            }
        }
        logger.info("===OuputInvoiceJzjtSignListPlugin:beforeDoOperation===endtime:"+ System.currentTimeMillis());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        logger.info("===OuputInvoiceJzjtSignListPlugin:afterDoOperation===starttime:"+ System.currentTimeMillis());
        // Runs after every operation. For manual marking, the tax org is read from the first
        // selected row, which beforeDoOperation has already checked is shared by all selected
        // rows.
        ReportList reportlist = (ReportList)this.getView().getControl("reportlistap");
        IReportListModel model = reportlist.getReportModel();
        int[] rows = reportlist.getEntryState().getSelectedRows();
        final String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if (BTN_AUTOSIGN.equals(key)) {
            autoSign(); //自动标识
        } else if (BTN_SIGN.equals(key)) {
            //手工标识
            sign(model.getRowData(rows[0]).getDynamicObject("field_taxorg").getLong("id"), getSelectedInvoiceList());
        } else if (BTN_UNDOSIGN.equals(key)) {
            undoSign(getSelectedInvoiceList()); //取消标识
        }
        logger.info("===OuputInvoiceJzjtSignListPlugin:afterDoOperation===endtime:"+ System.currentTimeMillis());
    }

    /**
     * 获取当前勾选数据
     * @return
     */
    private Map<Long, Long> getSelectedInvoiceList() {
        logger.info("===OuputInvoiceJzjtSignListPlugin:getSelectedInvoiceList===starttime:"+ System.currentTimeMillis());
        ReportList reportlist = (ReportList)this.getView().getControl("reportlistap");
        DynamicObjectCollection rowCollection = ReportListAdapter.getSelectedRow(reportlist);
        // Maps each selected row's field_subid to its field_mainid. If two rows share a
        // field_subid, the first mainid is kept, so (sub 5, main 1) and (sub 5, main 2) give
        // {5=1}.
        Map<Long, Long> invoiceidMap = rowCollection.stream().collect(Collectors.toMap(k -> k.getLong("field_subid"), v -> v.getLong("field_mainid"), (m, n) -> m));
        logger.info("===OuputInvoiceJzjtSignListPlugin:getSelectedInvoiceList===endtime:"+ System.currentTimeMillis());
        return invoiceidMap;
    }

    /**
     * 执行结果显示，
     * @param formShowParameter
     */
    private void showResult(FormShowParameter formShowParameter, String msg) {
        // A non-empty form parameter from the service is shown with the generateMessage callback,
        // so closing that form refreshes the list. Without one, the message is shown and the list
        // refreshes immediately.
        if (ObjectUtils.isNotEmpty(formShowParameter)) {
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "generateMessage"));
            this.getView().showForm(formShowParameter);
        } else {
            this.getView().showSuccessNotification(msg);
            this.getView().refresh();
        }
    }

    /**
     * 自动标识弹框
     */
    private void autoSign() {
        // Modal dialog that receives the cached defaultTaxorg, which is null if no search cached
        // one. On close, closedCallBack reads a map with org, startdate and enddate.
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId(TCVAT_OUTPUT_AUTOSIGN_DLG);
        parameters.setShowTitle(true);
        parameters.setCaption(ResManager.loadKDString("自动标识", "OuputInvoiceJzjtSignListPlugin_6", "taxc-tcvat", new Object[0]));
        parameters.setCloseCallBack(new CloseCallBack(this, BTN_AUTOSIGN));
        parameters.setCustomParam("taxorg", this.getPageCache().get("defaultTaxorg"));
        this.getView().showForm(parameters);
    }

    /**
     * 手工标识弹框
     */
    private void sign(Long taxorg, Map<Long, Long> invoiceidMap) {
        //判断纳税组织下是否存在已启用、已审核的产品
        QFilter qFilter = new QFilter("orgid","=", taxorg).and("enable", "=", "1").and("status", "=", "C");
        // Looks for a product of this org with enable 1 and status C. If one exists, the user
        // picks it in the manual dialog and closedCallBack finishes the marking with it. Otherwise
        // the service marks the selection directly with a null product.
        boolean exists = QueryServiceHelper.exists(TCVAT_JZJT_PRODUCT, new QFilter[]{qFilter});
        if (exists) {
            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setFormId(TCVAT_OUTPUT_SIGN_DIALOG);
            parameters.setShowTitle(true);
            parameters.setCaption(ResManager.loadKDString("手工标识", "OuputInvoiceJzjtSignListPlugin_7", "taxc-tcvat", new Object[0]));
            parameters.setCustomParam("taxorg", taxorg);
            parameters.setCloseCallBack(new CloseCallBack(this, BTN_SIGN));
            this.getView().showForm(parameters);
        } else {
            FormShowParameter formShowParameter = ouputInvoiceJzjtSignListService.getSignFormShowParameter(invoiceidMap,null);
            showResult(formShowParameter, ResManager.loadKDString("手工标识成功", "OuputInvoiceJzjtSignListPlugin_3", "taxc-tcvat", new Object[0]));
        }
    }

    /**
     * 取消标识
     * @param mainInvoiceList
     */
    private void undoSign(Map<Long, Long> mainInvoiceList) {
        // The selected subid-to-mainid map goes to the service; its result is shown the same way
        // as for marking.
        FormShowParameter formShowParameter = ouputInvoiceJzjtSignListService.getUndosignFormShowParameter(mainInvoiceList);
        showResult(formShowParameter, ResManager.loadKDString("取消标识成功", "OuputInvoiceJzjtSignListPlugin_4", "taxc-tcvat", new Object[0]));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {

        // The selection is read again when the dialog closes rather than kept from
        // afterDoOperation. Empty return data, as when the dialog is closed without OK, does
        // nothing.
        if (BTN_SIGN.equals(evt.getActionId())) {
            if (ObjectUtils.isNotEmpty(evt.getReturnData())) {
                Map<Long, Long> invoiceidList = getSelectedInvoiceList();
                DynamicObject jzjtproduct = (DynamicObject)evt.getReturnData();
                FormShowParameter formShowParameter = ouputInvoiceJzjtSignListService.getSignFormShowParameter(invoiceidList,jzjtproduct);
                showResult(formShowParameter, ResManager.loadKDString("手工标识成功", "OuputInvoiceJzjtSignListPlugin_3", "taxc-tcvat", new Object[0]));
            }
        } else if (BTN_AUTOSIGN.equals(evt.getActionId())) {
            if (ObjectUtils.isNotEmpty(evt.getReturnData())) {
                HashMap<String, Object> map = (HashMap)evt.getReturnData();
                Long org = (Long)map.get("org");
                Date startdate = (Date) map.get("startdate");
                // The end date is moved to the last moment of its day, so the range includes the
                // whole final day.
                Date enddate = DateUtils.getDayLast((Date) map.get("enddate"));
                FormShowParameter formShowParameter = ouputInvoiceJzjtSignListService.getAutosignFormShowParameter(org, startdate, enddate);
                showResult(formShowParameter, ResManager.loadKDString("自动标识成功", "OuputInvoiceJzjtSignListPlugin_2", "taxc-tcvat", new Object[0]));
            }
        } else if ("generateMessage".equals(evt.getActionId())) {
            // Reached when a result form opened by showResult closes, so the list reflects the new
            // marks.
            this.getView().refresh();
        }
    }

}
