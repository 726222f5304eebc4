/*
 * Loads ledger rows for the organisation, tax period range and deadline passed in the form's
 * custom parameters, and puts them into an entry grid. Rows whose jzjtlx is "jzjt" show "--" in
 * three columns. A hyperlink on the inputtax column opens a modal detail form, and closing it
 * triggers closedCallBack, which re-runs the ledger query with the same filters. After loading,
 * the page id, grid key and plugin name are written into the grandparent view's page cache.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.DraftExportConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * 一般纳税人申报-即征即退-即征即退进项税额
 *
 */
public class YbnsrJzjtJxseDraftFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener {
    /**
     * Grid column whose hyperlink opens the detail form; it is also passed on as the detail form's
     * fieldName parameter.
     */
    private static final String FIELD_CURRENT_AMOUNT = "inputtax";
    private static final String ENTRYENTITY = "entryentity";


    /**
     * Hooks this plugin onto the grid's hyperlinks so hyperLinkClick runs when a linked cell is
     * clicked.
     */
    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void initialize() {
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRYENTITY);
        // packageData runs for each grid cell as it is formatted for display, so the dash rule
        // applies to every row, including rows loaded later.
        entryGrid.addPackageDataListener(this::packageData);
    }

    /**
     * <li>即征即退类型的行，在即征即退项目、全部产品、全部产品综合税款分配比例列展示一个横杠</li>
     */
    public void packageData(PackageDataEvent e) {
        FieldEdit columnDesc = (FieldEdit) e.getSource();
        String columnDescKey = columnDesc.getKey();
        // Only these three columns are changed. For example, a "jzjt" row shows "--" under
        // splitrate but still shows its inputtax amount.
        if(columnDescKey.equals("jzjtamount") || columnDescKey.equals("amountsum") || columnDescKey.equals("splitrate")){
            DynamicObject d = (DynamicObject) e.getRowData();
            String jzjtlx = d.getString("jzjtlx");
            // The constant is on the left, so a row with a null jzjtlx keeps its normal value
            // instead of failing.
            if("jzjt".equals(jzjtlx)){
                e.setFormatValue("--");
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Chooses the ledger metadata from the custom parameters; its account entity name is the
        // entity queried below.
        DraftMetaDataInfo taxReductionMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams).getJzjtjxse();
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        Object deadLine = customParams.get("deadLine");
        // toString() accepts a Long or a String orgid, but a missing or non-numeric value makes
        // parseLong throw before anything loads.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
        // A null deadline is matched as an empty string, so only ledger rows with an empty
        // deadline match.
        QFilter deadLineFilter = new QFilter("deadline", "=", Objects.isNull(deadLine) ? "" : deadLine);
        // Restricts rows to the periods PeriodService builds from the start and end dates.
        QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
        IDataModel model = this.getModel();
        // Rows come back ordered by taxperiod, then jzjtlx. The selected fields are exactly the
        // ones copied into the grid below.
        DynamicObject[] genericObjects = BusinessDataServiceHelper.load(taxReductionMetaData.getAccountMetaDataName(),
                "id,taxperiod,serialno,bizname,deadline,jzjtlx,inputtax," +
                        "jzjtamount,amountsum,splitrate,jzjtjxtax",
                new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter}, "taxperiod,jzjtlx");
       // With no rows, the grid stays empty and the init block and refresh are skipped.
       if (genericObjects.length > 0) {
            model.beginInit();
            // All rows are created before filling, so rowIndex follows the order of the loaded
            // array, starting at 0.
            model.batchCreateNewEntryRow(ENTRYENTITY, genericObjects.length);
           int rowIndex = 0;
           for (DynamicObject dynamicObject : genericObjects) {
                //数据库对象id
                model.setValue("id", dynamicObject.get("id"),rowIndex);
                //税款所属期
                model.setValue("taxperiod", dynamicObject.get("taxperiod"),rowIndex);
                //序号
                model.setValue("serialno", dynamicObject.get("serialno"),rowIndex);
                //项目名称
                model.setValue("bizname", dynamicObject.get("bizname"),rowIndex);
                //即征即退类型
                model.setValue("jzjtlx", dynamicObject.get("jzjtlx"),rowIndex);
                //即征即退进项税额
                model.setValue("inputtax", dynamicObject.get("inputtax"),rowIndex);
                // 即征即退项目
                model.setValue("jzjtamount", dynamicObject.get("jzjtamount"),rowIndex);
                //全部产品
                model.setValue("amountsum", dynamicObject.get("amountsum"),rowIndex);
                // 全部产品综合税款分配比例
                model.setValue("splitrate", dynamicObject.get("splitrate"), rowIndex);
                //即征即退进项税额转出
                model.setValue("jzjtjxtax", dynamicObject.get("jzjtjxtax"), rowIndex);
               // Marks edit cells on each row through the base-class helper, using the same row
               // index as the values.
               markEditCell(model, rowIndex, ENTRYENTITY);
               rowIndex++;
            }
           // endInit closes the block opened by beginInit; the view refresh then shows the loaded
           // rows.
           model.endInit();
           this.getView().updateView(ENTRYENTITY);
        }

        // The taxperiod column is shown only when the deadline equals "ajsb", ignoring case; a
        // null deadline hides it.
        this.getView().setVisible("ajsb".equalsIgnoreCase(Objects.isNull(deadLine) ? "" : String.valueOf(deadLine)), new String[]{"taxperiod"});
        super.afterCreateData(null);
        final String entityId=this.getView().getEntityId();
        final String pluginName = DraftExportConstant.getClassName(entityId);
        IPageCache parentPageCache = null;
        // Both the parent and the grandparent view must exist; otherwise nothing is written to a
        // cache.
        if (this.getView().getParentView() != null && this.getView().getParentView().getParentView() != null) {
            parentPageCache = this.getView().getParentView().getParentView().getPageCache();
        }
        if (null != parentPageCache) {
            // These four keys give the grandparent page this draft's page id, grid key, an empty
            // expand string and the plugin name derived from the entity id.
            parentPageCache.put("draftPageId", this.getView().getPageId());
            parentPageCache.put("entryEntityName", ENTRYENTITY);
            parentPageCache.put("pluginFeildExpandStr", "");
            parentPageCache.put("draftDataDtoPluginName", pluginName);
        }
    }

    /**
     * Responds to the close callback registered in hyperLinkClick. It rebuilds the same org,
     * deadline and period filters and queries every field of the ledger entity, ordered by
     * taxperiod.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("hyperLinkClick".endsWith(actionId)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Here orgid is cast to String, whereas afterCreateNewData calls toString(); a
            // non-String value would fail this cast.
            String orgidStr = (String) customParams.get("orgid");
            String skssqqStr = (String) customParams.get("skssqq");
            String skssqzStr = (String) customParams.get("skssqz");
            String taxPayerType = (String) customParams.get("taxpayertype");
            Date skssqq = DateUtils.stringToDate(skssqqStr);
            Date skssqz = DateUtils.stringToDate(skssqzStr);
            Object deadLine = customParams.get("deadLine");
            //组装查询参数
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgidStr));
            QFilter deadLineFilter = new QFilter("deadline", "=", deadLine == null ? "" : deadLine);
            QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
            // The engine model is built from the same parameters, with draftpurpose, and supplies
            // the ledger entity name for the query.
            TcvatEngineModel model = TaxDeclareHelper.buildEngineModel(orgidStr, skssqqStr, skssqzStr,
                    taxPayerType, null, (String) customParams.get("draftpurpose"));
            DynamicObjectCollection genericObjects = QueryServiceHelper.query(model.getDraftMetaDataDTO().getJzjtjxse().getAccountMetaDataName(),
                    MetadataUtil.getAllFieldToQuery(model.getDraftMetaDataDTO().getJzjtjxse().getAccountMetaDataName()),
                    new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter}, "taxperiod");
            if (genericObjects.size() > 0) {
                String taxperiod = skssqqStr.substring(0, 7);
                QFilter filter = new QFilter("taxperiod", "=", taxperiod);

            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The row index reads this row's serialno, id, bizname and clicked amount from the model.
        int rowIndex = evt.getRowIndex();
        String serialno = (String) this.getModel().getValue("serialno", rowIndex);
        String fieldName = evt.getFieldName();
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);

        // Links on any other column do nothing.
        if (FIELD_CURRENT_AMOUNT.equals(fieldName)) {
            String caption = ResManager.loadKDString("即征即退进项税额取数明细", "YbnsrJzjtJxseDraftFormPlugin_0", "taxc-tcvat", new Object[0]);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCaption(caption);
            parameter.setFormId("tcvat_income_invoice_tab");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("taxaccountserialno", serialno);
            // The detail entity comes from the metadata's detail-name map under the DraftConstant
            // key.
            parameter.setCustomParam("entry", metaData.getJzjtjxse().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL));
            parameter.setCustomParam("updateDraft", metaData.getJzjtjxse().getAccountMetaDataName());
            parameter.setCustomParam("orgid", customParamMap.get("orgid"));
            // Passes the ledger row id, its description and the clicked cell's amount, so the
            // detail form receives the row it was opened from.
            parameter.setCustomParam("id", this.getModel().getValue("id", rowIndex));
            parameter.setCustomParam("fieldName", fieldName);
            parameter.setCustomParam("cellName", ResManager.loadKDString("即征即退进项税额", "YbnsrJzjtJxseDraftFormPlugin_1", "taxc-tcvat", new Object[0]));
            parameter.setCustomParam("description", this.getModel().getValue("bizname", rowIndex));
            parameter.setCustomParam("amount", this.getModel().getValue(fieldName, rowIndex));
            parameter.setCustomParam("draftnumber", customParamMap.get("draftnumber"));
            parameter.setCustomParam("drafttype", customParamMap.get("drafttype"));
            parameter.setCustomParam("billstatus", customParamMap.get("billstatus"));
            parameter.setCustomParam("draftpurpose", customParamMap.get("draftpurpose"));
            parameter.setCustomParam("taxPayerType", customParamMap.get("taxpayertype"));
            parameter.setCustomParam("skssqq", customParamMap.get("skssqq"));
            parameter.setCustomParam("skssqz", customParamMap.get("skssqz"));
            // The action id "hyperLinkClick" is the value closedCallBack tests when this modal
            // closes.
            CloseCallBack closeCallBack = new CloseCallBack(this, "hyperLinkClick");
            parameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(parameter);
        }

    }
}
