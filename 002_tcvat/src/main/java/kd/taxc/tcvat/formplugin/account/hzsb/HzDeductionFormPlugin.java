/*
 * Drives the input-tax deduction draft form, which has two tree grids. The main grid has plain
 * field keys, and the second grid uses the same keys with "1" appended. On create, the main grid
 * is filled from the deduction draft and the second grid from the wait-deduction account. Each
 * cell edit is validated, saved to the matching stored record, flags the period status and, for
 * amount fields, reruns the deduction engine in one transaction, then records the change and
 * refreshes. A hyperlink click opens a modal detail list whose parameters depend on the row's
 * deduction type. A page-cache key is shared between propertyChanged and isExpandRow to skip
 * change events from expand rows.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.KdToolUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.account.RecordDraftModifyDataService;
import kd.taxc.tcvat.business.service.account.StatusService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzAddDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.utils.DeductEngineService;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.TcvatDraftEditRecordEntity;
import kd.taxc.tcvat.common.dto.draft.DraftDto;
import kd.taxc.tcvat.formplugin.account.AbstractAccountingPlugin;

/**
 * @Description 进项抵扣凭证底稿
 */
public class HzDeductionFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener {
    /**
     * Key of the main grid. The second grid's key is this plus "1", so removing this text from a
     * grid or parent entry name yields the suffix "" or "1" that is appended to every field key.
     */
    public static final String treeentryentity = "treeentryentity";
    public static final String TREEENTRYENTITY1 = "treeentryentity1";
    /**
     * Page-cache key whose presence means an expand-row sequence is under way; isExpandRow sets
     * it, and it is cleared on serialno, after a saved edit, or never otherwise.
     */
    public static final String CACHE_KEY = "key";
    /**
     * isExpandRow treats a change to this property as the start of an expand row.
     */
    public static final String FIRST_COLUMN = "id";
    /**
     * isExpandRow treats a change to this property as the end of an expand row, clearing the cache
     * key.
     */
    public static final String LAST_COLUMN = "serialno";

    /**
     * Used to validate edits, load the main grid's rows and build detail-list cell names and
     * descriptions; the engine service supplies the deduction-type display order.
     */
    private DeductionService deductionService = new DeductionService();
    private DeductEngineService deductEngineService = new DeductEngineService();

    @Override
    public void initialize() {
        // Only the main grid gets the package-data listener; the second grid is packaged without
        // it.
        TreeEntryGrid entryGrid = getControl(treeentryentity);
        entryGrid.addPackageDataListener(this::packageData);
    }

