/*
 * Edits add-deduction rows for a declaration period in a popup grid. When new data is created, it
 * loads existing rows through AddDeductionService, marks their cells editable, disables the grid
 * if opened read-only, and registers its page id with the grandparent view's page cache. Each
 * property change saves the whole grid, records an edit entry with the old and new values, and
 * refreshes the form, all inside a new transaction.
 */
package kd.taxc.tcvat.formplugin.account;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.constant.DraftExportConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.AbstractAccountService;
import kd.taxc.tcvat.business.service.account.AddDeductionService;
import kd.taxc.tcvat.business.service.account.RecordDraftModifyDataService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.common.dto.TcvatDraftEditRecordEntity;

public class AddDeductionPlgin extends AbstractFormPlugin {
    private AddDeductionService addDeductionService = new AddDeductionService();

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is used, and both values are cast to BigDecimal,
        // so every editable field is expected to hold a decimal.
        ChangeData changeData = e.getChangeSet()[0];
        BigDecimal newValue = (BigDecimal) changeData.getNewValue();
        BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
        Map<String,Object> customParams = getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String drafttype = (String) customParams.get("drafttype");
        String draftnumber = (String) customParams.get("draftnumber");
        //开启独立新事务
        TXHandle handle = TX.requiresNew();
        try {
            //更新本前单据
            save();
            //记录草稿更改记录
            DynamicObject dataEntity = changeData.getDataEntity();
            // The record carries the changed row's servicetype and id, the org, draft type and
            // number, the changed property name, and the old and new values.
            TcvatDraftEditRecordEntity entity = new TcvatDraftEditRecordEntity(
                    "2",
                    dataEntity.getString("servicetype"),
                    orgid,
                    oldValue,
                    newValue,
                    "",
                    dataEntity.getString("id"),
                    drafttype,
                    e.getProperty().getName(),
                    draftnumber);
            RecordDraftModifyDataService.recordModify(entity);
            // The refresh reloads the form so the grid shows the saved data.
            getView().invokeOperation("refresh");
        } catch (Throwable e1) {
            handle.markRollback();
            throw new RuntimeException(e1);
        } finally {
            handle.close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        init();
        // readonly is unboxed from the custom param, so a missing param throws a
        // NullPointerException; when it is true the whole grid is disabled.
        boolean readonly = (Boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) { // 只读表单
            getView().setEnable(false, "entryentity");
        }
        //通知草稿界面，当前列表页pageId，收集数据用
        String entityId = getView().getEntityId();
        String pluginName = DraftExportConstant.getClassName(entityId);
        IPageCache parentPageCache = null;
        // The cache keys are written only when both the parent and grandparent views exist;
        // otherwise the draft page gets nothing.
        if (getView().getParentView() != null && getView().getParentView().getParentView() != null) {
            parentPageCache = getView().getParentView().getParentView().getPageCache();
        }
        if (parentPageCache != null)  {
            parentPageCache.put("draftPageId", this.getView().getPageId());
            parentPageCache.put("entryEntityName", "entryentity");
            parentPageCache.put("pluginFeildExpandStr", null);
            parentPageCache.put("draftDataDtoPluginName", pluginName);
        }
    }

    private void init(){
        IDataModel model = getModel();
        Map<String,Object> customParams = getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO dto = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        // The period start and end come from string custom params and also feed the deadline
        // lookup.
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // The deadline value later decides whether the taxperiod column is shown: only "ajsb",
        // case-insensitive, shows it.
        String deadLine = TaxDeclareHelper.getDeadLine(dto.getDraftPurpose(), customParams.get("orgid").toString(), skssqq, skssqz);
        DynamicObject[] dObjects = addDeductionService.loadPreAddDeduction(customParams, skssqq, skssqz,deadLine);
        // With no preloaded rows the grid stays empty, but the taxperiod visibility is still set.
        if (dObjects.length > 0){
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity",dObjects.length);
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dObjects) {
                model.setValue("id",dynamicObject.get("id"),rowIndex);
                model.setValue("servicetype",dynamicObject.get("servicetype"),rowIndex);
                model.setValue("taxperiod",dynamicObject.get("taxperiod"),rowIndex);
                model.setValue("currentamount",dynamicObject.get("currentamount"),rowIndex);
                model.setValue("currentdecrease", dynamicObject.get("currentdecrease"), rowIndex);
                model.setValue("rowno", dynamicObject.get("rowno"), rowIndex);
                //前置表体数据导入后，设置单元格编辑状态
                AbstractAccountService.markEditCell(model, this.getView(), rowIndex, "entryentity");
                rowIndex++;
            }
            model.endInit();
            getView().updateView("entryentity");
        }
        getView().setVisible("ajsb".equalsIgnoreCase(deadLine),"taxperiod");

    }

    private void save(){
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        // A null or empty grid returns early, so nothing is saved and no success notification
        // appears.
        if (entryentity == null || entryentity.isEmpty()){
            return;
        }
        Map<String,Object> customParams = getView().getFormShowParameter().getCustomParams();
        addDeductionService.save(customParams, entryentity);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功!", "AddDeductionPlgin_0", "taxc-tcvat"));
    }
}
