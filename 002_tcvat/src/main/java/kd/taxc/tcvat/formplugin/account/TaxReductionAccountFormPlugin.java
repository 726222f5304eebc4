/*
 * Backs a form that lists tax-reduction ledger rows for one organisation, filing period range,
 * deadline and taxpayer type, all read from the form's custom parameters. When the form is
 * created, matching ledger records are loaded into the "entryentity" grid. Clicking a
 * current-amount cell opens a modal detail list with that row's identifiers and tags its close
 * with "hyperLinkClick". When that callback arrives, the ledger is queried again with the same
 * filters, the summary records for the start month are deleted, and regrouped summaries are handed
 * to a PartitionSaveTask submitted to the shared thread pool.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.PartitionSaveTask;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.ReductionUtils;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * Acts as its own hyperlink listener, so grid cell clicks arrive at hyperLinkClick once
 * registerListener has run.
 */
public class TaxReductionAccountFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener {

    /**
     * Only clicks on this column open the detail list; hyperLinkClick ignores clicks in other
     * columns.
     */
    private static final String FIELD_CURRENT_AMOUNT = "currentamount";

    @Override
    public void registerListener(EventObject e) {
        // Without this registration hyperLinkClick is never called and the detail drill-down
        // cannot be reached.
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // The parameters must hold orgid, skssqq, skssqz and taxpayertype. A null taxpayertype
        // fails at the replace call, and a non-numeric orgid fails in Long.parseLong.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataInfo taxReductionMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams).getTaxReduction();

        String taxPayerType = (String) customParams.get("taxpayertype");
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // A missing deadLine is filtered as an empty string rather than dropped, so only records
        // whose deadline matches "" are loaded.
        Object deadLine = customParams.get("deadLine");
        // 所属组织
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
        // 截止日期
        QFilter deadLineFilter = new QFilter("deadline", "=", Objects.isNull(deadLine) ? "" : deadLine);
        // 期初，期末
        QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
        // 纳税人类型
        QFilter taxPayerTypeFilter = new QFilter("taxpayertype", "in", Arrays.asList(taxPayerType, taxPayerType.replace("zzs", "")));
        // The taxpayer filter accepts both the prefixed and bare forms. For example, "zzsybnsr"
        // matches records stored as "zzsybnsr" or "ybnsr", and "ybnsr" yields the list
        // ["ybnsr","ybnsr"].
        IDataModel model = this.getModel();
        // Records are ordered by taxperiod, then taxreductioncode, and that order becomes the grid
        // row order.
        DynamicObject[] genericObjects = BusinessDataServiceHelper.load(taxReductionMetaData.getAccountMetaDataName()
                , "id,taxperiod,serialno,description,taxreductioncode,taxreductionname,taxreductiontype,currentamount"
                , new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter, taxPayerTypeFilter}, "taxperiod,taxreductioncode");


