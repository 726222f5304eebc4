/*
 * Loads, edits and saves the rows of an add-deduction grid ("entryentity") for one org, tax period
 * and taxpayer type, all read from the form's custom parameters. When the form is created, init
 * copies the stored rows into the grid. It also publishes this page's id and the names of the grid
 * and plugin to the grandparent page cache. Both the toolbar "save" button and every property edit
 * call save, which replaces all stored rows for that org, period and taxpayer type with the grid
 * contents. An edit also records its old and new value and then refreshes the view, all inside one
 * new transaction.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.DraftExportConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.account.AbstractAccountService;
import kd.taxc.tcvat.business.service.account.RecordDraftModifyDataService;
import kd.taxc.tcvat.business.service.account.StatusService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.dto.TcvatDraftEditRecordEntity;

/**
 * title:杭州本地化申报-增值税申报-加计抵减，强制下线
 *
 *
 */
@Deprecated
public class HzAddDeductionPlgin extends AbstractFormPlugin {

    private static final String BAR_FUNC = "toolbarap";
    private static final String SAVE_KEY = "save";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers for toolbar clicks so that itemClick can react to the save button.
        this.addItemClickListeners(BAR_FUNC);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String ItemKey = evt.getItemKey();
        // Only the "save" item is handled here; other toolbar items only get the superclass
        // behaviour.
        if (StringUtils.equals(SAVE_KEY, ItemKey)) {
            save();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the change set is handled, and the casts below require the
        // changed field to hold BigDecimal values.
        ChangeData changeData = (ChangeData) e.getChangeSet()[0];
        BigDecimal newValue = (BigDecimal) changeData.getNewValue();
        BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String drafttype = (String) customParams.get("drafttype");
        String draftnumber = (String) customParams.get("draftnumber");
        // requiresNew gives the save and the edit record their own transaction; the TX.required
        // inside save joins it, so a failure in either step rolls back both.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 先保存
                this.save();
                DynamicObject dataEntity = changeData.getDataEntity();
                // The record carries the changed field's name, the row's own id and servicetype,
                // the old and new amounts, and the drafttype and draftnumber custom parameters.
                TcvatDraftEditRecordEntity entity = new TcvatDraftEditRecordEntity("2", dataEntity.getString("servicetype"), orgid, oldValue, newValue, "", dataEntity.getString("id"), drafttype, e.getProperty().getName(),draftnumber);
                RecordDraftModifyDataService.recordModify(entity);

                this.getView().invokeOperation("refresh");
            } catch (Throwable t) {
                txHandle.markRollback();
                // After marking rollback, the failure is rethrown wrapped in an unchecked
                // exception so the edit is not silently kept.
                throw new RuntimeException(t);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        init();
        // The "readonly" custom parameter must be supplied, because unboxing a missing value
        // throws; when it is true the whole grid is disabled.
        boolean readonly = (Boolean)this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity"});
        }
        String entityId = this.getView().getEntityId();
        String pluginName = DraftExportConstant.getClassName(entityId);
        // Each ancestor level is null-checked, so a form opened without a parent and grandparent
        // simply skips publishing these cache entries.
        if (this.getView().getParentView() != null && this.getView().getParentView().getParentView() != null && this.getView().getParentView().getParentView().getPageCache() != null) {
            IPageCache parentPageCache = this.getView().getParentView().getParentView().getPageCache();
            parentPageCache.put("draftPageId", this.getView().getPageId());
            parentPageCache.put("entryEntityName", "entryentity");
            parentPageCache.put("pluginFeildExpandStr", null);
            parentPageCache.put("draftDataDtoPluginName", pluginName);
        }

    }

    /**
     * @Description 初始化数据
     * @return void
     */
    private void init() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        DraftMetaDataInfo addDeduction = metaData.getAddDeduction();
        IDataModel model = this.getModel();
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // The org id is converted to its string form and parsed as a long, so a non-numeric org
        // parameter throws here.
        QFilter qFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
        QFilter qFilterperiod = (new QFilter("startdate", "=", skssqq)).and(new QFilter("enddate", "=", skssqz));
        QFilter qFiltertaxpayertype = new QFilter("taxpayertype", "=", customParams.get("taxpayertype"));
        // Rows come back sorted by servicetype, and the loop writes them to grid rows 0, 1, 2… in
        // that order.
        DynamicObject[] dObjects = BusinessDataServiceHelper.load(addDeduction.getAccountMetaDataName(), "id,servicetype,currentamount,currentdecrease,rowno", new QFilter[]{qFiltertaxpayertype, qFilter, qFilterperiod}, "servicetype");
        // If no stored rows match, the grid is left exactly as the form created it.
        if (dObjects.length > 0) {
            // beginInit/endInit bracket the bulk load so that these writes are treated as
            // initialisation rather than user edits; otherwise each setValue could reach
            // propertyChanged and trigger a save.
            model.beginInit();
            // Existing rows are cleared first, so the grid ends up with exactly as many rows as
            // records were loaded; for example, 3 records give rows 0 to 2.
            model.deleteEntryData("entryentity");
            model.batchCreateNewEntryRow("entryentity", dObjects.length);
            int rowIndex = 0;

            for (DynamicObject dynamicObject : dObjects) {
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                model.setValue("servicetype", dynamicObject.get("servicetype"), rowIndex);
                model.setValue("currentamount", dynamicObject.get("currentamount"), rowIndex);
                model.setValue("currentdecrease", dynamicObject.get("currentdecrease"), rowIndex);
                model.setValue("rowno", dynamicObject.get("rowno"), rowIndex);
                AbstractAccountService.markEditCell(model ,this.getView(),rowIndex,"entryentity");
                ++rowIndex;
            }

            model.endInit();
            this.getView().updateView("entryentity");
        }

    }

    /**
     * @Description 保存数据
     * @return void
     */
    private void save() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        DraftMetaDataInfo addDeduction = metaData.getAddDeduction();
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // With an empty grid nothing is deleted or saved, the status is not updated and no success
        // message appears.
        if (entryentity != null && !entryentity.isEmpty()) {
            List<DynamicObject> result = new ArrayList<>(entryentity.size());

            for (int i = 0; i < entryentity.size(); ++i) {
                DynamicObject dynamicObject = (DynamicObject) entryentity.get(i);
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(addDeduction.getAccountMetaDataName());
                DynamicObject dObj = new DynamicObject(entityType);
                // Each grid row's id is copied into the new object, so the re-saved records keep
                // the ids that init loaded.
                dObj.set("id", dynamicObject.get("id"));
                dObj.set("org", orgid);
                dObj.set("servicetype", dynamicObject.get("servicetype"));
                dObj.set("currentamount", dynamicObject.get("currentamount"));
                dObj.set("currentdecrease", dynamicObject.get("currentdecrease"));
                dObj.set("rowno", dynamicObject.get("rowno"));
                dObj.set("startdate", skssqq);
                dObj.set("enddate", skssqz);
                dObj.set("taxpayertype", customParams.get("taxpayertype"));
                result.add(dObj);
            }
            // These filters match the ones init loads with, so the delete removes exactly the set
            // of rows that the grid was filled from.
            QFilter qFilter = new QFilter("org", "=", Long.valueOf(String.valueOf(orgid)));
            QFilter qFilterperiod = (new QFilter("startdate", "=", skssqq)).and(new QFilter("enddate", "=", skssqz));
            QFilter qFiltertaxpayertype = new QFilter("taxpayertype", "=", customParams.get("taxpayertype"));
            try (TXHandle txHandle = TX.required()) {
                try {
                    // Delete-then-save replaces the whole set. A row removed from the grid
                    // disappears from storage, and duplicates cannot build up across saves.
                    DeleteServiceHelper.delete(addDeduction.getAccountMetaDataName(), new QFilter[]{qFilter, qFilterperiod, qFiltertaxpayertype});
                    SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
                    // The status update runs in the same transaction, so it is rolled back
                    // together with the delete and save if any of the three fails.
                    StatusService.updateStatus((String)orgid, skssqq, skssqz, "2", "tcvat_hz_policy_confirm");
                } catch (Throwable t) {
                    txHandle.markRollback();
                    throw t;
                }

                // The success message is shown on every completed save, including saves triggered
                // by a property edit.
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功!", "HzAddDeductionPlgin_0", "taxc-tcvat", new Object[0]));
            }

        }
    }
}
