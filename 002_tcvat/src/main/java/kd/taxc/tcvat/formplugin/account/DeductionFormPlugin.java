/*
 * Builds and edits a deduction draft page with two tree grids: afterCreateNewData fills the first
 * grid from the deduction summary query and the second, suffixed "1", from wait-deduction summary
 * rows whose business type is in DeductionService.DOWN_DEDUCTION. In both grids, cells already
 * recorded as edited are highlighted. propertyChanged writes each cell edit back to the account
 * entity that matches the grid, updates the status in the same transaction, may rerun the
 * add-deduction engine, records the edit and refreshes the view. hyperLinkClick gathers the row's
 * context into parameters and opens a modal detail page whose caption and target entities depend
 * on the deduction type. Both grids share one naming rule: stripping TREEENTRYENTITY from a grid
 * key gives the suffix ("" or "1") that is appended to every field name of that grid.
 */
package kd.taxc.tcvat.formplugin.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.DraftExportConstant;
import kd.taxc.bdtaxr.common.util.KdToolUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.AddDeductionService;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.account.RecordDraftModifyDataService;
import kd.taxc.tcvat.business.service.account.StatusService;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.impl.utils.DeductEngineService;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.TcvatDraftEditRecordEntity;
import kd.taxc.tcvat.common.dto.draft.DraftDto;
import kd.taxc.tcvat.common.enums.DeductiontypeEnum;

public class DeductionFormPlugin extends AbstractListPlugin implements HyperLinkClickListener, TreeNodeQueryListener {
    /**
     * Form opened as a modal by hyperLinkClick to show the detail list behind a clicked amount.
     */
    static final String PAGE_TAB = "tcvat_income_invoice_tab";
    public static final String TREEENTRYENTITY = "treeentryentity";
    /**
     * Key of the second grid; removing TREEENTRYENTITY from it leaves "1", so its fields are named
     * like "taxamount1", "id1" and "serialno1".
     */
    public static final String TREEENTRYENTITY1 = "treeentryentity1";
    /**
     * Page cache key that isExpandRow sets while changes to the row key columns are in progress;
     * while it is present, propertyChanged ignores every change.
     */
    public static final String CACHE_KEY = "key";
    /**
     * A change to this field opens the ignore window in isExpandRow, and a change to LAST_COLUMN
     * closes it; only the unsuffixed names match, so "id1" and "serialno1" do not.
     */
    public static final String FIRST_COLUMN = "id";
    public static final String LAST_COLUMN = "serialno";
    
    /**
     * One service instance per plugin instance; it runs the add-deduction engine after an amount
     * edit.
     */
    private AddDeductionService addDeductionService = new AddDeductionService();
    private DeductionService deductionService = new DeductionService();
    private DeductEngineService deductEngineService = new DeductEngineService();

    @Override
    public void initialize() {
        // Only the first grid gets a summary row and the data-packaging listener; the second grid
        // is not configured here.
        TreeEntryGrid entryGrid = this.getControl(TREEENTRYENTITY);
        //分录合计
        entryGrid.summary();
        //注册取数事件
        entryGrid.addPackageDataListener(this::packageData);
    }

    @Override
    public void registerListener(EventObject e) {
        // Both grids use this plugin for hyperlink and cell clicks, so handlers must use the
        // event's grid key to tell them apart.
        TreeEntryGrid entryGrid = this.getControl(TREEENTRYENTITY);
        //注册HyperLink控件的单击事件监听器
        entryGrid.addHyperClickListener(this);
        entryGrid.addCellClickListener(this);
        TreeEntryGrid entryGrid1 = this.getControl(TREEENTRYENTITY1);
        //注册HyperLink控件的单击事件监听器
        entryGrid1.addHyperClickListener(this);
        entryGrid1.addCellClickListener(this);
    }

