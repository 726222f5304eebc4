/*
 * A form plugin for editing a refund calculation draft, built on the declare-report base class
 * with template type "jzjt_tsjsdg". Choosing a tax organization and the period dates
 * (skssqq/skssqz) produces the bill number, either reused from an existing record or newly
 * generated, and then loads the report data. Clicking the "zzssbb" field opens the
 * tcvat_sbb_select dialog, and its close callback copies the chosen return's id, number and period
 * into the model. Handlers share state through the page cache: "orgid" must be cached by
 * propertyChanged before the dialog, bill-number lookup or getUniKey run, and "billno" and "sbbid"
 * are kept there as well.
 */
package kd.taxc.tcvat.formplugin.jzjt;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclarePageOpenHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiPlugin;
import kd.taxc.tcvat.business.service.jzjt.JzjtService;

import org.apache.commons.collections4.CollectionUtils;

public class TsjsDraftEditMultiPlugin extends AbstractDeclareReportMultiPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(TsjsDraftEditMultiPlugin.class);
    private static final String VIEW_SBB = "viewsbb";
    private static final String AUDIT_KEY = "audit";
    private static final String ID = "id";
    private static final String ORG = "org";
    private static final String ZZSSBB = "zzssbb";
    private static final String SBBID = "sbbid";

    private JzjtService jzjtService = new JzjtService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"zzssbb"});
        BasedataEdit org = getView().getControl(ORG);
        // Restricts the organization picker through beforeF7Select below.
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // New drafts start with the edit, recalc, save, cancel, submit and audit buttons hidden;
        // this runs before the base class handles new data.
        getView().setVisible(Boolean.FALSE, new String[]{"edit", "recalc", "save", "cancel", "submit", "audit"});
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast assumes the only registered click source is the "zzssbb" text field.
        String key = ((TextEdit) evt.getSource()).getKey();
        if(ZZSSBB.equals(key)){
            // An organization is required first because the selection dialog filters its list by
            // the cached org id.
            if(getModel().getValue(ORG) == null){
                getView().showTipNotification(ResManager.loadKDString("请先录入税务组织",
                        "TsjsDraftEditMultiPlugin_0", "taxc-tcvat"));
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("tcvat_sbb_select");
            parameter.getOpenStyle().setShowType(ShowType.NonModal);
            // If "orgid" is not cached yet, the dialog receives null and shows its list without
            // org, type or status filters.
            parameter.setCustomParam("orgId", getPageCache().get("orgid"));
            parameter.setCustomParam("pkId", this.getPageCache().get("cache_sbbid"));
            // The action id "sbbSelect" is matched in closedCallBack to handle the selected
            // return.
            CloseCallBack sbbSelect = new CloseCallBack(this, "sbbSelect");
            parameter.setCloseCallBack(sbbSelect);
            getView().showForm(parameter);
        }
    }

    public String getSubmitMainTable() {
        return "tcvat_tsjs_draft_query";
    }

    @Override
    protected void beforeLoadFromHyperLinkClick(Map<String, Object> customParams) {
        super.beforeLoadFromHyperLinkClick(customParams);
        // The return number is filled only when the lookup finds the return, but sbbid is set from
        // the link parameter in either case.
        Object sbbid = customParams.get("sbbid");
        if (sbbid != null) {
            DynamicObject sbb = YbnsrService.queryYbnsr(sbbid.toString());
            if(sbb != null){
                getModel().setValue(ZZSSBB, sbb.get("billno"));
            }
            getModel().setValue(SBBID, sbbid);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if(ORG.equals(name)){
            long userId = RequestContext.get().getCurrUserId();
            String entityid = this.getView().getEntityId();
            String appid = this.getView().getFormShowParameter().getAppId();
            // Only organizations in the service's permitted list for this user, app and entity can
            // be picked.
            List<Long> orgList = jzjtService.queryYbnsrJzjtFilingTaxMainOrgIdsWithPerm(userId,appid,entityid);
            evt.getCustomQFilters().add(new QFilter(ID,"in",orgList));
        }
    }

    /**
     * Empty override, so the base class's period initialization does not run for this page.
     */
    @Override
    public void initPeriod(IDataModel getModel, IPageCache getPageCache, String orgId, Map<String, Object> customParams) {

    }

    /**
     * 页面打开前验证参数
     * true:继续执行
     * false:中断执行
     */
    @Override
    protected boolean checkArgsBeforeOpenInnerPage() {
        return true;
    }

    /**
     * 是否自动加载默认组织
     */
    @Override
    protected boolean isDefaultOrg() {
        return false;
    }

    @Override
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        // Passes whenever all three values are present; no configuration lookup is done.
        return orgid != null && skssqq != null && skssqz != null;
    }

    /**
     * 获取申报中间表实体编码
     */
    @Override
    protected String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    protected String[] getTaxLimits() {
        return new String[]{"month", "season"};
    }

    @Override
    public void init() {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Failed operations, or those with no result, are ignored entirely, including the base
        // handling.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            String key = args.getOperateKey();
            if(VIEW_SBB.equals(key)){
                if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                    Long sbbid = (Long) getModel().getValue(SBBID);
                    // A null id, a zero id, or an id with no matching return all produce the same
                    // "no return to view" error.
                    if(sbbid == null || sbbid == 0L || YbnsrService.queryYbnsr(sbbid.toString()) == null){
                        getView().showErrorNotification(ResManager.loadKDString("无可查看的申报表。",
                                "TsjsDraftEditMultiPlugin_3", "taxc-tcvat"));
                        return;
                    }
                    DeclarePageOpenHelper.linkDeclarePageByPkId(getView(), sbbid);
                }
            } else {

                // Every successful operation other than viewing the return goes to the base class.
                super.afterDoOperation(args);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if("sbbSelect".equals(actionId)){
            // The dialog returns the first selected primary key as a Long, or nothing when it was
            // closed without a selection.
            Long sbbId = (Long) evt.getReturnData();
            if (sbbId != null) {
                getModel().setValue(SBBID, sbbId);
                getPageCache().put(SBBID, sbbId.toString());

                // The return number and both period dates are copied from the selected return so
                // the draft matches its period.
                DynamicObject sbb = YbnsrService.queryYbnsr(sbbId.toString());
                getModel().setValue(ZZSSBB, sbb.get("billno"));
                getModel().setValue("skssqq", sbb.get("skssqq"));
                getModel().setValue("skssqz", sbb.get("skssqz"));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
        ChangeData[] changeData = e.getChangeSet();
        // Nothing is done without an app id or an actual change set.
        if(appid == null || changeData == null || changeData.length == 0) {
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        // Any field change while no organization is set shows an error and stops, so period edits
        // cannot load data before an organization is chosen.
        if (null == org) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织",
                    "TsjsDraftEditMultiPlugin_2", "taxc-tcvat"));
            return;
        }
        if (e.getProperty().getName().equals(ORG)) {
            // Until both period dates exist, an org change only caches the org id for later
            // lookups and for the dialog.
            if (getModel().getDataEntity().getDate("skssqq") == null || getModel().getDataEntity().getDate("skssqz") == null) {
                getPageCache().put("orgid", getModel().getDataEntity().getString("org.id"));
                return;
            }
            String orgid = null;
            Object object = changeData[0].getNewValue();
            // When the new value is blank, the org being replaced is the one checked.
            if (StringUtils.isBlank(object) && null != changeData[0].getOldValue()) {
                orgid = ((DynamicObject) changeData[0].getOldValue()).get("id").toString();
            } else {
                orgid = org.getString("id");
            }
            boolean checkResult = OrgCheckUtil.check(this.getView(),orgid,appid,TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
            // A true check result means the organization is rejected. It is cleared between
            // beginInit and endInit and the control is refreshed explicitly.
            if(checkResult){
                getModel().beginInit();
                getModel().setValue(ORG,null);
                getModel().endInit();
                getView().updateView(ORG);
                return;
            }
            // 切换组织清除申报表id
            orgid = org.getString("id");
            // Both the new and the previous org ids are cached; the previous one is null when
            // there was none.
            this.getPageCache().put("orgid", orgid);
            DynamicObject oldValueObj = (DynamicObject) changeData[0].getOldValue();
            this.getPageCache().put("oldorgid", null == oldValueObj?null:oldValueObj.getString("id"));
            getModel().setValue(ZZSSBB, null);
            getModel().setValue(SBBID,null);
            // Status "A" marks the draft as not yet saved for the new organization.
            getModel().setValue("billstatus","A");
            if(getModel().getValue("skssqq") != null && getModel().getValue("skssqz") != null) {
                // With both dates present, the bill number is recomputed for the new org and the
                // data is reloaded without the two optional flags.
                getDraftNumber(DateUtils.format(getModel().getDataEntity().getDate("skssqq")),
                        DateUtils.format(getModel().getDataEntity().getDate("skssqz")));
                loadData(getModel().getDataEntity().getDate("skssqq"), getModel().getDataEntity().getDate("skssqz"), Boolean.FALSE, Boolean.FALSE);
            }
        }

        // Changing either period date recomputes the number and reloads, but only once both dates
        // are filled.
        if(e.getProperty().getName().equals("skssqq") && getModel().getValue("skssqq") != null
                && getModel().getValue("skssqz") != null) {
            getDraftNumber(DateUtils.format((Date) getModel().getValue("skssqq")),
                    DateUtils.format((Date) getModel().getValue("skssqz")));
            loadData(getModel().getDataEntity().getDate("skssqq"), getModel().getDataEntity().getDate("skssqz"), false, false);
        }

        if (e.getProperty().getName().equals("skssqz") && getModel().getValue("skssqq") != null
                && getModel().getValue("skssqz") != null) {
            getDraftNumber(DateUtils.format((Date) getModel().getValue("skssqq")),
                    DateUtils.format((Date) getModel().getValue("skssqz")));
            loadData(getModel().getDataEntity().getDate("skssqq"), getModel().getDataEntity().getDate("skssqz"), false, false);
        }

        // init() has an empty body in this class.
        init();
    }

    private void getDraftNumber(String sksqq, String sksqz) {
        String billno = this.getBillNumber(sksqq, sksqz);
        getModel().setValue("billno", billno);
        // Clearing the changed flag keeps a bill number that was only generated from being treated
        // as a user edit.
        getModel().setDataChanged(false);
        getPageCache().put("billno",billno);
    }

    @Override
    public String getTaxType() {
        return null;
    }

    /**
     * 申报表模板标识
     */
    @Override
    public String getTemplateType() {
        return "jzjt_tsjsdg";
    }

    @Override
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {

    }

    @Override
    protected Map<String, String> getBizParams() {
        HashMap<String, String> bizParamsMap = new HashMap<>(1);
        // The bill number and return id from the current data are passed to the declare request as
        // business parameters.
        bizParamsMap.put("billno",getModel().getDataEntity().getString("billno"));
        bizParamsMap.put("sbbid",getModel().getDataEntity().getString("sbbid"));
        return bizParamsMap;
    }

    @Override
    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        Map<String, Object> extendParams = requestModel.getExtendParams();
        // A missing extend-parameter map is created; existing entries with the same keys are
        // overwritten by putAll.
        if(extendParams == null){
            extendParams = new HashMap<>(1);
        }
        extendParams.putAll(getBizParams());
        requestModel.setExtendParams(extendParams);
        return requestModel;
    }

    @Override
    protected Long getCustomOrg(Map<String, Object> customParams) {
        IFormView view = this.getView();
        // The context org is returned if it is permitted; otherwise the first permitted org is
        // used, or null if none is permitted. Example: permitted [5, 9] with context org 9 gives
        // 9, and with context org 3 gives 5.
        Long orgId = RequestContext.get().getOrgId();
        long userId = RequestContext.get().getCurrUserId();
        String entityid = view.getEntityId();
        String appid = view.getFormShowParameter().getAppId();
        List<Long> orgList = jzjtService.queryYbnsrJzjtFilingTaxMainOrgIdsWithPerm(userId,appid,entityid);
        if(CollectionUtils.isNotEmpty(orgList)){
            if(orgList.contains(orgId)){
                return orgId;
            }
            return orgList.get(0);
        }
        return null;
    }

    @Override
    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        // A missing "billno" parameter sets the model field and the cache to null.
        String billno = customParams.get("billno") == null ? null : customParams.get("billno").toString();
        this.getModel().setValue("billno", billno);
        this.getPageCache().put("billno", billno);
        return customParams;
    }

    @Override
    protected QFilter getDeclareMainQueryParams() {
        return null;
    }

    @Override
    protected String getUniKey() {
        logger.info("getUniKey");
        String orgId = getPageCache().get("orgid");
        String skssq = DateUtils.format((Date)getModel().getValue("skssqq"));
        String skssz = DateUtils.format((Date)getModel().getValue("skssqz"));
        // Combines the org id, both formatted dates and the template type, separated by
        // underscores, for example "<orgid>_<start>_<end>_jzjt_tsjsdg".
        return String.format("%1s_%2s_%3s_%4s", orgId, skssq, skssz, this.getTemplateType());
    }

    @Override
    protected void setExtendsControlsByBillstatus(String billstatus) {
        // A blank status or "new" leaves the model's billstatus unchanged.
        if (StringUtils.isNotBlank(billstatus) && !"new".equals(billstatus)) {
            getModel().setValue("billstatus", billstatus);
        }

    }

    @Override
    protected boolean viewDialog() {
        return false;
    }

    private String getBillNumber(String skssqq,String skssqz){
        // Looks up an existing main-table record for this org, template type and period; if one
        // exists its bill number is reused, otherwise a new number is generated.
        DynamicObject dynamicObject = this.checkRecordIsExist(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(),
                this.getPageCache().get("orgid"), this.getTemplateType(), skssqq, skssqz);
        if (dynamicObject == null) {
            return this.createNumber();
        } else {
            return dynamicObject.getString("billno");
        }
    }

    private String createNumber(){
        return DeclareServiceHelper.generateSBBNo("tcvat_tsjs_draft_query");
    }

    private DynamicObject checkRecordIsExist(String maintable,String orgid, String type, String startDate, String endDate) {
        // Long.parseLong throws when the cached "orgid" is null or not numeric, so the org id must
        // be cached before a number is computed.
        return YbnsrService.queryMultiDeclareMain(maintable, Long.parseLong(orgid), type, startDate, endDate, this.getDeclareMainQueryParams());
    }

}
