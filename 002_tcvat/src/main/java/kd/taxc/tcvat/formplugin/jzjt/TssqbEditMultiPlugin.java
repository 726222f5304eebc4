/*
 * Drives the edit page of a refund-application declaration that spans several tables and is built
 * from selected drafts under one tax organization and period. The organization and draft pickers
 * are narrowed to ids returned by JzjtService, and a change of organization, period or drafts
 * derives the bill number and reloads the report data. A bill number is reused from an existing
 * declaration-main record that matches the organization, template type, dates and draft-derived
 * ids, and a new one is generated when none is found. Page-cache keys "orgid", "billno", "sbbid"
 * and "operation" carry state between events. The organization id must be cached before the lookup
 * can match anything. Unauditing first removes refund info through a remote service, then resets
 * the refund record status.
 */
package kd.taxc.tcvat.formplugin.jzjt;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiPlugin;
import kd.taxc.tcvat.business.service.jzjt.JzjtService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 退税申请表多表申报编辑页面插件
 */
public class TssqbEditMultiPlugin extends AbstractDeclareReportMultiPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(TssqbEditMultiPlugin.class);

    private static final String AUDIT_KEY = "audit";

    private static final String ID = "id";

    /**
     * Key of the tax organization field. The draft picker also marks this field with a not-null
     * tip when it is opened before an organization is chosen.
     */
    private static final String ORG = "org";

    private static final String DRAFT = "draft";

    /**
     * One service per plugin instance, used for permitted organizations, selectable drafts, draft
     * loading, result messages and status updates.
     */
    private JzjtService jzjtService = new JzjtService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = this.getView().getControl(ORG);
        org.addBeforeF7SelectListener(this);
        BasedataEdit draft = this.getView().getControl(DRAFT);
        draft.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(false, "edit", "recalc", "save", "cancel", "submit", AUDIT_KEY);
        super.afterCreateNewData(e);
    }

    @Override
    protected void setExtendsControlsByBillstatus(String billstatus) {
        if (StringUtils.isNotBlank(billstatus) && !"new".equals(billstatus)) {
            getModel().setValue("billstatus", billstatus);
        }
    }

    @Override
    protected void beforeLoadFromHyperLinkClick(Map<String, Object> customParams) {
        super.beforeLoadFromHyperLinkClick(customParams);
        updateDraft(customParams);
    }

    @Override
    protected void doAfterSuccessSave() {
        super.doAfterSuccessSave();
        this.getView().invokeOperation("saveattachment");
    }

    /**
     * The operation type is cached before showattachment runs so that operation can read it from
     * the page cache.
     */
    protected void setExtendControllsStatus(String operationType) {
        this.getPageCache().put("operation", operationType);
        this.getView().invokeOperation("showattachment");
    }

    @Override
    public String getSubmitMainTable() {
        return "tcvat_tssqb_query";
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("org".equals(name)) {
            long userId = RequestContext.get().getCurrUserId();
            String entityid = getView().getEntityId();
            String appid = getView().getFormShowParameter().getAppId();
            List<Long> orgList = jzjtService.queryYbnsrJzjtFilingTaxMainOrgIdsWithPerm(userId, appid, entityid);
            evt.getCustomQFilters().add(new QFilter(ID, "in", orgList));
        } else if ("draft".equals(name)) {
            // 查询制单表
            DynamicObject orgObj = (DynamicObject) getModel().getValue("org");
            if (orgObj == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择税务组织", "TssqbEditMultiPlugin_0", "taxc-tcvat", new Object[0]));
                FieldTip fieldTip = new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.others,
                        ORG, ResManager.loadKDString("值不得为空", "TssqbEditMultiPlugin_1", "taxc-tcvat", new Object[0]));
                DeleteRule deleteRule = new DeleteRule();
                deleteRule.setAction("notnull");
                deleteRule.setFields(Collections.singletonList(ORG));
                fieldTip.setDeleteRule(deleteRule);
                getView().showFieldTip(fieldTip);
                evt.setCancel(true);
                return;
            }
            // The ids already selected are OR-ed into the filter, so drafts picked earlier stay
            // selectable even when the service no longer returns them.
            List<Long> draftIds = jzjtService.queryDraftIdSqbShow(orgObj.getLong(ID));
            QFilter id = new QFilter("id", "in", draftIds);
            DynamicObjectCollection jzjtdraft =  (DynamicObjectCollection) this.getModel().getValue(DRAFT);
            if (CollectionUtils.isNotEmpty(jzjtdraft)) {
                id.or(new QFilter("id","in",jzjtdraft.stream().map(o-> o.getLong("fbasedataid.id")).collect(Collectors.toList())));
            }
            evt.addCustomQFilter(id);

        }
    }

    @Override
    public void initPeriod(IDataModel getModel, IPageCache getPageCache, String orgId, Map<String, Object> customParams) {
        Date date = new Date();
        Date skssqq = DateUtils.getDayFirst(date);
        this.getModel().setValue("skssqq", skssqq);
        this.getPageCache().put("skssqq", DateUtils.format(skssqq));
        this.getModel().setValue("skssqz", skssqq);
        this.getPageCache().put("skssqz", DateUtils.format(skssqq));
    }

    @Override
    protected boolean checkArgsBeforeOpenInnerPage() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        updateDraft(customParams);
        if (customParams.containsKey("draftIds") && getModel().getValue("skssqq") != null && getModel().getValue("skssqz") != null) {
            String sksqq = DateUtils.format(this.getModel().getDataEntity().getDate("skssqq"));
            String sksqz = DateUtils.format(this.getModel().getDataEntity().getDate("skssqz"));
            getDraftNumber(sksqq, sksqz);
        }
        return true;
    }

    @Override
    protected boolean isDefaultOrg() {
        return false;
    }

    @Override
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        DynamicObjectCollection draft = (DynamicObjectCollection) getModel().getValue(DRAFT);
        return orgid != null && skssqq != null && skssqz != null && CollectionUtils.isNotEmpty(draft);
    }

    @Override
    protected String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    protected String[] getTaxLimits() {
        return new String[]{"count"};
    }

    @Override
    public void init() {
        if (StringUtils.isBlank(getModel().getValue("billno"))
                && getModel().getValue("skssqq") != null
                && getModel().getValue("skssqz") != null) {
            String sksqq = DateUtils.format((Date) this.getModel().getValue("skssqq"));
            String sksqz = DateUtils.format((Date) this.getModel().getValue("skssqz"));
            getDraftNumber(sksqq, sksqz);
        }
    }

    @Override
    protected String getUniKey() {
        return (String) this.getModel().getValue("billno");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String appid = getView().getFormShowParameter().getFormConfig().getAppId();
        ChangeData[] changeData = e.getChangeSet();
        if (appid == null || changeData == null || changeData.length == 0) {
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (null == org) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "TssqbEditMultiPlugin_0", "taxc-tcvat", new Object[0]));
            return;
        }
        if (e.getProperty().getName().equals("org")) {
            if (this.getModel().getDataEntity().getDate("skssqq") == null
                    || this.getModel().getDataEntity().getDate("skssqz") == null) {
                this.getPageCache().put("orgid", this.getModel().getDataEntity().getString("org.id"));
                return;
            }
            Object object = changeData[0].getNewValue();
            String orgid;
            // When the new value is blank, the old organization's id is the one checked.
            if (StringUtils.isBlank(object) && null != changeData[0].getOldValue()) {
                orgid = ((DynamicObject) changeData[0].getOldValue()).get("id").toString();
            } else {
                orgid = org.getString("id");
            }
            boolean checkResult = OrgCheckUtil.check(this.getView(), orgid, appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
            // A true check result clears the organization. beginInit/endInit keep that clearing
            // from raising another change event.
            if (checkResult) {
                this.getModel().beginInit();
                this.getModel().setValue("org", null);
                this.getModel().endInit();
                this.getView().updateView("org");
                return;
            }
            orgid = org.getString("id");
            this.getPageCache().put("orgid", orgid);
            DynamicObject oldValueObj = (DynamicObject) changeData[0].getOldValue();
            this.getPageCache().put("oldorgid", null == oldValueObj ? null : oldValueObj.getString(ID));
            // Drafts are cleared because the draft picker is filtered by organization.
            this.getModel().setValue(DRAFT, null);
            getModel().setValue("billstatus", "A");
            if (getModel().getValue("skssqq") != null && getModel().getValue("skssqz") != null) {
                getDraftNumber(DateUtils.format(this.getModel().getDataEntity().getDate("skssqq")), DateUtils.format(this.getModel().getDataEntity().getDate("skssqz")));
                loadData(this.getModel().getDataEntity().getDate("skssqq"), this.getModel().getDataEntity().getDate("skssqz"), false, false);
            }
        }
        // Changing either date re-derives the number and reloads with the last loadData flag
        // false. A draft change passes true instead.
        if (e.getProperty().getName().equals("skssqq") && getModel().getValue("skssqq") != null && getModel().getValue("skssqz") != null) {
            getDraftNumber(DateUtils.format((Date) this.getModel().getValue("skssqq")), DateUtils.format((Date) this.getModel().getValue("skssqz")));
            loadData(this.getModel().getDataEntity().getDate("skssqq"), this.getModel().getDataEntity().getDate("skssqz"), false, false);
        }
        if (e.getProperty().getName().equals("skssqz") && getModel().getValue("skssqq") != null && getModel().getValue("skssqz") != null) {
            getDraftNumber(DateUtils.format((Date) this.getModel().getValue("skssqq")), DateUtils.format((Date) this.getModel().getValue("skssqz")));
            loadData(this.getModel().getDataEntity().getDate("skssqq"), this.getModel().getDataEntity().getDate("skssqz"), false, false);
        }
        if (e.getProperty().getName().equals(DRAFT) && getModel().getValue(DRAFT)!=null) {
            getDraftNumber(DateUtils.format((Date) this.getModel().getValue("skssqq")), DateUtils.format((Date) this.getModel().getValue("skssqz")));
            loadData(this.getModel().getDataEntity().getDate("skssqq"), this.getModel().getDataEntity().getDate("skssqz"), false, true);
        }
        // Runs after every branch, including changes to fields not handled above.
        init();
    }

    /**
     * The assigned number is not treated as a user edit: data-changed is reset, and the number is
     * also cached under "billno".
     */
    private void getDraftNumber(String sksqq, String sksqz){
        String billno = getBillNumber(sksqq, sksqz);
        getModel().setValue("billno", billno);
        //当billno赋值之后，设置datachanged置为false
        getModel().setDataChanged(false);
        this.getPageCache().put("billno", billno);
    }

    @Override
    public String getTaxType() {
        return null;
    }

    @Override
    public String getTemplateType() {
        return "jzjt_tssqb";
    }

    @Override
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {

    }

    @Override
    protected Map<String, String> getBizParams() {
        Map<String, String> bizParamsMap = new HashMap<>(1);
        bizParamsMap.put("billno", getModel().getDataEntity().getString("billno"));
        bizParamsMap.put("draftIds", getModel().getDataEntity().getDynamicObjectCollection("draft").stream().map(d -> d.getString("fbasedataid.id")).collect(Collectors.joining(",")));
        return bizParamsMap;
    }

    @Override
    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        Map<String, Object> extendParams = requestModel.getExtendParams();
        this.getPageCache().put("operation", requestModel.getOperation());
        Long id = requestModel.getId();
        this.getPageCache().put("sbbid", id == null ? "0" : id.toString());
        this.getView().invokeOperation("showattachment");
        if (extendParams == null) {
            extendParams = new HashMap<>(1);
        }
        extendParams.putAll(getBizParams());
        requestModel.setExtendParams(extendParams);
        return requestModel;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        super.afterDoOperation(args);
    }

    @Override
    public void submit(String operationKey) {
        // 判断是否是反申报操作
        if ("unaudit".equals(operationKey)) {
            String tssqdBillno = (String) getModel().getValue("billno");
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("taxc", "tpo", "TaxRefundInfoService", "deleteTaxRefundInfo", new Object[]{Collections.singletonList(tssqdBillno)});
            Map<Object, Object> resultMap = this.jzjtService.getResultMessage(result, operationKey);
            if (resultMap.size() > 0) {
                getView().showErrorNotification((String) resultMap.get(tssqdBillno));
                return;
            }
        }
        super.submit(operationKey);
    }

    @Override
    protected Long getCustomOrg(Map<String, Object> customParams) {
        String orgIdStr = (String) customParams.get("orgId");
        if (StringUtils.isNotBlank(orgIdStr)) {
            return Long.parseLong(orgIdStr);
        }

        IFormView view = getView();
        Long orgId = RequestContext.get().getOrgId();
        long userId = RequestContext.get().getCurrUserId();
        String entityid = view.getEntityId();
        String appid = view.getFormShowParameter().getAppId();
        List<Long> orgList = jzjtService.queryYbnsrJzjtFilingTaxMainOrgIdsWithPerm(userId, appid, entityid);
        // 若登陆组织有权限，则返回登陆组织；若无权限，返回权限内第一个组织。若仍无组织，则返回null
        if (CollectionUtils.isNotEmpty(orgList)) {
            if (orgList.contains(orgId)) {
                return orgId;
            }
            return orgList.get(0);
        }
        return null;
    }

    @Override
    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        String billno = customParams.get("billno") == null ? null : customParams.get("billno").toString();
        this.getModel().setValue("billno", billno);
        this.getPageCache().put("billno", billno);
        return customParams;
    }

    @Override
    protected QFilter getDeclareMainQueryParams() {
        DynamicObjectCollection jzjtdraft =  (DynamicObjectCollection) this.getModel().getValue(DRAFT);
        List<Long> tssqbIdList = jzjtService.getTssqbId(jzjtdraft);
        if (tssqbIdList.isEmpty()) {
            return QFilter.isNull("id");
        } else {
            return new QFilter("id",  "in", tssqbIdList);
        }
    }

    @Override
    protected boolean viewDialog() {
        return false;
    }

    @Override
    protected void customEvent(String orgId, String startDate, String endDate, String operationKey) {
        if ("unaudit".equals(operationKey)) {
            String sbbid = getPageCache().get("sbbid");
            if (StringUtils.isNotBlank(sbbid)) {
                jzjtService.updateTssqbBljdbs(Long.parseLong(sbbid), "wsq");
            }
        }
    }

    /**
     * Without "draftIds" the collection is left as it is. Otherwise it is cleared, and each loaded
     * draft becomes one row referencing it. The cache and view are refreshed so the client shows
     * the new rows.
     */
    private void updateDraft(Map<String, Object> customParams) {
        Object draftIds = customParams.get("draftIds");
        if (draftIds != null) {
            // "101,205" becomes [101, 205]. An entry with a space, as in "101, 205", or an empty
            // entry makes Long.parseLong throw.
            Object[] draftIdArr = Stream.of(draftIds.toString().split(",")).map(Long::parseLong).toArray();
            DynamicObject[] drafts = jzjtService.loadTsjsDraft(draftIdArr);
            DynamicObjectCollection draftCollection = getModel().getDataEntity().getDynamicObjectCollection("draft");
            draftCollection.clear();
            for (DynamicObject draft : drafts) {
                DynamicObject object = draftCollection.addNew();
                object.set("fbasedataid", draft);
            }
            getModel().updateCache();
            getView().updateView("draft");
        }
    }

    /**
     * The organization comes from the page-cache key "orgid", so it must be cached before this
     * runs. Until then the lookup returns null and every call generates a fresh number.
     */
    private String getBillNumber(String skssqq, String skssqz) {
        DynamicObject dynamicObject = checkRecordIsExist(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(), (String) this.getPageCache().get("orgid"), this.getTemplateType(), skssqq, skssqz);
        if (dynamicObject == null) {
            return createNumber();
        }
        return dynamicObject.getString("billno");
    }

    private String createNumber() {
        // Numbers are generated against the same table key that getSubmitMainTable returns.
        return DeclareServiceHelper.generateSBBNo("tcvat_tssqb_query");
    }

    private DynamicObject checkRecordIsExist(String maintable, String orgid, String type, String startDate, String endDate) {
        // Any missing argument returns null without a query, which makes the caller generate a new
        // number.
        if (ObjectUtils.anyNull(new Object[]{maintable, orgid, type, startDate, endDate})) {
            return null;
        } else {
            return YbnsrService.queryMultiDeclareMain(maintable, Long.parseLong(orgid), type, startDate, endDate, this.getDeclareMainQueryParams());
        }
    }
}
