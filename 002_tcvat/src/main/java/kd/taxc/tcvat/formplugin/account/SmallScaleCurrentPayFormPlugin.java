/*
 * Backs a tree-entry grid for a small-scale VAT draft of current payable tax: it loads stored rows
 * into the grid, locks or blanks cells by row, and recalculates formulas whenever a cell is
 * edited. Both event handlers read the same custom show parameters (orgid, startDate, endDate,
 * deadLine, draftpurpose), which pick the template type and the source entity. afterCreateNewData
 * places each record at row ewblxh minus one, and propertyChanged rebuilds the same one-based row
 * number to form formula cell ids. After loading, it also writes this page's id and export details
 * into the page cache two views up.
 */
package kd.taxc.tcvat.formplugin.account;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.DraftExportConstant;
import kd.taxc.bdtaxr.common.db.DataSaveService;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.RecordDraftModifyDataService;

/**
 * @Description 增值税申报底稿-本期应缴
 */
public class SmallScaleCurrentPayFormPlugin extends AbstractFormPlugin implements TreeNodeQueryListener {

    /**
     * Key of the grid control and entry; it is used for listener registration, row creation, view
     * refresh, locking and the parent cache entry.
     */
    public static final String treeentryentity = "treeentryentity";

    @Override
    public void registerListener(EventObject e) {
        // 注册分录单元格点击事件
        TreeEntryGrid entryGrid = this.getControl(treeentryentity);
        // Registers this plugin as the grid's cell click listener.
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // orgid, startDate and endDate must be present, since toString is called on them below.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object startDate = customParams.get("startDate");
        Object endDate = customParams.get("endDate");
        Object orgid = customParams.get("orgid");
        String deadLine = (String) customParams.get("deadLine");
        String draftpurpose = (String) customParams.get("draftpurpose");
        String templateType = TaxDeclareHelper.getXgmTemplateType(deadLine,draftpurpose);
        // When draftpurpose is "sjjt" the jt entity is used, otherwise the standard one; the name
        // also prefixes the formula cell id.
        String dataName = "sjjt".equals(draftpurpose)?"tcvat_xgm_current_pay_jt":"tcvat_xgm_current_payment";
        String propertyName = e.getProperty().getName();
        // 修改前后的值
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldObjValue = changeData.getOldValue();
        BigDecimal nValue = BigDecimal.ZERO;
        BigDecimal oValue = BigDecimal.ZERO;
        // For strings, commas are stripped before parsing, so "1,234.50" becomes 1234.50; text
        // that fails the pattern, such as "——", "" or ".5", leaves the value at zero.
        if (oldObjValue instanceof String && newValue instanceof String) {
            String orgin_newValue = (String) newValue;
            orgin_newValue = orgin_newValue.replace(",", "");
            if(orgin_newValue.matches("[-+]?\\d+(?:\\.\\d+)?")){
                nValue = new BigDecimal(orgin_newValue);
            }

            String orgin_oldValue = (String) oldObjValue;
            orgin_oldValue = orgin_oldValue.replace(",", "");
            if(orgin_oldValue.matches("[-+]?\\d+(?:\\.\\d+)?")){
                oValue = new BigDecimal(orgin_oldValue);
            }
        }
        // Two BigDecimals are used as they are; mixed or other types keep both values at zero.
        if(oldObjValue instanceof BigDecimal && newValue instanceof BigDecimal){
            nValue = (BigDecimal) newValue;
            oValue = (BigDecimal) oldObjValue;
        }
        // Row index 4 on property specialincludtax with purpose "sjjt" yields
        // "tcvat_xgm_current_pay_jt#5#specialincludtax", matching ewblxh 5 used when loading.
        int rowNo = changeData.getRowIndex() + 1;
        String cellId = dataName + "#" + rowNo + "#" + propertyName;
        // Formula data for the template, org and period is loaded into the page cache first, and
        // cal then reads it there, so this order is required.
        FormulaService.query(this.getPageCache(), templateType, orgid.toString(), startDate.toString(),
                endDate.toString(), false);
        // The raw new value is passed, not the parsed nValue, and null is sent as "0"; the
        // returned map of recalculated cells is saved to tcvat_nsrxx.
        Map<String, String> newData = FormulaService.cal(this.getPageCache(), cellId, newValue == null ? BigDecimal.ZERO.toString() : newValue.toString());
        DataSaveService.mapToTable("tcvat_nsrxx", newData);

        String drafttype = (String) customParams.get("drafttype");
        String draftnumber = (String) customParams.get("draftnumber");

        // 记录修改的数据
        RecordDraftModifyDataService.recordModify((String)orgid, oValue, nValue, "0",drafttype,draftnumber);
        // 刷新页面
        getView().invokeOperation("refresh");
        getView().sendFormAction(getView());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化页面
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // orgid is cast to String here and parsed as a long, so it must be a numeric string.
        String orgid = (String) customParams.get("orgid");
        Object startDate = customParams.get("startDate");
        Object endDate = customParams.get("endDate");
        String deadLine = (String) customParams.get("deadLine");
        String draftpurpose = (String) customParams.get("draftpurpose");
        String templateType = TaxDeclareHelper.getXgmTemplateType(deadLine,draftpurpose);

        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
        QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);
        // When no declaration record is found, no rows are loaded, but the expand and read-only
        // steps below still run.
        DynamicObject dyo = YbnsrService.queryYbnsr(orgid, templateType, startDate.toString(), endDate.toString(), null);
        String id = "";
        if (null != dyo) {
            String dataName = "sjjt".equals(draftpurpose)?"tcvat_xgm_current_pay_jt":"tcvat_xgm_current_payment";
            id = dyo.getString("id");
            QFilter sbbidFilter = new QFilter("sbbid", "=", id);
            // Rows are restricted to the organisation, the deadline and the declaration id found
            // above.
            DynamicObjectCollection genericObjects = QueryServiceHelper.query(dataName,
                    "id,org,pid,serialno,ewblxh,sbbid,taxperiod,description,incomeincludtax,specialincludtax,diffammount,salesincludtax,taxrate,salesexcludtax,taxableamount,taxfreeamount",
                    new QFilter[] {deadLineFilter, orgFilter, sbbidFilter});
            if (genericObjects.size() > 0) {
                // Describes a two-decimal Decimal field, so TemplateUtils.dataFormat can format
                // the amounts for display.
                EntityField field = new EntityField();
                field.setFieldType("Decimal");
                field.setScale(2);
                IDataModel model = this.getModel();
                // Row creation and all setValue calls are bracketed by beginInit and endInit, and
                // the grid is redrawn afterwards.
                model.beginInit();
                // Exactly one row is created per record, so ewblxh values must run from 1 to the
                // record count; a duplicate overwrites a row and leaves another blank, and a
                // larger value points past the last row.
                model.batchCreateNewEntryRow(treeentryentity, genericObjects.size());
                for (DynamicObject dynamicObject : genericObjects) {
                    int i = Integer.parseInt(dynamicObject.get("ewblxh").toString()) - 1;
                    model.setValue("id", dynamicObject.get("id"), i);
                    model.setValue("org", dynamicObject.get("org"), i);
                    // Row index 24 (ewblxh 25) is the only row left without a tax period.
                    if(24 != i) {
                        model.setValue("taxperiod", dynamicObject.get("taxperiod"), i);
                    }
                    model.setValue("serialno", dynamicObject.get("serialno"), i);
                    model.setValue("description", dynamicObject.get("description"), i);
                    // Each amount is rounded half up to two places before formatting, so 10.005
                    // shows as 10.01.
                    model.setValue("incomeincludtax", TemplateUtils.dataFormat(dynamicObject.getBigDecimal("incomeincludtax").setScale(2, RoundingMode.HALF_UP), field), i);
                    model.setValue("specialincludtax", TemplateUtils.dataFormat(dynamicObject.getBigDecimal("specialincludtax").setScale(2, RoundingMode.HALF_UP), field), i);
                    model.setValue("diffammount", TemplateUtils.dataFormat(dynamicObject.getBigDecimal("diffammount").setScale(2, RoundingMode.HALF_UP), field), i);
                    model.setValue("salesincludtax", TemplateUtils.dataFormat(dynamicObject.getBigDecimal("salesincludtax").setScale(2, RoundingMode.HALF_UP), field), i);
                    // A stored rate of 103 shows as the localized text "1%或3%"; other rates are
                    // rounded to a whole number and suffixed, so 3.00 becomes "3%".
                    if(dynamicObject.getBigDecimal("taxrate").compareTo(new BigDecimal("103")) != 0) {
                        model.setValue("taxrate", dynamicObject.getBigDecimal("taxrate").setScale(0, RoundingMode.HALF_UP) + "%", i);
                    }else{
                        String taxrate = ResManager.loadKDString("1%或3%", "SmallScaleCurrentPayFormPlugin_0", "taxc-tcvat", new Object[0]);
                        model.setValue("taxrate", taxrate, i);
                    }
                    // Unlike the other amounts, this value is rounded but not passed through
                    // dataFormat.
                    model.setValue("salesexcludtax", dynamicObject.getBigDecimal("salesexcludtax").setScale(2, RoundingMode.HALF_UP), i);
                    model.setValue("taxableamount", TemplateUtils.dataFormat(dynamicObject.getBigDecimal("taxableamount").setScale(2, RoundingMode.HALF_UP), field), i);
                    model.setValue("taxfreeamount", TemplateUtils.dataFormat(dynamicObject.getBigDecimal("taxfreeamount").setScale(2, RoundingMode.HALF_UP), field), i);
                    // Runs after the row's values are set, so its "——" placeholders replace any
                    // loaded amounts.
                    this.setEnable(i, model);
                }
                model.endInit();
                this.getView().updateView(treeentryentity);
            }
        }
        TreeEntryGrid treeEntryGrid = this.getControl(treeentryentity);
        treeEntryGrid.setCollapse(false);
        // The readonly parameter must be present, because casting a missing value to boolean
        // throws.
        boolean readonly = (boolean)this.getView().getFormShowParameter().getCustomParam("readonly");
        if(readonly){
            this.getView().setEnable(false,treeentryentity);
        }

