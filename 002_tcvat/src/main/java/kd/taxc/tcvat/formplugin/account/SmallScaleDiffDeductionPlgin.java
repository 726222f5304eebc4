/*
 * Fills the entryentity grid of a difference-deduction draft from the account entity that the
 * draft metadata names. Rows are filtered by org, deadline and the tax periods between skssqq and
 * skssqz, and sorted by taxperiod and then difftype. After loading, the grid may be locked for
 * read-only use, and control then passes to the inherited afterCreateData. Clicking the
 * currentamount hyperlink of a row opens a modal detail form. That form receives the row's
 * serialno, id, project and amount plus the draft context from the page's custom parameters, so
 * the detail list can be tied back to this draft row.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;

/**
 * @Description 小规模纳税人差额扣除底稿
 */
public class SmallScaleDiffDeductionPlgin extends AbstractAccountingPlugin implements HyperLinkClickListener {
    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getControl("entryentity");
        // Routes hyperlink clicks in the grid cells to hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Rows are loaded first, so the read-only lock and the inherited processing act on a
        // filled grid.
        this.init();
        // readonly must be present as a Boolean; a missing value fails on unboxing.
        boolean readonly = (boolean)this.getView().getFormShowParameter().getCustomParam("readonly");
        if(readonly){
            this.getView().setEnable(false,"entryentity");
        }
        // Passes a null event to the inherited afterCreateData once the rows are in place.
        super.afterCreateData(null);
    }

    private void init() {
        // 初始化页面
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The diff metadata supplies both the account entity loaded here and the detail entity
        // names used on hyperlink clicks.
        DraftMetaDataInfo diffDraftMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams).getDiff();
        IDataModel model = getModel();
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        List<QFilter> filters = new ArrayList<>();
        // String.valueOf lets orgid arrive as either a Long or a String, but its text must be
        // numeric.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(String.valueOf(orgid)));
        // A record matches when its taxperiod is one of the periods PeriodService lists between
        // skssqq and skssqz.
        QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
        // Reads the camel-case deadLine key from the custom parameters.
        QFilter deadLineFilter = new QFilter("deadline", "=", customParams.get("deadLine"));
        filters.add(deadLineFilter);
        filters.add(orgFilter);
        filters.add(taxPeriodFilter);

        DynamicObject[] dObjects = BusinessDataServiceHelper.load(diffDraftMetaData.getAccountMetaDataName(),
                "id,taxperiod,serialno,project,difftype,deductiontype,currentamount,rowno",
                filters.toArray(new QFilter[filters.size()]),
                "taxperiod,difftype");
        // With no matching records, the grid is left untouched and no view refresh happens.
        if (dObjects.length > 0) {
            model.beginInit();
            // Exactly dObjects.length rows are created, so record i fills row i; for example,
            // three records fill rows 0, 1 and 2.
            model.batchCreateNewEntryRow("entryentity", dObjects.length);
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dObjects) {
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                model.setValue("taxperiod", dynamicObject.get("taxperiod"), rowIndex);
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("project", dynamicObject.get("project"), rowIndex);
                model.setValue("difftype", dynamicObject.get("difftype"), rowIndex);
                // deductiontype is copied by its number only when the record has one; otherwise
                // the row keeps its default.
                Object deductiontypeNum = dynamicObject.get("deductiontype.number");
                if(!Objects.isNull(deductiontypeNum)) {
                    model.setValue("deductiontype", deductiontypeNum, rowIndex);
                }
                model.setValue("currentamount", dynamicObject.get("currentamount"), rowIndex);
                // Each filled row is passed to the inherited markEditCell along with its index.
                markEditCell(model, rowIndex, "entryentity");
                rowIndex++;
            }
            model.endInit();
            // Refreshes the grid after endInit so the bulk-loaded rows display.
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        // serialno and id are read from the clicked row and link the detail form to that draft
        // record.
        String serialno = (String) getModel().getValue("serialno", rowIndex);
        String fieldName = evt.getFieldName();

        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataInfo diffDraftMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap).getDiff();
        // Only the currentamount column opens a form; hyperlinks in other fields do nothing.
        if("currentamount".equals(fieldName)){
            String caption = ResManager.loadKDString("差额扣除本期发生额取数明细列表", "SmallScaleDiffDeductionPlgin_1", "taxc-tcvat", new Object[0]);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCaption(caption);
            parameter.setFormId("tcvat_income_invoice_tab");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("taxaccountserialno", serialno);
            parameter.setCustomParam("taxpayertype", customParamMap.get("taxpayertype"));
            // The detail entity comes from the metadata map under tcvat_accdetail_diff, and
            // updateDraft names the account entity loaded in init.
            parameter.setCustomParam("entry", diffDraftMetaData.getDetailMetaDataNameMap().get("tcvat_accdetail_diff"));
            parameter.setCustomParam("updateDraft", diffDraftMetaData.getAccountMetaDataName());
            parameter.setCustomParam("orgid",customParamMap.get("orgid"));
            parameter.setCustomParam("id",getModel().getValue("id",rowIndex));
            parameter.setCustomParam("fieldName",fieldName);
            parameter.setCustomParam("cellName", ResManager.loadKDString("本期发生额", "SmallScaleDiffDeductionPlgin_2", "taxc-tcvat", new Object[0]));
            parameter.setCustomParam("description",getModel().getValue("project",rowIndex));
            // Passes the clicked row's current currentamount value, since fieldName equals
            // currentamount here.
            parameter.setCustomParam("amount",getModel().getValue(fieldName,rowIndex));
            parameter.setCustomParam("draftnumber",customParamMap.get("draftnumber"));
            parameter.setCustomParam("drafttype",customParamMap.get("drafttype"));
            parameter.setCustomParam("billstatus",customParamMap.get("billstatus"));
            // The detail form gets the value under lower-case deadline, although this page reads
            // it from deadLine.
            parameter.setCustomParam("deadline",customParamMap.get("deadLine"));
            parameter.setCustomParam("skssqq", customParamMap.get("skssqq"));
            parameter.setCustomParam("skssqz", customParamMap.get("skssqz"));
            parameter.setCustomParam("draftpurpose", customParamMap.get("draftpurpose"));

            this.getView().showForm(parameter);
        }
    }
}
