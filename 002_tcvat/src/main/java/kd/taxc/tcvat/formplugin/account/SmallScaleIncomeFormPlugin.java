/*
 * Loads small-scale sales-income account rows for one organization, tax period range and deadline
 * into an editable grid, and opens a modal detail page when one of five amount cells is clicked.
 * Everything is driven by the page's custom params: orgid, skssqq, skssqz, deadLine, taxpayertype,
 * draftpurpose and the draft metadata keys. registerListener must attach this plugin to the grid
 * before hyperLinkClick can receive clicks. When the detail page closes, closedCallBack queries
 * the account rows again. It then deletes the deduction summary for the first month of the range,
 * regroups the rows and hands the summary to a background save task.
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

/***
 * 小规模销售收入-取数规则-表单插件
 */
public class SmallScaleIncomeFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener {

    /***
     * 账页单据.销售收入-页面
     */
    public static final String PAGE_ACCOUNTING = "tcvat_accdetail_income";
    /***
     * 销售收入取数明细页签页面
     */
    public static final String PAGE_TAB = "tcvat_income_invoice_tab";
    //小规模账簿汇总页面
    private static final String PAGE_TCVAT_XGM_ACCOUNT_SUMMARY = "tcvat_xgm_account_summary";

    /**
     * Routes hyperlink clicks on the entryentity grid to hyperLinkClick; without this registration
     * no cell opens a detail page.
     */
    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        /*** 按组织、纳税期间和申报期限加载销售收入账页数据，
         * 按税期、描述倒序填充到分录中
         */
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The draft metadata chosen from the custom params decides which account entity is loaded
        // below.
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        Object orgid = customParams.get("orgid");
        // skssqq and skssqz arrive as date strings; PeriodService expands the range into the list
        // of periods used by the "in" filter.
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        Object deadLine = customParams.get("deadLine");

        // String.valueOf lets orgid arrive as a string or a number; a null or non-numeric value
        // makes parseLong throw NumberFormatException.
        QFilter qFilterOrg = new QFilter("org", "=", Long.parseLong(String.valueOf(orgid)));
        QFilter qFilterTaxperiod = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
        QFilter qFilterDeadLine = new QFilter("deadline", "=", deadLine);

        IDataModel model = this.getModel();
        // Rows sort by taxperiod ascending and then by description descending, because the "desc"
        // applies only to description.
        DynamicObject[] rowDatas = BusinessDataServiceHelper.load(metaData.getIncome().getAccountMetaDataName(),
                MetadataUtil.getAllSubFieldString(metaData.getIncome().getAccountMetaDataName()),
                new QFilter[]{qFilterOrg, qFilterTaxperiod, qFilterDeadLine},
                "taxperiod,description desc");
        // Rows whose tax method equals one of these three captions get TaxRateConstant's null-data
        // text in place of a rate.
        ArrayList<String> strings = Lists.newArrayList(TaxRateConstant.getExcludeTaxCN(), TaxRateConstant.getExportMsTaxCN(), TaxRateConstant.getExportTsTaxCN());
        // With no matching rows the grid stays empty and only the parent's afterCreateData runs.
        if (rowDatas.length > 0) {
            model.beginInit();
            // Rows are created in one batch, so grid row n holds rowDatas[n]; three loaded records
            // fill rows 0, 1 and 2.
            model.batchCreateNewEntryRow("entryentity", rowDatas.length);
            int rowindex = 0;
            for (DynamicObject data : rowDatas) {
                model.setValue("id", data.get("id"), rowindex);
                model.setValue("ruleid", data.get("ruleid"), rowindex);
                model.setValue("taxperiod", data.get("taxperiod"), rowindex);
                model.setValue("serialno", data.get("serialno"), rowindex);
                model.setValue("description", data.get("description"), rowindex);
                model.setValue("taxmethod", data.get("taxmethod"), rowindex);
                //不计税
                if (strings.contains(data.getString("taxmethod"))) {
                    model.setValue("taxrate", TaxRateConstant.getNullDataString(), rowindex);
                } else {
                    model.setValue("taxrate", data.get("taxrate"), rowindex);
                }
                model.setValue("jzjt", data.get("jzjt"), rowindex);
                model.setValue("specialinvoiceamount", data.get("specialinvoiceamount"), rowindex);
                model.setValue("specialtaxamount", data.get("specialtaxamount"), rowindex);
                model.setValue("otherinvoiceamount", data.get("otherinvoiceamount"), rowindex);
                model.setValue("othertaxamount", data.get("othertaxamount"), rowindex);
                model.setValue("noneinvoiceamount", data.get("noneinvoiceamount"), rowindex);
                model.setValue("nonetaxamount", data.get("nonetaxamount"), rowindex);
                model.setValue("totalinvoiceamount", data.get("totalinvoiceamount"), rowindex);
                model.setValue("totaltaxamount", data.get("totaltaxamount"), rowindex);
                model.setValue("pricetaxamount", data.get("pricetaxamount"), rowindex);
                //赋值后标记编辑单元格
                markEditCell(model, rowindex, "entryentity");
                rowindex++;
            }
            // All values are written inside the model's init block, which endInit closes before
            // the grid view is refreshed.
            model.endInit();
            this.getView().updateView("entryentity");
        }

