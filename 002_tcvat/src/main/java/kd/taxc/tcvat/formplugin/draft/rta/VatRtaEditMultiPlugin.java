/*
 * Backs an edit form for tcvat_rta_query records built on the shared declare-report base plugin.
 * It limits the org picker to the orgs the current user may use, derives the skssqq/skssqz period
 * from PeriodService, and derives or reuses a billno for that org and period. After successful
 * operations it opens linked lists, the workflow chart or the accrual-bill list, and creates or
 * deletes accrual bills. The page cache is the shared state: "orgid" must be cached before a
 * billno is looked up. "billno" is removed before each recompute because createNumber returns any
 * cached number as is.
 */
package kd.taxc.tcvat.formplugin.draft.rta;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiPlugin;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.vatrta.VatRtaService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Form plugin that also handles the org field's base-data picker (F7), so the picker's list can be
 * filtered before it opens.
 */
public class VatRtaEditMultiPlugin extends AbstractDeclareReportMultiPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(VatRtaEditMultiPlugin.class);
    private static final String ID = "id";
    private static final String ORG = "org";
    /**
     * Holds the per-form instance behind every record, org and link query made here.
     */
    private VatRtaService service = new VatRtaService();

    //监听
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The cast assumes the org control is a BasedataEdit; registering this plugin is what
        // makes beforeF7Select run.
        BasedataEdit org = (BasedataEdit) this.getView().getControl(ORG);
        org.addBeforeF7SelectListener(this);
    }

    /**
     * 创建新数据后打开插件触发此方法
     *
     * @param e 打开插件触发的事件，通过事件获取数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * The same entity name is used below for newjtd, deletejtd, checkjtd and when generating a new
     * billno.
     */
    public String getSubmitMainTable() {
        return "tcvat_rta_query";
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // Only the org field is filtered. Its picker lists just the org ids that
        // queryYbnsrOrgIdsWithPerm returns for the current user, app and form entity.
        if (ORG.equals(name)) {
            long userId = RequestContext.get().getCurrUserId();
            String entityid = this.getView().getEntityId();
            String appid = getView().getFormShowParameter().getAppId();
            List<Long> orgList = service.queryYbnsrOrgIdsWithPerm(userId, appid, entityid);
            evt.getCustomQFilters().add(new QFilter(ID, "in", orgList));
        }
    }

    /**
     * With no "date" in customParams, or a null map, the period is the preceding one relative to
     * today. Otherwise it is the period that contains the given date. The start date is stored as
     * is and the end date after DateUtils.getLastDateOfMonth2. Both go to the model as dates and
     * to the page cache as formatted strings.
     */
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        Date date = null;
        if (customParams != null) {
            date = (Date) customParams.get("date");
        }
        Map<String, Date> taxPeriod;
        if (date == null) {
            taxPeriod = PeriodService.getPreTaxPeriod("nssb", orgId, new Date());
        } else {
            taxPeriod = PeriodService.getNowTaxPeriod("nssb", orgId, date);
        }
        Date startDate = taxPeriod.get("startDate");
        Date endDate = DateUtils.getLastDateOfMonth2(taxPeriod.get("endDate"));
        model.setValue("skssqq", startDate);
        model.setValue("skssqz", endDate);
        pageCache.put("skssqq", DateUtils.format(startDate));
        pageCache.put("skssqz", DateUtils.format(endDate));
    }

    @Override
    protected boolean checkArgsBeforeOpenInnerPage() {
        return true;
    }

    @Override
    protected boolean isDefaultOrg() {
        return false;
    }

    /**
     * 检查组织的是否已完成征期等相关的配置
     *
     * @param orgid 组织
     * @param skssqq 税种所属期起
     * @param skssqz 税种所属期止
     * @return 完成配置返回true, 反之返回false
     */
    @Override
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        // Only null checks are made, so empty strings pass and no stored configuration is
        // consulted.
        return orgid != null && skssqq != null && skssqz != null;
    }

    @Override
    protected String getModelNumber() {
        // This model number also picks the declare main table that getBillNumber searches for an
        // existing record.
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    protected String[] getTaxLimits() {
        // The base class is told this form supports monthly and quarterly ("season") periods.
        return new String[]{"month", "season"};
    }

    /**
     * init 立即执行
     **/
    @Override
    public void init() {
        // A billno is derived only when none is present and both period dates are set. A partially
        // filled period leaves billno empty.
        if (StringUtils.isBlank((Object) getModel().getValue("billno"))) {
            if (getModel().getValue("skssqq") != null && getModel().getValue("skssqz") != null) {
                //草稿 申报记录等相关号码
                getDraftNumber(DateUtils.format((Date) getModel().getValue("skssqq"))
                        , DateUtils.format((Date) getModel().getValue("skssqz")));
            }
        }
        // A record id in the "cache_sbbid" page cache entry makes the form point at that record
        // and copy its generatebusinessdoc flag. The id must be numeric, or Long.parseLong throws.
        String id = this.getPageCache().get("cache_sbbid");
        if (StringUtils.isNotBlank(id)) {
            this.getModel().setValue(ID, id);
            DynamicObject vatRta = service.loadSingleVatRta(Long.parseLong(id));
            if (vatRta != null) {
                this.getModel().setValue("generatebusinessdoc", vatRta.get("generatebusinessdoc"));
            }
        }
    }


    @Override
    protected void doAfterSuccessSave() {
        // After the base save, the record is re-read by billno. Its id and generatebusinessdoc are
        // copied back, so later operations that pass ID act on the saved row.
        super.doAfterSuccessSave();
        String billno = (String) getModel().getValue("billno");
        DynamicObject dyo = service.queryOneVatRtaByBillno(billno);
        if (dyo != null) {
            getModel().setValue(ID, dyo.get(ID));
            getModel().setValue("generatebusinessdoc", dyo.get("generatebusinessdoc"));
        }
    }

    //所有按钮的后台事件
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Without a result nothing happens. Failed operations also end here without reaching the
        // base class.
        if (args.getOperationResult() == null) {
            return;
        }
        if (args.getOperationResult().isSuccess()) {
            //操作标识
            String operateKey = args.getOperateKey();
            FormOperate operate = (FormOperate) args.getSource();
            String entityId = operate.getEntityId();
            String operateName = operate.getOperateName().getLocaleValue();
            // The three link views need org and both period dates. If any is missing, the handler
            // returns with no message.
            if ("viewjtdraft".equals(operateKey) || "viewsbb".equals(operateKey) || "viewsjjnd".equals(operateKey)) {
                DynamicObject org = (DynamicObject) getModel().getValue("org");
                Date skssqq = (Date) getModel().getValue("skssqq");
                Date skssqz = (Date) getModel().getValue("skssqz");
                if (org == null || skssqq == null || skssqz == null) {
                    return;
                }
                Map<String, Object> taxPayerTypeMap = TaxDeclareHelper.getTaxPayerType(org.getString(ID), skssqq, skssqz);
                String taxpayertype = (String) taxPayerTypeMap.get("taxpayertype");
                // A blank taxpayertype from TaxDeclareHelper means no list is opened and nothing
                // is logged.
                if (StringUtils.isNotBlank(taxpayertype)) {
                    if ("viewjtdraft".equals(operateKey)) {

                        // For a taxpayertype T the template becomes "draft_T_sjjt". It selects the
                        // draft ids and is also passed on to the opened list.
                        String templatetype = "draft_" + taxpayertype + "_sjjt";
                        List<Long> ids = service.querySjjtDraftIds(org.getLong(ID), templatetype, skssqq, skssqz);
                        Map<String, Object> cusMap = new HashMap<>();
                        cusMap.put("draftpurpose", "sjjt");
                        cusMap.put("templatetype", templatetype);
                        this.showJointSearch("tcvat_sjjt_draft_query", ids, cusMap);
                        // The log text takes billno from the page cache, not from the model field.
                        OperatorDialogUtils.operateDialog("VAT_RTA", entityId, operateName, String.format(ResManager.loadKDString("编码为%s的查看计提底稿成功", "VatRtaEditMultiPlugin_4", "taxc-tcvat", new Object[0]), getPageCache().get("billno")));

                    } else if ("viewsbb".equals(operateKey)) {

                        List<Long> ids = service.querySbbIds(org.getLong(ID), taxpayertype, skssqq, skssqz);
                        this.showJointSearch("tcvat_zzs_declare_list", ids, Collections.emptyMap());
                        OperatorDialogUtils.operateDialog("VAT_RTA", entityId, operateName, String.format(ResManager.loadKDString("编码为%s的查看申报表成功", "VatRtaEditMultiPlugin_5", "taxc-tcvat", new Object[0]), getPageCache().get("billno")));

                    } else {  //"viewsjjnd".equals(operateKey)

                        // This branch handles "viewsjjnd", the only key left after the two above.
                        // It opens the pay-record list with menu "pay".
                        List<Long> ids = service.queryPayRecordIds(org.getLong(ID), taxpayertype, skssqq, skssqz);
                        Map<String, Object> customParams = new HashMap<>();
                        customParams.put("menu", "pay");
                        this.showJointSearch("bdtaxr_pay_record", ids, customParams);
                        OperatorDialogUtils.operateDialog("VAT_RTA", entityId, operateName, String.format(ResManager.loadKDString("编码为%s的查看税金缴纳单成功", "VatRtaEditMultiPlugin_6", "taxc-tcvat", new Object[0]), getPageCache().get("billno")));
                    }
                }
            } else if ("viewflowchart".equals(operateKey)) {
                // The chart opens in a new main tab. Any exception from the workflow call is
                // logged and shown as the not-in-process error.
                OpenStyle openStyle = new OpenStyle();
                openStyle.setShowType(ShowType.MainNewTabPage);
                try {
                    WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), this.getModel().getValue(ID), openStyle);
                    OperatorDialogUtils.operateDialog("VAT_RTA", entityId, operateName, String.format(ResManager.loadKDString("编码为%s的查看流程图成功", "VatRtaEditMultiPlugin_7", "taxc-tcvat", new Object[0]), getPageCache().get("billno")));
                } catch (Exception e) {
                    logger.error(e);
                    this.getView().showErrorNotification(ResManager.loadKDString("单据不在流程中，无法查看流程图", "VatRtaEditMultiPlugin_0",
                            "taxc-tcvat", new Object[0]));
                }
                //增加计提单
            } else if ("newjtd".equals(args.getOperateKey())
                    && args.getOperationResult().isSuccess()) {
                // The same operate key is run again on tcvat_rta_query for the current id. On
                // failure its result is shown and generatebusinessdoc keeps its old value.
                OperationResult operationResult = OperationServiceHelper.executeOperate(args.getOperateKey(),
                        "tcvat_rta_query", new Object[]{this.getModel().getValue(ID)}, OperateOption.create());
                if (!operationResult.isSuccess()) {
                    this.getView().showOperationResult(operationResult);
                    return;
                }
                String msg = service.processJtdMsg(operationResult, entityId, operateName);
                if (StringUtils.isNotBlank(msg)) {
                    this.getView().showSuccessNotification(msg);
                }
                // The flag is set only after the second operation succeeds.
                getModel().setValue("generatebusinessdoc", true);
                //删除计提单
            } else if ("deletejtd".equals(operateKey) && args.getOperationResult().isSuccess()) {
                // Mirrors newjtd: the second run must succeed before generatebusinessdoc is
                // cleared.
                OperationResult operationResult = OperationServiceHelper.executeOperate(args.getOperateKey(),
                        "tcvat_rta_query", new Object[]{this.getModel().getValue(ID)}, OperateOption.create());
                if (!operationResult.isSuccess()) {
                    this.getView().showOperationResult(operationResult);
                    return;
                }
                String msg = service.processJtdMsg(operationResult, entityId, operateName);
                if (StringUtils.isNotBlank(msg)) {
                    this.getView().showSuccessNotification(msg);
                }
                getModel().setValue("generatebusinessdoc", false);
            } else if (StringUtil.equals(operateKey, "checkjtd") && args.getOperationResult().isSuccess()) {
                Object id = getModel().getValue(ID);
                // An empty id, such as on a never-saved form, skips the lookup and logs a failure
                // message instead.
                if (ObjectUtils.isNotEmpty(id)) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "tcvat_rta_query");
                    String appId = this.getView().getFormShowParameter().getAppId();
                    // The list parameter is built from the saved record's org, taxsystem, billno
                    // and taxtype number, not from the current form values.
                    ListShowParameter parameter = service.getProvistonBillPageParameter(appId, dynamicObject.getString("org.id"), dynamicObject.getString("taxsystem.id"), dynamicObject.getString("billno"), dynamicObject.getString("taxtype.number"));
                    this.getView().showForm(parameter);
                    // 操作成功提示
                    String billEntity = dynamicObject.getDataEntityType().getName();
                    String operateDescription = String.format(ResManager.loadKDString("编码:%s查看计提单成功。", "VatRtaEditMultiPlugin_1", "taxc-tcvat", new Object[0]), getModel().getValue("billno"));
                    // The success entry is logged under the loaded record's entity name. The
                    // failure entry below uses the operation's entity id.
                    OperatorDialogUtils.operateDialog("zzs", billEntity, operateName, operateDescription);
                } else {
                    // 操作失败提示
                    String operateDescription = String.format(ResManager.loadKDString("编码:%s查看计提单失败。", "VatRtaEditMultiPlugin_2", "taxc-tcvat", new Object[0]), getModel().getValue("billno"));
                    OperatorDialogUtils.operateDialog("zzs", entityId, operateName, operateDescription);
                }
            } else {
                // Only successful operations not handled above reach the base class.
                super.afterDoOperation(args);
            }
        }
    }

    /**
     * 联查多个单据
     *
     * @param entityName
     * @param linkQueryPkIds
     * @param customParams
     */
    private void showJointSearch(String entityName, List<Long> linkQueryPkIds, Map<String, Object> customParams) {
        // A null or empty id list shows "no data" instead of opening an empty list.
        if (CollectionUtils.isNotEmpty(linkQueryPkIds)) {
            this.getView().showForm(service.getJointSearchParameter(entityName, linkQueryPkIds, customParams));
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("查无数据", "VatRtaListPlugin_3", "taxc-tcvat", new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
    }

    /**
     * 值更新后事件
     *
     * @param e the parameter of event
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changes are ignored when the form config has no app id or the event carries no change.
        String appid = getView().getFormShowParameter().getFormConfig().getAppId();
        ChangeData[] changeData = e.getChangeSet();
        if (!(appid == null || changeData == null || changeData.length == 0)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            // Any field change while org is empty, including clearing org itself, shows the error
            // and stops before init runs.
            if (null == org) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "VatRtaEditMultiPlugin_3", "taxc-tcvat", new Object[0]));
                return;
            }
            if (e.getProperty().getName().equals(ORG)) {
                // If the period is not complete, the new org id is only cached and the rest,
                // including init, is skipped.
                if (getModel().getDataEntity().getDate("skssqq") == null || getModel().getDataEntity().getDate("skssqz") == null) {
                    this.getPageCache().put("orgid", getModel().getDataEntity().getString(ORG + ".id"));
                    return;
                }
                Object object = changeData[0].getNewValue();
                String orgid;
                // When the new value is blank and an old org exists, the old org's id is what
                // OrgCheckUtil checks.
                if (StringUtils.isBlank(object) && null != changeData[0].getOldValue()) {
                    orgid = ((DynamicObject) changeData[0].getOldValue()).get(ID).toString();
                } else {
                    orgid = org.getString(ID);
                }
                boolean checkResult = OrgCheckUtil.check(this.getView(), orgid, appid,
                        TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
                // A true check result rejects the org. It is cleared between beginInit and endInit
                // and the control is then refreshed.
                if (checkResult) {
                    this.getModel().beginInit();
                    this.getModel().setValue(ORG, null);
                    this.getModel().endInit();
                    this.getView().updateView(ORG);
                    return;
                }
                // orgid is re-read from the current org before caching. The previous org's id is
                // kept under "oldorgid", or null when there was none.
                orgid = org.getString(ID);
                this.getPageCache().put("orgid", orgid);
                DynamicObject oldValueObj = ((DynamicObject) changeData[0].getOldValue());
                this.getPageCache().put("oldorgid", null == oldValueObj ? null : oldValueObj.getString(ID));

                // Clearing id, generatebusinessdoc and setting billstatus "A" stops the form from
                // pointing at the record of the previous org.
                this.getModel().setValue(ID, null);
                this.getModel().setValue("generatebusinessdoc", false);
                this.getModel().setValue("billstatus", "A");

                // A null customParams makes initPeriod use the period before today for the new
                // org.
                this.initPeriod(this.getModel(), this.getPageCache(), orgid, null);
                if (getModel().getValue("skssqq") != null && getModel().getValue("skssqz") != null) {
                    // The cached billno is removed first; otherwise createNumber would return the
                    // previous org's number.
                    this.getPageCache().remove("billno");
                    this.loadData(getModel().getDataEntity().getDate("skssqq"), getModel().getDataEntity().getDate("skssqz"), false, false);
                    getDraftNumber(DateUtils.format(getModel().getDataEntity().getDate("skssqq"))
                            , DateUtils.format(getModel().getDataEntity().getDate("skssqz")));
                }
            }
            // Editing either period date recomputes the whole period through propertyChangedSq
            // using the current org.
            if (e.getProperty().getName().equals("skssqq") || e.getProperty().getName().equals("skssqz")) {
                this.propertyChangedSq(e.getProperty().getName(), org.getString(ID));
            }
            // init runs after every change that gets this far, re-reading "cache_sbbid" and
            // filling billno if it is still blank.
            this.init();
        }
    }

    /**
     * 设置所属期值更新后的事件处理方法
     *
     * @param propertyName 属性字段名
     * @param orgId        组织id
     */
    private void propertyChangedSq(String propertyName, String orgId) {
        // The edited date is passed as "date", so initPeriod uses getNowTaxPeriod. Both skssqq and
        // skssqz are overwritten with the bounds of the period containing that date.
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("date", getModel().getValue(propertyName));
        this.initPeriod(this.getModel(), this.getPageCache(), orgId, customParams);
        if (getModel().getValue("skssqq") != null && getModel().getValue("skssqz") != null) {
            // Same order as for an org change: drop the cached billno, reload data, then derive
            // the number.
            this.getPageCache().remove("billno");
            this.loadData(getModel().getDataEntity().getDate("skssqq"), getModel().getDataEntity().getDate("skssqz"), false, false);
            getDraftNumber(DateUtils.format((Date) getModel().getValue("skssqq"))
                    , DateUtils.format((Date) getModel().getValue("skssqz")));
        }
    }

    /**
     * 获得草稿，申报记录，无表申报用的billno=草稿的billno
     *
     * @param skssqq
     * @param skssqz
     */
    private void getDraftNumber(String skssqq, String skssqz) {
        // The billno found or created is written to the model. The form is then marked unchanged,
        // so setting it does not count as a user edit.
        String billno = getBillNumber(skssqq, skssqz);
        this.getModel().setValue("billno", billno);
        this.getModel().setDataChanged(false);
        // The cached copy is what createNumber reuses and what the operation log messages print.
        this.getPageCache().put("billno", billno);
    }

    /**
     * 获取报表类型,工具申报使用
     *
     * @return 报表类型
     */
    @Override
    public String getTaxType() {

        return null;
    }

    /**
     * 模板类型， 用于填报数据和数据中心映射
     *
     * @return
     */
    @Override
    public String getTemplateType() {
        // The same value is the record type in checkRecordIsExist, the last part of getUniKey and
        // the log category for the view operations.
        return "VAT_RTA";
    }

    /**
     * 周期重算回调方法
     *
     * @param dataMap 模板行单元格数据
     * @param sheetid sheet标识
     */
    @Override
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
    }

    /**
     * 扩展参数 --三方调用
     *
     * @return 被调用方需要的参数
     */
    @Override
    protected Map<String, String> getBizParams() {
        // The returned map is always empty. The call still re-derives billno from the current
        // period as a side effect.
        HashMap<String, String> bizParamsMap = new HashMap<>(1);
        this.getDraftNumber(DateUtils.format((Date) getModel().getValue("skssqq"))
                , DateUtils.format((Date) getModel().getValue("skssqz")));
        return bizParamsMap;
    }

    /**
     * 设置请求Model
     *
     * @param requestModel request
     * @return request
     */
    @Override
    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        Map<String, Object> extendParams = requestModel.getExtendParams();
        // A null map from the request is replaced so the tax payer type can still be added.
        if (extendParams == null) {
            extendParams = new HashMap<>(1);
        }
        extendParams.putAll(this.getBizParams());
        // org must be set here; a null org makes getString throw.
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        Map<String, Object> taxPayerTypeMap = TaxDeclareHelper.getTaxPayerType(org.getString(ID), (Date) this.getModel().getValue("skssqq"), (Date) this.getModel().getValue("skssqz"));
        String taxPayerType = (String) taxPayerTypeMap.get("taxpayertype");
        extendParams.put("taxPayerType", taxPayerType);
        requestModel.setExtendParams(extendParams);
        return requestModel;
    }

    /**
     * 指定税务组织, 用于联动数据中心
     *
     * @param customParams 自定义参数
     * @return 税务组织id
     */
    @Override
    protected Long getCustomOrg(Map<String, Object> customParams) {
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        // The current context org is the default. A non-blank first "org.id" filter value on a
        // parent list view overrides it.
        Long orgId = RequestContext.get().getOrgId();
        if (parentView instanceof ListView) {
            ListView pView = (ListView) parentView;
            List<Object> orgFilter = pView.getControlFilters().getFilter("org.id");
            if (CollectionUtils.isNotEmpty(orgFilter) && StringUtils.isNotBlank((String) orgFilter.get(0))) {
                orgId = Long.valueOf((String) orgFilter.get(0));
            }
        }
        long userId = RequestContext.get().getCurrUserId();
        String entityid = view.getEntityId();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String appid = formShowParameter.getAppId();
        List<Long> orgList = service.queryYbnsrOrgIdsWithPerm(userId, appid, entityid);
        // Example: a filter value "100" with permitted orgs [200, 300] returns 200 without caching
        // "orgid". A permitted 100 is cached and returned. An empty permitted list returns null.
        if (CollectionUtils.isNotEmpty(orgList)) {
            if (orgList.contains(orgId)) {
                this.getPageCache().put("orgid", orgId.toString());
                return orgId;
            } else {
                return orgList.get(0);
            }
        }
        return null;
    }

    /**
     * 处理参数
     *
     * @param customParams 参数MAP
     */
    @Override
    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        //申报记录传递申报表单据编号
        String billno = customParams.get("billno") == null ? null : customParams.get("billno").toString();
        this.getModel().setValue("billno", billno);
        this.getPageCache().put("billno", billno);
        return customParams;
    }

    /**
     * 特殊校验, 可以在这个方法里面增加自定义的信息
     * 如 获取按钮配置拉取编号时需要增加一个条件
     *
     * @return null 或者自定义的条件
     */
    @Override
    protected QFilter getDeclareMainQueryParams() {
        // Returning null adds no extra condition to the existing-record lookup in
        // checkRecordIsExist.
        return null;
    }

    /**
     * 获取编号的唯一键，最好包含 组织 申报类型 所属期起 所属期止  (之间用下划线或者其他符号连接即可)
     *
     * @return 唯一key
     */
    @Override
    protected String getUniKey() {
        logger.info("getUniKey");
        // orgid comes from the page cache, so the key has "null" in that place until an org id has
        // been cached.
        String orgId = this.getPageCache().get("orgid");
        String skssq = DateUtils.format((Date) this.getModel().getValue("skssqq"));
        String skssz = DateUtils.format((Date) this.getModel().getValue("skssqz"));
        // %1s sets a minimum width only, so nothing is cut. Example: orgid "10" and formatted
        // dates D1 and D2 give "10_D1_D2_VAT_RTA".
        return String.format("%1s_%2s_%3s_%4s", orgId, skssq, skssz, getTemplateType());
    }

    /**
     * 上报后的控制按钮等的显示隐藏
     *
     * @param billstatus 申报记录的状态
     */
    @Override
    protected void setExtendsControlsByBillstatus(String billstatus) {
        // A blank status changes nothing. Otherwise the newjtd button is shown only for status "C"
        // and the status is copied into the model.
        if (StringUtils.isNotBlank(billstatus)) {
            this.getView().setVisible("C".equals(billstatus), "newjtd");
            this.getModel().setValue("billstatus", billstatus);
        }
    }

    /**
     * 如果有填报主界面需要根据这个值进行判断
     *
     * @return true表示填报office界面对话框
     */
    @Override
    protected boolean viewDialog() {
        return false;
    }

    /**
     * 选中组织后生成对应的billno（根据组识\所属期起）
     *
     * @param skssqq 所属期起
     * @param skssqz 所属期止
     * @return
     */
    private String getBillNumber(final String skssqq, final String skssqz) {
        // An existing declare main record for the cached orgid, template type and period supplies
        // its own billno. Only when none is found is a number created.
        DynamicObject dynamicObject = checkRecordIsExist(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(),
                this.getPageCache().get("orgid"), getTemplateType(), skssqq, skssqz);

        if (dynamicObject == null) {
            return createNumber();
        } else {
            return dynamicObject.getString("billno");
        }
    }

    /**
     * 生成编码
     */
    private String createNumber() {
        // A cached number wins over everything else. This is why every period or org change
        // removes "billno" before calling here.
        String billno = this.getPageCache().get("billno");
        if (StringUtils.isNotBlank(billno)) {
            return billno;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        Date skssqq = (Date) this.getModel().getValue("skssqq");
        Date skssqz = (Date) this.getModel().getValue("skssqz");
        // A new number needs org and both dates. An unsaved tcvat_rta_query object carrying them
        // is handed to generateSBBNo; otherwise null is returned.
        if (org != null && skssqq != null && skssqz != null) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("tcvat_rta_query");
            object.set(ORG, org);
            object.set("skssqq", skssqq);
            object.set("skssqz", skssqz);
            return DeclareServiceHelper.generateSBBNo("tcvat_rta_query", object, org.getString(ID));
        }
        return null;
    }

    /**
     * 查询是否存在单据
     *
     * @param maintable 主表
     * @param orgid     组织
     * @param type      类型
     * @param startDate 所属期起
     * @param endDate   所属期止
     * @return 单据
     */
    private DynamicObject checkRecordIsExist(final String maintable, final String orgid, final String type, final String startDate, final String endDate) {
        // Any null argument skips the query, which sends getBillNumber to createNumber. A
        // non-numeric orgid makes Long.parseLong throw.
        if (ObjectUtils.anyNull(maintable, orgid, type, startDate, endDate)) {
            return null;
        }
        return YbnsrService.queryMultiDeclareMain(maintable, Long.parseLong(orgid), type, startDate, endDate, this.getDeclareMainQueryParams());
    }

}
