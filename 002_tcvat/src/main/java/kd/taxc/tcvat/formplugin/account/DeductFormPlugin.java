/*
 * Loads an input-tax deduction draft into two grids. entryentity holds the rows that
 * DeductionService returns for the org and the declaration period. entryentity1 holds pending
 * records from the wait-deduction account entity whose deduction type number is in
 * DeductionService.DOWN_DEDUCTION. Each query field is copied into the column with the same name,
 * with suffix "1" for the second grid, and cells recorded in the draft edit table are tinted. A
 * hyperlink click in either grid opens tcvat_income_invoice_tab as a modal, using parameters built
 * from the clicked row.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.DraftExportConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

public class DeductFormPlugin extends AbstractListPlugin implements HyperLinkClickListener {
    /**
     * This form opens from hyperLinkClick with parameters that DeductionService builds.
     */
    static final String PAGE_TAB = "tcvat_income_invoice_tab";
    public static final String ENTRYENTITY = "entryentity";//已申报进项税额
    public static final String ENTRYENTITY1 = "entryentity1";//收律管家待抵扣列表

    /**
     * One service instance is kept per plugin. It supplies the first grid's rows and the popup
     * parameters.
     */
    private DeductionService deductionService=new DeductionService();
    @Override
    public void registerListener(EventObject e) {
        // Only the first grid gets a summary row. Both grids send clicks to hyperLinkClick.
        EntryGrid control = (EntryGrid) getControl(ENTRYENTITY);
        control.summary();
        control.addHyperClickListener(this);

        EntryGrid control1 = (EntryGrid) getControl(ENTRYENTITY1);
        control1.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = getModel();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        metaData.getDeduction();

        Object orgid  = customParams.get("orgid");
        // skssqq is taken as given. skssqz is moved to the last day of its month, so the period
        // list and the draft span whole months.
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.getLastDateOfMonth(DateUtils.stringToDate((String) customParams.get("skssqz")));

        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgid.toString()));
        QFilter taxPeriodFilter = new QFilter("taxperiod", QCP.in, PeriodService.getPeriodList(skssqq, skssqz));
        // deadLine is used further down to decide whether the taxperiod columns are shown.
        String deadLine = TaxDeclareHelper.getDeadLine(metaData.getDraftPurpose(), orgid.toString(), skssqq, skssqz);
        DraftDto input = new DraftDto();//创建draft实体对象，供方法内数据取值用
        input.setOrgId(Long.valueOf(orgid.toString()));
        input.setStartDate(skssqq);
        input.setEndDate(DateUtils.getLastDateOfMonth(skssqz));
        input.setDraftPurpose((String) customParams.get("draftpurpose"));
        input.setTaxPayerType((String) customParams.get("taxpayertype"));
        DynamicObjectCollection selectedDeductionlist = deductionService.queryYbnsrDeductionDraftData(input);
        if (selectedDeductionlist.size() > 0) {
            model.beginInit();
            model.batchCreateNewEntryRow(ENTRYENTITY, selectedDeductionlist.size());
            int row = 0;
            for (DynamicObject dy : selectedDeductionlist) {
                // Every property of a returned row is written to the field with the same name. The
                // service's field names must therefore match entryentity's column keys.
                for (IDataEntityProperty property : dy.getDynamicObjectType().getProperties()) {
                    model.setValue(property.getName(), dy.get(property.getName()), row);
                }
                // 设置已编辑选项的单元格
                markEditCell(model, row, "");
                row++;
            }
            model.endInit();
            this.getView().updateView(ENTRYENTITY);
        }

        //查询收律管家抵扣单据中的待抵扣列表
        //首先获取需要获取的抵扣类别
        DynamicObjectCollection deductionTypeList = QueryServiceHelper.query("tpo_tcvat_bizdef", "id", new QFilter[]{new QFilter("number", QCP.in, DeductionService.DOWN_DEDUCTION)});
        QFilter deductiontype = new QFilter("deductiontype", QCP.in, deductionTypeList.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));

        // Rows are ordered by taxperiod and then deductiontype. The alias stores the type's
        // number, not its id, under the name deductiontype.
        DynamicObjectCollection gjbdcList = QueryServiceHelper.query(metaData.getWaitDeduction().getAccountMetaDataName(),
                "id,org,taxperiod,serialno,count,amount,taxamount,deductiontype.number as deductiontype", new QFilter[]{deductiontype, orgFilter, taxPeriodFilter}, "taxperiod,deductiontype");
        if (!gjbdcList.isEmpty()) {
            model.batchCreateNewEntryRow(ENTRYENTITY1, gjbdcList.size());
            int row = 0;
            for (DynamicObject dy : gjbdcList) {
                for (IDataEntityProperty property : dy.getDynamicObjectType().getProperties()) {
                    // The "1" suffix sends each field to the second grid's column. For example,
                    // taxamount goes to taxamount1 and deductiontype goes to deductiontype1.
                    model.setValue(property.getName() + "1", dy.get(property.getName()), row);
                }

                // 设置已编辑选项的单元格
                markEditCell(model, row, "1");
                row++;
            }
        } else {
            // The pending grid is hidden when there is nothing to list.
            getView().setVisible(false, ENTRYENTITY1);
        }
        EntryGrid control = (EntryGrid) getControl(ENTRYENTITY);
        control.setCollapse(true);
        EntryGrid control1 = (EntryGrid) getControl(ENTRYENTITY1);
        control1.setCollapse(true);

        // The cast unboxes the parameter, so "readonly" must be present as a Boolean. A missing
        // value fails here.
        boolean readonly = (boolean) getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            getView().setEnable(false, ENTRYENTITY);
            getView().setEnable(false, ENTRYENTITY1);
        }

        // Both taxperiod columns are visible only when deadLine equals "ajsb", ignoring case.
        // Otherwise they are hidden.
        getView().setVisible("ajsb".equalsIgnoreCase(deadLine), "taxperiod", "taxperiod1");

        //拖动式草稿的切换取值
        String entityId =  this.getView().getEntityId();
        String pluginName = DraftExportConstant.getClassName(entityId);
        IPageCache iPageCache =  null;
        // 取参数
        if (this.getView().getParentView() != null && this.getView().getParentView().getParentView() != null){
            iPageCache =  this.getView().getParentView().getParentView().getPageCache();
        }
        if (iPageCache != null) {
            // Four values go into the grandparent's cache: this page id, the first grid's key, the
            // suffix "1", and the class name that DraftExportConstant maps from this entity id.
            iPageCache.put("draftPageId", this.getView().getPageId());
            iPageCache.put("entryEntityName", ENTRYENTITY);
            iPageCache.put("pluginFeildExpandStr", "1");
            iPageCache.put("draftDataDtoPluginName", pluginName);
        }
        //拖动式草稿的切换取值---end
    }



    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The entry key comes from the grid that raised the event, so one handler serves both
        // grids.
        String entityKey = ((EntryGrid) evt.getSource()).getEntryKey();
        int rowIndex = evt.getRowIndex();
        DynamicObject row = getModel().getEntryRowEntity(entityKey, rowIndex);
        String fieldName = evt.getFieldName();
        Map<String, Object> customParamMap = getView().getFormShowParameter().getCustomParams();
        // id and id1 are read at the same row index from both grids, whichever grid was clicked.
        // amount is the value of the clicked cell.
        customParamMap.put("id", this.getModel().getValue("id", rowIndex));
        customParamMap.put("id1", this.getModel().getValue("id1", rowIndex));
        customParamMap.put("amount", this.getModel().getValue(fieldName, rowIndex));
        Map<String, Object> customParams = deductionService.createPageShowParams(customParamMap, row, fieldName, entityKey);

        PageShowCommon.showForm(ShowType.Modal, PAGE_TAB, this.getView(), customParams, this);

    }

    /**
     * Runs one query per row. It finds draft-edit records for this form's entity name and the
     * row's id (id plus suffix), collects their distinct rowcode values, and tints each matching
     * cell (rowcode plus suffix) in the grid named entryentity plus suffix.
     */
    private void markEditCell(IDataModel model, int row, String str) {
        // 设置已编辑选项的单元格
        QFilter filter1 = new QFilter("drafttype", "=", model.getDataEntityType().getName());
        QFilter filter2 = new QFilter("draftid", "=", model.getValue("id" + str, row));
        DynamicObjectCollection draftEditList = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT, "rowcode", new QFilter[]{filter1, filter2});
        // A row with no recorded edits keeps its default colour.
        if (CollectionUtils.isEmpty(draftEditList)) {
            return;
        }
        Set<String> rowCodeSet = draftEditList.stream().map(d -> d.getString("rowcode")).collect(Collectors.toSet());
        EntryGrid gridControl = this.getView().getControl("entryentity" + str);
        rowCodeSet.forEach(r -> MetadataUtil.setCellColor(gridControl, row, r + str, "#DCFAE4"));
    }

}