    @Override
    public void registerListener(EventObject e) {
        // Both grids report hyperlink clicks to this plugin; hyperLinkClick tells them apart by
        // entry key.
        TreeEntryGrid entryGrid = this.getControl(treeentryentity);
        entryGrid.addHyperClickListener(this);

        TreeEntryGrid entryGrid1 = this.getControl(TREEENTRYENTITY1);
        entryGrid1.addHyperClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        DraftMetaDataInfo deduction = metaData.getDeduction();
        DraftMetaDataInfo waitDeduction = metaData.getWaitDeduction();
        // The parent entry name minus "treeentryentity" gives the grid suffix, e.g.
        // "treeentryentity1" becomes "1" and the main grid becomes "".
        String suffix = e.getProperty().getParent().getName().replace(treeentryentity, "");
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is handled; any further changes in the same event
        // are ignored.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // Expand-row events return before any validation, save or record is made.
        if (this.isExpandRow(propertyName)) {
            return;
        }

        DynamicObject dataEntity = changeData.getDataEntity();
        // 抵扣类型为空则不处理
        String deductiontype = dataEntity.getString("deductiontype" + suffix);
        if (deductiontype == null) {
            return;
        }

        // The row's current tax amount and input tax amount go to validateChange together with the
        // changed property; a non-blank message stops the method before anything is saved or
        // recorded.
        BigDecimal amount = dataEntity.getBigDecimal("taxamount" + suffix);
        BigDecimal inputtaxamount = dataEntity.getBigDecimal("inputtaxamount" + suffix);
        String message = deductionService.validateChange(dataEntity, propertyName, inputtaxamount, amount);
        if (StringUtil.isNotBlank(message)) {
            getView().showErrorNotification(message);
            return;
        }

        // 按所在表格加载对应的底稿数据
        DynamicObject dataObject;
        if ("1".equals(suffix)) {
            dataObject = BusinessDataServiceHelper.loadSingle(dataEntity.get("id"), waitDeduction.getAccountMetaDataName());
        } else {
            dataObject = BusinessDataServiceHelper.loadSingle(dataEntity.get("id"), deduction.getAccountMetaDataName());
        }
        // The changed value is written onto the freshly loaded record under the grid's property
        // name, so only that one field of the stored record changes.
        dataObject.set(propertyName, newValue);
        String org = dataEntity.getString("org" + suffix);
        Date taxperiod = dataEntity.getDate("taxperiod" + suffix);
        // The row's period is widened to whole-month bounds; any day inside a month gives that
        // month's first and last day for the status update and the engine.
        Date startdate = DateUtils.getFirstDateOfMonth(taxperiod);
        Date enddate = DateUtils.getLastDateOfMonth1(taxperiod);
        // Saving, the status update and the engine rerun share one transaction. Any Throwable
        // marks it for rollback before being rethrown, so a failing engine run also undoes the
        // saved edit and the code after this block is not reached.
        try (TXHandle txHandle = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{dataObject});
                // Status "2" is set for the org and month on a policy-confirm entity chosen by the
                // record's taxPayerType: "zzsybnsr_zjg" selects the hz entity, and every other
                // value, null included, selects the ybhz entity.
                StatusService.updateStatus(org, startdate, enddate, "2",
                        "zzsybnsr_zjg".equals(dataObject.getString("taxPayerType")) ? "tcvat_hz_policy_confirm" :
                                "tcvat_ybhz_policy_confirm");
                // Only edits to these exact names rerun the deduction engine. A "count" edit is
                // just saved, and suffixed names such as "amount1" do not match.
                if (propertyName.equals("taxamount") || propertyName.equals("amount") || propertyName.equals("inputtaxamount")) {
                    YbhzAddDeductionEngine engine = new YbhzAddDeductionEngine();
                    // The engine model receives the month bounds as formatted strings, the
                    // record's taxpayer type, a null fifth argument and the draft purpose from the
                    // form's show parameters.
                    TcvatEngineModel engineModel = TaxDeclareHelper.buildEngineModel(org, DateUtils.format(startdate), DateUtils.format(enddate), dataObject.getString("taxPayerType"), null, (String) customParams.get("draftpurpose"));
                    engine.insertData(engineModel, org, startdate, enddate);
                }
            } catch (Throwable t) {
                txHandle.markRollback();
                throw t;
            }
        }

        // 记录变更记录
        String drafttype = (String) customParams.get("drafttype");
        String draftnumber = (String) customParams.get("draftnumber");
        String orgid = (String) customParams.get("orgid");
        Object oldValue = changeData.getOldValue();
        BigDecimal newVal;
        BigDecimal oldVal;
        // "count" values arrive as ints and are wrapped, while other fields are cast straight to
        // BigDecimal. A null side is recorded as zero, so a count going from empty to 3 is logged
        // as 0 → 3.
        if ("count".equals(e.getProperty().getName())) {
            newVal = newValue == null ? BigDecimal.ZERO : new BigDecimal((int) newValue);
            oldVal = oldValue == null ? BigDecimal.ZERO : new BigDecimal((int) oldValue);
        } else {
            newVal = newValue == null ? BigDecimal.ZERO : (BigDecimal) newValue;
            oldVal = oldValue == null ? BigDecimal.ZERO : (BigDecimal) oldValue;
        }
        DynamicObject changeDataEntity = changeData.getDataEntity();
        // The edit record carries the row id and the unsuffixed property name. markEditCell later
        // highlights cells from edit records matched by draft type and row id.
        TcvatDraftEditRecordEntity entity = new TcvatDraftEditRecordEntity("2", dataEntity.getString("deductiontype"), orgid, oldVal, newVal, "", changeDataEntity.getString("id"), drafttype, e.getProperty().getName(), draftnumber);
        RecordDraftModifyDataService.recordModify(entity);

        // The refresh reloads the grids; the cache key is then removed so the next change event is
        // not mistaken for part of an expand row.
        this.getView().invokeOperation("refresh");
        this.getPageCache().remove(CACHE_KEY);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "HzDeductionFormPlugin_1", "taxc-tcvat"));
    }

    /**
     * 判断是否为展开行
     *
     * @param propertyName 属性名
     * @return 是否为展开行
     */
    private boolean isExpandRow(String propertyName) {
        // 如果属性名为id，代表点击的是展开行，不校验，保存进缓存
        if (propertyName.equals(FIRST_COLUMN)) {
            this.getPageCache().put(CACHE_KEY, propertyName);
            return true;
        }
        // 如果属性名为serialno，说明上一行是展开行不需要保存，将缓存清除
        if (propertyName.equals(LAST_COLUMN)) {
            this.getPageCache().remove(CACHE_KEY);
            return true;
        }
        // 如果上一行为展开行，不进行操作
        if (this.getPageCache().get(CACHE_KEY) != null) {
            // While the key is set, every other property change is swallowed, including real
            // edits, until a serialno change clears it.
            return true;
        }
        return false;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        Object orgid = customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        // The period start comes from skssqq as given; the end from skssqz is moved to the last
        // day of its month so the whole final month is included.
        Date dSkssqq = DateUtils.stringToDate(skssqq);
        String skssqz = (String) customParams.get("skssqz");
        Date dSkssqz = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(skssqz));

        DraftDto draftDto = new DraftDto();
        draftDto.setOrgId(Long.valueOf(orgid.toString()));
        draftDto.setStartDate(dSkssqq);
        draftDto.setEndDate(DateUtils.getLastDateOfMonth(dSkssqz));
        draftDto.setDraftPurpose((String) customParams.get("draftpurpose"));
        draftDto.setTaxPayerType((String) customParams.get("taxpayertype"));
        // Fields read for the main grid; the pid, enddate and other values not copied below are
        // fetched but not shown.
        String selectFields = "id,pid,serialno,deductiontype,count,amount,taxamount,org,inputtaxamount,startdate,enddate";
        // The service returns rows ordered by startdate, then deductiontype; the custom sort below
        // reorders them.
        DynamicObjectCollection genericObjects = deductionService.queryHzDeductionDraftData(draftDto, selectFields, "startdate,deductiontype");
        if (genericObjects.size() > 0) {
            // 按抵扣类型的自定义顺序排序展示
            genericObjects = KdToolUtils.customSortList("deductiontype", new ArrayList<>(deductEngineService.getDeductTypeMap().values()), "startdate", genericObjects);

            // Exactly one row is created per record, so loop index i addresses the row filled from
            // the i-th record. The begin/end init calls bracket the bulk load, and updateView
            // pushes it to the grid.
            model.beginInit();
            model.batchCreateNewEntryRow(treeentryentity, genericObjects.size());
            int i = 0;
            for (DynamicObject dynamicObject : genericObjects) {
                model.setValue("id", dynamicObject.get("id"), i);
                model.setValue("org", dynamicObject.get("org"), i);
                // The grid's tax period is the record's start date; propertyChanged later derives
                // the month bounds from it.
                model.setValue("taxperiod", dynamicObject.getDate("startdate"), i);
                model.setValue("serialno", dynamicObject.get("serialno"), i);
                model.setValue("deductiontype", dynamicObject.get("deductiontype"), i);
                Object count = dynamicObject.get("count");
                Object amount = dynamicObject.get("amount");
                Object taxamount = dynamicObject.get("taxamount");
                Object inputtaxamount = dynamicObject.get("inputtaxamount");
                model.setValue("count", count, i);
                model.setValue("amount", amount, i);
                model.setValue("taxamount", taxamount, i);
                model.setValue("inputtaxamount", inputtaxamount, i);
                // This must follow the id assignment, because markEditCell reads the row id from
                // the model to find earlier edits for this row.
                this.markEditCell(model, i, "");
                i++;
            }
            model.endInit();
            getView().updateView(treeentryentity);
        }
        // 从待抵扣底稿查询指定抵扣类型的数据
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        DraftMetaDataInfo waitDeduction = metaData.getWaitDeduction();
        // Wait-deduction rows are limited to the org, to records lying wholly between the start of
        // the first day and the end of the last day, and to deduction type numbers in
        // DOWN_DEDUCTION.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
        QFilter taxPeriodFilter = new QFilter("startdate", ">=", DateUtils.getDayFirst(dSkssqq))
                .and(new QFilter("enddate", "<=", DateUtils.getDayLast(dSkssqz)));
        QFilter qFilter = new QFilter("deductiontype.number", "in", DeductionService.DOWN_DEDUCTION);
        // inputtaxamount is not selected here, so inputtaxamount1 is left empty in the second
        // grid.
        DynamicObjectCollection gjbdcObjects = QueryServiceHelper.query(waitDeduction.getAccountMetaDataName(), "id,org,startdate,serialno,deductiontype.number,count,amount,taxamount",
                new QFilter[]{qFilter, orgFilter, taxPeriodFilter}, "startdate,deductiontype.number");
        if (!gjbdcObjects.isEmpty()) {
            model.beginInit();
            model.batchCreateNewEntryRow(TREEENTRYENTITY1, gjbdcObjects.size());
            int i = 0;
            for (DynamicObject gjbdcObject : gjbdcObjects) {
                model.setValue("id1", gjbdcObject.get("id"), i);
                model.setValue("org1", gjbdcObject.get("org"), i);
                model.setValue("taxperiod1", gjbdcObject.get("startdate"), i);
                model.setValue("serialno1", gjbdcObject.get("serialno"), i);
                model.setValue("deductiontype1", gjbdcObject.getString("deductiontype.number"), i);
                Object count = gjbdcObject.get("count");
                Object amount = gjbdcObject.get("amount");
                Object taxamount = gjbdcObject.get("taxamount");
                model.setValue("count1", count, i);
                model.setValue("amount1", amount, i);
                model.setValue("taxamount1", taxamount, i);
                this.markEditCell(model, i, "1");
                // Amount cells of each second-grid row are disabled, so that grid can only be
                // viewed and its links clicked.
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"count1", "amount1", "taxamount1", "inputtaxamount1"});
                i++;
            }
            model.endInit();
            getView().updateView(TREEENTRYENTITY1);
        } else {
            // With no matching wait-deduction rows, the second grid is hidden instead of shown
            // empty.
            this.getView().setVisible(Boolean.FALSE, new String[]{TREEENTRYENTITY1});
        }

        // Both grids start collapsed, including the hidden one.
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl(treeentryentity);
        treeEntryGrid.setCollapse(true);
        TreeEntryGrid treeEntryGrid1 = (TreeEntryGrid) this.getControl(TREEENTRYENTITY1);
        treeEntryGrid1.setCollapse(true);

        // The readonly parameter is unboxed directly, so the form must be opened with it set; when
        // true, both grids are disabled as a whole.
        boolean readonly = (boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            getView().setEnable(Boolean.FALSE, new String[]{treeentryentity});
            getView().setEnable(Boolean.FALSE, new String[]{TREEENTRYENTITY1});
        }

        super.afterCreateData("1");
    }

    @Override
    protected String getEntityName() {
        // The main grid's key is what the base class receives as the entity name.
        return treeentryentity;
    }

    @Override
    protected void markEditCell(IDataModel model, int i, String suffix) {
        // Edit records are matched on this form's entity name and on the row's id read through the
        // given suffix. That means one query per row, and rows without records return without
        // touching the grid.
        QFilter draftTypeFilter = new QFilter("drafttype", "=", model.getDataEntityType().getName());
        QFilter draftIdFilter = new QFilter("draftid", "=", model.getValue("id" + suffix, i));
        DynamicObjectCollection editList = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT, "rowcode", new QFilter[]{draftTypeFilter, draftIdFilter});
        if (CollectionUtils.isEmpty(editList)) {
            return;
        }

        // The row codes are collected into a set so that repeated edits to the same field color
        // the cell only once.
        Set<String> rowCodeSet = editList.stream().map(d -> d.getString("rowcode")).collect(Collectors.toSet());
        EntryGrid entryGrid = this.getView().getControl("treeentryentity" + suffix);
        // Each row code gets the suffix appended to address the right grid's column, e.g. code
        // "amount" on the second grid colors "amount1".
        rowCodeSet.forEach(r -> MetadataUtil.setCellColor(entryGrid, i, r + suffix, "#DCFAE4"));
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The clicked grid's key gives the suffix, just as the parent name does in
        // propertyChanged.
        String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
        String suffix = entryKey.replace(treeentryentity, "");

        int rowIndex = evt.getRowIndex();
        IDataModel model = this.getModel();
        DynamicObject selectedRow = model.getEntryRowEntity(entryKey, rowIndex);
        String deductiontype = selectedRow.getString("deductiontype" + suffix);
        String fieldName = evt.getFieldName();
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
        DraftMetaDataInfo waitDeduction = metaData.getWaitDeduction();
        DraftMetaDataInfo deduction = metaData.getDeduction();

        // The base parameters point at the deduction account and its deduct-detail entry; some
        // type branches below override updateDraft, entry, type or orgid.
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("updateDraft", deduction.getAccountMetaDataName());
        customParams.put("orgid", customParamMap.get("orgid"));
        customParams.put("id", model.getValue("id" + suffix, rowIndex));
        // cellName is built from the clicked field and the suffix; the suffix-free field name is
        // sent separately as fieldName and type.
        customParams.put("cellName", DeductionService.getCellName(fieldName, suffix));
        customParams.put("description", DeductionService.getDescription(deductiontype));
        customParams.put("amount", model.getValue(fieldName, rowIndex));
        customParams.put("draftnumber", customParamMap.get("draftnumber"));
        customParams.put("drafttype", customParamMap.get("drafttype"));
        customParams.put("billstatus", customParamMap.get("billstatus"));
        customParams.put("taxpayertype", customParamMap.get("taxpayertype"));
        // Every "1" is removed from the field name, so "taxamount1" becomes "taxamount"; main-grid
        // names stay unchanged because the suffix is empty.
        customParams.put("fieldName", fieldName.replace(suffix, ""));
        customParams.put("type", fieldName.replace(suffix, ""));
        customParams.put("deductiontype", deductiontype);
        customParams.put("taxaccountserialno",selectedRow.getString("serialno" + suffix));
        customParams.put("draftpurpose", customParamMap.get("draftpurpose"));
        customParams.put("entry", deduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_DEDUCT_DETAIL));

        // Only types "1" and "2" reach this branch, so startsWith("1") is true for "1" alone and
        // picks the special-invoice caption; "2" gets the toll-invoice caption.
        if (deductiontype.equals("1") || deductiontype.equals("2")) {
            customParams.put("customCaption", (deductiontype.startsWith("1") ? ResManager.loadKDString("本期认证相符的增值税专用发票抵扣明细列表", "HzDeductionFormPlugin_7", "taxc-tcvat")
                    : ResManager.loadKDString("本期认证相符的通行费发票抵扣明细列表", "HzDeductionFormPlugin_6", "taxc-tcvat")));
        } else if ("7".equals(deductiontype)) {
            // Type "7" overrides type with the full clicked field name, suffix included.
            customParams.put("type", fieldName);
            customParams.put("customCaption", ResManager.loadKDString("旅客运输服务扣税凭证抵扣明细列表", "HzDeductionFormPlugin_3", "taxc-tcvat"));
        } else if ("5".equals(deductiontype)) {
            customParams.put("declaremap", customParamMap.get("declaremap"));
            customParams.put("skssqz", customParamMap.get("skssqz"));
            // The period comes from the unsuffixed taxperiod field, i.e. the main grid's column.
            customParams.put("period", selectedRow.getDate("taxperiod"));
            customParams.put("customCaption", ResManager.loadKDString("代扣代缴税收缴款凭证抵扣明细列表", "HzDeductionFormPlugin_4", "taxc-tcvat"));
        } else if ("3".equals(deductiontype) || "21".equals(deductiontype)) {
            customParams.put("deductiontype", deductiontype);
            customParams.put("declaremap",customParamMap.get("declaremap"));
            // For types "3" and "21", orgid is replaced by the row's own org instead of the form's
            // orgid parameter.
            customParams.put("orgid", selectedRow.getLong("org"));
            customParams.put("skssqz", customParamMap.get("skssqz"));
            customParams.put("period", selectedRow.getDate("taxperiod"));
            customParams.put("customCaption", ResManager.loadKDString("海关进口增值税专用缴款书抵扣明细列表", "HzDeductionFormPlugin_5", "taxc-tcvat"));
        } else if ("8".equals(deductiontype)) {
            customParams.put("customCaption", ResManager.loadKDString("其他抵扣明细列表", "HzDeductionFormPlugin_13", "taxc-tcvat"));
        } else if ("6".equals(deductiontype)) {
            customParams.put("customCaption", ResManager.loadKDString("加计扣除农产品进项税额抵扣明细列表", "HzDeductionFormPlugin_14", "taxc-tcvat"));
        } else if ("4".equals(deductiontype)) {
            customParams.put("customCaption", ResManager.loadKDString("农产品收购发票或者销售发票抵扣明细列表", "HzDeductionFormPlugin_15", "taxc-tcvat"));
        } else if ("9".equals(deductiontype)) {
            customParams.put("declaremap", customParamMap.get("declaremap"));
            // Type "9" passes the row id as pid, read from the unsuffixed id field.
            customParams.put("pid", selectedRow.getString("id"));
            customParams.put("customCaption", ResManager.loadKDString("本期认证相符的机动车销售统一发票抵扣明细列表", "HzDeductionFormPlugin_12", "taxc-tcvat"));
        } else if ("10".equals(deductiontype)) {
            customParams.put("customCaption", ResManager.loadKDString("前期认证相符的增值税专用发票抵扣明细列表", "HzDeductionFormPlugin_16", "taxc-tcvat"));
        } else if ("11".equals(deductiontype)) {
            customParams.put("customCaption", ResManager.loadKDString("前期认证相符的通行费发票抵扣明细列表", "HzDeductionFormPlugin_17", "taxc-tcvat"));
        } else if ("12".equals(deductiontype)) {
            customParams.put("customCaption", ResManager.loadKDString("前期认证相符的机动车销售统一发票抵扣明细列表", "HzDeductionFormPlugin_18", "taxc-tcvat"));
        } else if ("VAT_JXDK_BQDK_11".equals(deductiontype)) {
            // These VAT_JXDK_BQDK_ codes redirect updateDraft and entry to the wait-deduction
            // account and its wait-deduct detail entry.
            customParams.put("updateDraft", waitDeduction.getAccountMetaDataName());
            customParams.put("entry", waitDeduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET));
            customParams.put("customCaption", ResManager.loadKDString("其中：本期用于购建不动产的扣税凭证抵扣明细列表", "HzDeductionFormPlugin_8", "taxc-tcvat"));
        } else if ("VAT_JXDK_BQDK_15".equals(deductiontype)) {
            customParams.put("updateDraft", waitDeduction.getAccountMetaDataName());
            customParams.put("entry", waitDeduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET));
            customParams.put("customCaption", ResManager.loadKDString("旅客运输服务扣税凭证_增值税（电子）普通发票抵扣明细列表", "DeductionFormPlugin_32", "taxc-tcvat"));
        } else if ("VAT_JXDK_BQDK_16".equals(deductiontype)) {
            customParams.put("updateDraft", waitDeduction.getAccountMetaDataName());
            customParams.put("entry", waitDeduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET));
            customParams.put("customCaption", ResManager.loadKDString("旅客运输服务扣税凭证_注明旅客身份信息的航空运输电子客票行程单抵扣明细列表", "DeductionFormPlugin_33", "taxc-tcvat"));
        } else if ("VAT_JXDK_BQDK_17".equals(deductiontype)) {
            customParams.put("updateDraft", waitDeduction.getAccountMetaDataName());
            customParams.put("entry", waitDeduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET));
            customParams.put("customCaption", ResManager.loadKDString("旅客运输服务扣税凭证_铁路旅客运输票据抵扣明细列表", "DeductionFormPlugin_34", "taxc-tcvat"));
        } else if ("VAT_JXDK_BQDK_18".equals(deductiontype)) {
            customParams.put("updateDraft", waitDeduction.getAccountMetaDataName());
            customParams.put("entry", waitDeduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET));
            customParams.put("customCaption", ResManager.loadKDString("旅客运输服务扣税凭证_注明旅客身份信息的公路、水路其他客票抵扣明细列表", "DeductionFormPlugin_35", "taxc-tcvat"));
        }

        // The detail list opens modally with the assembled parameters. A type not matched above
        // gets only the base parameters and no customCaption.
        PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams, this);
    }
}
