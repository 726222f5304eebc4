/*
 * Loads the summary income ledger rows for one organization, tax period and taxpayer type into the
 * "entryentity" grid, sorted and enriched with each sub-organization's taxpayer name and an org
 * taken from the detail tables. Clicking a hyperlinked amount cell opens the
 * "tcvat_income_invoice_tab" modal with parameters describing the row, the clicked field and the
 * income rule's flags. When that modal closes, the callback re-reads the ledger for the period,
 * deletes the period's summary tax-deduction rows and rebuilds them through IncomeUtils, saving
 * them on a thread pool. registerListener has to run first, or hyperlink clicks never reach
 * hyperLinkClick.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.constant.TaxRateConstant;
import kd.taxc.bdtaxr.common.taxdeclare.engine.PartitionSaveTask;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;
import kd.taxc.tcvat.formplugin.account.AbstractAccountingPlugin;

/**
 * Implements HyperLinkClickListener so the plugin itself can be registered on the grid and receive
 * the amount-cell clicks.
 */
public class YbHzIncomeFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener {
    @Override
    public void registerListener(EventObject e) {
        // Registering on the entry grid is what routes hyperlink clicks in "entryentity" to
        // hyperLinkClick below.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }


    /**
     * 加载选中企业、申报表的信申报总表数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The form must be opened with custom params orgid, skssqq, skssqz and taxpayertype; orgid
        // goes through Long.parseLong, so a missing or non-numeric value throws before anything
        // loads.
        Map<String, Object> customParams= this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        String orgid = (String) customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
        // The period must match exactly: startdate equal to skssqq and enddate equal to skssqz,
        // not an overlapping range.
        QFilter SkssqFilter = new QFilter("startdate", "=", skssqq).and(new QFilter("enddate", "=", skssqz));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", customParams.get("taxpayertype"));
        IDataModel model = this.getModel();
        // The database order "levelname, suborg" is replaced by the in-memory sort below, so
        // changing it alone does not change the grid order.
        DynamicObject[] genericObjects = BusinessDataServiceHelper.load(metaData.getIncome().getAccountMetaDataName(), MetadataUtil.getAllSubFieldString(metaData.getIncome().getAccountMetaDataName()),
                new QFilter[]{orgFilter, SkssqFilter, taxpayertypeFilter}, "levelname, suborg");
        // For these tax methods the rate column shows the null-data string instead of the stored
        // rate.
        ArrayList<String> strings = Lists.newArrayList(TaxRateConstant.getExcludeTaxCN(), TaxRateConstant.getExportMsTaxCN(), TaxRateConstant.getExportTsTaxCN());
        if (genericObjects.length > 0) {
            // Rows of the same suborg id are ordered by taxmethod, then by taxrate. Rows of
            // different suborgs are ordered by levelname, and by suborg id when levelname ties.
            // Example: (levelname "1", suborg 20) and (levelname "2", suborg 10) differ in suborg
            // and levelname, so the "1" row comes first despite the larger id.
            List<DynamicObject> collect = Arrays.stream(genericObjects).sorted((o1, o2) -> {
                DynamicObject o1Object = o1.getDynamicObject("suborg");
                DynamicObject o2Object = o2.getDynamicObject("suborg");
                Long o1sub = o1Object.getLong("id");
                Long o2sub = o2Object.getLong("id");
                return o1sub.compareTo(o2sub) == 0 ? o1.getString("taxmethod").compareTo(o2.getString("taxmethod")) == 0 ? o1.getString("taxrate").compareTo(o2.getString("taxrate")) : o1.getString("taxmethod").compareTo(o2.getString("taxmethod")) : o2.getString("levelname").compareTo(o1.getString("levelname")) == 0 ? o1sub.compareTo(o2sub) : o1.getString("levelname").compareTo(o2.getString("levelname"));
            }).collect(Collectors.toList());
            // Maps each ledger serialno to the suborg recorded in the detail tables; the "org"
            // column is filled from it.
            Map<String, Long> serialnoMap = getDetailSerialnoMap(collect);
            // beginInit suppresses change events while the rows are filled; endInit and updateView
            // afterwards push all the values to the client at once.
            model.beginInit();
            // 增加分录行
            model.batchCreateNewEntryRow("entryentity", genericObjects.length);
            int rowIndex = 0;
            for (DynamicObject dynamicObject : collect) {
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                model.setValue("suborg", dynamicObject.getDynamicObject("suborg").getLong("id"), rowIndex);
                // A serialno found in neither detail table yields null, leaving this row's org
                // empty.
                model.setValue("org", serialnoMap.get(dynamicObject.getString("serialno")), rowIndex);
                QFilter qFilter = new QFilter("org", "=", dynamicObject.getDynamicObject("suborg").getLong("id"));
                // One query per row; get(0) below requires at least one bastax_taxorg record for
                // the suborg.
                DynamicObjectCollection taxpayers =  QueryServiceHelper.query("bastax_taxorg","taxpayer",new QFilter[]{qFilter});
                model.setValue("suborgname", ((DynamicObject)taxpayers.get(0)).getString("taxpayer"), rowIndex);
                model.setValue("levelname", dynamicObject.getString("levelname"), rowIndex);
                model.setValue("declaretype", dynamicObject.getString("declaretype"), rowIndex);
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("jzjt", dynamicObject.get("jzjt"), rowIndex);
                model.setValue("description", dynamicObject.get("description"), rowIndex);
                model.setValue("taxamount", dynamicObject.get("taxamount"), rowIndex);
                model.setValue("accountingamount", dynamicObject.get("accountingamount"), rowIndex);
                model.setValue("invoiceamount", dynamicObject.get("invoiceamount"), rowIndex);
                model.setValue("businessamount", dynamicObject.get("businessamount"), rowIndex);
                model.setValue("taxmethod", dynamicObject.get("taxmethod"), rowIndex);
                // Compares the stored taxmethod string against the three excluded methods
                // collected above.
                if (strings.contains(dynamicObject.getString("taxmethod"))) {
                    model.setValue("taxrate", TaxRateConstant.getNullDataString(), rowIndex);
                } else {
                    model.setValue("taxrate", dynamicObject.get("taxrate"), rowIndex);
                }
                model.setValue("specialinvoiceamount", dynamicObject.get("specialinvoiceamount"), rowIndex);
                model.setValue("specialtaxamount", dynamicObject.get("specialtaxamount"), rowIndex);
                model.setValue("otherinvoiceamount", dynamicObject.get("otherinvoiceamount"), rowIndex);
                model.setValue("othertaxamount", dynamicObject.get("othertaxamount"), rowIndex);
                // The grid names differ from the ledger: initnoneinvoiceamount reads
                // initaccountingamount, noneinvoiceamount reads accountingamount, and
                // totalinvoiceamount further down reads taxamount.
                model.setValue("initnoneinvoiceamount", dynamicObject.get("initaccountingamount"), rowIndex);
                model.setValue("noneinvoiceamount", dynamicObject.get("accountingamount"), rowIndex);
                model.setValue("nonetaxamount", dynamicObject.get("nonetaxamount"), rowIndex);
                model.setValue("totaltaxamount", dynamicObject.get("totaltaxamount"), rowIndex);
                model.setValue("pricetaxamount", dynamicObject.get("pricetaxamount"), rowIndex);
                model.setValue("totalinvoiceamount", dynamicObject.get("taxamount"), rowIndex);
                model.setValue("ruleid", dynamicObject.get("ruleid"), rowIndex);
                this.markEditCell(model, rowIndex, "entryentity");
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
        // Runs whether or not any ledger rows were found, and is passed a null event.
        super.afterCreateData(null);
    }

    /**
     * 根据申报表明细获取返回机构指定的机构组织
     *
     * @param collect
     * @return
     */
    public Map<String, Long> getDetailSerialnoMap(List<DynamicObject> collect) {
        // Result map keyed by ledger serialno with the sub-organization id as value.
        Map<String, Long> result = new HashMap<>();
        // Collecting into a set removes duplicate serialnos before they go into the "in" filter.
        Set<String> serialnoSet = collect.stream().map(e -> e.getString("serialno")).collect(Collectors.toSet());
        DynamicObjectCollection query1 = QueryServiceHelper.query(DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL, "taxaccountserialno,suborg", new QFilter[]{new QFilter(
                "taxaccountserialno", "in", serialnoSet)});
        if (query1 != null && query1.size() > 0) {
            // Within one query the first row for a serialno wins because the merge function keeps
            // the existing value.
            result.putAll(query1.stream().collect(Collectors.toMap(k -> k.getString("taxaccountserialno"), v -> v.getLong("suborg"), (m, n) -> m)));
        }
        DynamicObjectCollection query2 = QueryServiceHelper.query(DraftConstant.YBHZ_HZ_INVOICE_DETAIL, "taxaccountserialno,suborg", new QFilter[]{new QFilter(
                "taxaccountserialno", "in", serialnoSet)});
        if (query2 != null && query2.size() > 0) {
            // Invoice-detail values overwrite accounting-detail values for the same serialno: "S1"
            // with suborg 5 in accounting and 7 in invoice ends as 7.
            result.putAll(query2.stream().collect(Collectors.toMap(k -> k.getString("taxaccountserialno"), v -> v.getLong("suborg"), (m, n) -> m)));
        }
        return result;
    }

    /**
     * 销售收入带出明细
     *
     * @param evt
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // All values are read from the clicked row of the grid that afterCreateNewData filled.
        int rowIndex = evt.getRowIndex();
        String serialno = (String) this.getModel().getValue("serialno", rowIndex);
        Long ruleid = (Long) this.getModel().getValue("ruleid", rowIndex);
        // The suborg field was set by id, but the model returns the referenced object, so its id
        // is read back below.
        DynamicObject suborg = (DynamicObject) this.getModel().getValue("suborg", rowIndex);
        String fieldName = evt.getFieldName();
        // A fresh parameter map for the modal; only selected keys are copied from this form's own
        // parameters.
        HashMap<String, Object> customParams = new HashMap<>();
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
        customParams.put("draftpurpose", customParamMap.get("draftpurpose"));
        customParams.put("draftnumber", customParamMap.get("draftnumber"));
        customParams.put("billstatus", customParamMap.get("billstatus"));
        // The modal is scoped to the row's sub-organization rather than to this form's orgid.
        customParams.put("orgid", suborg.getLong("id"));
        customParams.put("taxpayertype", customParamMap.get("taxpayertype"));
        // Tells the modal which ledger entity this row belongs to.
        customParams.put("updateDraft", metaData.getIncome().getAccountMetaDataName());
        customParams.put("id", this.getModel().getValue("id", rowIndex));
        customParams.put("description", this.getModel().getValue("description", rowIndex));
        customParams.put("fieldName", fieldName);//需要单据体修改的字段
        // The current value of the clicked cell is passed as the amount to break down.
        customParams.put("amount", this.getModel().getValue(fieldName, rowIndex));
        customParams.put("taxaccountserialno", serialno);
        customParams.put("drafttype", customParamMap.get("drafttype"));
        // Default detail entity; only the two special-invoice cases replace it with the invoice
        // detail entity.
        customParams.put("entry",DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL);
        // Loads the income rule referenced by the row; if it is not found, all three flags below
        // become "false".
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleid, RuleTypeEnum.INCOME.getEntry());
        // The flags are passed as the strings "true" or "false", not as booleans.
        customParams.put("invoiceseqs", rule != null && rule.getBoolean("invoiceseqs") ? "true" : "false");
        customParams.put("wkpseqs", rule != null && rule.getBoolean("wkpseqs") ? "true" : "false");
        customParams.put("qtfpseqs", rule != null && rule.getBoolean("qtfpseqs") ? "true" : "false");
        // Each handled field sets a caption, a cell label and a fetch type before opening the
        // modal; any other clicked field opens nothing.
        switch (fieldName) {
            case "specialinvoiceamount"://增值税专用发票不含税销售额取数
                customParams.put("customCaption", ResManager.loadKDString("增值税专用发票不含税销售额取数明细列表", "IncomeFormPlugin_0", "taxc-tcvat", new Object[0]));
                customParams.put("cellName",  ResManager.loadKDString("销售额", "IncomeFormPlugin_5", "taxc-tcvat", new Object[0]));
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_ZYSR);
                customParams.put("entry",DraftConstant.YBHZ_HZ_INVOICE_DETAIL);
                // Passing this plugin as the callback target makes closedCallBack run when the
                // modal closes.
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab",this.getView(),customParams, this);
                break;
            case "specialtaxamount"://增值税专用发票税额
                customParams.put("customCaption", ResManager.loadKDString("增值税专用发票税额取数明细列表", "IncomeFormPlugin_00", "taxc-tcvat", new Object[0]));
                customParams.put("cellName",  ResManager.loadKDString("税额", "IncomeFormPlugin_6", "taxc-tcvat", new Object[0]));
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_ZYSE);
                customParams.put("entry",DraftConstant.YBHZ_HZ_INVOICE_DETAIL);
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab",this.getView(),customParams, this);
                break;
            case "otherinvoiceamount"://开具其他发票金额取数
                customParams.put("customCaption", ResManager.loadKDString("开具其他发票销售额取数明细列表", "YbHzIncomeFormPlugin_3", "taxc-tcvat", new Object[0]));
                customParams.put("cellName",  ResManager.loadKDString("销售额", "YbHzIncomeFormPlugin_1", "taxc-tcvat", new Object[0]));
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_QTSR);
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab",this.getView(),customParams, this);
                break;
            case "othertaxamount"://开具其他发票税额取数
                customParams.put("customCaption", ResManager.loadKDString("开具其他发票税额取数明细列表", "YbHzIncomeFormPlugin_4", "taxc-tcvat", new Object[0]));
                customParams.put("cellName",  ResManager.loadKDString("税额", "YbHzIncomeFormPlugin_2", "taxc-tcvat", new Object[0]));
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_QTSE);
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab",this.getView(),customParams, this);
                break;
            case "noneinvoiceamount"://未开具发票金额取数
                customParams.put("customCaption", ResManager.loadKDString("未开票销售额取数明细列表", "YbHzIncomeFormPlugin_5", "taxc-tcvat", new Object[0]));
                customParams.put("cellName", ResManager.loadKDString("销售额", "YbHzIncomeFormPlugin_1", "taxc-tcvat", new Object[0]));
                // Sets the same field name already stored in customParams from the click event.
                customParams.put("fieldName","noneinvoiceamount");
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_WKPSR);
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab",this.getView(),customParams, this);
                break;
            case "nonetaxamount"://未开票税额取数
                customParams.put("customCaption", ResManager.loadKDString("未开票税额取数明细列表", "YbHzIncomeFormPlugin_6", "taxc-tcvat", new Object[0]));
                customParams.put("cellName", ResManager.loadKDString("税额", "YbHzIncomeFormPlugin_2", "taxc-tcvat", new Object[0]));
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_WKPSE);
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab",this.getView(),customParams, this);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only closes of the detail modal opened in hyperLinkClick trigger the recalculation; the
        // check passes when the action id equals, or is a trailing part of,
        // "tcvat_income_invoice_tab".
        if ("tcvat_income_invoice_tab".endsWith(actionId)){
            Map<String, Object> customParams= this.getView().getFormShowParameter().getCustomParams();
            DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
            String orgidStr = (String) customParams.get("orgid");
            String skssqqStr = (String) customParams.get("skssqq");
            String skssqzStr = (String) customParams.get("skssqz");
            Date skssqq = DateUtils.stringToDate(skssqqStr);
            Date skssqz = DateUtils.stringToDate(skssqzStr);
            // A missing deadLine is replaced by an empty string in the filter; that filter is used
            // only for non-ybnsr taxpayers.
            Object deadLine= customParams.get("deadLine");
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgidStr));
            QFilter deadLineFilter = new QFilter("deadline", "=",deadLine==null?"":deadLine);
            QFilter startdateFilter = new QFilter("startdate", "=", skssqq);
            QFilter enddateFilter = new QFilter("enddate", "=", skssqz);
            // Unlike afterCreateNewData, this query does not filter by taxpayertype, so every
            // ledger row of the org and period feeds the summary.
            DynamicObjectCollection genericObjects = QueryServiceHelper.query(metaData.getIncome().getAccountMetaDataName(),MetadataUtil.getAllFieldToQuery(metaData.getIncome().getAccountMetaDataName()),
                    new QFilter[]{orgFilter, startdateFilter, enddateFilter});
            // Nothing is deleted or rebuilt when the period has no ledger rows.
            if (genericObjects.size()>0){
                // The engine model carries the period both as strings and, through its custom map,
                // as parsed dates, together with taxpayer type and deadline.
                TcvatEngineModel model = new TcvatEngineModel(orgidStr,skssqqStr,skssqzStr);
                model.getCustom().put("skssqq",skssqq);
                model.getCustom().put("skssqz",skssqz);
                model.getCustom().put("taxPayerType",customParams.get("taxpayertype"));
                model.getCustom().put("deadLine",customParams.get("deadLine"));
                String taxpayerType = (String)customParams.get("taxpayertype");
                // Matches both the given type and the type with "zzs" removed, e.g. "zzsybnsr"
                // matches "zzsybnsr" and "ybnsr".
                QFilter taxPayerTypeFilter =new QFilter("taxpayertype","in", Arrays.asList(taxpayerType,taxpayerType.replace("zzs","")));
                model.setDraftMetaDataDTO(DraftMetaDataDTO.getMetaData(((String)customParams.get("draftpurpose")),taxpayerType));
                if (taxpayerType!=null){
                    // Taxpayer types containing "ybnsr" clear the summary rows without the
                    // deadline condition; the others clear only rows with the matching deadline.
                    if (taxpayerType.contains("ybnsr")){
                        //汇总税款实体
                        DeleteServiceHelper.delete(metaData.getIncome().getDetailMetaDataNameMap().get(DraftConstant.YBHZ_HZ_TAX_DEDUCTION_SUM),new QFilter[]{orgFilter, startdateFilter, enddateFilter,taxPayerTypeFilter});

                    }else {
                        DeleteServiceHelper.delete(metaData.getIncome().getDetailMetaDataNameMap().get(DraftConstant.YBHZ_HZ_TAX_DEDUCTION_SUM),new QFilter[]{orgFilter, startdateFilter, enddateFilter,taxPayerTypeFilter,deadLineFilter});
                    }

                }

                // Groups the re-read ledger rows into summary objects for the org, replacing the
                // rows deleted above.
                List<DynamicObject> groupSummaryDataList=IncomeUtils.groupSummaryData(Long.parseLong(orgidStr),model,genericObjects);
                if (!groupSummaryDataList.isEmpty()) {
                    // The save runs on a pool thread, so the callback returns before the rows are
                    // stored and the grid is not reloaded here.
                    ThreadPoolsService.getInstance().submit(new PartitionSaveTask(groupSummaryDataList));
                }
            }
        }
    }
}
