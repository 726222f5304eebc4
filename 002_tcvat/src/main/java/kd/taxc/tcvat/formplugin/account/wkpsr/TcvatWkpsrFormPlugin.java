/*
 * Drives a monthly VAT declaration page: it settles a tax organization and tax period, keeps the
 * org id and the period's first and last days in the page cache under "orgid", "skssqq" and
 * "skssqz", and asks the base declaration plugin to show the inner report page in edit or read
 * mode. Most methods read those three cache keys, so the period and org must be cached before
 * showInnerPage, setBtnStatus, operationSbb or initBill run. On save it validates the child page's
 * declareData, may reject negative amounts, saves, syncs data through TcvatWkpsrService and stamps
 * the creator on the tcvat_nsrxx record; workflow operations push the bill status to the same
 * service.
 */
package kd.taxc.tcvat.formplugin.account.wkpsr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPluginNew;
import kd.taxc.tcvat.business.service.wkpsr.TcvatWkpsrService;

public class TcvatWkpsrFormPlugin extends AbstractDeclareReportPluginNew  {


    /**
     * Logger used by this class only when opening the workflow flowchart fails.
     */
    private static Log LOGGER = LogFactory.getLog(TcvatWkpsrFormPlugin.class);
    /**
     * Service used twice: to sync data after a save, and to copy the bill status after submit,
     * unsubmit, audit or unaudit.
     */
    private TcvatWkpsrService wkpsrService = TcvatWkpsrService.getInstance();
    private static final String TAXPERIOD = "taxperiod";
    private static final String BTN_FASTSETTING = "btnfastsetting";
    private static final String VIEWFLOWCHART = "viewflowchart";
    /**
     * Entity key passed to DeclareUtils.submit and to bill number generation.
     */
    private static final String WKPSR_QUERY_LIST = "tcvat_wkpsr_query_list";
    /**
     * Prefix removed from data-entry keys to turn them into the row labels shown in the
     * negative-amount error.
     */
    private static final String WKPSR_DATA = "tcvat_wkpsr_data";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Button clicks for recalc and the fast-setting button go to click, and toolbar item
        // clicks go to itemClick.
        addClickListeners("recalc", "btnfastsetting");
        addItemClickListeners("toolbarapdeclare");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Resolves the starting org from the "orgid" custom parameter or the request context,
        // limited to orgs the user may access.
        Long orgid = getDefaultHashPermOrg(customParams);
        String orgId = String.valueOf(orgid);
        if (orgid != null) {
            getPageCache().put("orgid", orgId);
        }
        // The tax period must be fixed before setBtnStatus, because it fills the "skssqq" and
        // "skssqz" cache keys read there.
        initTaxPeriod((String) customParams.get(TAXPERIOD));
        setBtnStatus(orgId, getPageCache().get("skssqq"), getPageCache().get("skssqz"),"edit");
        // When the check returns true, the org is treated as unusable: the field and the cached
        // org id are cleared and the page opens with no org.
        boolean checkResult = OrgCheckUtil.check(getView(), orgId, "tcvat", "zzs");
        if (orgid == null || checkResult) {
            getModel().setValue("org", null);
            getPageCache().put("orgid", null);
        }else{
            getModel().setValue("org", orgid);
            getPageCache().put("orgid", orgId);
        }

