/*
 * Shows the top-level rollout account rows (pid 0) for one org, tax-period range and deadline in a
 * tree entry grid. Clicking the accounting amount or the jzjt rollout amount opens
 * tcvat_income_invoice_tab in a modal window. afterCreateNewData loads the rows once, then
 * disables the grid when readonly is set, sets the visibility of the taxperiod column and calls
 * the inherited afterCreateData. packageData, registered in initialize, removes the link from the
 * jzjt rollout amount cell of rows whose jzjt is "0". Both the loaded row values and the custom
 * parameter map feed the parameters passed to the detail form.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DecimalEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;

public class RolloutFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener, TreeNodeQueryListener {

    /**
     * The grid key; the same literal is also written out directly elsewhere in this class, so
     * renaming the control means changing every occurrence.
     */
    private static final String treeentryentity = "treeentryentity";
    private static final String FIELD_ACCOUNTING = "accountingamount";
    private static final String FIELD_JZJT_ROLLOUT_AMOUNT = "jzjtrolloutamount";
    /**
     * PAGE_ACCOUNTING holds the same value as ROLLOUT_DETAIL_ENTITY, and only
     * ROLLOUT_DETAIL_ENTITY is read in this class.
     */
    private static final String PAGE_ACCOUNTING = "tcvat_accdetail_rollout";
    private static final String ROLLOUT_DETAIL_ENTITY = "tcvat_accdetail_rollout";

    @Override
    public void registerListener(EventObject e) {
        TreeEntryGrid entryGrid = this.getControl(treeentryentity);
        // Hyperlink clicks on the tree grid reach hyperLinkClick; cell clicks are also routed to
        // this plugin.
        entryGrid.addHyperClickListener(this);
        entryGrid.addCellClickListener(this);

    }

    @Override
    public void initialize() {
        super.initialize();
        TreeEntryGrid entryGrid = this.getControl("treeentryentity");
        // Hooking packageData onto the grid makes it run each time a cell of the tree grid is
        // packaged for display.
        entryGrid.addPackageDataListener(this::packageData);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataInfo rollOutMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams).getRollOut();

        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // String.valueOf turns a missing deadLine into the text "null" instead of null, so the
        // filter and the visibility check below receive that text.
        String deadLine = String.valueOf(customParams.get("deadLine"));


        // orgid must be present and numeric text, or parsing throws.
        QFilter orgFilter=new QFilter("org", QCP.equals, Long.parseLong(orgid.toString()));
        QFilter taxPeriodFilter=new QFilter("taxperiod", QCP.in, PeriodService.getPeriodList(skssqq,skssqz));
        // pid 0 restricts the load to root rows; child rows are never loaded, since
        // queryTreeNodeChildren does nothing.
        QFilter pidFilter=new QFilter("pid",QCP.equals, 0L);
        QFilter deadLineFilter=new QFilter("deadline", QCP.equals, deadLine);

        IDataModel model = getModel();
        // Rows are sorted by taxperiod, then by rollouttype, which fixes their order in the grid.
        DynamicObject[] genericObjects = BusinessDataServiceHelper.load(rollOutMetaData.getAccountMetaDataName(),
                "id,pid,org,taxperiod,serialno,rollouttype,description,accountingamount,jzjt,jzjtrolloutamount",
                new QFilter[]{orgFilter,taxPeriodFilter,pidFilter,deadLineFilter},"taxperiod,rollouttype");

        if(genericObjects.length>0){
            model.beginInit();
            // All rows are created in one batch, and rowIndex pairs the n-th loaded object with
            // row n, starting from 0.
            model.batchCreateNewEntryRow("treeentryentity",genericObjects.length);
            int rowIndex=0;
            for (DynamicObject dynamicObject : genericObjects) {
                model.setValue("id",dynamicObject.get("id"),rowIndex);
                model.setValue("org",dynamicObject.get("org"),rowIndex);
                model.setValue("taxperiod",dynamicObject.get("taxperiod"),rowIndex);
                model.setValue("serialno",dynamicObject.get("serialno"),rowIndex);
                model.setValue("rollouttype",dynamicObject.get("rollouttype"),rowIndex);
                model.setValue("description",dynamicObject.get("description"),rowIndex);
                model.setValue("accountingamount",dynamicObject.get("accountingamount"),rowIndex);
                model.setValue("jzjt",dynamicObject.get("jzjt"),rowIndex);
                model.setValue("jzjtrolloutamount",dynamicObject.get("jzjtrolloutamount"),rowIndex);
                markEditCell(model,rowIndex,"treeentryentity");
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("treeentryentity");
        }
        // readonly must be passed as a Boolean; a missing value throws on unboxing.
        boolean readonly = (boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
        if(readonly) {
            this.getView().setEnable(Boolean.FALSE,new String[] { "treeentryentity" } );
        }

        // taxperiod is shown only when deadLine equals "ajsb", ignoring case; a missing deadLine
        // becomes "null" and hides it.
        this.getView().setVisible("ajsb".equalsIgnoreCase(deadLine),"taxperiod");


        // The inherited afterCreateData is called with a null event, and only after the rows are
        // loaded and the view settings applied.
        super.afterCreateData(null);
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
    }

    // Rows with jzjt "0" show the jzjt rollout amount without a hyperlink
    public void packageData(PackageDataEvent e) {
        // Only decimal cells whose key is the jzjt rollout amount field are considered; the match
        // uses getKey, while the no-link entry uses getFieldKey.
        if (e.getSource() instanceof DecimalEdit && FIELD_JZJT_ROLLOUT_AMOUNT.equals(((DecimalEdit) e.getSource()).getKey())) {
            // jzjt is compared with the string "0", so rows holding any other value, or none, keep
            // their link.
            if ("0".equals(e.getRowData().get("jzjt"))) {
                e.getNoLinkKey().add(((DecimalEdit) e.getSource()).getFieldKey());
            }
        }

    }

    @Override
    protected String getEntityName() {
        // Gives the inherited code the tree grid key as the entity to work with.
        return "treeentryentity";
    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        // The row's serialno is sent as taxaccountserialno, the key by which the detail form
        // selects its rows.
        String serialno = (String) this.getModel().getValue("serialno",rowIndex);
        String fieldName = evt.getFieldName();
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataInfo rollOutMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap).getRollOut();


        FormShowParameter parameter = new FormShowParameter();
        // draftpurpose is set before the branch, but a click on any column other than the two
        // handled below builds the parameter and opens nothing.
        parameter.setCustomParam("draftpurpose", customParamMap.get("draftpurpose"));
        // Both branches open the same form with the same entry and updateDraft values; they differ
        // in caption, cellName and the extra jzjt parameter.
        if(FIELD_ACCOUNTING.equals(fieldName)){
            String caption = ResManager.loadKDString("进项转出规则取数结果", "RolloutFormPlugin_2", "taxc-tcvat", new Object[0]);
            parameter.setCaption(caption);
            parameter.setFormId("tcvat_income_invoice_tab");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("taxaccountserialno", serialno);
            parameter.setCustomParam("entry", ROLLOUT_DETAIL_ENTITY);
            parameter.setCustomParam("updateDraft", rollOutMetaData.getAccountMetaDataName());
            parameter.setCustomParam("orgid", customParamMap.get("orgid"));
            parameter.setCustomParam("id", this.getModel().getValue("id",rowIndex));
            parameter.setCustomParam("fieldName",fieldName);
            parameter.setCustomParam("cellName", ResManager.loadKDString("转出税额", "RolloutFormPlugin_4", "taxc-tcvat", new Object[0]));


            parameter.setCustomParam("description", this.getModel().getValue("description",rowIndex));
            // amount here is the row's accountingamount, the value of the clicked column.
            parameter.setCustomParam("amount", this.getModel().getValue(fieldName,rowIndex));
            parameter.setCustomParam("draftnumber", customParamMap.get("draftnumber"));
            parameter.setCustomParam("drafttype", customParamMap.get("drafttype"));
            parameter.setCustomParam("billstatus", customParamMap.get("billstatus"));

            this.getView().showForm(parameter);

        }else if(FIELD_JZJT_ROLLOUT_AMOUNT.equals(fieldName)){
            // jzjt is read as a String, so the field must hold text; it is the only parameter this
            // branch adds beyond those of the accounting branch.
            String jzjt=(String) this.getModel().getValue("jzjt",rowIndex);
            String caption = ResManager.loadKDString("即征即退进项转出额明细", "RolloutFormPlugin_3", "taxc-tcvat", new Object[0]);
            parameter.setCaption(caption);
            parameter.setFormId("tcvat_income_invoice_tab");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("taxaccountserialno", serialno);
            parameter.setCustomParam("entry", ROLLOUT_DETAIL_ENTITY);
            parameter.setCustomParam("updateDraft", rollOutMetaData.getAccountMetaDataName());

            parameter.setCustomParam("orgid", customParamMap.get("orgid"));
            parameter.setCustomParam("id", this.getModel().getValue("id",rowIndex));
            parameter.setCustomParam("fieldName",fieldName);
            parameter.setCustomParam("jzjt",jzjt);
            parameter.setCustomParam("cellName", ResManager.loadKDString("即征即退转出额", "RolloutFormPlugin_5", "taxc-tcvat", new Object[0]));


            parameter.setCustomParam("description", this.getModel().getValue("description",rowIndex));
            // amount is the row's jzjt rollout amount.
            parameter.setCustomParam("amount", this.getModel().getValue(fieldName,rowIndex));
            parameter.setCustomParam("draftnumber", customParamMap.get("draftnumber"));
            parameter.setCustomParam("drafttype", customParamMap.get("drafttype"));
            parameter.setCustomParam("billstatus", customParamMap.get("billstatus"));

            this.getView().showForm(parameter);

        }
    }
}