        //父页面缓存中放入分录名称及插件名称
        String entityId = this.getView().getEntityId();
        String pluginName=DraftExportConstant.getClassName(entityId);
        IPageCache parentPageCache = null;
        // The grandparent view's cache is used; if either the parent or the grandparent is
        // missing, nothing is stored.
        if(this.getView().getParentView()!=null && this.getView().getParentView().getParentView() != null){
            parentPageCache =  this.getView().getParentView().getParentView().getPageCache();
        }
        if(parentPageCache != null){
            // Stores this page id, the entry name, an empty field-expansion string and the plugin
            // class name that DraftExportConstant maps from the entity id.
            parentPageCache.put("draftPageId",this.getView().getPageId());
            parentPageCache.put("entryEntityName",treeentryentity);
            parentPageCache.put("pluginFeildExpandStr","");
            parentPageCache.put("draftDataDtoPluginName",pluginName);
        }
    }

    /**
     * Uses zero-based rows, repeating a pattern at offsets 0, 8 and 16: specialincludtax stays
     * editable only on rows 4, 12 and 20, and diffammount only on rows 3, 11 and 19. Row 6, for
     * example, gets "——" in incomeincludtax, specialincludtax, diffammount, salesincludtax,
     * taxrate, taxableamount and taxfreeamount.
     */
    private void setEnable(int i, IDataModel model) {
        if (4 != i && 12 != i && 20 != i) {
            this.getView().setEnable(false, i, "specialincludtax");
        }
        if (3 != i && 11 != i && 19 != i) {
            this.getView().setEnable(false, i, "diffammount");
        }
        if (5 == i || 13 == i || 21 == i) {
            this.getView().setEnable(false, i, "salesexcludtax");
        }
        // Together with the check above, salesexcludtax is locked on rows 5, 7, 13, 15, 21, 23 and
        // 24.
        if (7 == i || 15 == i || 23 == i ||24 == i) {
            this.getView().setEnable(false, i, "salesexcludtax");
        }
        if ((6 <= i && 7 >= i) || (14 <= i && 15 >= i) || (22 <= i && 24 >= i)) {
            model.setValue("incomeincludtax", "——", i);
        }
        if ((5 <= i && 7 >= i) || (13 <= i && 15 >= i) || (21 <= i && 24 >= i)) {
            model.setValue("specialincludtax", "——", i);
        }
        // Rows 0, 4, 6–8, 12, 14–16, 20 and 22–24 show neither a difference amount nor sales
        // including tax.
        if (0 == i || 4 == i || (6 <= i && 8 >= i) || 12 == i || (14 <= i && 16 >= i) ||20 == i  || (22 <= i && 24 >= i)) {
            model.setValue("diffammount", "——", i);
            model.setValue("salesincludtax", "——", i);
        }
        if (0 == i || (4 <= i && 8 >= i) || (12 <= i && 16 >= i)||(20 <= i && 24 >= i)) {
            model.setValue("taxrate", "——", i);
        }
        if ((5 <= i && 6 >= i) || (13 <= i && 14 >= i)|| (21 <= i && 22 >= i)) {
            model.setValue("taxableamount", "——", i);
            model.setValue("taxfreeamount", "——", i);
        }
    }

    /**
     * Loads no child nodes; every row is created up front in afterCreateNewData.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {

    }
}
