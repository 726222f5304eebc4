/*
 * Fills the "entryentity" grid, when the form is created, with the difference-deduction account
 * rows of one organization, tax period and taxpayer type. A click on a hyperlink cell in that grid
 * opens the detail form for that row as a modal dialog. Both paths read the same custom parameters
 * from the form show parameter and get entity names from the diff part of DraftMetaDataDTO. The
 * values that init writes into each row (id, suborg, serialno, project and the amounts) are what
 * hyperLinkClick later reads back by row index.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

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
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.formplugin.account.AbstractAccountingPlugin;

public class HzDiffDeductionPlgin extends AbstractAccountingPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Registering here is what makes the grid's hyperlink cells call hyperLinkClick below.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        init();
        // The "readonly" custom parameter is unboxed directly, so the caller must pass it; a
        // missing value throws a NullPointerException after the rows are already loaded.
        boolean readonly = (Boolean)this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity"});
        }
        // Runs only after the rows are loaded and the grid is possibly locked.
        super.afterCreateData(null);
    }

    private void init() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //构建跟草稿相关的元数据
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        DraftMetaDataInfo diff = metaData.getDiff();
        IDataModel model = this.getModel();
        // orgid, skssqq, skssqz and taxpayertype must all be present in the custom parameters;
        // orgid goes through toString, so either a number or a numeric string parses, and anything
        // else throws NumberFormatException.
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
        // getDayFirst and getDayLast widen the bounds to whole days, so a record matches only if
        // its whole range lies inside the period, including records that end on the period's last
        // day.
        QFilter SkssqFilter = new QFilter("startdate", ">=", DateUtils.getDayFirst(skssqq)).and(new QFilter("enddate", "<=", DateUtils.getDayLast(skssqz)));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", customParams.get("taxpayertype"));
        String taxaccountEntity = diff.getAccountMetaDataName();
        // The sort by levelname, then suborg, then difftype number sets the order of the grid
        // rows.
        DynamicObject[] dObjects = BusinessDataServiceHelper.load(taxaccountEntity, "suborg,levelname,declaretype,id,serialno,project,difftype,deductiontype,currentamount,deductamount,rowno,jzjt",
                new QFilter[]{orgFilter, SkssqFilter, taxpayertypeFilter}, "levelname,suborg,difftype.number");
        // With no matching records the grid is left as it was and no rows are created.
        if (dObjects.length > 0) {
            model.beginInit();
            // Rows are created in one batch of exactly dObjects.length, so rowIndex 0 to length-1
            // pairs each new row with the loaded record at the same position.
            model.batchCreateNewEntryRow("entryentity", dObjects.length);
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dObjects) {
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                // The grid stores only the sub-organization id, and every loaded record must have
                // a suborg, otherwise getDynamicObject returns null here and the call fails.
                model.setValue("suborg", dynamicObject.getDynamicObject("suborg").get("id"), rowIndex);
                model.setValue("levelname", dynamicObject.getString("levelname"), rowIndex);
                model.setValue("declaretype", dynamicObject.get("declaretype"), rowIndex);
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("project", dynamicObject.get("project"), rowIndex);
                model.setValue("difftype", dynamicObject.get("difftype"), rowIndex);
                // The deduction type is copied by its number, and only when it is set, so a record
                // without one leaves the cell at its default.
                Object deductiontypeNum = dynamicObject.get("deductiontype.number");
                if (!Objects.isNull(deductiontypeNum)) {
                    model.setValue("deductiontype", deductiontypeNum, rowIndex);
                }
                model.setValue("currentamount", dynamicObject.get("currentamount"), rowIndex);
                model.setValue("deductamount", dynamicObject.get("deductamount"), rowIndex);
                // A blank jzjt is replaced by TaxRateConstant.getNullDataString() instead of being
                // copied as is.
                Object jzjt = StringUtil.isNotBlank(dynamicObject.getString("jzjt")) ? dynamicObject.get("jzjt") : TaxRateConstant.getNullDataString();
                model.setValue("jzjt", jzjt, rowIndex);
                // Every row goes through the base class's markEditCell for this entry, inside the
                // same init block.
                markEditCell(model, rowIndex, "entryentity");
                rowIndex++;
            }
            model.endInit();
            // The grid is refreshed once after endInit so all batch-filled rows show together.
            getView().updateView("entryentity");
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        //构建跟草稿相关的元数据
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
        DraftMetaDataInfo diff = metaData.getDiff();
        // The row index points into the rows filled by init, so serialno, suborg, id and project
        // are read back from the same record that was loaded.
        int rowIndex = evt.getRowIndex();
        String serialno = (String)this.getModel().getValue("serialno", rowIndex);
        DynamicObject suborg = (DynamicObject)this.getModel().getValue("suborg", rowIndex);
        String fieldName = evt.getFieldName();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_income_invoice_tab");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("taxaccountserialno", serialno);
        parameter.setCustomParam("entry", diff.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_DIFF_DETAIL));
        parameter.setCustomParam("updateDraft", diff.getAccountMetaDataName());
        parameter.setCustomParam("taxpayertype", customParamMap.get("taxpayertype"));
        // The row's sub-organization id is sent as orgid, while the form's own orgid is passed on
        // as mainorgid.
        parameter.setCustomParam("orgid", suborg.get("id"));
        parameter.setCustomParam("mainorgid", customParamMap.get("orgid"));
        parameter.setCustomParam("id", this.getModel().getValue("id", rowIndex));
        parameter.setCustomParam("fieldName", fieldName);
        // The clicked field name is sent both as fieldName and as type.
        parameter.setCustomParam("type", fieldName);
        // Default cell name; the branches below may replace it depending on the clicked field.
        parameter.setCustomParam("cellName",ResManager.loadKDString("本期发生额", "HzDiffDeductionPlgin_1", "taxc-tcvat", new Object[0]));
        parameter.setCustomParam("description", this.getModel().getValue("project", rowIndex));
        // The amount sent is the value of the clicked cell itself, e.g. deductamount when that
        // column's link was clicked.
        parameter.setCustomParam("amount", this.getModel().getValue(fieldName, rowIndex));
        parameter.setCustomParam("draftnumber", customParamMap.get("draftnumber"));
        parameter.setCustomParam("drafttype", customParamMap.get("drafttype"));
        parameter.setCustomParam("billstatus", customParamMap.get("billstatus"));
        // Takes the first seven characters of skssqq, so a "yyyy-MM-dd" string becomes "yyyy-MM";
        // a string shorter than seven characters throws StringIndexOutOfBoundsException.
        parameter.setCustomParam("taxperiod", ((String)customParamMap.get("skssqq")).substring(0, 7));
        parameter.setCustomParam("draftpurpose", customParamMap.get("draftpurpose"));
        // Only currentamount and deductamount get a caption; a click on any other field opens the
        // form with no caption and the default cell name.
        if ("currentamount".equals(fieldName)) {
            String caption = ResManager.loadKDString( "差额扣除本期发生额取数明细表","HzDiffDeductionPlgin_2","taxc-tcvat",new Object[0]);
            parameter.setCaption(caption);
            parameter.setCustomParam("cellName", ResManager.loadKDString("本期发生额", "HzDiffDeductionPlgin_1", "taxc-tcvat", new Object[0]));
        }
        // The deductamount link is the only case that changes cellName to a different text from
        // the default.
        if ("deductamount".equals(fieldName)) {
            String caption = ResManager.loadKDString( "差额扣除实际扣除额取数明细表","HzDiffDeductionPlgin_3","taxc-tcvat",new Object[0]);
            parameter.setCaption(caption);
            parameter.setCustomParam("cellName", ResManager.loadKDString("本期实际扣除额", "HzDiffDeductionPlgin_4", "taxc-tcvat",new Object[0]));
        }
        this.getView().showForm(parameter);
    }
}
