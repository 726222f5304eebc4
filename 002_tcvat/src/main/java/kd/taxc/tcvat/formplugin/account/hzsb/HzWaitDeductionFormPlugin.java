/*
 * Shows the wait-deduction account rows for one organization and tax period in the
 * "treeentryentity" tree grid, and opens a modal detail list for a clicked cell.
 * afterCreateNewData queries the account entity for records whose dates fall inside the period. It
 * keeps only records that have at least one detail row with the same serial number, and among
 * those only records whose deduction type is a business definition in group VAT_JXDK_DDK.
 * hyperLinkClick looks up the name of the row's deduction type and passes it, together with the
 * row values and the form's parameters, to "tcvat_income_invoice_tab". The form is made read-only
 * when the "readonly" parameter is true.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.service.account.hzsb.WaitDeductionFormService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.formplugin.account.AbstractAccountingPlugin;

/**
 * 描述: 增值税申报底稿--待抵扣台账 表单插件
 */
public class HzWaitDeductionFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener {

    /**
     * Key of the tree grid; getEntityName returns it, so the base class works on this grid instead
     * of a default entry.
     */
    private static final String TREEENTRYENTITY = "treeentryentity";

    private static final String DRAFT_TYPE = "drafttype";
    private static final String ORG_ID = "orgid";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    private static final String DEDUCTION_TYPE = "deductiontype";
    private static final String SERIAL_NO = "serialno";
    private static final String COUNT = "count";
    private static final String AMOUNT = "amount";
    private static final String TAX_AMOUNT = "taxamount";
    /**
     * The service maps a clicked field name to the cell caption that the detail form shows.
     */
    private WaitDeductionFormService waitDeductionFormService = new WaitDeductionFormService();