    public void packageData(PackageDataEvent e) {
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The custom params passed by the opening view carry the draft metadata, org, draft number
        // and type that are used to save and record the edit.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO deductionMateData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        // The parent entry name gives the grid suffix, for example "treeentryentity1" gives "1"
        // and "treeentryentity" gives "".
        String suffix = e.getProperty().getParent().getName().replace(TREEENTRYENTITY, "");
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is processed.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // 是否是展开行
        if(isExpandRow(propertyName)){
            return;
        }
        DynamicObject dataEntity = changeData.getDataEntity();
        // 抵扣类型
        String deductiontype = dataEntity.getString("deductiontype"+suffix);
        // 校验类型不能为空
        if(deductiontype == null){
            return;
        }
        BigDecimal amount = dataEntity.getBigDecimal("taxamount"+suffix);
        BigDecimal inputtaxamount = dataEntity.getBigDecimal("inputtaxamount"+suffix);
        // 校验数据
        String message = deductionService.validateChange(dataEntity, propertyName, inputtaxamount, amount);
        if(StringUtil.isNotBlank(message)){
            this.getView().showErrorNotification(message);
            return;
        }
        DynamicObject object = null;
        // Rows of the second grid are stored in the wait-deduction account entity and rows of the
        // first grid in the deduction account entity, both loaded by the row's id.
        if("1".equals(suffix)){
            object = BusinessDataServiceHelper.loadSingle(dataEntity.get("id"+suffix), deductionMateData.getWaitDeduction().getAccountMetaDataName());
        }else{
            object = BusinessDataServiceHelper.loadSingle(dataEntity.get("id"+suffix), deductionMateData.getDeduction().getAccountMetaDataName());
        }
        // The grid field name loses its suffix to match the account field, for example
        // "taxamount1" becomes "taxamount".
        object.set(propertyName.replace(suffix, ""), newValue);
        String org = dataEntity.getString("org"+suffix);
        String taxperiod = dataEntity.getString("taxperiod"+suffix);
        // 编辑保存后，修改当前行数据表
        try(TXHandle txHandle = TX.required()) {
            try {
                // 保存数据
                SaveServiceHelper.save(new DynamicObject[]{object});
                // 更新状态
                StatusService.updateStatus(org, taxperiod, "2", deductionMateData.getPolicyConfirm().getAccountMetaDataName(), deductionMateData.getDraftPurpose());
            } catch (Throwable t) {
                txHandle.markRollback();
                throw t;
            }
        }
        // The engine reruns only for these exact names, so edits in the second grid, whose names
        // end in "1", and edits to count do not trigger it.
        if(propertyName.equals("taxamount") || propertyName.equals("amount") || propertyName.equals("inputtaxamount")){
            addDeductionService.executeAddDeductionEngine(customParams, deductionMateData, org);
        }
        //记录编辑过的单元格
        String drafttype = (String) customParams.get("drafttype");
        String draftnumber = (String) customParams.get("draftnumber");
        String orgid = (String) customParams.get("orgid");
        Object oldValue = changeData.getOldValue();
        BigDecimal newVal;
        BigDecimal oldVal;
        // Count values arrive as Integer and the other fields as BigDecimal; a null on either side
        // counts as zero, so a count cleared from 3 is recorded as old 3, new 0.
        if (("count" + suffix).equals(propertyName)) {
            newVal = newValue == null ? BigDecimal.ZERO : new BigDecimal(((Integer) newValue).intValue());
            oldVal = oldValue == null ? BigDecimal.ZERO : new BigDecimal(((Integer) oldValue).intValue());
        } else {
            newVal = newValue == null ? BigDecimal.ZERO : (BigDecimal) newValue;
            oldVal = oldValue == null ? BigDecimal.ZERO : (BigDecimal) oldValue;
        }
        DynamicObject changeDataEntity = changeData.getDataEntity();
        // The record stores the unsuffixed field name and the row id; markEditCell later finds it
        // by draft id to highlight the cell again.
        TcvatDraftEditRecordEntity entity = new TcvatDraftEditRecordEntity("2", deductiontype, orgid, oldVal, newVal, "", changeDataEntity.getString("id" + suffix), drafttype, propertyName.replace(suffix, ""), draftnumber);
        RecordDraftModifyDataService.recordModify(entity);
        // The refresh reloads both grids; the cache key is removed afterwards so the next user
        // edit is not taken for part of the ignore window.
        getView().invokeOperation("refresh");
        getPageCache().remove(CACHE_KEY);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DeductionFormPlugin_1", "taxc-tcvat",new Object[0]));
    }

    /**
     * 是否是展开行
     */
    private boolean isExpandRow(String propertyName) {
        if (propertyName.equals(FIRST_COLUMN)) {
            getPageCache().put(CACHE_KEY, propertyName);
            return true;
        }
        if (propertyName.equals(LAST_COLUMN)) {
            getPageCache().remove(CACHE_KEY);
            return true;
        }
        if (getPageCache().get(CACHE_KEY) != null) {
            return true;
        }
        return false;
    }
    