        // With no matches, no rows are created, but the column visibility and the parent call
        // below still run.
        if (genericObjects.length > 0) {

            model.beginInit();
            // One row is created per record up front, so rowIndex lines up with the position in
            // genericObjects.
            model.batchCreateNewEntryRow("entryentity", genericObjects.length);

            int rowIndex = 0;
            for (DynamicObject dynamicObject : genericObjects) {

                // The record id is kept on the row so hyperLinkClick can pass it to the detail
                // form.
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                model.setValue("taxperiod", dynamicObject.get("taxperiod"), rowIndex);
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("description", dynamicObject.get("description"), rowIndex);
                model.setValue("taxreductioncode", dynamicObject.get("taxreductioncode"), rowIndex);
                model.setValue("taxreductionname", dynamicObject.get("taxreductionname"), rowIndex);
                model.setValue("taxreductiontype", dynamicObject.get("taxreductiontype"), rowIndex);
                model.setValue("currentamount", dynamicObject.get("currentamount"), rowIndex);
                markEditCell(model, rowIndex, "entryentity");
                ++rowIndex;
            }
            // The view is refreshed only after endInit, once every row has been filled.
            model.endInit();
            this.getView().updateView("entryentity");
        }
        // 仅当截止类型为 ajsb 时显示税款所属期列
        getView().setVisible("ajsb".equalsIgnoreCase(Objects.isNull(deadLine) ? "" : String.valueOf(deadLine)), new String[]{"taxperiod"});
        // The parent's afterCreateData runs last, with a null event, after the grid and column
        // visibility are set.
        super.afterCreateData(null);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Matches the "hyperLinkClick" action id set in hyperLinkClick. Because endsWith is called
        // on the literal, any suffix of it passes as well.
        if ("hyperLinkClick".endsWith(actionId)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // orgid is cast to String here, while afterCreateNewData uses toString, so this path
            // needs orgid stored as a String.
            String orgidStr = (String) customParams.get("orgid");
            String skssqqStr = (String) customParams.get("skssqq");
            String skssqzStr = (String) customParams.get("skssqz");
            String taxPayerType = (String) customParams.get("taxpayertype");
            Date skssqq = DateUtils.stringToDate(skssqqStr);
            Date skssqz = DateUtils.stringToDate(skssqzStr);
            Object deadLine =  customParams.get("deadLine");
            // 所属组织
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgidStr));
            // 截止日期
            QFilter deadLineFilter = new QFilter("deadline", "=", deadLine == null ? "" : deadLine);
            // 期初，期末
            QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
            // 纳税人类型
            QFilter taxPayerTypeFilter = new QFilter("taxpayertype", "in", Arrays.asList(taxPayerType, taxPayerType.replace("zzs", "")));
            // Ledger and summary metadata names come from the engine model built from the same
            // parameters, including draftpurpose, not from
            // DraftMetaDataDTO.getMetaDataByCustomParam.
            TcvatEngineModel model = TaxDeclareHelper.buildEngineModel(orgidStr, skssqqStr, skssqzStr, taxPayerType, null, (String)customParams.get("draftpurpose"));
            // All fields of the ledger entity are queried because the grouping step builds
            // summaries from whole records.
            DynamicObjectCollection genericObjects = QueryServiceHelper.query(
                    model.getDraftMetaDataDTO().getTaxReduction().getAccountMetaDataName(),
                    MetadataUtil.getAllFieldToQuery(model.getDraftMetaDataDTO().getTaxReduction().getAccountMetaDataName()),
                    new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter, taxPayerTypeFilter}, "taxperiod");
            // If the ledger has no matching rows, existing summaries are left untouched.
            if(genericObjects.size() > 0) {
                // Only one period is cleared: the first seven characters of skssqq, the year and
                // month when it is written as yyyy-MM-dd. That delete filters on organisation and
                // deadline but not on taxpayer type.
                String taxperiod = skssqqStr.substring(0, 7);
                QFilter periodFilter = new QFilter("taxperiod", "=", taxperiod);
                DeleteServiceHelper.delete((String) model.getDraftMetaDataDTO().getTaxReduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_TAX_REDUCETION_SUM),
                        new QFilter[]{orgFilter, periodFilter, deadLineFilter});
                // Derives the template type. A null type gives "zzsybnsr", "xgmnsr" becomes
                // "zzsxgmnsr", and "zzsybnsr" stays as is.
                String templateType = "zzsybnsr";
                if (taxPayerType != null) {
                    if (taxPayerType.startsWith("zzs")) {
                        templateType = taxPayerType;
                    } else {
                        templateType = "zzs" + taxPayerType;
                    }
                }
                List<DynamicObject> groupSummaryDataList = ReductionUtils.groupSummaryData(templateType, model, genericObjects);
                // Saving is asynchronous: the callback returns before the summaries are written,
                // and nothing is submitted when grouping yields no records.
                if(!groupSummaryDataList.isEmpty()){
                    ThreadPoolsService.getInstance().submit((Task) new PartitionSaveTask(groupSummaryDataList));
                }
            }
        }



    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {

        int rowIndex = evt.getRowIndex();
        // serialno is read from the clicked row and passed on as taxaccountserialno.
        String serialno = (String) getModel().getValue("serialno", rowIndex);
        String fieldName = evt.getFieldName();
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        // Metadata here comes from the custom parameters, as in afterCreateNewData.
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);


        if (FIELD_CURRENT_AMOUNT.equals(fieldName)) {

            String caption = ResManager.loadKDString("减免税台账取数明细列表", "TaxReductionAccountFormPlugin_0", "taxc-tcvat");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCaption(caption);
            // The detail list opens as a modal dialog. It receives the detail entity name, the
            // ledger entity name as updateDraft, the row id, field, description and current
            // amount, plus the draft context.
            parameter.setFormId("tcvat_income_invoice_tab");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("taxaccountserialno", serialno);
            parameter.setCustomParam("entry", metaData.getTaxReduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_TAX_REDUCTION_DETAIL));
            parameter.setCustomParam("updateDraft", metaData.getTaxReduction().getAccountMetaDataName());
            parameter.setCustomParam("orgid", customParamMap.get("orgid"));
            parameter.setCustomParam("id", getModel().getValue("id", rowIndex));
            parameter.setCustomParam("fieldName", fieldName);
            parameter.setCustomParam("cellName", ResManager.loadKDString("本期发生额", "TaxReductionAccountFormPlugin_1", "taxc-tcvat"));
            parameter.setCustomParam("description", getModel().getValue("description", rowIndex));
            // The amount is read from the clicked column, which here is always currentamount.
            parameter.setCustomParam("amount", getModel().getValue(fieldName, rowIndex));
            parameter.setCustomParam("draftnumber", customParamMap.get("draftnumber"));
            parameter.setCustomParam("drafttype", customParamMap.get("drafttype"));
            parameter.setCustomParam("billstatus", customParamMap.get("billstatus"));
            parameter.setCustomParam("draftpurpose", customParamMap.get("draftpurpose"));
            // This action id is what closedCallBack checks before rebuilding the summaries after
            // the dialog closes.
            CloseCallBack closeCallBack = new CloseCallBack(this, "hyperLinkClick");
            parameter.setCloseCallBack(closeCallBack);
            getView().showForm(parameter);
        }
    }

}
