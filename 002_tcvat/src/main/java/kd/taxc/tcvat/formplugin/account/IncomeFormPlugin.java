/*
 * Fills the income grid of a VAT accounting draft from stored income account records, opens a
 * modal drill-down list when a linked amount cell is clicked, and rebuilds the tax-reduction
 * summary when that modal closes. All three handlers read the same custom parameters of the form:
 * org id, period start and end (skssqq and skssqz), draft purpose and taxpayer type.
 * afterCreateNewData loads the records and copies them into rows. hyperLinkClick passes the
 * clicked row's identifiers, its rule flags and the draft parameters to the
 * "tcvat_income_invoice_tab" form, with this plugin as the close callback. closedCallBack then
 * deletes the old summary rows and saves regrouped ones in the background.
 */
package kd.taxc.tcvat.formplugin.account;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;

/**
 * Acts as its own hyperlink listener, so the grid registered below sends clicks on linked cells to
 * hyperLinkClick.
 */
public class IncomeFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener {


    @Override
    public void registerListener(EventObject e) {
        // Only clicks on the entryentity grid are routed here; other grids on the form get no
        // listener from this plugin.
        EntryGrid entryGrid=this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);

    }


    @Override
    public void afterCreateNewData(EventObject e) {

        IDataModel model=this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // The draft metadata resolved from the custom parameters supplies the names of the income
        // account entity and its detail entities.
        DraftMetaDataDTO metaData =  DraftMetaDataDTO.getMetaDataByCustomParam(customParams);

        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // The deadline depends on draft purpose, org and period, and it is used both as a query
        // filter and to decide whether the taxperiod column is shown.
        String deadLine = TaxDeclareHelper.getDeadLine(metaData.getDraftPurpose(),orgid.toString(), skssqq, skssqz);

        // orgid must be present and numeric, because it is converted with toString and
        // Long.parseLong.
        QFilter filterOrg=new QFilter("org","=", Long.parseLong(orgid.toString()));
        // Matches every period that PeriodService lists between the start and end dates, so one
        // screen can cover several periods.
        QFilter filterPeriod=new QFilter("taxperiod","in", PeriodService.getPeriodList(skssqq, skssqz));
        QFilter filterDeadline=new QFilter("deadline","=",deadLine);

        // Loads all subfields of the account entity, ordered by tax period ascending and then
        // description descending; the grid rows keep this order.
        DynamicObject[] genericObjects= BusinessDataServiceHelper.load(metaData.getIncome().getAccountMetaDataName(),MetadataUtil.getAllSubFieldString(metaData.getIncome().getAccountMetaDataName()),
                new QFilter[]{filterOrg,filterPeriod,filterDeadline},"taxperiod asc,description desc");
        // Rows with one of these three tax methods show the null-data placeholder instead of their
        // stored rate.
        ArrayList<String> excludedTaxMethods = Lists.newArrayList(TaxRateConstant.getExcludeTaxCN(),TaxRateConstant.getExportMsTaxCN(),TaxRateConstant.getExportTsTaxCN());
        // With no matching records the grid stays empty, but the column visibility and the parent
        // call at the end still run.
        if(genericObjects.length>0){
            // The writes are bracketed by beginInit and endInit, and the grid is redrawn once
            // afterwards through updateView instead of per cell.
            model.beginInit();
            // All rows are created first, so the running index row lines up with the record's
            // position in the loaded array.
            model.batchCreateNewEntryRow("entryentity",genericObjects.length);
            int row=0;
            for(DynamicObject dynamicObject:genericObjects){
                model.setValue("id",dynamicObject.get("id"),row);
                model.setValue("ruleid",dynamicObject.get("ruleid"),row);
                model.setValue("taxperiod",dynamicObject.get("taxperiod"),row);
                model.setValue("serialno",dynamicObject.get("serialno"),row);
                model.setValue("description",dynamicObject.get("description"),row);
                model.setValue("taxmethod",dynamicObject.get("taxmethod"),row);
                // The match is against the method's string value, so only exact text equal to one
                // of the three constants hides the rate.
                if (excludedTaxMethods.contains(dynamicObject.getString("taxmethod"))) {
                    model.setValue("taxrate", TaxRateConstant.getNullDataString(), row);
                }else{
                    model.setValue("taxrate", dynamicObject.get("taxrate"), row);
                }
                model.setValue("jzjt",dynamicObject.get("jzjt"),row);
                // 合计税额
                model.setValue("taxamount", dynamicObject.get("taxamount"), row);
                // 销售额合计
                model.setValue("invoiceamount", dynamicObject.get("invoiceamount"),row);
                model.setValue("businessamount", dynamicObject.get("businessamount"),row);
                model.setValue("accountingamount", dynamicObject.get("accountingamount"),row);

                model.setValue("specialinvoiceamount", dynamicObject.get("specialinvoiceamount"),row);
                model.setValue("specialtaxamount", dynamicObject.get("specialtaxamount"),row);
                model.setValue("otherinvoiceamount", dynamicObject.get("otherinvoiceamount"),row);
                model.setValue("othertaxamount", dynamicObject.get("othertaxamount"),row);
                // The grid's "none invoice" columns are fed from accounting fields:
                // initaccountingamount here and accountingamount on the next line, which also
                // fills the accountingamount column.
                model.setValue("initnoneinvoiceamount", dynamicObject.get("initaccountingamount"),row);
                model.setValue("noneinvoiceamount", dynamicObject.get("accountingamount"),row);
                model.setValue("nonetaxamount", dynamicObject.get("nonetaxamount"),row);

                model.setValue("totaltaxamount",dynamicObject.get("totaltaxamount"),row);
                model.setValue("pricetaxamount",dynamicObject.get("pricetaxamount"),row);
                // totalinvoiceamount repeats the stored taxamount, so it always equals the
                // taxamount column of the same row.
                model.setValue("totalinvoiceamount", dynamicObject.get("taxamount"),row);

                // Each filled row is passed to the inherited markEditCell for entryentity.
                markEditCell(model, row, "entryentity");

                row++;
            }
            model.endInit();
            getView().updateView("entryentity");
        }

        // The taxperiod column is shown only when the deadline equals "ajsb", ignoring case, and
        // is hidden for every other deadline.
        this.getView().setVisible("ajsb".equalsIgnoreCase(deadLine), new String[]{"taxperiod"});
        // Hands over to the parent's afterCreateData with a null event once the grid is filled.
        super.afterCreateData(null);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The parent's handling runs first, then the summary is rebuilt only for the drill-down
        // form opened in hyperLinkClick.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        //取数明细弹窗关闭后，重新汇总减免税数据
        if("tcvat_income_invoice_tab".endsWith(actionId)){
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String orgidStr = (String)customParams.get("orgid");
            String  skssqq = (String)customParams.get("skssqq");
            String  skssqz = (String)customParams.get("skssqz");
            Date skssqqDate = DateUtils.stringToDate(skssqq);
            Date skssqzDate = DateUtils.stringToDate(skssqz);
            // 纳税人类型
            String taxpayertype = (String)customParams.get("taxpayertype");
            // The engine model carries the deadline and draft metadata; the draft purpose falls
            // back to "nssb" when the parameter is missing.
            TcvatEngineModel model = TaxDeclareHelper.buildEngineModel(orgidStr, skssqq,skssqz,
                    taxpayertype,null,(String)customParams.getOrDefault("draftpurpose", "nssb"));

            QFilter filterOrg = new QFilter("org", "=", Long.parseLong(orgidStr));
            // The deadline from the engine model limits only the delete below; the query that
            // follows uses org and period alone.
            QFilter filterYear = new QFilter("deadline","=",model.getCustom().get("deadLine"));
            QFilter filterPeriod = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqqDate, skssqzDate));
            // Re-reads the account records, which the modal may have changed, with the fields that
            // summary grouping needs.
            DynamicObjectCollection genericObjects = QueryServiceHelper.query(model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(),
                    "id,description,taxamount,accountingamount,invoiceamount,businessamount,taxmethodtype,taxrate,taxperiod,serialno,jzjt,businesstype,"+
                            "taxreductioncode,taxreductionname,taxreductiontype,taxreductionid,taxmethod,org,ruleid,invoicetaxamount,nonetaxamount," +
                            "specialinvoiceamount,otherinvoiceamount,othertaxamount,totaltaxamount,pricetaxamount,specialtaxamount,deadline,initaccountingamount",
                    new QFilter[]{filterOrg, filterPeriod});

            // Old summary rows are removed and new ones built only when some account records
            // exist; otherwise the previous summary stays as it is.
            if (genericObjects.size()>0){
                // 清除上一次计算的增值税嵌套表
                String taxperiod = skssqq.substring(0, 7);
                String templateType = "IncomeEngine";
                QFilter periodFilter = new QFilter("taxperiod", "=", taxperiod);
                // Deletes summary rows for this org, that period key and the model's deadline, so
                // the regrouped rows do not duplicate them.
                DeleteServiceHelper.delete(model.getDraftMetaDataDTO().getIncome().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_TAX_DEDUCTION_SUM), new QFilter[]{filterOrg, periodFilter, filterYear});
                // Groups the account records under the "IncomeEngine" template into summary
                // objects that are ready to save.
                List<DynamicObject> groupSummaryDataList = IncomeUtils.groupSummaryData(templateType, model, genericObjects);
                if (!groupSummaryDataList.isEmpty()) {
                    // Saving runs on a pool thread, so this callback returns before the new
                    // summary rows are stored.
                    ThreadPoolsService.getInstance().submit((Task) new PartitionSaveTask(groupSummaryDataList));
                }
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParamMap=getView().getFormShowParameter().getCustomParams();
        DraftMetaDataInfo incomeDraftMetaData =  DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap).getIncome();

        // Reads serialno and ruleid from the clicked row; ruleid is cast to Long, so the cell must
        // hold a Long or null.
        int rowIndex=evt.getRowIndex();
        String serialno=(String)this.getModel().getValue("serialno",rowIndex);
        Long ruleid=(Long)this.getModel().getValue("ruleid",rowIndex);
        String fieldName = evt.getFieldName();
        // Collects everything the drill-down form needs: the row identity, the draft context and
        // the clicked cell's value.
        HashMap<String, Object> customParams3 = new HashMap<>();
        customParams3.put("orgid", customParamMap.get("orgid"));
        customParams3.put("billstatus", customParamMap.get("billstatus"));
        customParams3.put("id", this.getModel().getValue("id",rowIndex));
        customParams3.put("fieldName", fieldName);
        customParams3.put("taxaccountserialno",serialno);
        // Loads the clicked row's income rule; if no rule is found, all three flags below are sent
        // as "false".
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleid, RuleTypeEnum.INCOME.getEntry());
        customParams3.put("invoiceseqs",rule!=null && rule.getBoolean("invoiceseqs")?"true":"false");
        customParams3.put("wkpseqs",rule!=null && rule.getBoolean("wkpseqs")?"true":"false");
        customParams3.put("qtfpseqs",rule!=null && rule.getBoolean("qtfpseqs")?"true":"false");

        customParams3.put("description",this.getModel().getValue("description",rowIndex));
        // Gives the modal the account entity name, which it uses as updateDraft.
        customParams3.put("updateDraft",incomeDraftMetaData.getAccountMetaDataName());
        // Sends the raw value of the clicked cell, read before any field-name remapping.
        customParams3.put("amount",this.getModel().getValue(fieldName,rowIndex));
        customParams3.put("draftnumber",customParamMap.get("draftnumber"));
        customParams3.put("drafttype",customParamMap.get("drafttype"));
        customParams3.put("draftpurpose",customParamMap.get("draftpurpose"));
        customParams3.put("taxPayerType", customParamMap.get("taxpayertype"));
        customParams3.put("skssqq",customParamMap.get("skssqq"));
        customParams3.put("skssqz",customParamMap.get("skssqz"));

        // Each linked column sets its own caption, detail entity and data type; the
        // special-invoice columns use the invoice detail entity, and the others use the general
        // income detail entity.
        switch (fieldName) {
            case "noneinvoiceamount":
                customParams3.put("cellName", ResManager.loadKDString("销售额","IncomeFormPlugin_5", "taxc-tcvat", new Object[0]));
                customParams3.put("entry",incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_DETAIL));
                // noneinvoiceamount is shown from accountingamount in afterCreateNewData, so the
                // modal is told to work on that source field instead.
                customParams3.put("fieldName","accountingamount");
                customParams3.put("customCaption", ResManager.loadKDString("未开票销售额取数明细列表","IncomeFormPlugin_3", "taxc-tcvat", new Object[0]));
                customParams3.put("type",RuleSettingConstant.GET_DATE_TYPE_WKPSR);
                // Passing this plugin as the callback is what makes closedCallBack fire and
                // rebuild the summary when the modal closes.
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams3, this);
                break;
            case "specialinvoiceamount":
                customParams3.put("cellName", ResManager.loadKDString("销售额","IncomeFormPlugin_5", "taxc-tcvat", new Object[0]));
                customParams3.put("customCaption", ResManager.loadKDString("增值税专用发票不含税销售额取数明细列表","IncomeFormPlugin_0", "taxc-tcvat", new Object[0]));
                customParams3.put("entry",incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_INVOICE_DETAIL));
                customParams3.put("type",RuleSettingConstant.GET_DATE_TYPE_ZYSR);
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams3, this);
                break;
            case "nonetaxamount":
                customParams3.put("cellName", ResManager.loadKDString("税额","IncomeFormPlugin_6", "taxc-tcvat", new Object[0]));
                customParams3.put("entry",incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_DETAIL));
                customParams3.put("customCaption", ResManager.loadKDString("未开票税额取数明细列表","IncomeFormPlugin_4", "taxc-tcvat", new Object[0]));
                customParams3.put("type",RuleSettingConstant.GET_DATE_TYPE_WKPSE);
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams3, this);
                break;
            case "specialtaxamount":
                customParams3.put("cellName", ResManager.loadKDString("税额","IncomeFormPlugin_6", "taxc-tcvat", new Object[0]));
                customParams3.put("customCaption", ResManager.loadKDString("增值税专用发票税额取数明细列表","IncomeFormPlugin_00", "taxc-tcvat", new Object[0]));
                customParams3.put("entry",incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_INVOICE_DETAIL));
                customParams3.put("type",RuleSettingConstant.GET_DATE_TYPE_ZYSE);
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams3, this);
                break;
            case "otherinvoiceamount":
                customParams3.put("cellName", ResManager.loadKDString("销售额","IncomeFormPlugin_5", "taxc-tcvat", new Object[0]));
                customParams3.put("entry",incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_DETAIL));
                customParams3.put("customCaption", ResManager.loadKDString("开具其他发票销售额取数明细列表","IncomeFormPlugin_1", "taxc-tcvat", new Object[0]));
                customParams3.put("type",RuleSettingConstant.GET_DATE_TYPE_QTSR);
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams3, this);
                break;
            case "othertaxamount":
                customParams3.put("cellName", ResManager.loadKDString("税额","IncomeFormPlugin_6", "taxc-tcvat", new Object[0]));
                customParams3.put("entry",incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_DETAIL));
                customParams3.put("customCaption", ResManager.loadKDString("开具其他发票税额取数明细列表","IncomeFormPlugin_2", "taxc-tcvat", new Object[0]));
                customParams3.put("type",RuleSettingConstant.GET_DATE_TYPE_QTSE);
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams3, this);
                break;

            // Clicks on any other column open no form.
            default:
                break;
        }

    }


}
