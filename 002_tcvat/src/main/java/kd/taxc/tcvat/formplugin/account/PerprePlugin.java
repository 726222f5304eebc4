/*
 * Fills the entryentity grid of an account draft form with perpre account rows for one org, a
 * range of tax periods and one deadline, all taken from the form's custom parameters. When a
 * hyperlink cell in that grid is clicked, it opens a modal tcvat_income_invoice_tab detail form.
 * afterCreateNewData drives the load through init, which also records this page in the page cache
 * of the grandparent view. hyperLinkClick later reads the row values that init wrote (id,
 * serialno, bizname, perpreproject), so the grid must be filled before any link is used.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.DraftExportConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.constant.DraftConstant;

public class PerprePlugin extends AbstractAccountingPlugin implements HyperLinkClickListener {



    @Override
    public void registerListener(EventObject e) {
        // Registering this plugin as the grid's hyperlink listener is what routes clicks to
        // hyperLinkClick; without it the links open nothing.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // init runs before the readonly check, so the rows are loaded and shown even when the grid
        // is then disabled.
        init();
        // The cast unboxes the readonly custom parameter directly, so the opener must always pass
        // it as a Boolean; if it is absent, this line throws a NullPointerException.
        boolean readonly = (boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
        if(readonly) {
            this.getView().setEnable(Boolean.FALSE,new String[] { "entryentity" } );
        }
    }

    /**
     * The draft metadata picked from the custom parameters decides which account entity is read,
     * so the same plugin serves any draft type that the metadata maps to a perpre entity.
     */
    private void init(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataInfo perpreDraftMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams).getPerpre();
        Object orgid = customParams.get("orgid");
        // skssqq and skssqz arrive as strings and are parsed here; they bound the period list used
        // by the taxperiod filter below.
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        String deadLine = (String) customParams.get("deadLine");

        // orgid must be present and hold numeric text: a null value fails on toString, and
        // non-numeric text makes Long.parseLong throw.
        QFilter orgFilter=new QFilter("org", QCP.equals, Long.parseLong(orgid.toString()));
        QFilter taxPeriodFilter=new QFilter("taxperiod", QCP.in, PeriodService.getPeriodList(skssqq,skssqz));
        QFilter deadLineFilter=new QFilter("deadline", QCP.equals, deadLine);

        // Only the listed fields are loaded, and rows come back sorted by taxperiod, then by
        // project number, which fixes the row order in the grid.
        DynamicObject[] dObjects= BusinessDataServiceHelper.load(perpreDraftMetaData.getAccountMetaDataName(),
                "id,serialno,taxperiod,bizname,perpreproject,currentamount",
                new QFilter[]{orgFilter,taxPeriodFilter,deadLineFilter} ,"taxperiod,perpreproject.number");

        // With no matching records the grid is left untouched, but the visibility and cache steps
        // below still run.
        if(dObjects.length>0){
            IDataModel model = getModel();
            model.beginInit();
            // All rows are created in one batch, so rowIndex maps each loaded object to one row in
            // sort order; for example, three objects fill rows 0, 1 and 2.
            model.batchCreateNewEntryRow("entryentity",dObjects.length);
            int rowIndex=0;
            for (DynamicObject dynamicObject : dObjects) {
                model.setValue("id",dynamicObject.get("id"),rowIndex);
                model.setValue("serialno",dynamicObject.get("serialno"),rowIndex);
                model.setValue("taxperiod",dynamicObject.get("taxperiod"),rowIndex);
                model.setValue("bizname",dynamicObject.get("bizname"),rowIndex);
                model.setValue("perpreproject",dynamicObject.get("perpreproject"),rowIndex);
                model.setValue("currentamount",dynamicObject.get("currentamount"),rowIndex);
                markEditCell(model,rowIndex,"entryentity");
                rowIndex++;
            }
            // The grid is refreshed once, after every row has been written between beginInit and
            // endInit.
            model.endInit();
            this.getView().updateView("entryentity");
        }


        // The taxperiod column is shown only when deadLine equals "ajsb", ignoring case; a null
        // deadLine gives false and hides it.
        this.getView().setVisible("ajsb".equalsIgnoreCase(deadLine),"taxperiod");

        this.setParentCache();
    }
    /**
     * Publishes this draft page's id, its grid key, an empty expand string and a plugin class name
     * derived from the entity id into the grandparent view's cache; if either parent level is
     * missing, nothing is stored.
     */
    private void setParentCache() {
        String entityId = this.getView().getEntityId();
        String pluginName = DraftExportConstant.getClassName(entityId);
        IPageCache parentPageCache = null;
        if(this.getView().getParentView() != null && this.getView().getParentView().getParentView() != null) {
            parentPageCache = this.getView().getParentView().getParentView().getPageCache();
        }
        if(parentPageCache !=null) {
            parentPageCache.put("draftPageId", this.getView().getPageId());
            parentPageCache.put("entryEntityName", "entryentity");
            parentPageCache.put("pluginFeildExpandStr", "");
            parentPageCache.put("draftDataDtoPluginName", pluginName);


        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        // The metadata is resolved again from the custom parameters rather than kept from init.
        DraftMetaDataInfo draftMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap).getPerpre();

        int rowIndex = evt.getRowIndex();
        String fieldName = evt.getFieldName();
        // The project is read as a DynamicObject; a row without a project makes the getString call
        // further down throw.
        DynamicObject perpreproject = (DynamicObject)this.getModel().getValue("perpreproject",rowIndex);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_income_invoice_tab");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("id", this.getModel().getValue("id",rowIndex));
        parameter.setCustomParam("orgid", customParamMap.get("orgid"));
        parameter.setCustomParam("fieldName",fieldName);
        // The clicked field name is sent both as fieldName and as type.
        parameter.setCustomParam("type",fieldName);
        parameter.setCustomParam("description", this.getModel().getValue("bizname",rowIndex));
        // amount is the value of whichever column was clicked in that row.
        parameter.setCustomParam("amount", this.getModel().getValue(fieldName,rowIndex));
        parameter.setCustomParam("draftnumber", customParamMap.get("draftnumber"));
        parameter.setCustomParam("drafttype", customParamMap.get("drafttype"));
        parameter.setCustomParam("billstatus", customParamMap.get("billstatus"));
        parameter.setCustomParam("draftpurpose", customParamMap.get("draftpurpose"));
        parameter.setCustomParam("taxPayerType", customParamMap.get("taxpayertype"));
        parameter.setCustomParam("taxaccountserialno", this.getModel().getValue("serialno",rowIndex));
        // entry names the detail entity registered under the YBNSR_PERPRE_DETAIL key, while
        // updateDraft names the account entity itself.
        parameter.setCustomParam("entry", draftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_PERPRE_DETAIL));
        parameter.setCustomParam("updateDraft", draftMetaData.getAccountMetaDataName());
        parameter.setCustomParam("perpreprojectnumber",perpreproject.getString("number"));

        // Only the currentamount column gets a caption and a cellName; clicks on any other linked
        // column open the form without either.
        if("currentamount".equals(fieldName)){
            String caption = ResManager.loadKDString("分次预缴项目本期发生额取数明细表", "PerprePlugin_0", "taxc-tcvat", new Object[0]);
            parameter.setCaption(caption);
            parameter.setCustomParam("cellName", ResManager.loadKDString("本期发生额", "PerprePlugin_1", "taxc-tcvat", new Object[0]));
        }

        this.getView().showForm(parameter);
    }
}
