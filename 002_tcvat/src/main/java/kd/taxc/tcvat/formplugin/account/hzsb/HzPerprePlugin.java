/*
 * Fills the "entryentity" grid, when the form is created, with the prepayment (perpre) account
 * rows of one organization, tax period and taxpayer type. A hyperlink click on a row opens that
 * row's detail form as a modal dialog. Entity names come from the perpre part of DraftMetaDataDTO,
 * built from the form's custom parameters. Each row written by init carries id, suborg, serialno,
 * bizname, perpreproject and currentamount, and hyperLinkClick reads these back by row index.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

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
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.formplugin.account.AbstractAccountingPlugin;

public class HzPerprePlugin extends AbstractAccountingPlugin implements HyperLinkClickListener  {

    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getControl("entryentity");
        // Without this registration hyperLinkClick would never be called for the grid.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        init();
        // "readonly" is unboxed without a null check, so it must be supplied in the custom
        // parameters.
        boolean readonly = (Boolean)this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity"});
        }
        super.afterCreateData(null);
    }

    private void init() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //构建跟草稿相关的元数据
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        DraftMetaDataInfo perpre = metaData.getPerpre();
        IDataModel model = this.getModel();
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        // orgid must be a number or a numeric string, or parsing throws NumberFormatException.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
        // Day-first and day-last bounds keep only records whose whole range falls within the
        // period.
        QFilter SkssqFilter = new QFilter("startdate", ">=", DateUtils.getDayFirst(skssqq)).and(new QFilter("enddate", "<=", DateUtils.getDayLast(skssqz)));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", customParams.get("taxpayertype"));
        String taxaccountEntity = perpre.getAccountMetaDataName();
        // Sorted by levelname, then suborg, then the prepayment project's number, which sets the
        // grid row order.
        DynamicObject[] dObjects = BusinessDataServiceHelper.load(taxaccountEntity, "suborg,levelname,declaretype,id,serialno,bizname,perpreproject,currentamount",
                new QFilter[]{orgFilter, SkssqFilter, taxpayertypeFilter}, "levelname,suborg,perpreproject.number");
        // With no records, no rows are created and the view is not refreshed.
        if (dObjects.length > 0) {
            model.beginInit();
            // One row is batch-created per loaded record, so rowIndex lines up with the record
            // order.
            model.batchCreateNewEntryRow("entryentity", dObjects.length);
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dObjects) {
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                // Only the sub-organization id is kept, and each record needs a non-null suborg
                // for this call to succeed.
                model.setValue("suborg", dynamicObject.getDynamicObject("suborg").get("id"), rowIndex);
                model.setValue("levelname", dynamicObject.getString("levelname"), rowIndex);
                model.setValue("declaretype", dynamicObject.get("declaretype"), rowIndex);
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("bizname", dynamicObject.get("bizname"), rowIndex);
                model.setValue("perpreproject", dynamicObject.get("perpreproject"), rowIndex);
                model.setValue("currentamount", dynamicObject.get("currentamount"), rowIndex);
                // Each row is passed to the base class's markEditCell inside the same init block.
                markEditCell(model, rowIndex, "entryentity");
                rowIndex++;
            }
            model.endInit();
            getView().updateView("entryentity");
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        //构建跟草稿相关的元数据
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
        DraftMetaDataInfo perpre = metaData.getPerpre();
        int rowIndex = evt.getRowIndex();
        String serialno = (String)this.getModel().getValue("serialno", rowIndex);
        // perpreproject is read back as a DynamicObject, and its number is sent to the detail
        // form, so a row without a project fails at getString below.
        DynamicObject perpreproject = (DynamicObject)this.getModel().getValue("perpreproject", rowIndex);
        DynamicObject suborg = (DynamicObject)this.getModel().getValue("suborg", rowIndex);
        String fieldName = evt.getFieldName();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_income_invoice_tab");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("perpreprojectnumber", perpreproject.getString("number"));
        parameter.setCustomParam("taxaccountserialno", serialno);
        // The detail entity is looked up from the perpre metadata map under YBHZ_PERPRE_DET, and
        // the account entity is passed as updateDraft.
        parameter.setCustomParam("entry", perpre.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_PERPRE_DET));
        parameter.setCustomParam("updateDraft", perpre.getAccountMetaDataName());
        parameter.setCustomParam("taxpayertype", customParamMap.get("taxpayertype"));
        // The row's sub-organization id becomes orgid, while the form's own orgid is forwarded as
        // mainorgid.
        parameter.setCustomParam("orgid", suborg.get("id"));
        parameter.setCustomParam("mainorgid", customParamMap.get("orgid"));
        parameter.setCustomParam("id", this.getModel().getValue("id", rowIndex));
        parameter.setCustomParam("fieldName", fieldName);
        // The clicked field name is sent as both fieldName and type.
        parameter.setCustomParam("type", fieldName);
        parameter.setCustomParam("cellName",ResManager.loadKDString("本期发生额", "HzPerprePlugin_0", "taxc-tcvat", new Object[0]));
        // bizname serves as the description here.
        parameter.setCustomParam("description", this.getModel().getValue("bizname", rowIndex));
        parameter.setCustomParam("amount", this.getModel().getValue(fieldName, rowIndex));
        parameter.setCustomParam("draftnumber", customParamMap.get("draftnumber"));
        parameter.setCustomParam("drafttype", customParamMap.get("drafttype"));
        parameter.setCustomParam("billstatus", customParamMap.get("billstatus"));
        // Keeps the first seven characters of skssqq ("yyyy-MM-dd" becomes "yyyy-MM"), so the
        // string must be at least that long.
        parameter.setCustomParam("taxperiod", ((String)customParamMap.get("skssqq")).substring(0, 7));
        parameter.setCustomParam("draftpurpose", customParamMap.get("draftpurpose"));
        // Only the currentamount link sets a caption; other fields open with the default cell name
        // and no caption.
        if ("currentamount".equals(fieldName)) {
            String caption = ResManager.loadKDString( "分次预缴本期发生额取数明细表","HzPerprePlugin_1","taxc-tcvat",new Object[0]);
            parameter.setCaption(caption);
            parameter.setCustomParam("cellName", ResManager.loadKDString("本期发生额", "HzPerprePlugin_0", "taxc-tcvat", new Object[0]));
        }
        this.getView().showForm(parameter);
    }
}
