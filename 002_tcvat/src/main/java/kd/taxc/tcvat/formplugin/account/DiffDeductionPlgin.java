/*
 * Loads the difference-deduction account rows for one org, a range of tax periods and a deadline
 * into the entryentity grid, and opens a modal detail form when an amount cell is clicked. The
 * org, period range and deadline come from the form's custom parameters. registerListener routes
 * grid hyperlink clicks to hyperLinkClick. afterCreateNewData fills the grid through init, may
 * disable it, and then hands over to the parent. init and hyperLinkClick both resolve entity names
 * from the same custom parameters through DraftMetaDataDTO's diff metadata, so the detail form
 * updates the same account entity that the grid was loaded from.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.Date;
import java.util.EventObject;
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
import kd.taxc.bdtaxr.common.constant.TaxRateConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.constant.DraftConstant;

public class DiffDeductionPlgin extends AbstractAccountingPlugin implements HyperLinkClickListener {

    private static final String TCVAT_DIFFDEDUCT_TEMP = "tcvat_diffdeduct_temp";

    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        init();
        // The readonly custom parameter is read as a boolean. When it is true, the whole grid is
        // disabled after the rows have been loaded.
        boolean readonly = (boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            this.getView().setEnable(Boolean.FALSE, "entryentity");
        }
        // The parent's afterCreateData runs only after the rows are filled, and it is given a null
        // event.
        super.afterCreateData(null);
    }

    private void init() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataInfo diffDraftMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams).getDiff();
        IDataModel model = getModel();
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // orgid may be any object; its string form is parsed as a long, so "123" becomes 123L.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
        // Only rows whose taxperiod is among the periods PeriodService lists between skssqq and
        // skssqz are loaded.
        QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
        String deadLine = (String) customParams.get("deadLine");
        QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);
        // Rows are sorted by tax period and then by difftype number, and the grid keeps that
        // order.
        DynamicObject[] dObjects = BusinessDataServiceHelper.load(diffDraftMetaData.getAccountMetaDataName(),
                "id,serialno,taxperiod,project,difftype,deductiontype,currentamount,deductamount,rowno,jzjt",
                new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter}, "taxperiod,difftype.number");
        // When nothing matches, no rows are created, but the column settings below are still
        // applied.
        if (dObjects.length > 0) {
            // All cell writes happen between beginInit and endInit, and updateView then refreshes
            // the grid once.
            model.beginInit();
            // The rows are created in one batch, so grid row i holds dObjects[i].
            model.batchCreateNewEntryRow("entryentity", dObjects.length);
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dObjects) {
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("taxperiod", dynamicObject.get("taxperiod"), rowIndex);
                model.setValue("project", dynamicObject.get("project"), rowIndex);
                model.setValue("difftype", dynamicObject.get("difftype"), rowIndex);
                // A blank jzjt is replaced by the placeholder string from TaxRateConstant, so the
                // cell is never left empty.
                Object jzjt = StringUtil.isNotBlank(dynamicObject.getString("jzjt")) ? dynamicObject.get("jzjt") : TaxRateConstant.getNullDataString();
                model.setValue("jzjt",  jzjt, rowIndex);
                // deductiontype is written as the number of the referenced record, and only when
                // that reference exists; otherwise the cell keeps its default.
                Object deductiontypeNum= dynamicObject.get("deductiontype.number");
                if(!Objects.isNull(deductiontypeNum)){
                    model.setValue("deductiontype",deductiontypeNum, rowIndex);
                }
                model.setValue("currentamount", dynamicObject.get("currentamount"), rowIndex);
                model.setValue("deductamount", dynamicObject.get("deductamount"), rowIndex);
                this.markEditCell(model, rowIndex, "entryentity");
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
        EntryGrid entryentity = (EntryGrid) this.getView().getControl("entryentity");
        // The taxperiod, project and difftype columns are always fixed. deductiontype is fixed
        // only when the deadline equals "aysb", ignoring case.
        entryentity.setColumnProperty("taxperiod", "isFixed", true);
        entryentity.setColumnProperty("project", "isFixed", true);
        entryentity.setColumnProperty("difftype", "isFixed", true);
        entryentity.setColumnProperty("deductiontype", "isFixed","aysb".equalsIgnoreCase(deadLine));

        // The taxperiod field is shown only when the deadline equals "ajsb", ignoring case.
        this.getView().setVisible("ajsb".equalsIgnoreCase(deadLine),new String[]{"taxperiod"});
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        // The clicked row's serialno is passed on as taxaccountserialno, and its id is passed as
        // id.
        String serialno = (String) getModel().getValue("serialno", rowIndex);
        String fieldName = evt.getFieldName();
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataInfo diffDraftMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap).getDiff();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_income_invoice_tab");
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        // The clicked column name is sent both as fieldName and as type. amount is that column's
        // value in the clicked row, so clicking deductamount sends the deduct amount.
        parameter.setCustomParam("fieldName", fieldName);
        parameter.setCustomParam("type", fieldName);
        parameter.setCustomParam("description", getModel().getValue("project", rowIndex));
        parameter.setCustomParam("amount", getModel().getValue(fieldName, rowIndex));

        parameter.setCustomParam("draftnumber", customParamMap.get("draftnumber"));
        parameter.setCustomParam("drafttype", customParamMap.get("drafttype"));
        parameter.setCustomParam("billstatus", customParamMap.get("billstatus"));
        parameter.setCustomParam("draftpurpose", customParamMap.get("draftpurpose"));
        parameter.setCustomParam("taxPayerType", customParamMap.get("taxpayertype"));
        parameter.setCustomParam("taxaccountserialno", serialno);
        // entry is the detail entity registered under YBNSR_DIFF_DETAIL. updateDraft is the
        // account entity that init loaded from.
        parameter.setCustomParam("entry", diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL));
        parameter.setCustomParam("updateDraft", diffDraftMetaData.getAccountMetaDataName());
        parameter.setCustomParam("orgid", customParamMap.get("orgid"));
        parameter.setCustomParam("id", getModel().getValue("id", rowIndex));
        // A caption and a cellName are set only for currentamount and deductamount; any other
        // hyperlink column opens the form without them.
        if("currentamount".equals(fieldName)){
        	String caption = ResManager.loadKDString("差额扣除本期发生额取数明细表","DiffDeductionPlgin_2","taxc-tcvat", new Object[0]);
            parameter.setCaption(caption);
            parameter.setCustomParam("cellName", ResManager.loadKDString("本期发生额","DiffDeductionPlgin_3","taxc-tcvat", new Object[0]));
        }
        if("deductamount".equals(fieldName)){
        	String caption = ResManager.loadKDString("差额扣除实际扣除额取数明细表","DiffDeductionPlgin_4","taxc-tcvat", new Object[0]);
        	parameter.setCaption(caption);
        	parameter.setCustomParam("cellName", ResManager.loadKDString("本期实际扣除额","DiffDeductionPlgin_5","taxc-tcvat", new Object[0]));
        }
        this.getView().showForm(parameter);
    }

}
