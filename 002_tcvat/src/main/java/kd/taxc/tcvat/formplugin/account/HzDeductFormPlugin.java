/*
 * Builds the summary deduction draft form, which has two grids. The first grid, entryentity, holds
 * deduction rows per sub-organisation from DeductionService. The second, entryentity1, holds
 * wait-deduction account rows for the main organisation, with every field key ending in 1. Both
 * grids are filled by copying each queried property into the same-named column, and markEditCell
 * then colours the cells that have saved adjustment records. A hyperlink click in either grid
 * builds parameters for that row and opens a detail tab page as a modal dialog.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

public class HzDeductFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener {
    /**
     * Form key of the modal page opened by hyperLinkClick.
     */
    static final String PAGE_TAB = "tcvat_income_invoice_tab";
    public static final String ENTRYENTITY = "entryentity";
    public static final String ENTRYENTITY1 = "entryentity1";
    private DeductionService deductionService = new DeductionService();

    @Override
    public void registerListener(EventObject e) {
        // 金额合计
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        // Only the first grid gets a summary (totals) row; both grids send hyperlink clicks to
        // this plugin.
        entryGrid.summary();
        entryGrid.addHyperClickListener(this);

        EntryGrid entryGrid1 = (EntryGrid) this.getControl(ENTRYENTITY1);
        entryGrid1.addHyperClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // orgid must be present and numeric, because it is converted through toString to a Long
        // below.
        Object orgid = customParams.get("orgid");
        //所属期起、止
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        // The period end is moved to the last day of its month, so a mid-month end date still
        // covers the whole month.
        Date skssqz = DateUtils.getLastDateOfMonth(DateUtils.stringToDate((String) customParams.get("skssqz")));
        DraftDto draftDto = new DraftDto();
        draftDto.setOrgId(Long.valueOf(orgid.toString()));
        draftDto.setStartDate(skssqq);
        draftDto.setEndDate(DateUtils.getLastDateOfMonth(skssqz));
        draftDto.setDraftPurpose((String) customParams.get("draftpurpose"));
        draftDto.setTaxPayerType((String) customParams.get("taxpayertype"));
        // Each selected field name must exist as a column in entryentity, except suborg and
        // startdate, which are mapped separately below.
        String selectFields = "id,suborg,levelname,declaretype,serialno,description,deductiontype,count,amount,taxamount,org,startdate,inputtaxamount";
        String orderBy = "startdate,levelname,deductiontype";
        DynamicObjectCollection collect = this.deductionService.queryHzDeductionDraftData(draftDto, selectFields, orderBy);
        // 汇总抵扣底稿数据
        if (collect.size() > 0) {
            model.beginInit();
            model.batchCreateNewEntryRow(ENTRYENTITY, collect.size());
            int rowIndex = 0;
            // Sub-organisation ids are collected into a set so that all taxpayer names are fetched
            // in one query rather than once per row.
            Set<Long> suborgs = collect.stream().map(o -> o.getLong("suborg")).collect(Collectors.toSet());
            QFilter qFilter1 = new QFilter("org", QCP.in, suborgs);
            DynamicObjectCollection taxpayers =
                    QueryServiceHelper.query("bastax_taxorg", "taxpayer,org", new QFilter[]{qFilter1});

            for (DynamicObject dynamicObject : collect) {
                for (IDataEntityProperty iDataEntityProperty : dynamicObject.getDynamicObjectType().getProperties()) {
                    String name = iDataEntityProperty.getName();
                    // suborg fills both the sub-organisation column and suborgname, which is the
                    // taxpayer found in bastax_taxorg for that organisation.
                    if ("suborg".equals(name)) {
                        model.setValue("suborg", dynamicObject.getLong("suborg"), rowIndex);
                        // findFirst().get() throws NoSuchElementException if a sub-organisation
                        // has no bastax_taxorg record, so every sub-organisation returned needs
                        // one.
                        DynamicObject orgDyn = taxpayers.stream()
                                .filter(o -> Objects.equals(o.getLong("org"), dynamicObject.getLong("suborg")))
                                .findFirst()
                                .get();
                        model.setValue("suborgname", orgDyn.getString("taxpayer"), rowIndex);
                        continue;
                    } else if ("startdate".equals(name)) {
                        // startdate is not copied directly; it is formatted into the taxperiod
                        // column.
                        model.setValue("taxperiod", DateUtils.format(dynamicObject.getDate("startdate")), rowIndex);
                        continue;
                    }
                    model.setValue(name, dynamicObject.get(name), rowIndex);
                }
                // An empty suffix makes markEditCell read id and colour cells in entryentity.
                this.markEditCell(model, rowIndex, "");
                rowIndex = rowIndex + 1;
            }
            model.endInit();
            this.getView().updateView(ENTRYENTITY);
        }
        // 待抵扣数据
        DynamicObjectCollection query = QueryServiceHelper.query("tpo_tcvat_bizdef", "id",
                new QFilter[]{new QFilter("number", QCP.in, DeductionService.DOWN_DEDUCTION)});
        QFilter qFilter = new QFilter("deductiontype", QCP.in,
                query.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgid.toString()));
        // The range runs from the first day of the start date to the last day of the end date, so
        // a record's startdate and enddate must both fall inside it.
        QFilter taxPeriodFilter = new QFilter("startdate", QCP.large_equals, DateUtils.getDayFirst(skssqq))
                .and(new QFilter("enddate", QCP.less_equals, DateUtils.getDayLast(skssqz)));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", QCP.equals, customParams.get("taxpayertype"));
        // The custom parameters choose the draft metadata, and its wait-deduction entry names the
        // account entity queried below.
        DraftMetaDataDTO metaDataDTO = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        DraftMetaDataInfo waitDeduction = metaDataDTO.getWaitDeduction();
        // deductiontype.number is aliased as deductiontype, so the deductiontype1 column receives
        // the number rather than the id.
        DynamicObjectCollection gjbdcObjects = QueryServiceHelper.query(waitDeduction.getAccountMetaDataName(),
                "id,org,startdate,serialno,count,amount,taxamount,deductiontype.number as deductiontype",
                new QFilter[]{qFilter, orgFilter, taxPeriodFilter, taxpayertypeFilter}, "startdate,deductiontype");
        if (!gjbdcObjects.isEmpty()) {
            model.batchCreateNewEntryRow(ENTRYENTITY1, gjbdcObjects.size());
            int rowIndex = 0;
            for (DynamicObject gjbdcObject : gjbdcObjects) {
                for (IDataEntityProperty iDataEntityProperty : gjbdcObject.getDynamicObjectType().getProperties()) {
                    String name = iDataEntityProperty.getName();
                    if ("startdate".equals(name)) {
                        model.setValue("taxperiod1", DateUtils.format(gjbdcObject.getDate("startdate")), rowIndex);
                        continue;
                    }
                    // Every field maps to its name plus 1, for example amount to amount1 and id to
                    // id1, matching the second grid's columns.
                    model.setValue(name + "1", gjbdcObject.get(name), rowIndex);
                }
                this.markEditCell(model, rowIndex, "1");
                rowIndex = rowIndex + 1;
            }
        } else {
            // With no wait-deduction rows, the whole second grid is hidden instead of showing
            // empty.
            this.getView().setVisible(false, ENTRYENTITY1);
        }

        // 去掉组合标题行
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        entryGrid.setCollapse(true);
        EntryGrid entryGrid1 = (EntryGrid) this.getControl(ENTRYENTITY1);
        entryGrid1.setCollapse(true);
        // 隐藏所属期起
        boolean readonly = (boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
        // Both period columns are filled but kept hidden.
        this.getView().setVisible(false, "taxperiod", "taxperiod1");
        if (readonly) {
            getView().setEnable(false, new String[]{ENTRYENTITY});
            getView().setEnable(false, new String[]{ENTRYENTITY1});
        }
        super.afterCreateData("1");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The grid that raised the click decides the suffix and the organisation handling below.
        String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
        int rowIndex = evt.getRowIndex();
        DynamicObject selectedRow = this.getModel().getEntryRowEntity(entryKey, rowIndex);
        String fieldName = evt.getFieldName();
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        // id and id1 are both read at the clicked row index, whichever grid was clicked; amount is
        // the value of the clicked column.
        customParamMap.put("id", this.getModel().getValue("id", rowIndex));
        customParamMap.put("id1", this.getModel().getValue("id1", rowIndex));
        customParamMap.put("amount", this.getModel().getValue(fieldName, rowIndex));
        // 创建页面参数
        Map<String, Object> customParams = this.deductionService.createPageShowParams(customParamMap, selectedRow, fieldName, entryKey);
        // For the summary grid the detail page is opened for the row's sub-organisation, and the
        // form's own organisation is passed on as mainorgid.
        if (ENTRYENTITY.equals(entryKey)) {
            // 汇总分录按下级组织查看
            customParams.put("orgid", selectedRow.getDynamicObject("suborg").getLong("id"));
            customParams.put("mainorgid", customParamMap.get("orgid"));
        }
        // 构造分录元数据
        if ("inputtaxamount".equals(fieldName)) {
            DraftMetaDataDTO metaDataDTO = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
            DraftMetaDataInfo deductionMetaData = metaDataDTO.getDeduction();
            customParams.put("entry", deductionMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_DEDUCT_INPUT_AUTH_DETAIL));
            // Removing entryentity from the key leaves the suffix: entryentity1 gives 1 and
            // entryentity gives an empty string, so the matching deductiontype column is read.
            String suffix = entryKey.replace(ENTRYENTITY, "");
            DynamicObject deductiontype = selectedRow.getDynamicObject("deductiontype" + suffix);
            // The flag is 1 when the row's deduction type number is VAT_JXDK_BQDK_1 and 2 for any
            // other number.
            customParams.put("deductiontype", "VAT_JXDK_BQDK_1".equals(deductiontype.getString("number")) ? "1" : "2");
        }
        // This plugin is passed in when the detail tab page is opened as a modal.
        PageShowCommon.showForm(ShowType.Modal, PAGE_TAB, this.getView(), customParams, this);
    }

    @Override
    protected void markEditCell(IDataModel model, int rowIndex, String suffix) {
        // Edit records are matched by this form's entity name as the draft type and by the row's
        // id taken from the grid chosen by suffix.
        QFilter draftTypeFilter = new QFilter("drafttype", QCP.equals, model.getDataEntityType().getName());
        QFilter draftIdFilter = new QFilter("draftid", QCP.equals, model.getValue("id" + suffix, rowIndex));
        DynamicObjectCollection editList = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT, "rowcode", new QFilter[]{draftTypeFilter, draftIdFilter});
        if (!CollectionUtils.isEmpty(editList)) {
            // Each distinct rowcode names a column; with the suffix added (for example amount plus
            // 1 gives amount1), that cell in the row is coloured light green.
            Set<String> rowCodeSet = editList.stream().map(d -> d.getString("rowcode")).collect(Collectors.toSet());
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity" + suffix);
            rowCodeSet.forEach(r -> {
                MetadataUtil.setCellColor(entryGrid, rowIndex, r + suffix, "#DCFAE4");
            });
        }
    }


}