    @Override
    public void registerListener(EventObject e) {
        // 获取树形结构实体
        TreeEntryGrid entryGrid = this.getControl(TREEENTRYENTITY);
        entryGrid.summary();
        entryGrid.addHyperClickListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        DraftMetaDataInfo waitDeduction = metaData.getWaitDeduction();


        Object orgid = customParams.get(ORG_ID);
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        // 抵扣台账
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgid.toString()));
        // The period match is an inclusive range, unlike the exact-date match in the reduction
        // plugin: startdate must be at or after the start of the first day, and enddate at or
        // before the end of the last day.
        QFilter startDateFilter = new QFilter(START_DATE, QCP.large_equals, DateUtils.getDayFirst(skssqq));
        QFilter endDateFilter = new QFilter(END_DATE, QCP.less_equals, DateUtils.getDayLast(skssqz));
        // 按纳税人类型过滤
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", QCP.equals, customParams.get("taxpayertype"));

        IDataModel model = this.getModel();

        // The results are ordered by deduction type, and rows are added to the grid in that order.
        DynamicObjectCollection genericObjects = QueryServiceHelper.query(waitDeduction.getAccountMetaDataName(),
                MetadataUtil.getAllFieldToQuery(waitDeduction.getAccountMetaDataName()),
                new QFilter[]{orgFilter, startDateFilter, endDateFilter, taxpayertypeFilter}, DEDUCTION_TYPE);

        // 明细
        //      1、筛选存在明细信息的抵扣台账
        //      2、抵扣类型为“待抵扣”
        List<DynamicObject> summary =genericObjects.stream()
                .filter(obj -> {
                    // One exists query runs against the detail entity for each account row,
                    // matching the row's serial number to taxaccountserialno.
                    QFilter qFilter = new QFilter("taxaccountserialno", QCP.equals, obj.getString(SERIAL_NO));
                    return QueryServiceHelper.exists(waitDeduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET), new QFilter[]{qFilter});
                })
                .collect(Collectors.toList());
        // 待抵扣-业务定义
        QFilter ddkFilter = new QFilter("group.number", QCP.equals, "VAT_JXDK_DDK");
        // The ids of every business definition in the VAT_JXDK_DDK group form the set of deduction
        // types that count as wait-deduction.
        DynamicObjectCollection bizDef = QueryServiceHelper.query("tpo_tcvat_bizdef", "id", new QFilter[]{ddkFilter});
        Set<Long> waitDeductSet = bizDef.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        // A row can pass the detail check yet still be skipped below by its type, so this branch
        // can run and still add no rows.
        if (summary.size() > 0) {
            // rowIndex advances only when a row is created, so it stays equal to the position of
            // the row that was just appended even when records are skipped.
            int rowIndex = 0;
            model.beginInit();
            for (DynamicObject dynamicObject : summary) {
                // In query results the deduction type field holds the business definition id,
                // which is why getLong can read it directly.
                long deductionTypeId = dynamicObject.getLong(DEDUCTION_TYPE);
                if (!waitDeductSet.contains(deductionTypeId)) {
                    continue;
                }
                // Rows are added one at a time here, because the number of kept rows is known only
                // after the type check.
                model.createNewEntryRow("treeentryentity");

                model.setValue("id", dynamicObject.get("id"), rowIndex);
                model.setValue("org", dynamicObject.get("org"), rowIndex);
                model.setValue(SERIAL_NO, dynamicObject.get(SERIAL_NO), rowIndex);
                model.setValue(DEDUCTION_TYPE, deductionTypeId, rowIndex);
                Object count = dynamicObject.get(COUNT);
                Object amount = dynamicObject.get(AMOUNT);
                Object taxamount = dynamicObject.get(TAX_AMOUNT);
                model.setValue(COUNT, count, rowIndex);
                model.setValue(AMOUNT, amount, rowIndex);
                model.setValue(TAX_AMOUNT, taxamount, rowIndex);
                markEditCell(model, rowIndex, TREEENTRYENTITY);
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView(TREEENTRYENTITY);
        }
        // The tree is collapsed whether or not any rows were added.
        TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
        treeEntryGrid.setCollapse(true);
        // The "readonly" parameter must be supplied, because a missing value fails when it is
        // unboxed to boolean.
        boolean readonly = (boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            getView().setEnable(false, TREEENTRYENTITY);
        }
        super.afterCreateData(null);
    }

    @Override
    protected String getEntityName() {
        return TREEENTRYENTITY;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The entry key comes from the event's grid, so the selected row is read from the grid
        // that raised the click.
        String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
        int rowIndex = evt.getRowIndex();
        DynamicObject selectedRow = this.getModel().getEntryRowEntity(entryKey, rowIndex);

        String fieldName = evt.getFieldName();

        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();

        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
        DraftMetaDataInfo waitDeduction = metaData.getWaitDeduction();

        Map<String, Object> customParams = new HashMap<>(16);
        // In the model the deduction type is a base-data object, so its id is taken from that
        // object.
        long deductiontype = selectedRow.getDynamicObject(DEDUCTION_TYPE).getLong("id");
        // The business definition name becomes both the description and part of the caption sent
        // to the detail form.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_tcvat_bizdef", "name", new QFilter[]{new QFilter("id", QCP.equals, deductiontype)});
        customParams.put("draftpurpose", customParamMap.get("draftpurpose"));
        customParams.put("updateDraft", waitDeduction.getAccountMetaDataName());
        // Unlike the reduction plugin, the form's own orgid is passed here rather than the row
        // org.
        customParams.put(ORG_ID, customParamMap.get(ORG_ID));
        customParams.put("id", this.getModel().getValue("id", rowIndex));
        customParams.put("fieldName", fieldName);
        // "type" repeats the clicked field name for the detail form.
        customParams.put("type", fieldName);
        customParams.put("draftnumber", customParamMap.get("draftnumber"));
        customParams.put("billstatus", customParamMap.get("billstatus"));
        customParams.put("description", dynamicObject.getString("name"));
        customParams.put("amount", this.getModel().getValue(fieldName, rowIndex));
        customParams.put(DRAFT_TYPE, customParamMap.get(DRAFT_TYPE));
        customParams.put("taxpayertype", customParamMap.get("taxpayertype"));

        customParams.put("entry", waitDeduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET));
        customParams.put("taxaccountserialno", selectedRow.getString(SERIAL_NO));

        customParams.put(DEDUCTION_TYPE, deductiontype);
        customParams.put("cellName", waitDeductionFormService.getCellName(fieldName));

        // The caption inserts the deduction type name into the "%s明细列表" pattern, so a type named X
        // gives "X明细列表".
        customParams.put("customCaption", String.format(ResManager.loadKDString("%s明细列表", "HzWaitDeductionFormPlugin_1", "taxc-tcvat", new Object[0]), dynamicObject.getString("name")));

        // Every hyperlink field in this grid opens the form; no field is filtered out as in the
        // reduction plugin.
        PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams, this);
    }

}
