// Stand-in for the tax base module's declaration screen: picks org and period, fills the declaration of the screen's
// template type through the declaration handler, shows it in the inner page (bdtaxr_declare_edit in container
// "declarepanel"), takes cell edits and saves/submits it; one-key generation runs the handler of the taxpayer type;
// the recalc operation asks first (callback "recalc").
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.handler.DeclareStore;
import kd.taxc.bdtaxr.common.declare.handler.QueryOrSaveDeclareServiceFactory;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public abstract class AbstractDeclareReportPluginNew extends AbstractFormPlugin {

    protected static final String DECLARE_DATA = "declare_data";

    public abstract String getTaxType();

    public abstract String getTemplateType();

    public void init() {
    }

    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        Object start = customParams.get("skssqq");
        Date startDate = start == null ? DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1))
                : DateUtils.stringToDate(start.toString());
        Object end = customParams.get("skssqz");
        Date endDate = end == null ? DateUtils.getLastDateOfMonth(startDate) : DateUtils.stringToDate(end.toString());
        model.setValue("skssqq", startDate);
        model.setValue("skssqz", endDate);
        pageCache.put("skssqq", DateUtils.format(startDate));
        pageCache.put("skssqz", DateUtils.format(endDate));
    }

    protected void initStartAndEndDate(boolean isOrgChanged) {
        Map<String, Object> params = isOrgChanged ? new HashMap<>() : getView().getFormShowParameter().getCustomParams();
        initPeriod(getModel(), getPageCache(), getPageCache().get("orgid"), params);
    }

    public Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        boolean valid = startDate != null && endDate != null && !startDate.after(endDate);
        if (!valid && Boolean.TRUE.equals(needMsg)) {
            getView().showTipNotification("The period start must not be after its end.");
        }
        return valid;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object org = customParams.get("orgid");
        String orgId = org == null ? String.valueOf(RequestContext.get().getOrgId()) : org.toString();
        getPageCache().put("orgid", orgId);
        getModel().setValue("org", Long.valueOf(orgId));
        initPeriod(getModel(), getPageCache(), orgId, customParams);
        init();
        loadData((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"), Boolean.FALSE);
    }

    /** A period the person changes reloads the declaration, with messages; values the plugins set meanwhile don't. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (("skssqq".equals(name) || "skssqz".equals(name)) && getPageCache().get("dateChanged") == null) {
            loadData((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"), Boolean.TRUE);
        }
    }

    protected void loadData(Date startDate, Date endDate, Boolean needMsg) {
        if (!isValidDates(startDate, endDate, needMsg)) {
            return;
        }
        String orgId = getPageCache().get("orgid");
        String skssqq = DateUtils.format(startDate);
        String skssqz = DateUtils.format(endDate);
        getPageCache().put("skssqq", skssqq);
        getPageCache().put("skssqz", skssqz);
        DynamicObject main = getDeclareMain(orgId, skssqq, skssqz, getTemplateType());
        showInnerPage(orgId, skssqq, skssqz, main == null, main == null ? "edit" : "read");
    }

    public void showInnerPage(String orgid, String startDate, String endDate, boolean refresh, String operationStatus) {
        DeclareRequestModel request = request(orgid, startDate, endDate, refresh);
        Long templateId = DeclareServiceHelper.getTemplateId(request);
        if (templateId == null) {
            getView().showTipNotification("No declaration template for " + getTemplateType() + " in this period.");
            return;
        }
        request.setTemplateId(templateId);
        DeclareResponseModel response = QueryOrSaveDeclareServiceFactory.create(templateId).query(request);
        getPageCache().put("templateid", String.valueOf(templateId));
        getPageCache().put(DECLARE_DATA, JSON.toJSONString(response.getData()));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bdtaxr_declare_edit");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("declarepanel");
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", orgid);
        params.put("skssqq", startDate);
        params.put("skssqz", endDate);
        params.put("templatetype", getTemplateType());
        params.put("templateid", String.valueOf(templateId));
        params.put("operationstatus", operationStatus);
        params.put("data", JSON.toJSONString(response.getData()));
        parameter.setCustomParams(params);
        getView().showForm(parameter);
        getPageCache().put("declarepageid", parameter.getPageId());
        operationSbb(operationStatus);
        // the sheet page shows its first sheet and hands its cells back to the screen
        clientCallBackMethod(new LinkedHashMap<>(response.getData()), "0");
    }

    private DeclareRequestModel request(String orgId, String startDate, String endDate, boolean refresh) {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setOrgId(Long.valueOf(orgId));
        request.setSkssqq(startDate);
        request.setSkssqz(endDate);
        request.setTemplateType(getTemplateType());
        request.setRefresh(refresh);
        request.getBusinessMap().put("taxType", getTaxType());
        return request;
    }

    public void operationSbb(String operationType) {
        getPageCache().put("operationstatus", operationType);
        setBtnStatus(getPageCache().get("orgid"), getPageCache().get("skssqq"), getPageCache().get("skssqz"), operationType);
    }

    protected void setBtnStatus(String orgid, String startDate, String endDate, String operationStatus) {
        boolean edit = "edit".equals(operationStatus);
        getView().setEnable(edit, "save", "submit");
        getView().setEnable(!edit, "edit");
    }

    protected DynamicObject getDeclareMain(String orgId, String skssqq, String skssqz, String templateType) {
        return DeclareStore.findDeclare(DeclareStore.DECLARE_ENTITY, Long.valueOf(orgId), templateType,
                DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
    }

    protected Map<String, Object> chooseDeclareFormByDataType(String orgId, String templateType, String startDate, String endDate) {
        Map<String, Object> map = new HashMap<>();
        DynamicObject main = getDeclareMain(orgId, startDate, endDate, templateType);
        String declared = main == null ? null : main.getString("declarestatus");
        map.put("datatype", main == null || main.getString("datatype") == null ? "1" : main.getString("datatype"));
        map.put("formid", "declared".equals(declared) ? "bdtaxr_declare_old" : "bdtaxr_declare_edit");
        map.put("sbbid", main == null ? null : String.valueOf(main.getPkValue()));
        return map;
    }

    public void clientCallBackMethod(Map<String, String> param, String actionId) {
        Map<String, String> data = declareData();
        data.putAll(param);
        getPageCache().put(DECLARE_DATA, JSON.toJSONString(data));
    }

    protected Map<String, String> declareData() {
        String json = getPageCache().get(DECLARE_DATA);
        return json == null ? new LinkedHashMap<>() : JSON.parseObject(json, new TypeReference<LinkedHashMap<String, String>>() {});
    }

    protected void save() {
        String templateId = getPageCache().get("templateid");
        if (templateId == null) {
            getView().showTipNotification("Nothing to save: the declaration is not loaded.");
            return;
        }
        DeclareRequestModel request = request(getPageCache().get("orgid"), getPageCache().get("skssqq"),
                getPageCache().get("skssqz"), false);
        request.setTemplateId(Long.valueOf(templateId));
        DeclareStore.saveCells(request, declareData());
        getPageCache().put("cache_sbbid", String.valueOf(request.getId()));
        getView().showSuccessNotification("Saved.");
        operationSbb("read");
    }

    public void submit(String key) {
        save();
        String sbbid = getPageCache().get("cache_sbbid");
        if (sbbid != null && !"null".equals(sbbid)) {
            DynamicObject main = getDeclareMain(getPageCache().get("orgid"), getPageCache().get("skssqq"),
                    getPageCache().get("skssqz"), getTemplateType());
            main.set("billstatus", "B");
            SaveServiceHelper.save(new DynamicObject[]{main});
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("save".equals(key)) {
            save();
        } else if ("submit".equals(key)) {
            submit(key);
        } else if ("edit".equals(key)) {
            operationSbb("edit");
        } else if ("refresh".equals(key) || "recalc".equals(key)) {
            showInnerPage(getPageCache().get("orgid"), getPageCache().get("skssqq"), getPageCache().get("skssqz"), true, "edit");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("onekeygenerate".equals(e.getOperateKey())) {
            String orgId = getPageCache().get("orgid");
            String skssqq = getPageCache().get("skssqq");
            String skssqz = getPageCache().get("skssqz");
            String type = getTemplateType();
            EngineHandler handler = EngineHandlerFactory.createHandler(type);
            EngineModel model = handler.getEngineModel("draft_" + type, type, orgId, DateUtils.stringToDate(skssqq),
                    DateUtils.stringToDate(skssqz), skssqq, skssqz);
            try {
                handler.validate(model);
                handler.execute(model);
            } catch (KDBizException ex) {
                handler.handleException(ex, getView(), this);
                return;
            }
            showInnerPage(orgId, skssqq, skssqz, true, "edit");
        } else if ("recalc".equals(e.getOperateKey())) {
            getView().showConfirm("Recalculating replaces the declaration's data. Continue?", MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("recalc", this));
        }
    }
}
