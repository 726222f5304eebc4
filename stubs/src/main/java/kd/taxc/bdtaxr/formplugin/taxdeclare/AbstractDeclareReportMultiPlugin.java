// Stand-in for the tax base module's multi-dimension declaration editor: on opening it resolves the org and period,
// loads the declaration (template filled through the declaration handler) into the page, takes cell edits, and on
// save/submit stores it; the screen subclass supplies model, template type, parameters and checks.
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
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.handler.QueryOrSaveDeclareHandler;
import kd.taxc.bdtaxr.common.declare.handler.QueryOrSaveDeclareServiceFactory;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public abstract class AbstractDeclareReportMultiPlugin extends AbstractFormPlugin {

    protected static final String DECLARE_DATA = "declare_data";

    protected abstract String getModelNumber();

    protected abstract String getUniKey();

    protected abstract String[] getTaxLimits();

    protected abstract Map<String, String> getBizParams();

    protected abstract QFilter getDeclareMainQueryParams();

    protected abstract boolean isDefaultOrg();

    protected abstract boolean viewDialog();

    public abstract boolean checkOrgTaxConfig(String orgId, String skssqq, String skssqz);

    public abstract String getTaxType();

    public abstract String getTemplateType();

    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        return requestModel;
    }

    protected Long getCustomOrg(Map<String, Object> customParams) {
        Object org = customParams.get("orgid");
        return org == null ? RequestContext.get().getOrgId() : Long.valueOf(org.toString());
    }

    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        return customParams;
    }

    protected boolean checkArgsBeforeOpenInnerPage() {
        return true;
    }

    protected void beforeLoadData(Date date, String taxlimit) {
    }

    protected void beforeLoadFromHyperLinkClick(Map<String, Object> customParams) {
    }

    protected void customEvent(String orgId, String startDate, String endDate, String operationKey) {
    }

    protected void doAfterSuccessSave() {
        getView().showSuccessNotification("Saved.");
    }

    protected void setExtendsControlsByBillstatus(String billstatus) {
        getView().setEnable(!"B".equals(billstatus) && !"C".equals(billstatus), "bar_save", "bar_submit");
    }

    protected void viewDraft() {
    }

    public String getSubmitMainTable() {
        return getModelNumber();
    }

    public void init() {
    }

    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        Date start = customParams.get("skssqq") == null ? DateUtils.getFirstDateOfMonth(new Date())
                : DateUtils.stringToDate(customParams.get("skssqq").toString());
        Date end = customParams.get("skssqz") == null ? DateUtils.getLastDateOfMonth(start)
                : DateUtils.stringToDate(customParams.get("skssqz").toString());
        model.setValue("skssqq", start);
        model.setValue("skssqz", end);
        pageCache.put("skssqq", DateUtils.format(start));
        pageCache.put("skssqz", DateUtils.format(end));
    }

    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
        Map<String, String> data = getDeclareData();
        data.putAll(dataMap);
        getPageCache().put(DECLARE_DATA, JSON.toJSONString(data));
    }

    protected Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        boolean valid = startDate != null && endDate != null && !startDate.after(endDate);
        if (!valid && Boolean.TRUE.equals(needMsg)) {
            getView().showTipNotification("The period start must not be after its end.");
        }
        return valid;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = new HashMap<>(getView().getFormShowParameter().getCustomParams());
        Long orgId = getCustomOrg(customParams);
        if (orgId != null) {
            getModel().setValue("org", orgId);
            getPageCache().put("orgid", String.valueOf(orgId));
        }
        boolean fromRow = customParams.get("sbbid") != null || customParams.get("id") != null;
        if (fromRow) {
            beforeLoadFromHyperLinkClick(customParams);
        }
        customParams = paraCustomParams(customParams);
        initPeriod(getModel(), getPageCache(), orgId == null ? null : String.valueOf(orgId), customParams);
        if (fromRow && customParams.get("skssqq") != null && customParams.get("skssqz") != null) {
            // a row opened from the list shows its own period
            getModel().setValue("skssqq", DateUtils.stringToDate(customParams.get("skssqq").toString()));
            getModel().setValue("skssqz", DateUtils.stringToDate(customParams.get("skssqz").toString()));
            getPageCache().put("skssqq", customParams.get("skssqq").toString());
            getPageCache().put("skssqz", customParams.get("skssqz").toString());
        }
        init();
        Object refresh = customParams.get("refresh");
        loadData((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"), false,
                refresh != null && Boolean.parseBoolean(refresh.toString()));
    }

    protected void loadData(Date startDate, Date endDate, boolean needMsg, boolean refresh) {
        if (!isValidDates(startDate, endDate, needMsg)) {
            return;
        }
        String orgId = getPageCache().get("orgid");
        String skssqq = DateUtils.format(startDate);
        String skssqz = DateUtils.format(endDate);
        getPageCache().put("skssqq", skssqq);
        getPageCache().put("skssqz", skssqz);
        String[] limits = getTaxLimits();
        beforeLoadData(startDate, limits == null || limits.length == 0 ? null : limits[0]);
        if (orgId == null || !checkArgsBeforeOpenInnerPage() || !checkOrgTaxConfig(orgId, skssqq, skssqz)) {
            return;
        }
        DeclareRequestModel request = buildRequest(orgId, skssqq, skssqz, refresh);
        Long templateId = DeclareServiceHelper.getTemplateId(request);
        if (templateId == null) {
            getView().showTipNotification("No declaration template for " + getTemplateType() + " in this period.");
            return;
        }
        request.setTemplateId(templateId);
        DeclareResponseModel response = QueryOrSaveDeclareServiceFactory.create(templateId).query(request);
        getPageCache().put("templateid", String.valueOf(templateId));
        getPageCache().put(DECLARE_DATA, JSON.toJSONString(response.getData()));
        getPageCache().put("unikey", getUniKey());
        String billstatus = getModel().getDataEntity().getDataEntityType().getProperties().containsKey("billstatus")
                ? (String) getModel().getValue("billstatus") : null;
        setExtendsControlsByBillstatus(billstatus == null ? "A" : billstatus);
        if (viewDialog()) {
            viewDraft();
        }
    }

    private DeclareRequestModel buildRequest(String orgId, String skssqq, String skssqz, boolean refresh) {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setOrgId(Long.valueOf(orgId));
        request.setSkssqq(skssqq);
        request.setSkssqz(skssqz);
        request.setTemplateType(getTemplateType());
        request.setModelId(getModelNumber());
        request.setRefresh(refresh);
        Map<String, String> biz = getBizParams();
        request.setBusinessMap(biz == null ? new HashMap<>() : new HashMap<>(biz));
        Object billno = getModel().getDataEntity().getDataEntityType().getProperties().containsKey("billno")
                ? getModel().getValue("billno") : null;
        request.setBillNo(billno == null ? null : billno.toString());
        return setRequestModel(request);
    }

    protected Map<String, String> getDeclareData() {
        String json = getPageCache().get(DECLARE_DATA);
        return json == null ? new LinkedHashMap<>() : JSON.parseObject(json, new TypeReference<LinkedHashMap<String, String>>() {});
    }

    public void submit(String operationKey) {
        String orgId = getPageCache().get("orgid");
        String templateId = getPageCache().get("templateid");
        if (orgId == null || templateId == null) {
            getView().showTipNotification("Nothing to save: the declaration is not loaded.");
            return;
        }
        DeclareRequestModel request = buildRequest(orgId, getPageCache().get("skssqq"), getPageCache().get("skssqz"), false);
        request.setTemplateId(Long.valueOf(templateId));
        request.setOperation(operationKey);
        QueryOrSaveDeclareHandler handler = QueryOrSaveDeclareServiceFactory.create(request.getTemplateId());
        Map<String, String> data = getDeclareData();
        handler.save(request, data, data, new HashMap<>());
        DeclareResponseModel response = new DeclareResponseModel();
        response.setData(data);
        handler.savePost(request, response);
        if (request.getId() != null) {
            getPageCache().put("cache_sbbid", String.valueOf(request.getId()));
            if ("submit".equals(operationKey)) {
                MultiTableEnum multi = MultiTableEnum.getMultiTableByModelNumber(getModelNumber());
                DynamicObject head = BusinessDataServiceHelper.loadSingle(request.getId(),
                        multi == null ? "tcvat_zzs_declare_list" : multi.getDeclareMainTable());
                head.set("billstatus", "B");
                SaveServiceHelper.save(new DynamicObject[]{head});
            }
        }
        doAfterSuccessSave();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if ("save".equals(key) || "submit".equals(key)) {
            submit(key);
        } else if ("refresh".equals(key)) {
            loadData((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"), true, true);
        } else {
            customEvent(getPageCache().get("orgid"), getPageCache().get("skssqq"), getPageCache().get("skssqz"), key);
        }
    }
}