    /**
     * 校验金额不能为负数
     * */
    private boolean validateChange(DynamicObject dataEntity, String propertyName, BigDecimal inputtaxamount, BigDecimal taxamount) {
        BigDecimal changeValue = dataEntity.getBigDecimal(propertyName);

        if(changeValue.compareTo(BigDecimal.ZERO)<0){
            this.getView().showErrorNotification(ResManager.loadKDString("金额不可以为负数，请重新录入。", "DeductionFormPlugin_23", "taxc-tcvat",new Object[0]));
            return false;
        };
        return true;

    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        // orgid, skssqq, skssqz, draftpurpose, taxpayertype and readonly must all be present in
        // the custom params; orgid must parse as a long.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 获取当前周期预览的组织
        Object orgid = customParams.get("orgid");
        // 申报所属期起 skssqq 获取起止时间
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        // 申报所属期止
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // 组织过滤条件
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
        // 当前周期过滤
        QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
        // 申报类型
        String deadLine = TaxDeclareHelper.getDeadLine((String) customParams.get("draftpurpose"), orgid.toString(), skssqq, skssqz);
        // 计算相关栏次数据
        IDataModel model = this.getModel();
        DraftDto draftDto = new DraftDto();
        draftDto.setOrgId(Long.valueOf(orgid.toString()));
        draftDto.setStartDate(skssqq);
        // The end date is moved to the last day of its month so the query covers the whole final
        // month.
        draftDto.setEndDate(DateUtils.getLastDateOfMonth(skssqz));
        draftDto.setDraftPurpose((String) customParams.get("draftpurpose"));
        draftDto.setTaxPayerType((String) customParams.get("taxpayertype"));
        DynamicObjectCollection genericObjects = deductionService.queryYbnsrDeductionDraftData(draftDto);
        if(genericObjects.size()>0){
            // Orders rows by deduction type in the order of the engine's deduct-type map values,
            // then by tax period.
            genericObjects = KdToolUtils.customSortList("deductiontype",new ArrayList<>(deductEngineService.getDeductTypeMap().values()),"taxperiod",genericObjects);
            // 设置视图数据包
            model.beginInit();
            // 固定行数
            model.batchCreateNewEntryRow(TREEENTRYENTITY,genericObjects.size());
            int rowIndex = 0;
            for (DynamicObject dynamicObject : genericObjects) {
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                model.setValue("org", dynamicObject.get("org"), rowIndex);
                model.setValue("taxperiod", dynamicObject.get("taxperiod"), rowIndex);
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("deductiontype", dynamicObject.get("deductiontype"), rowIndex);
                // 设置金额值
                Object count = dynamicObject.get("count");
                Object amount = dynamicObject.get("amount");
                Object taxamount = dynamicObject.get("taxamount");
                Object inputtaxamount = dynamicObject.get("inputtaxamount");
                model.setValue("count", count, rowIndex);
                model.setValue("amount", amount, rowIndex);
                model.setValue("taxamount", taxamount, rowIndex);
                model.setValue("inputtaxamount", inputtaxamount, rowIndex);
                //已记录的编辑单元格样式
                markEditCell(model, rowIndex, "");
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView(TREEENTRYENTITY);
        }
        // 查询下游抵扣的业务类型
        DynamicObjectCollection query = QueryServiceHelper.query("tpo_tcvat_bizdef", "id", new QFilter[]{new QFilter("number", "in", DeductionService.DOWN_DEDUCTION)});
        QFilter qFilter = new QFilter("deductiontype","in",query.stream().map(o->o.getLong("id")).collect(Collectors.toList()));
        DynamicObjectCollection gjbdcObjects = QueryServiceHelper.query("tcvat_wait_deduct_summary","id,org,serialno,taxperiod,count,amount,taxamount,deductiontype,deadline,deductiontype.number",new QFilter[]{
                qFilter,
                orgFilter,
                taxPeriodFilter
        },"taxperiod,deductiontype.number");
        if(!gjbdcObjects.isEmpty()){
            model.beginInit();
            model.batchCreateNewEntryRow(TREEENTRYENTITY1, gjbdcObjects.size());
            int rowIndex = 0;
            for (DynamicObject gjbdcObject : gjbdcObjects) {
                model.setValue("id1", gjbdcObject.get("id"), rowIndex);
                model.setValue("org1", gjbdcObject.get("org"), rowIndex);
                model.setValue("taxperiod1", gjbdcObject.get("taxperiod"), rowIndex);
                model.setValue("serialno1", gjbdcObject.get("serialno"), rowIndex);
                // The second grid keeps the type's number, not its id, which is why hyperLinkClick
                // compares it with strings such as "VAT_JXDK_BQDK_11".
                model.setValue("deductiontype1", gjbdcObject.getString("deductiontype.number"), rowIndex);
                // 设置金额值
                Object count = gjbdcObject.get("count");
                Object amount = gjbdcObject.get("amount");
                Object taxamount = gjbdcObject.get("taxamount");
                model.setValue("count1", count, rowIndex);
                model.setValue("amount1", amount, rowIndex);
                model.setValue("taxamount1", taxamount, rowIndex);
                //已记录的编辑单元格样式
                markEditCell(model, rowIndex, "1");
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView(TREEENTRYENTITY1);
        }else{
            // With no downstream rows, the second grid is hidden instead of showing empty.
            getView().setVisible(Boolean.FALSE, TREEENTRYENTITY1);
        }
        //配置展开折叠状态
        TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
        treeEntryGrid.setCollapse(true);
        TreeEntryGrid treeEntryGrid1 = this.getControl(TREEENTRYENTITY1);
        treeEntryGrid1.setCollapse(true);
        // The readonly param is unboxed, so it must be present; when it is true, editing is
        // disabled in both grids.
        boolean readonly = (Boolean) getView().getFormShowParameter().getCustomParam("readonly");
        if(readonly){
            getView().setEnable(Boolean.FALSE, TREEENTRYENTITY);
            getView().setEnable(Boolean.FALSE, TREEENTRYENTITY1);
        }
        // The tax period columns of both grids are visible only when the deadline type equals
        // "ajsb", ignoring case.
        getView().setVisible("ajsb".equalsIgnoreCase(deadLine), "taxperiod","taxperiod1");
        String entityId = this.getView().getEntityId();
        String pluginName = DraftExportConstant.getClassName(entityId);
        IPageCache parentPageCache = null;
        // The grandparent view's page cache, when there is one, receives this page's id, grid key
        // and plugin name so the outer page can reach this draft.
        if(this.getView().getParentView() != null && this.getView().getParentView().getParentView() != null){
            parentPageCache = this.getView().getParentView().getParentView().getPageCache();
        }
        if (null != parentPageCache) {
            parentPageCache.put("draftPageId", this.getView().getPageId());
            parentPageCache.put("entryEntityName", TREEENTRYENTITY);
            parentPageCache.put("pluginFeildExpandStr", "1");
            parentPageCache.put("draftDataDtoPluginName", pluginName);
        }
    }

    /**
     * Highlights the cells of one row that have edit records: it queries rowcodes by draft type
     * (the model's entity name) and row id, then styles the field rowcode plus suffix, so rowcode
     * "amount" in the second grid styles "amount1"; one style is sent per cell.
     */
    private void markEditCell(IDataModel model, int rowIndex, String suffix) {
        QFilter draftTypeFilter = new QFilter("drafttype", "=", model.getDataEntityType().getName());
        QFilter draftIdFilter = new QFilter("draftid", "=", model.getValue("id"+suffix, rowIndex));
        DynamicObjectCollection editList = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT, "rowcode",
                new QFilter[] {draftTypeFilter, draftIdFilter});
        if (!CollectionUtils.isEmpty(editList)) {
            Set<String> rowCodeSet = editList.stream().map(d -> d.getString("rowcode")).collect(Collectors.toSet());
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(TREEENTRYENTITY + suffix);
            rowCodeSet.forEach(r -> {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setRow(rowIndex);
                cellStyle.setFieldKey(r+suffix);
                cellStyle.setBackColor("#DCFAE4");
                entryGrid.setCellStyle(Collections.singletonList(cellStyle));
            });
        }
    }
    
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        //表格标识
        String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
        String suffix = entryKey.replace(TREEENTRYENTITY, "");
        
        int rowIndex = evt.getRowIndex();
        //获取当前行数据
        DynamicObject selectedRow = this.getModel().getEntryRowEntity(entryKey, rowIndex);
        //栏次编号=字段名称
        String fieldName = evt.getFieldName();
        
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO deductionMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
        // Parameters for the detail page; the branches below override some defaults depending on
        // the deduction type.
        Map<String, Object> customParams = new HashMap<>(16);
        String deductiontype = selectedRow.getString("deductiontype" + suffix);
        // 待编辑的栏次名称和数据
        customParams.put("draftpurpose", customParamMap.get("draftpurpose"));
        customParams.put("updateDraft", deductionMetaData.getDeduction().getAccountMetaDataName());
        customParams.put("orgid", customParamMap.get("orgid"));
        // The default id is read from the first grid's "id" column at the clicked index; the
        // VAT_JXDK_BQDK branches replace it with "id1".
        customParams.put("id", this.getModel().getValue("id", rowIndex));
        customParams.put("fieldName", fieldName);
        // Every "1" is removed from the field name, so "taxamount1" becomes "taxamount"; the type
        // 7 branch puts back the full field name.
        customParams.put("type", fieldName.replace("1", ""));
        customParams.put("deductiontype", deductiontype);
        customParams.put("cellName", DeductionService.getCellName(fieldName, suffix));
        customParams.put("description", DeductiontypeEnum.getNameByValue(deductiontype));
        customParams.put("amount", this.getModel().getValue(fieldName, rowIndex));
        customParams.put("draftnumber", customParamMap.get("draftnumber"));
        customParams.put("drafttype", customParamMap.get("drafttype"));
        customParams.put("billstatus", customParamMap.get("billstatus"));
        customParams.put("taxaccountserialno", selectedRow.getString("serialno"+suffix));
        customParams.put("entry", deductionMetaData.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL));
        // The row must have a deduction type, or these comparisons fail on null; types not matched
        // below open the page with only the defaults and no custom caption.
        if(deductiontype.equals("1") || deductiontype.equals("2")){
            // Inside this branch only "1" starts with "1", so the prefix test picks the caption
            // for type 1 over type 2.
            customParams.put("customCaption", deductiontype.startsWith("1") ? ResManager.loadKDString("本期认证相符的增值税专用发票抵扣明细列表", "DeductionFormPlugin_24", "taxc-tcvat",new Object[0]) : ResManager.loadKDString("本期认证相符的通行费发票抵扣明细列表", "DeductionFormPlugin_25", "taxc-tcvat",new Object[0]));
        }else if("7".equals(deductiontype)){
            // 字段处理
            customParams.put("type", fieldName);
            customParams.put("customCaption", ResManager.loadKDString("旅客运输服务扣税凭证抵扣明细列表", "DeductionFormPlugin_4", "taxc-tcvat",new Object[0]));
        }else if("5".equals(deductiontype)){
            // 代扣代缴税收缴款凭证抵扣明细列表
            customParams.put("period", selectedRow.getString("taxperiod"));
            customParams.put("customCaption", ResManager.loadKDString("代扣代缴税收缴款凭证抵扣明细列表", "DeductionFormPlugin_5", "taxc-tcvat",new Object[0]));
        }else if("3".equals(deductiontype) || "21".equals(deductiontype)){
            // 海关进口增值税专用缴款书抵扣明细列表
            customParams.put("period", selectedRow.getString("taxperiod"));
            customParams.put("deductiontype", deductiontype);
            customParams.put("customCaption", ResManager.loadKDString("海关进口增值税专用缴款书抵扣明细列表", "DeductionFormPlugin_6", "taxc-tcvat",new Object[0]));
        }else if("4".equals(deductiontype)){
            customParams.put("customCaption", ResManager.loadKDString("农产品收购发票或者销售发票抵扣明细列表", "DeductionFormPlugin_26", "taxc-tcvat",new Object[0]));
        }else if("9".equals(deductiontype)){
            customParams.put("customCaption", ResManager.loadKDString("本期认证相符的机动车销售统一发票抵扣明细列表", "DeductionFormPlugin_21", "taxc-tcvat",new Object[0]));
        }else if("8".equals(deductiontype)){
            customParams.put("customCaption", ResManager.loadKDString("其他抵扣明细列表", "DeductionFormPlugin_27", "taxc-tcvat",new Object[0]));
        }else if("6".equals(deductiontype)){
            customParams.put("customCaption", ResManager.loadKDString("加计扣除农产品进项税额抵扣明细列表", "DeductionFormPlugin_28", "taxc-tcvat",new Object[0]));
        }else if("10".equals(deductiontype)) {
            customParams.put("customCaption", ResManager.loadKDString("前期认证相符的增值税专用发票抵扣明细列表", "DeductionFormPlugin_29", "taxc-tcvat", new Object[0]));
        }else if("11".equals(deductiontype)){
            customParams.put("customCaption", ResManager.loadKDString("前期认证相符的通行费发票抵扣明细列表", "DeductionFormPlugin_30", "taxc-tcvat",new Object[0]));
        }else if("12".equals(deductiontype)){
            customParams.put("customCaption", ResManager.loadKDString("前期认证相符的机动车销售统一发票抵扣明细列表", "DeductionFormPlugin_31", "taxc-tcvat",new Object[0]));
        }else if("VAT_JXDK_BQDK_11".equals(deductiontype)){
            // Downstream types come from the second grid, so id, serial number, detail entry and
            // the entity to update all switch to the wait-deduction metadata.
            customParams.put("id", this.getModel().getValue("id1", rowIndex));
            customParams.put("entry", deductionMetaData.getWaitDeduction().getDetailMetaDataNameMap().get(DraftConstant.PAGE_WAIT_DEDUCTION_DETAIL));
            customParams.put("fieldName", fieldName.replace("1", ""));
            customParams.put("taxaccountserialno", selectedRow.getString("serialno1"));
            customParams.put("customCaption", ResManager.loadKDString("本期用于购建不动产的扣税凭证抵扣明细列表", "DeductionFormPlugin_22", "taxc-tcvat",new Object[0]));
            customParams.put("updateDraft", deductionMetaData.getWaitDeduction().getAccountMetaDataName());
        }else if("VAT_JXDK_BQDK_15".equals(deductiontype)){
            customParams.put("id", this.getModel().getValue("id1", rowIndex));
            customParams.put("entry", deductionMetaData.getWaitDeduction().getDetailMetaDataNameMap().get(DraftConstant.PAGE_WAIT_DEDUCTION_DETAIL));
            customParams.put("fieldName", fieldName.replace("1", ""));
            customParams.put("taxaccountserialno", selectedRow.getString("serialno1"));
            customParams.put("customCaption", ResManager.loadKDString("旅客运输服务扣税凭证_增值税（电子）普通发票抵扣明细列表", "DeductionFormPlugin_32", "taxc-tcvat",new Object[0]));
            customParams.put("updateDraft", deductionMetaData.getWaitDeduction().getAccountMetaDataName());
        }else if("VAT_JXDK_BQDK_16".equals(deductiontype)){
            customParams.put("id", this.getModel().getValue("id1", rowIndex));
            customParams.put("entry", deductionMetaData.getWaitDeduction().getDetailMetaDataNameMap().get(DraftConstant.PAGE_WAIT_DEDUCTION_DETAIL));
            customParams.put("fieldName", fieldName.replace("1", ""));
            customParams.put("taxaccountserialno", selectedRow.getString("serialno1"));
            customParams.put("customCaption", ResManager.loadKDString("旅客运输服务扣税凭证_注明旅客身份信息的航空运输电子客票行程单抵扣明细列表", "DeductionFormPlugin_33", "taxc-tcvat",new Object[0]));
            customParams.put("updateDraft", deductionMetaData.getWaitDeduction().getAccountMetaDataName());

        }else if("VAT_JXDK_BQDK_17".equals(deductiontype)){
            customParams.put("id", this.getModel().getValue("id1", rowIndex));
            customParams.put("entry", deductionMetaData.getWaitDeduction().getDetailMetaDataNameMap().get(DraftConstant.PAGE_WAIT_DEDUCTION_DETAIL));
            customParams.put("fieldName", fieldName.replace("1", ""));
            customParams.put("taxaccountserialno", selectedRow.getString("serialno1"));
            customParams.put("customCaption", ResManager.loadKDString("旅客运输服务扣税凭证_铁路旅客运输票据抵扣明细列表", "DeductionFormPlugin_34", "taxc-tcvat",new Object[0]));
            customParams.put("updateDraft", deductionMetaData.getWaitDeduction().getAccountMetaDataName());

        }else if("VAT_JXDK_BQDK_18".equals(deductiontype)){
            customParams.put("id", this.getModel().getValue("id1", rowIndex));
            customParams.put("entry", deductionMetaData.getWaitDeduction().getDetailMetaDataNameMap().get(DraftConstant.PAGE_WAIT_DEDUCTION_DETAIL));
            customParams.put("fieldName", fieldName.replace("1", ""));
            customParams.put("taxaccountserialno", selectedRow.getString("serialno1"));
            customParams.put("customCaption", ResManager.loadKDString("旅客运输服务扣税凭证_注明旅客身份信息的公路、水路其他客票抵扣明细列表", "DeductionFormPlugin_35", "taxc-tcvat",new Object[0]));
            customParams.put("updateDraft", deductionMetaData.getWaitDeduction().getAccountMetaDataName());

        }
        // Opens the detail list as a modal with this plugin as the callback owner.
        PageShowCommon.showForm(ShowType.Modal,PAGE_TAB,this.getView(),customParams,this);
    }
    
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
    }
}