        // The parent's afterCreateData runs whether or not rows were found, and it receives a null
        // event.
        super.afterCreateData(null);
    }

    /**
     * Builds the detail page's parameters from the clicked row and the page's own params. Only the
     * five invoiced and uninvoiced amount and tax columns open a page; clicks on any other column
     * do nothing.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        //草稿单据元数据
        DraftMetaDataInfo incomeDraftMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap).getIncome();

        int rowIndex = evt.getRowIndex();
        String serialno = (String) this.getModel().getValue("serialno", rowIndex);
        // ruleid is cast to Long and used to load the income rule that supplies the three sequence
        // flags.
        Long ruleid = (Long) this.getModel().getValue("ruleid", rowIndex);
        String fieldName = evt.getFieldName();
        HashMap<String, Object> customParams = new HashMap<>();
        customParams.put("orgid", customParamMap.get("orgid"));
        //当前行税期
        String taxperiod = (String) this.getModel().getValue("taxperiod", rowIndex);
        customParams.put("taxperiod", taxperiod);
        customParams.put("taxpayertype", customParamMap.get("taxpayertype"));
        customParams.put("billstatus", customParamMap.get("billstatus"));
        customParams.put("id", this.getModel().getValue("id", rowIndex));
        //字段编码
        customParams.put("fieldName", fieldName);
        //明细行流水号
        customParams.put("taxaccountserialno", serialno);
        // If the rule cannot be loaded, all three flags are sent as "false".
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleid, RuleTypeEnum.INCOME.getEntry());
        // The flags are sent as the strings "true" and "false", not as booleans.
        customParams.put("invoiceseqs", rule != null && rule.getBoolean("invoiceseqs") ? "true" : "false");
        customParams.put("wkpseqs", rule != null && rule.getBoolean("wkpseqs") ? "true" : "false");
        customParams.put("qtfpseqs", rule != null && rule.getBoolean("qtfpseqs") ? "true" : "false");
        customParams.put("description", this.getModel().getValue("description", rowIndex));
        // The account entity name from the draft metadata is passed under the key updateDraft.
        customParams.put("updateDraft", incomeDraftMetaData.getAccountMetaDataName());

        //勾稽金额（该单元格初始金额）
        customParams.put("amount", this.getModel().getValue(fieldName, rowIndex));
        //草稿单号
        customParams.put("draftnumber", customParamMap.get("draftnumber"));
        //草稿类型
        customParams.put("drafttype", customParamMap.get("drafttype"));
        // The key is renamed from deadLine to deadline for the detail page.
        customParams.put("deadline", customParamMap.get("deadLine"));
        customParams.put("skssqq", customParamMap.get("skssqq"));
        customParams.put("skssqz", customParamMap.get("skssqz"));
        customParams.put("draftpurpose", customParamMap.get("draftpurpose"));
        // Each case sets its own cell label, caption and fetch type. The two special-invoice cases
        // use the fixed entry XGMNSR_INVOICE_DETAIL. The other-invoice and uninvoiced cases look
        // up their entry in the draft metadata's detail map under PAGE_ACCOUNTING.
        switch (fieldName) {
            case "specialinvoiceamount":
                //用户点击增值税专用发票不含税销售额弹出弹框
                customParams.put("cellName", ResManager.loadKDString("销售额", "SmallScaleIncomeFormPlugin_1", "taxc-tcvat", new Object[0]));
                customParams.put("customCaption", ResManager.loadKDString("增值税专用发票不含税销售额取数明细列表", "IncomeFormPlugin_0", "taxc-tcvat", new Object[0]));
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_ZYSR);
                customParams.put("entry", DraftConstant.XGMNSR_INVOICE_DETAIL);
                // The page is opened as PAGE_TAB with this plugin, and closedCallBack reacts only
                // to an action id that PAGE_TAB ends with.
                PageShowCommon.showForm(ShowType.Modal, PAGE_TAB, this.getView(), customParams, this);
                break;
            case "specialtaxamount":
                //用户点击增值税专用发票税额弹出弹框
                customParams.put("cellName", ResManager.loadKDString("税额", "SmallScaleIncomeFormPlugin_3", "taxc-tcvat", new Object[0]));
                customParams.put("customCaption", ResManager.loadKDString("增值税专用发票税额取数明细列表", "IncomeFormPlugin_00", "taxc-tcvat", new Object[0]));
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_ZYSE);
                customParams.put("entry", DraftConstant.XGMNSR_INVOICE_DETAIL);
                PageShowCommon.showForm(ShowType.Modal, PAGE_TAB, this.getView(), customParams, this);
                break;
            case "otherinvoiceamount":
                //用户点击其他发票不含税销售额弹出弹框
                customParams.put("cellName", ResManager.loadKDString("销售额", "SmallScaleIncomeFormPlugin_1", "taxc-tcvat", new Object[0]));
                customParams.put("entry", incomeDraftMetaData.getDetailMetaDataNameMap().get(PAGE_ACCOUNTING));
                customParams.put("customCaption", ResManager.loadKDString("开具其他发票销售额取数明细列表", "SmallScaleIncomeFormPlugin_4", "taxc-tcvat", new Object[0]));
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_QTSR);
                PageShowCommon.showForm(ShowType.Modal, PAGE_TAB, this.getView(), customParams, this);
                break;
            case "othertaxamount":
                //用户点击其他发票税额弹出弹框
                customParams.put("cellName", ResManager.loadKDString("税额", "SmallScaleIncomeFormPlugin_3", "taxc-tcvat", new Object[0]));
                customParams.put("entry", incomeDraftMetaData.getDetailMetaDataNameMap().get(PAGE_ACCOUNTING));
                customParams.put("customCaption", ResManager.loadKDString("开具其他发票税额取数明细列表", "SmallScaleIncomeFormPlugin_5", "taxc-tcvat", new Object[0]));
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_QTSE);
                PageShowCommon.showForm(ShowType.Modal, PAGE_TAB, this.getView(), customParams, this);
                break;
            case "noneinvoiceamount":
                //用户点击未开发票不含税销售额弹出弹框
                customParams.put("cellName", ResManager.loadKDString("销售额", "SmallScaleIncomeFormPlugin_1", "taxc-tcvat", new Object[0]));
                customParams.put("entry", incomeDraftMetaData.getDetailMetaDataNameMap().get(PAGE_ACCOUNTING));
                customParams.put("customCaption", ResManager.loadKDString("未开票销售额取数明细列表", "SmallScaleIncomeFormPlugin_6", "taxc-tcvat", new Object[0]));
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_WKPSR);
                PageShowCommon.showForm(ShowType.Modal, PAGE_TAB, this.getView(), customParams, this);
                break;
            case "nonetaxamount":
                //用户点击未开发票税额弹出弹框
                customParams.put("cellName", ResManager.loadKDString("税额", "SmallScaleIncomeFormPlugin_3", "taxc-tcvat", new Object[0]));
                customParams.put("entry", incomeDraftMetaData.getDetailMetaDataNameMap().get(PAGE_ACCOUNTING));
                customParams.put("customCaption", ResManager.loadKDString("未开票税额取数明细列表", "SmallScaleIncomeFormPlugin_7", "taxc-tcvat", new Object[0]));
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_WKPSE);
                PageShowCommon.showForm(ShowType.Modal, PAGE_TAB, this.getView(), customParams, this);
                break;
            //其他列不处理
            default:
        }
    }

    //关闭后重新计算
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The parent's close handling runs first for every action id.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The test is true when the action id equals PAGE_TAB or is a trailing part of it, such as
        // "invoice_tab". A null action id makes endsWith throw NullPointerException.
        if (PAGE_TAB.endsWith(actionId)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // orgid is cast directly to String here, so a non-string value throws
            // ClassCastException, unlike afterCreateNewData, which uses String.valueOf.
            String orgidStr = (String) customParams.get("orgid");
            String skssqqStr = (String) customParams.get("skssqq");
            String skssqzStr = (String) customParams.get("skssqz");
            Date skssqq = DateUtils.stringToDate(skssqqStr);
            Date skssqz = DateUtils.stringToDate(skssqzStr);
            String taxpayerType = (String) customParams.get("taxpayertype");
            //重新调用汇总，刷新取数规则-本期销售收入列表
            TcvatEngineModel model = TaxDeclareHelper.buildEngineModel(orgidStr, skssqqStr, skssqzStr, taxpayerType, null, (String) customParams.getOrDefault("draftpurpose", "nssb"));
            Object deadLine = customParams.get("deadLine");
            QFilter qFilterOrg = new QFilter("org", "=", Long.parseLong(orgidStr));
            // A null deadLine is replaced by an empty string in the filter; afterCreateNewData
            // passes it unchanged.
            QFilter qFilterDeadline = new QFilter("deadline", "=", deadLine == null ? "" : deadLine);
            //纳税期间包括多个期数
            QFilter qFilterPeriod = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
            // A plain query returns only the listed fields as rows, and these rows are the input
            // to the grouping below.
            DynamicObjectCollection incomeInvoiceList = QueryServiceHelper.query(model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(),
                    "id,serialno,taxperiod,businesstype,description,specialinvoiceamount,othertaxamount,businessamount,pricetaxamount,taxmethodtype,taxrate,jzjt,specialtaxamount,otherinvoiceamount,nonetaxamount,noneinvoiceamount,totalinvoiceamount,totaltaxamount,taxreductioncode,taxreductionname,taxreductiontype,taxreductionid,taxmethod,deadline,org,ruleid,invoiceamount,accountingamount,taxamount",
                    new QFilter[]{qFilterOrg, qFilterPeriod, qFilterDeadline});
            // When no account rows match, nothing is deleted or saved.
            if (incomeInvoiceList.size() > 0) {
                //取所选起始期间的第一个月作为税期
                String taxperiod = skssqqStr.substring(0, 7);
                new TcvatEngineModel(orgidStr, skssqqStr, skssqzStr);
                // These values travel in the model's custom map to groupSummaryData along with the
                // model.
                model.getCustom().put("skssqq", skssqq);
                model.getCustom().put("skssqz", skssqz);
                model.getCustom().put("taxperiod", taxperiod);
                model.getCustom().put("deadLine", customParams.get("deadLine"));
                // The delete filter matches only the first month, while the query above spans
                // every period in the range.
                QFilter fileter = new QFilter("taxperiod", "=", taxperiod);
                // 切换草稿元数据
                model.setDraftMetaDataDTO(DraftMetaDataDTO.getMetaData((String) customParams.get("draftpurpose"), taxpayerType));
                // 删除已有的待抵扣税额汇总
                if (taxpayerType != null) {
                    DeleteServiceHelper.delete(model.getDraftMetaDataDTO().getIncome().getDetailMetaDataNameMap().get(DraftConstant.XGMNSR_TAX_DEDUCTION_SUM), new QFilter[]{qFilterOrg, fileter, qFilterDeadline});
                }
                List<DynamicObject> summaryResult = IncomeUtils.groupSummaryData("SmallScaleIncomeEngine", model, incomeInvoiceList);
                if (!summaryResult.isEmpty()) {
                    //异步分批保存汇总结果
                    ThreadPoolsService.getInstance().submit((Task) new PartitionSaveTask(summaryResult));
                }
            }
        }
    }
}