        // The base handling runs only after the org and period fields have been settled.
        super.afterCreateNewData(e);
    }

    /**
     * A non-numeric "orgid" parameter makes Long.parseLong throw; a blank one falls back to the
     * current request's org id before OrgCheckUtil.setDefaultOrg picks from the permitted org
     * list.
     */
    private Long getDefaultHashPermOrg(Map<String, Object> customParams) {
        String paramOrg = (String) customParams.get("orgid");
        long org = StringUtils.isNotBlank(paramOrg) ? Long.parseLong(paramOrg) : RequestContext.get().getOrgId();
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        return OrgCheckUtil.setDefaultOrg(getView(), org, col);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        if (e.getProperty().getName().equals("org")) {

            // Clearing the org is undone when the old org passes the check, so the field reverts;
            // if the old org fails, the method returns and leaves the field empty.
            Object object = changeData[0].getNewValue();
            if (null == object && null != (changeData[0].getOldValue())) {
               boolean checkResult = OrgCheckUtil.check(getView(), ((DynamicObject) changeData[0].getOldValue()).get("id").toString(), "tcvat", getTaxType());
               if(checkResult){
                 return;
               }
                getModel().setValue("org",changeData[0].getOldValue());
            }
            // Re-read after the possible restore, so the rest works on the value now in the model.
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (null == org) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "TcvatWkpsrFormPlugin_0", "taxc-tcvat", new Object[0]));
                return;
            }
            Object value = getModel().getValue("taxperiod");
            if (value == null) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择所属税期", "TcvatWkpsrFormPlugin_1", "taxc-tcvat", new Object[0]));
                return;
            }
            String orgid = org.getString("id");
            boolean checkResult = OrgCheckUtil.check(getView(), orgid, "tcvat", getTaxType());
            // Taxpayer type comes from the org change record valid for the cached period; with no
            // record the type is an empty string and the org is rejected as not general.
            DynamicObject type = OrgChangeRecordUtil.loadChangeRecord(orgid, DateUtils.stringToDate(getPageCache().get("skssqq")), DateUtils.stringToDate(getPageCache().get("skssqz")));
            String taxPayType = type != null ? type.getString("taxpayertype") : "";
            // A failed org check or a non-"ybnsr" taxpayer type reverts the field to the previous
            // org; only an accepted org is written to the cache and shown.
            if(checkResult){
                getModel().setValue("org", changeData[0].getOldValue());
            }else if(!taxPayType.equals("ybnsr")){
                getView().showErrorNotification(ResManager.loadKDString("功能暂未对小规模纳税人开放", "TcvatWkpsrFormPlugin_5", "taxc-tcvat", new Object[0]));
                getModel().setValue("org", changeData[0].getOldValue());
            }else {
                getPageCache().put("orgid", orgid);
                // refresh is false here, so an existing declaration is loaded rather than
                // regenerated.
                showInnerPage(org.getString("id"), getPageCache().get("skssqq"), getPageCache().get("skssqz"), false, "edit");
            }
        } else if (e.getProperty().getName().equals(TAXPERIOD)) {

            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (null == org) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "TcvatWkpsrFormPlugin_0", "taxc-tcvat", new Object[0]));
                return;
            }
            // Any date in a month gives that month's first and last days as the period start and
            // end; clearing the date removes both keys.
            Date taxperiod = (Date) changeData[0].getNewValue();
            if (taxperiod != null) {
                String skssqq = DateUtils.format(DateUtils.getFirstDateOfMonth(taxperiod));
                getPageCache().put("skssqq", skssqq);
                String skssqz = DateUtils.format(DateUtils.getLastDateOfMonth(taxperiod));
                getPageCache().put("skssqz", skssqz);
            } else {
                getPageCache().remove("skssqq");
                getPageCache().remove("skssqz");
            }
            // With the keys removed, showInnerPage gets blank dates and returns without changing
            // the page.
            showInnerPage(org.getString("id"), getPageCache().get("skssqq"), getPageCache().get("skssqz"), false,"edit");
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The period check runs for every operation, so no operation is handled, not even the
        // base-class ones, while the period is empty.
        Object value = getModel().getValue(TAXPERIOD);
        if (value == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择所属税期", "TcvatWkpsrFormPlugin_1", "taxc-tcvat", new Object[0]));
            return;
        }
        OperationResult operationResult = args.getOperationResult();
        String operateKey = args.getOperateKey();
        // Failed or missing operation results are ignored entirely.
        if(operationResult != null && operationResult.isSuccess()){
            if ("save".equals(operateKey) || VIEWFLOWCHART.equals(operateKey)) {
                if ("save".equals(operateKey)) {
                    DynamicObject org = (DynamicObject) getModel().getValue("org");
                    if (null == org) {
                        getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "TcvatWkpsrFormPlugin_0", "taxc-tcvat", new Object[0]));
                        return;
                    }
                    // Save is refused unless the main-data lookup reports the org as a usable tax
                    // organization; the result data is unboxed as a Boolean.
                    if (!(Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData()) {
                        getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "TcvatWkpsrFormPlugin_7", "taxc-tcvat", new Object[0]));
                        return;
                    }
                    // The declaration grid lives in a child view whose page id is cached as
                    // "declarepageid"; its own page cache holds the serialized declareData.
                    String pageid = getPageCache().get("declarepageid");
                    IFormView childView = getView().getView(pageid);
                    IPageCache childPageCache = (IPageCache) childView.getService(IPageCache.class);
                    JSONObject declareData = null;
                    boolean noData = true;
                    if (StringUtils.isNotBlank(childPageCache.get("declareData"))) {
                        declareData = (JSONObject) SerializationUtils.fromJsonString(childPageCache.get("declareData"), JSONObject.class);
                        // noData stays true when declareData is blank, when every dynRowList entry
                        // has an empty rowList, or when dynRowList itself is empty, since allMatch
                        // on an empty stream is true.
                        noData = declareData.getJSONArray("dynRowList").stream().map(o -> (JSONObject) JSON.toJSON(o)).map(o -> o.getJSONArray("rowList")).allMatch(JSONArray::isEmpty);
                    }
                    if (noData) {
                        getView().showErrorNotification(ResManager.loadKDString("无可保存数据", "TcvatWkpsrFormPlugin_2", "taxc-tcvat", new Object[0]));
                        return;
                    }
                    // Only an explicit FALSE for the "negativedeclare" parameter enables the
                    // negative-amount check; TRUE or null skips it.
                    Boolean wkpsrNegative = (Boolean) SystemParamUtil.getAppParameter("tcvat", "negativedeclare", org.getLong("id"));
                    if (Boolean.FALSE.equals(wkpsrNegative)) {
                        // Edited cells cached under "updata_cellid_save" take priority; the full
                        // "data" map of declareData is used only when that cache is absent.
                        Map<String, Object> data = TreeUtils.getCache(childPageCache, "updata_cellid_save", Map.class);
                        if (declareData != null && data == null) {
                            JSONObject dataJson = declareData.getJSONObject("data");
                            data = dataJson.getInnerMap();
                        }
                        if (data != null) {
                            // Each key ending in the amount field name is parsed with new
                            // BigDecimal, so its value must be a numeric string; a value below
                            // zero marks that key.
                            List<String> lessThanZero = data.entrySet().stream()
                                    .filter(e -> e.getKey().endsWith("bqyysbdwkjfpxse")
                                           && BigDecimal.ZERO.compareTo(new BigDecimal((String) e.getValue())) > 0
                                    ).map(Map.Entry::getKey).collect(Collectors.toList());
                            if (!lessThanZero.isEmpty()) {
                                String msg = ResManager.loadKDString("当前税务组织未开票收入不允许负数申报，请检查第%s行的“本期用于申报的未开具发票销售额”。","TcvatWkpsrFormPlugin_6","taxc-tcvat");
                                StringBuilder sb = new StringBuilder();
                                for (String str : lessThanZero) {
                                    // 键格式：数据项#ewblxh
                                    String[] split = str.split("#");
                                    // Each key needs at least one '#', or split[1] throws; the
                                    // second segment selects which entries are reported.
                                    String dataEntry = split[0];
                                    String ewblxh = split[1];
                                    // Only entries whose second segment is "1" are listed;
                                    // negatives in other entries do not block the save.
                                    if ("1".equals(ewblxh)) {
                                        sb.append(dataEntry.replace(WKPSR_DATA, "")).append('、');
                                    }
                                }
                                // If no listed entry remains, the save goes on even though
                                // negative values were found.
                                if (sb.length()>0) {
                                    // The trailing separator is cut off before the row labels fill
                                    // the %s of the message.
                                    getView().showErrorNotification(String.format(msg,sb.substring(0,sb.length()-1)));
                                    return;
                                }
                            }
                        }
                    }

                    LocaleString saveMsg = new LocaleString(ResManager.loadKDString("数据保存中，请稍等（3S）", "TcvatWkpsrFormPlugin_8", "taxc-tcvat", new Object[0]));
                    // Loading mask shown for 3000 milliseconds while the save and sync run.
                    getView().showLoading(saveMsg, 3000);
                    // Order matters: save first, then sync using the cached declaration id, then
                    // reload that record by the same id.
                    save();
                    wkpsrService.syncWkpsrData(getPageCache().get("orgid"), getPageCache().get("skssqq"), getPageCache().get("skssqz"), getTemplateType(), getPageCache().get("cache_sbbid"));
                    String sbbidStr = getPageCache().get("cache_sbbid");
                    // Long.parseLong throws if "cache_sbbid" is missing or not numeric.
                    long sbbid = Long.parseLong(sbbidStr);
                    DynamicObject sbb = BusinessDataServiceHelper.loadSingle(sbbid, "tcvat_nsrxx");
                    // Creator and create time are overwritten with the current user and the
                    // current time on every successful save.
                    sbb.set("creator", RequestContext.get().getCurrUserId());
                    sbb.set("createtime", new Date());
                    SaveServiceHelper.update(sbb);

                } else {
                    OpenStyle openStyle = new OpenStyle();
                    // The flowchart opens in a new main tab; any failure is logged and reported as
                    // the bill not being in a workflow.
                    openStyle.setShowType(ShowType.MainNewTabPage);

                    try {
                        WorkflowServiceHelper.viewFlowchart(getView().getPageId(), getPageCache().get("cache_sbbid"), openStyle);
                    } catch (Exception e) {
                        LOGGER.error("viewFlowchart ---- " + ThrowableHelper.toString(e));
                        getView().showErrorNotification(ResManager.loadKDString("单据不在流程中，无法查看流程图", "TcvatWkpsrFormPlugin_3", "taxc-tcvat", new Object[0]));
                    }
                }
            }else {
                // Other operations go to the base class first, so the main record's bill status is
                // current when it is read below.
                super.afterDoOperation(args);
                String key = args.getOperateKey();
                if ("submit".equals(key) || "unsubmit".equals(key) || "audit".equals(key) || "unaudit".equals(key)) {

                    DynamicObject declareMain = getDeclareMain(getPageCache().get("orgid"), getPageCache().get("skssqq"), getPageCache().get("skssqz"), getTemplateType());
                    // The declaration's billstatus is copied to the synced data, keyed by the
                    // cached declaration id.
                    wkpsrService.updateWkpsrDataBillStatus(getPageCache().get("cache_sbbid"), declareMain.getString("billstatus"));
                }
            }
        }


    }

    @Override
    public void click(EventObject evt) {
        // Only the fast-setting button is handled here; other registered clicks do nothing in this
        // method.
        if(evt.getSource() instanceof Button && ((Button) evt.getSource()).getKey().equals(BTN_FASTSETTING)){
            String orgid = getPageCache().get("orgid");
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("orgid",orgid);
            customParams.put("parent","1890542731327992832");
            // Opens the rule-configuration template tree list for the cached org, with a fixed
            // parent id passed as a parameter.
            PageShowCommon.showBillList("bos_templatetreelist", ShowType.MainNewTabPage, "tcvat_tz_rule_config", getView(), customParams,null);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        String orgId  = getPageCache().get("orgid");
        String skssqq = getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");
        if ("recalc".equals(callBackId)) {
            // Recalculation needs a cached org; the period keys are passed as they are and
            // showInnerPage ignores blank ones.
            if (orgId == null) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "TcvatWkpsrFormPlugin_0", "taxc-tcvat", new Object[0]));
                return;
            }
            // Only a Yes answer regenerates the page, with refresh true; other callback ids go to
            // the base class.
            if (e.getResult() == MessageBoxResult.Yes)
                showInnerPage(orgId, skssqq, skssqz, true, "edit");

        } else{
            super.confirmCallBack(e);
        }

    }

    @Override
    public void init() {

    }

    @Override
    public String getTaxType() {
        // Tax type code used in the org checks.
        return "zzs";
    }

    @Override
    public String getTemplateType() {
        // Template type used for every declaration lookup, sync and submit in this class.
        return "zzstz";
    }

    @Override
    public void clientCallBackMethod(Map<String, String> param, String actionId) {

    }

    @Override
    public void initPeriod(IDataModel model, IPageCache pageCache, String activedSecondId,
                           Map<String, Object> customParams) {
        // The model, page cache and activedSecondId arguments are unused; the period comes only
        // from the customParams value.
        initTaxPeriod((String) customParams.get(TAXPERIOD));
    }
    @Override
    public void showInnerPage(String orgid, String startDate, String endDate, boolean refresh, String operationStatus) {
        // Nothing is shown until org, start and end are all present.
        if (StringUtils.isBlank(orgid) || StringUtils.isBlank(startDate) || StringUtils.isBlank(endDate)) {
            return;
        }
        DynamicObject declareMain = getDeclareMain(orgid, startDate, endDate, getTemplateType());

        // Mode is chosen as follows: opened in a workflow gives read; no declaration yet gives a
        // generated page in edit; status "A" gives edit when refreshing and read otherwise; any
        // other status gives read.
        if (isInFlow()) {
            super.showInnerPage(orgid, startDate, endDate, false,  "read");
        } else {
            if (declareMain == null) {
                super.showInnerPage(orgid, startDate, endDate, true,  "edit");
            } else if ("A".equals(declareMain.getString("billstatus"))) {
                super.showInnerPage(orgid, startDate, endDate, refresh, refresh ? "edit" : "read");
            } else {
                super.showInnerPage(orgid, startDate, endDate, false,  "read");
            }
        }
        // The operationStatus argument is not used; the bill fields are refreshed after each
        // display.
        initBill();
    }

    private boolean isInFlow() {
        // The "inFlow" custom parameter counts only when it is the string "true".
        String inFlow = (String) getView().getFormShowParameter().getCustomParam("inFlow");
        return "true".equals(inFlow);
    }

    @Override
    public void submit(String key) {
        String sbbid = null;

        // The declaration id is looked up fresh by org, template type and period rather than read
        // from the cache.
        DynamicObject declare = YbnsrService.queryYbnsr(getPageCache().get("orgid"), getTemplateType(), getPageCache().get("skssqq"), getPageCache().get("skssqz"), null);
        if (declare != null) {
            sbbid = declare.getString("id");
        }
        if (!StringUtils.isEmpty(sbbid)) {
            // After a successful submit the buttons switch to read mode for the cached org and
            // period.
            boolean flag = DeclareUtils.submit(getView(), Collections.singletonList(sbbid), key, WKPSR_QUERY_LIST, false);
            if (flag) {
                String orgId  = getPageCache().get("orgid");
                String startDate = getPageCache().get("skssqq");
                String endDate = getPageCache().get("skssqz");
                setBtnStatus(orgId, startDate, endDate,"read");
            }
        }else {
            getView().showErrorNotification(ResManager.loadKDString("申报表未生成或已被删除, 请重新生成", "TcvatWkpsrFormPlugin_4", "taxc-tcvat", new Object[0]));
        }
        // operationSbb("read") runs even when no declaration was found or the submit failed.
        operationSbb("read");
    }

    @Override
    public void operationSbb(String operationType) {
        DynamicObject declareMain = getDeclareMain(getPageCache().get("orgid"), getPageCache().get("skssqq"), getPageCache().get("skssqz"), getTemplateType());

        // No declaration forces edit; status "A" keeps the requested mode; any other status forces
        // read.
        if (declareMain == null) {
            super.operationSbb("edit");
        } else if ("A".equals(declareMain.getString("billstatus"))) {
            super.operationSbb(operationType);
        } else {
            super.operationSbb("read");
        }
        // Buttons follow the requested operationType, not the mode passed to the base class.
        setBtnStatus(getPageCache().get("orgid"), getPageCache().get("skssqq"), getPageCache().get("skssqz"),operationType);
        initBill();
    }

    @Override
    public void setBtnStatus(String orgid, String startDate, String endDate,String operationStatus){
        String templateType = getTemplateType();
        DynamicObject dyo = YbnsrService.queryYbnsr(orgid, templateType, startDate, endDate, null);
        // In a workflow the toolbar, recalc and fast-setting controls are hidden, whatever the
        // status.
        if (isInFlow()) {
            getView().setVisible(Boolean.FALSE, new String[]{"toolbarapdeclare", "recalc", BTN_FASTSETTING});
        } else if (dyo != null && "read".equals(operationStatus)) {
            String billstatus = dyo.getString("billstatus");
            getModel().setValue("billstatus", billstatus);
            if ("A".equals(billstatus)) {
                getView().setVisible(Boolean.TRUE, new String[]{"submit","edit", "close"});
                getView().setVisible(Boolean.FALSE, new String[]{"save", "audit"});
                getView().setEnable(Boolean.TRUE, new String[]{"submit", "recalc", "save"});
                getView().setEnable(Boolean.FALSE, new String[]{"unsubmit"});
            }
            if ("B".equals(billstatus)) {
                getView().setVisible(Boolean.TRUE, new String[]{"audit", "submit", "close"});
                getView().setVisible(Boolean.FALSE, new String[]{"save", "recalc","edit"});
                getView().setEnable(Boolean.FALSE, new String[]{"submit","unaudit"});
                getView().setEnable(Boolean.TRUE, new String[]{ "audit","unsubmit"});
            }
            if ("C".equals(billstatus)) {
                getView().setVisible(Boolean.TRUE, new String[]{"audit", "close"});
                getView().setVisible(Boolean.FALSE, new String[]{"save", "edit","recalc","submit"});
                getView().setEnable(Boolean.FALSE, new String[]{"audit"});
                getView().setEnable(Boolean.TRUE, new String[]{"unaudit"});
            }
        } else {
            // "close" appears in both lists, so the second call leaves it visible: edit mode ends
            // with recalc, save and close shown.
            getView().setVisible(Boolean.FALSE, new String[]{"edit", "close","submit","audit"});
            getView().setVisible(Boolean.TRUE, new String[]{ "recalc", "save", "close"});
        }
    }

    private void initBill() {
        String orgId = getPageCache().get("orgid");
        DynamicObject object = getDeclareMain(orgId, getPageCache().get("skssqq"), getPageCache().get("skssqz"), getTemplateType());
        // An existing declaration supplies the real status and number; otherwise the status is
        // cleared and a generated number is shown.
        if (object != null) {
            getModel().setValue("billstatus", object.get("billstatus"));
            getModel().setValue("billno", object.get("billno"));
        } else {
            String billno = getPageCache().get("billno");
            // The generated number is cached under "billno" so later calls on the same page reuse
            // it instead of generating another.
            if (StringUtils.isBlank(billno)) {
                billno = DeclareServiceHelper.generateSBBNo(WKPSR_QUERY_LIST, orgId);
                getPageCache().put("billno", billno);
            }
            getModel().setValue("billstatus", null);
            getModel().setValue("billno", billno);
        }
    }
    private void initTaxPeriod(String taxperiodStr) {
        // A period already in the model wins; otherwise the parameter string is used, and failing
        // that the first day of the previous month.
        Date taxperiod = (Date) getModel().getValue(TAXPERIOD);
        if (taxperiod == null) {
            if (StringUtils.isNotBlank(taxperiodStr)) {
                taxperiod = DateUtils.stringToDate(taxperiodStr);
            } else {
                // 默认征期上个月
                Date lastMonth = DateUtils.addMonth(new Date(), -1);
                taxperiod = DateUtils.getFirstDateOfMonth(lastMonth);
            }
            getModel().setValue(TAXPERIOD, taxperiod);
        }
        // The cached start and end are always the first and last days of the chosen period's
        // month.
        String skssqq = DateUtils.format(DateUtils.getFirstDateOfMonth(taxperiod));
        getPageCache().put("skssqq", skssqq);
        String skssqz = DateUtils.format(DateUtils.getLastDateOfMonth(taxperiod));
        getPageCache().put("skssqz", skssqz);
    }
}
