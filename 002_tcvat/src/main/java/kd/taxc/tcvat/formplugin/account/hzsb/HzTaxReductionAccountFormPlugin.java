/*
 * Fills the "entryentity" grid with tax reduction account rows for one organization, exact tax
 * period, deadline and taxpayer type, all read from the form's custom parameters. Clicking the
 * current-amount hyperlink opens the "tcvat_income_invoice_tab" detail list as a modal, with this
 * plugin as its callback target. When that modal closes, closedCallBack queries the account entity
 * again with the same parameters and deletes the existing reduction summary rows. It then rebuilds
 * the summary through ReductionUtils and hands the grouped rows to a thread pool for saving.
 * Entity names for the account, detail and summary tables all come from the DraftMetaDataDTO that
 * is resolved from the custom parameters.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.PartitionSaveTask;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.ReductionUtils;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.formplugin.account.AbstractAccountingPlugin;

/**
 * 描述: 增值税申报底稿-增值税减免税额台账 表单插件
 */
public class HzTaxReductionAccountFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener {


    /**
     * Field key whose hyperlink opens the detail list; hyperLinkClick compares the clicked field
     * name against it.
     */
    private static final String FIELD_CURRENT_AMOUNT = "currentamount";


    @Override
    public void registerListener(EventObject e) {
        // Registering on the grid is what routes hyperlink clicks on its cells to hyperLinkClick
        // below.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // The metadata DTO picks the concrete account entity name for this draft purpose and
        // taxpayer type, so the same plugin can serve different account tables.
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        DraftMetaDataInfo taxReduction = metaData.getTaxReduction();

        Object orgid = customParams.get("orgid");
        // skssqq is the period start and skssqz the period end; both are matched with equals
        // filters, so a record is found only if its startdate and enddate equal these dates
        // exactly.
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        Object deadLine = customParams.get("deadLine");

        // orgid must be present and parse as a long; a null value fails at toString and a
        // non-numeric one at parseLong.
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgid.toString()));
        // A missing deadLine becomes an empty string, so only records whose deadline equals ""
        // match in that case.
        QFilter deadLineFilter = new QFilter("deadline", QCP.equals, Objects.isNull(deadLine) ? "" : deadLine);
        QFilter taxPeriodFilter = new QFilter("startdate", QCP.equals, skssqq).and(new QFilter("enddate", QCP.equals, skssqz));
        // 按纳税人类型过滤
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", QCP.equals, customParams.get("taxpayertype"));

        IDataModel model = this.getModel();

        // Rows are ordered by levelname and then suborg, and the grid keeps that order because row
        // i takes record i.
        DynamicObject[] genericObjects = BusinessDataServiceHelper.load(taxReduction.getAccountMetaDataName(),
                "serialno,description,org,suborg, declaretype,levelname,taxreductioncode,taxreductionname,taxreductiontype,currentamount,startdate,enddate",
                new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter, taxpayertypeFilter},
                "levelname, suborg");

        // With no records the grid stays empty and both visibility switches below are skipped, but
        // the base afterCreateData call still runs.
        if (genericObjects.length > 0) {
            model.beginInit();
            // All rows are created in one batch, sized to the record count, and are then filled by
            // position through rowIndex.
            model.batchCreateNewEntryRow("entryentity", genericObjects.length);

            int rowIndex = 0;
            for (DynamicObject dynamicObject : genericObjects) {

                // The record id is kept on each row so that hyperLinkClick can pass it on as the
                // "id" parameter.
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                // Only the start date is shown as the tax period.
                model.setValue("taxperiod", dynamicObject.getDate("startdate"), rowIndex);
                // The row's org column holds the sub-organization, not the main org;
                // hyperLinkClick later reads it back and sends its id as "orgid".
                model.setValue("org", dynamicObject.getDynamicObject("suborg").get("id"), rowIndex);
                model.setValue("declaretype", dynamicObject.getString("declaretype"), rowIndex);
                model.setValue("levelname", dynamicObject.getString("levelname"), rowIndex);
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("description", dynamicObject.get("description"), rowIndex);
                model.setValue("taxreductioncode", dynamicObject.get("taxreductioncode"), rowIndex);
                model.setValue("taxreductionname", dynamicObject.get("taxreductionname"), rowIndex);
                model.setValue("taxreductiontype", dynamicObject.get("taxreductiontype"), rowIndex);
                model.setValue("currentamount", dynamicObject.get("currentamount"), rowIndex);

                markEditCell(model, rowIndex, "entryentity");
                rowIndex++;
            }
            model.endInit();
            // The grid is refreshed only after endInit, once every row has been filled.
            this.getView().updateView("entryentity");

            // 仅一般纳税人汇总申报显示申报类型
            this.getView().setVisible("zzsybnsr_ybhz".equals(customParams.get("taxpayertype")), "declaretype");
            // 处理ajsb
            this.getView().setVisible("ajsb".equalsIgnoreCase(Objects.isNull(deadLine) ? "" : String.valueOf(deadLine)), "taxperiod");

        }

        // The base class hook is called with a null event whether or not any rows were loaded.
        super.afterCreateData(null);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {

        int rowIndex = evt.getRowIndex();
        String serialno = (String) this.getModel().getValue("serialno", rowIndex);
        String fieldName = evt.getFieldName();
        // The row org is read as a DynamicObject because the model stores a base-data reference,
        // even though an id was set into it.
        DynamicObject suborg = (DynamicObject) this.getModel().getValue("org", rowIndex);

        // These parameters describe the clicked cell to the detail form: the source account entity
        // ("updateDraft"), the row id, the clicked field and its current value as "amount".
        HashMap<String, Object> customParams = new HashMap<>();

        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();

        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);

        customParams.put("draftpurpose", customParamMap.get("draftpurpose"));
        customParams.put("updateDraft", metaData.getTaxReduction().getAccountMetaDataName());
        customParams.put("orgid", suborg.get("id"));
        customParams.put("id", this.getModel().getValue("id", rowIndex));
        customParams.put("fieldName", fieldName);

        customParams.put("draftnumber", customParamMap.get("draftnumber"));
        customParams.put("billstatus", customParamMap.get("billstatus"));
        customParams.put("description", this.getModel().getValue("description", rowIndex));
        // The amount sent is whatever the clicked field holds in that row, for example the
        // currentamount value of the row that was clicked.
        customParams.put("amount", this.getModel().getValue(fieldName, rowIndex));
        customParams.put("drafttype", customParamMap.get("drafttype"));
        customParams.put("taxpayertype", customParamMap.get("taxpayertype"));

        // The detail entity name is resolved from the metadata map; the row serial number goes
        // with it as taxaccountserialno, which links the detail records back to this account row.
        customParams.put("entry", metaData.getTaxReduction().getDetailMetaDataNameMap().get(DraftConstant.YBHZ_TAX_REDUCTION_DETAIL));
        customParams.put("taxaccountserialno", serialno);

        // The form's own orgid travels as mainorgid, because orgid above was replaced with the
        // row's sub-organization.
        customParams.put("mainorgid", customParamMap.get("orgid"));

        // Only the currentamount field opens a form; a click on any other hyperlink field builds
        // the parameters and then shows nothing.
        if (StringUtils.equals(FIELD_CURRENT_AMOUNT, evt.getFieldName())) {
            customParams.put("customCaption", ResManager.loadKDString("减免税台账取数明细列表", "HzTaxReductionAccountFormPlugin_0", "taxc-tcvat", new Object[0]));
            customParams.put("cellName", ResManager.loadKDString("本期发生额", "HzTaxReductionAccountFormPlugin_1", "taxc-tcvat", new Object[0]));
            // Passing this plugin as the callback target is what makes closedCallBack run when the
            // modal closes.
            PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams, this);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        // The test is true when the action id equals the form key or is any suffix of it.
        if ("tcvat_income_invoice_tab".endsWith(actionId)) {

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);

            String entityName = metaData.getTaxReduction().getAccountMetaDataName();
            // orgid is cast to String here, unlike in afterCreateNewData, so a non-string orgid
            // parameter fails the cast in this path.
            String orgidStr = (String) customParams.get("orgid");
            String skssqqStr = (String) customParams.get("skssqq");
            String skssqzStr = (String) customParams.get("skssqz");
            String taxPayerType = (String) customParams.get("taxpayertype");

            Date skssqq = DateUtils.stringToDate(skssqqStr);
            Date skssqz = DateUtils.stringToDate(skssqzStr);
            Object deadLine = customParams.get("deadLine");

            // These filters mirror afterCreateNewData, except that the taxpayer type is matched
            // with and without the "zzs" prefix, for example "zzsybnsr" or "ybnsr".
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgidStr));
            QFilter deadLineFilter = new QFilter("deadline", QCP.equals, deadLine == null ? "" : deadLine);
            QFilter startdateFilter = new QFilter("startdate", QCP.equals, skssqq);
            QFilter enddateFilter = new QFilter("enddate", QCP.equals, skssqz);
            // 按纳税人类型过滤（带与不带 zzs 前缀两种写法）
            QFilter taxPayerTypeFilter = new QFilter("taxpayertype", "in", Arrays.asList(taxPayerType, taxPayerType.replace("zzs", "")));

            // 查询所有明细-数据源表数据
            DynamicObjectCollection genericObjects = QueryServiceHelper.query(
                    entityName,
                    MetadataUtil.getAllFieldToQuery(entityName),
                    new QFilter[]{orgFilter, startdateFilter, enddateFilter, deadLineFilter, taxPayerTypeFilter},
                    "startdate");

            // When the query returns nothing, the existing summary rows are neither deleted nor
            // rebuilt.
            if (genericObjects.size() > 0) {

                // 明细数据分组汇总，处理完成后保存至草稿汇总表
                TcvatEngineModel model = new TcvatEngineModel(orgidStr, skssqqStr, skssqzStr);
                // The period strings and the deadline are also put into the engine model's custom
                // map, so the grouping step can read them.
                model.getCustom().put("skssqq", skssqqStr);
                model.getCustom().put("skssqz", skssqzStr);
                // Right after this, the old summary rows are deleted with the org, period and
                // taxpayer-type filters but without the deadline filter, so summaries for every
                // deadline of that org and period are removed.
                model.getCustom().put("deadLine", deadLine == null ? "" : deadLine);

                // 删除已有的减免税额台账汇总
                DeleteServiceHelper.delete(metaData.getTaxReduction().getDetailMetaDataNameMap().get(DraftConstant.YBHZ_TAX_REDUCETION_SUM),
                        new QFilter[]{orgFilter, startdateFilter, enddateFilter, taxPayerTypeFilter});

                String taxpayerType = (String) customParams.get("taxpayertype");
                // The metadata is resolved again from draftpurpose and taxpayer type and attached
                // to the engine model for the grouping step.
                model.setDraftMetaDataDTO(DraftMetaDataDTO.getMetaData((String) customParams.get("draftpurpose"), taxpayerType));
                // The template type always carries the "zzs" prefix: "ybnsr" becomes "zzsybnsr",
                // "zzsybnsr_ybhz" stays as it is, and a null type falls back to "zzsybnsr".
                String templateType = "zzsybnsr";
                if (taxpayerType != null) {
                    if (taxpayerType.startsWith("zzs")) {
                        templateType = taxpayerType;
                    } else {
                        templateType = "zzs" + taxpayerType;
                    }
                }

                // The account rows are grouped and summed into new summary objects that are ready
                // to save.
                List<DynamicObject> groupSummaryDataList = ReductionUtils.groupSummaryData(templateType, model, genericObjects);

                // 汇总数据使用多线程 进行保存
                if (!groupSummaryDataList.isEmpty()) {
                    // The save is handed to the thread pool as a PartitionSaveTask, and it is
                    // skipped when grouping produced no rows.
                    ThreadPoolsService.getInstance().submit((Task) new PartitionSaveTask(groupSummaryDataList));
                }

            }

        }

    }

}
