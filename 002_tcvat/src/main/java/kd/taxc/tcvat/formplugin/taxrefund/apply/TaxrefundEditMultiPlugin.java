/*
 * Drives an editable multi-table declaration form for a tax refund application, built on
 * AbstractDeclareReportMultiPlugin: it sets a default period, validates the chosen org and period,
 * assigns a bill number and loads report data. Org and period edits arrive through
 * propertyChanged. That method validates them with RefundApplyVerifyService, calls getDraftNumber
 * to reuse or generate a billno, calls loadData with a refresh flag from isNeedRefresh, and
 * finally calls init to show progress and status. The page cache carries orgid, oldorgid, billno,
 * skssqq, skssqz, version and needMsg between these steps. getBillNumber and getUniKey read orgid
 * from that cache, so it must be stored before they run. Before a declaration request is sent,
 * setRequestModel adds the billno and, on refresh, the template fetch rules; audit and unaudit
 * write back or revert refund accounts.
 */
package kd.taxc.tcvat.formplugin.taxrefund.apply;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.MultiDiTemplateHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiPlugin;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.taxrefund.AccountServiceHelper;
import kd.taxc.tcvat.business.service.taxrefund.RefundApplyVerifyService;
import kd.taxc.tcvat.business.service.taxrefund.TaxRefundApplyService;

public class TaxrefundEditMultiPlugin extends AbstractDeclareReportMultiPlugin {
    private static Log logger = LogFactory.getLog(TaxrefundEditMultiPlugin.class);
    /**
     * Model field keys shared by the queries, filters and value reads below.
     */
    private static String ID = "id";
    private static String VERSION = "version";
    private static String ORG = "org";
    /**
     * One service instance per plugin, used to query the application, match rule names and run the
     * audit and unaudit write-back.
     */
    private TaxRefundApplyService taxRefundApplyService = new TaxRefundApplyService();


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        Date date = new Date();
        // The org is looked up by Long.valueOf(orgId), so orgId must be a numeric string; its tax
        // limit decides which kind of preceding period is taken from today.
        String taxlimit = TaxDeclareHelper.getOrgLimit(Long.valueOf(orgId));
        Map<String, Date> preTaxPeriodMap = DateUtils.getPrePeriodByTaxLimit(date, TaxDeclareHelper.getPreTaxLimitType(taxlimit));
        // default to the previous tax period of the organisation
        Date skssqq = preTaxPeriodMap.get("startDate");
        Date skssqz = preTaxPeriodMap.get("endDate");

        // The period is stored in both places: the model holds the Date and the cache holds its
        // formatted string.
        getModel().setValue("skssqq", skssqq);
        getPageCache().put("skssqq", DateUtils.format(skssqq));

        getModel().setValue("skssqz", skssqz);
        getPageCache().put("skssqz", DateUtils.format(skssqz));

        // The billno is derived from the dates just set, read back from the data entity and
        // formatted; getBillNumber reads orgid from the page cache, so that entry must already be
        // present.
        getDraftNumber(DateUtils.format(getModel().getDataEntity().getDate("skssqq")), DateUtils.format(getModel().getDataEntity().getDate("skssqz")));
    }

    @Override
    protected boolean isDefaultOrg() {
        return false;
    }

    @Override
    protected String getModelNumber() {
        // The TSD001 model selects the declaration main table that isNeedRefresh and getBillNumber
        // resolve through getMultiTableByModelNumber.
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    protected String[] getTaxLimits() {
        // Only the month and season tax limits are offered for this form.
        return new String[]{"month","season"};
    }

    @Override
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        // The period strings are parsed back to dates for the shared validation, which is run
        // against the tcvat_taxrefund_edit form.
        Date startDate = DateUtils.stringToDate(skssqq);
        Date endDate = DateUtils.stringToDate(skssqz);
        String msg = RefundApplyVerifyService.commonValid(orgid, "tcvat_taxrefund_edit", startDate, endDate);
        // Any non-blank message means the org fails: the error is shown, oldorgid is cleared and
        // false is returned to the caller.
        if (StringUtils.isNotBlank(msg)) {
            getView().showErrorNotification(msg);
            getPageCache().put("oldorgid", null);
            return false;
        }
        return true;
    }

    /**
     * Shows the progress and status of an existing refund application for the selected org and period.
     */
    public void init(){
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        Date skssqq = (Date) this.getModel().getValue("skssqq");
        Date skssqz = (Date) this.getModel().getValue("skssqz");
        // Without an org the progress fields are left untouched.
        if (null == org){
            return;
        }
        // Looks up an existing refund application by org id and both dates; when none is found,
        // bljd and billstatus keep their current values.
        DynamicObject dynamicObject = taxRefundApplyService.queryTaxRefundApply(org.getLong("id"), skssqq, skssqz);
        if (null != dynamicObject){
            DynamicObjectCollection entryentity = (DynamicObjectCollection)dynamicObject.get("entryentity");
            // bljd is taken from the first entry row only.
            this.getModel().setValue("bljd",entryentity.get(0).getString("bljd"));
            this.getModel().setValue("billstatus",dynamicObject.getString("billstatus"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
        ChangeData[] changeData = e.getChangeSet();
        // Nothing happens without an app id or an actual change set.
        if (appid == null || changeData == null || changeData.length == 0) {
            return;
        }
        if (e.getProperty().getName().equals(ORG)) {
            // With either period date unset, only the new org id is cached; validation and loading
            // wait until the period is complete.
            if (this.getModel().getDataEntity().getDate("skssqq") == null || this.getModel().getDataEntity().getDate("skssqz") == null) {
                getPageCache().put("orgid", this.getModel().getDataEntity().getString("org.id"));
                return;
            }
            Date skssqq = (Date) this.getModel().getValue("skssqq");
            Date skssqz = (Date) this.getModel().getValue("skssqz");
            Object object = changeData[0].getNewValue();
            // a cleared org falls back to the previous one if that one is still valid
            if (StringUtils.isBlank(object) && null != changeData[0].getOldValue()) {
                // The old org is validated again for the same period; if it fails, the handler
                // returns at once, leaving the org empty and skipping the needMsg cleanup and
                // init.
                String msg = RefundApplyVerifyService.commonValid(((DynamicObject) changeData[0].getOldValue()).getString("id"), "tcvat_taxrefund_edit", skssqq, skssqz);
                if (StringUtils.isNotBlank(msg)) {
                    return;
                } else {
                    this.getModel().setValue(ORG, changeData[0].getOldValue());
                }
            }
            // Read back from the model, so the value includes any restore made just above.
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            String orgid = org.getString(ID);
            String msg = RefundApplyVerifyService.commonValid(orgid, "tcvat_taxrefund_edit", skssqq, skssqz);
            // An invalid org is cleared from both model and cache before returning, so no billno
            // or data is loaded for it.
            if (StringUtils.isNotBlank(msg)) {
                this.getView().showErrorNotification(msg);
                this.getModel().setValue(ORG, null);
                getPageCache().put("orgid", null);
                return;
            }
            // orgid must be cached before getDraftNumber, because getBillNumber reads it from the
            // cache to find an existing declaration.
            getPageCache().put("orgid", orgid);
            DynamicObject oldValueObj = (DynamicObject) changeData[0].getOldValue();
            // oldorgid records the previous org id, or null on the first selection.
            getPageCache().put("oldorgid", null == oldValueObj ? null : oldValueObj.getString(ID));
            getDraftNumber(DateUtils.format(this.getModel().getDataEntity().getDate("skssqq")),
                    DateUtils.format(this.getModel().getDataEntity().getDate("skssqz")));

            // An org change never asks for a message; the refresh flag is true only when no
            // declaration exists yet for the new org and period.
            loadData(this.getModel().getDataEntity().getDate("skssqq"),
                    this.getModel().getDataEntity().getDate("skssqz"), Boolean.FALSE, isNeedRefresh());

        }
        if (e.getProperty().getName().equals("skssqq")) {
            // The start-date branch requires an org, puts back a cleared date, and waits until
            // skssqz is also set.
            if (null == this.getModel().getValue(ORG)) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7a0e\u52a1\u7ec4\u7ec7", "TaxrefundEditMultiPlugin_0", "taxc-tcvat", new Object[0]));
                return;
            }
            if (this.getModel().getValue("skssqq") == null) {
                // A cleared start date is restored to its old value and the handler stops here.
                this.getModel().setValue("skssqq", changeData[0].getOldValue());
                return;
            }
            if (this.getModel().getValue("skssqz") == null) {
                return;
            }
            String orgid = ((DynamicObject) this.getModel().getValue(ORG)).getString(ID);
            Date skssqq = (Date) this.getModel().getValue("skssqq");
            Date skssqz = (Date) this.getModel().getValue("skssqz");
            // Unlike the org branch, only the tax account is checked for the new period; on
            // failure the message is shown but the new date stays in the model.
            String msg = RefundApplyVerifyService.validTaxAccount(orgid, skssqq, skssqz);
            if (StringUtils.isNotBlank(msg)) {
                this.getView().showErrorNotification(msg);
                return;
            }
            // The new start date comes from the change set and the end date from the model.
            getDraftNumber(DateUtils.format((Date) changeData[0].getNewValue()), DateUtils.format((Date) this.getModel().getValue("skssqz")));
            Boolean needMsg;
            // needMsg defaults to true; a cached string overrides it for this one change. For
            // example, "false" gives Boolean.valueOf false, so loadData is called without a
            // message.
            if (StringUtil.isNotBlank(getPageCache().get("needMsg"))) {
                needMsg = Boolean.valueOf(getPageCache().get("needMsg"));
            } else {
                needMsg = Boolean.TRUE;
            }
            loadData((Date) changeData[0].getNewValue(), this.getModel().getDataEntity().getDate("skssqz"), needMsg
                    , isNeedRefresh());

        }
        if (e.getProperty().getName().equals("skssqz")) {
            // Mirrors the start-date branch with the roles of skssqq and skssqz swapped.
            if (null == this.getModel().getValue(ORG)) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7a0e\u52a1\u7ec4\u7ec7", "TaxrefundEditMultiPlugin_0", "taxc-tcvat", new Object[0]));
                return;
            }
            if (this.getModel().getValue("skssqz") == null) {
                this.getModel().setValue("skssqz", changeData[0].getOldValue());
                return;
            }
            if (this.getModel().getValue("skssqq") == null) {
                return;
            }
            String orgid = ((DynamicObject) this.getModel().getValue(ORG)).getString(ID);
            Date skssqq = (Date) this.getModel().getValue("skssqq");
            Date skssqz = (Date) this.getModel().getValue("skssqz");
            String msg = RefundApplyVerifyService.validTaxAccount(orgid, skssqq, skssqz);
            if (StringUtils.isNotBlank(msg)) {
                this.getView().showErrorNotification(msg);
                return;
            }
            getDraftNumber(DateUtils.format(this.getModel().getDataEntity().getDate("skssqq")),
                    DateUtils.format((Date) changeData[0].getNewValue()));
            Boolean needMsg;
            if (StringUtil.isNotBlank(getPageCache().get("needMsg"))) {
                needMsg = Boolean.valueOf(getPageCache().get("needMsg"));
            } else {
                needMsg = Boolean.TRUE;
            }
            loadData(this.getModel().getDataEntity().getDate("skssqq"),
                    (Date) changeData[0].getNewValue(), needMsg, isNeedRefresh());

        }
        // Runs after any branch that did not return early and after changes to any other field:
        // the one-shot needMsg flag is dropped and the progress fields are refreshed.
        getPageCache().remove("needMsg");
        init();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("unaudit".equals(evt.getOperationKey())) {
            String billno = this.getModel().getDataEntity().getString("billno");
            // Before unaudit, the downstream refund info for this billno is deleted through the
            // tpo TaxRefundInfoService; the base handler runs unless that service reports an error
            // for this billno.
            Map<String, Object> deleResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("taxc", "tpo", "TaxRefundInfoService",
                    "deleteTaxRefundInfo", new Object[]{Lists.newArrayList(new String[]{billno})});
            if (!(Boolean) deleResult.get("success")) {
                Map<String, String> result = new HashMap<>();
                // On failure, data holds one map per failed bill with failnum and errormsg; they
                // are collected as failnum to errormsg so the current billno can be looked up.
                List<Map<String, String>> errors = (List<Map<String, String>>) deleResult.get("data");
                errors.forEach(one -> {
                    String failnum = (String) one.get("failnum");
                    String errormsg = one.get("errormsg");
                    result.put(failnum, errormsg);
                });
                // A non-blank error for this billno cancels the click, so the unaudit operation
                // does not go ahead.
                if (StringUtil.isNoneBlank(new CharSequence[]{result.get(billno)})) {
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\u3002\u7533\u62a5\u8868\u7f16\u53f7\uff1a%s \u7684\u4e0b\u6e38\u9000\u7a0e\u4fe1\u606f\u4e3a\u672a\u9000\u7a0e\u6216\u672a\u751f\u6210\u51ed\u8bc1\u65f6\u624d\u80fd\u64cd\u4f5c", "TaxrefundEditMultiPlugin_1", "taxc-tcvat", new Object[0]), new Object[]{billno}));
                    evt.setCancel(true);
                    return;
                }
            }
        }
        super.beforeItemClick(evt);
    }

    private void getDraftNumber(String sksqq, String sksqz) {

        // Finds or creates the bill number for the given formatted period and stores it in both
        // model and cache.
        String billno = getBillNumber(sksqq, sksqz);
        this.getModel().setValue("billno", billno);
        // The data-changed flag is reset after the billno write, so this automatic value does not
        // count as an unsaved edit.
        this.getModel().setDataChanged(false);
        getPageCache().put("billno", billno);
    }

    private boolean isNeedRefresh() {
        // a refresh is needed only when no declaration exists yet for the current org, period and version
        boolean exists = QueryServiceHelper.exists(
                MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable(),
                new QFilter[]{setDefaultQfilter()});
        return !exists;
    }

    private QFilter setDefaultQfilter() {
        // Matches the current declaration by org id, both dates, template type, and accountsettype
        // equal to the cached version.
        String version = getPageCache().get(VERSION);
        // Each date passes through format and stringToDate, so only the parts kept by the format
        // take part in the match.
        return new QFilter(ORG, "=", Long.valueOf(this.getModel().getDataEntity().getString("org.id")))
                .and("skssqq", "=", DateUtils.stringToDate(DateUtils.format(this.getModel().getDataEntity().getDate("skssqq"))))
                .and("skssqz", "=", DateUtils.stringToDate(DateUtils.format(this.getModel().getDataEntity().getDate("skssqz"))))
                .and("templatetype", "=", getTemplateType())
                .and("accountsettype", "=", version);
    }


    public String getTaxType() {
        return null;
    }

    public String getTemplateType() {
        // The template type is used in the unique key, the existence filter and the bill-number
        // lookup.
        return "tcvat_taxrefund";
    }


    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
    }

    @Override
    protected Map<String, String> getBizParams() {
        // Carries only the current billno; setRequestModel merges it into the request's extend
        // params.
        HashMap<String, String> bizParamsMap = new HashMap<>(1);
        bizParamsMap.put("billno", this.getModel().getDataEntity().getString("billno"));
        return bizParamsMap;
    }

    @Override
    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        // pass the bill number on to the declaration service
        Map<String, Object> extendParams = requestModel.getExtendParams();
        // Existing extend params are kept and a map is created when none is present, so billno is
        // added to them rather than replacing them.
        if (extendParams == null) {
            extendParams = new HashMap<>(1);
        }
        extendParams.putAll(getBizParams());
        requestModel.setExtendParams(extendParams);
        if (requestModel.getRefresh()) {
            // on refresh, add the fetch rules configured on the template
            requestModel.getBusinessMap().putAll(getFetchConfigParams(requestModel));
        }
        return requestModel;
    }


    protected Long getCustomOrg(Map<String, Object> customParams) {
        // The org comes from the request context, not from customParams, and is cached as orgid so
        // getBillNumber and getUniKey can read it.
        Long orgId = RequestContext.get().getOrgId();
        getPageCache().put("orgid", String.valueOf(orgId));
        return orgId;
    }

    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        // A billno passed in by the caller is copied to model and cache; a missing entry sets both
        // to null. The params are returned unchanged.
        String billno = customParams.get("billno") == null ? null : customParams.get("billno").toString();
        this.getModel().setValue("billno", billno);
        getPageCache().put("billno", billno);
        return customParams;
    }

    @Override
    protected QFilter getDeclareMainQueryParams() {
        // No extra condition is added to the declaration main query made in checkRecordIsexist.
        return null;
    }

    @Override
    protected String getUniKey() {
        logger.info("getUniKey");
        // org + period start + period end + version + template type
        String orgId = getPageCache().get("orgid");
        String skssq = DateUtils.format((Date) this.getModel().getValue("skssqq"));
        String skssz = DateUtils.format((Date) this.getModel().getValue("skssqz"));
        String version = getPageCache().get(VERSION);
        // For example, orgid 100, formatted dates S and E and version v give
        // 100_S_E_v_tcvat_taxrefund; a missing cache entry appears as the text null.
        return String.format("%s_%s_%s_%s_%s", orgId, skssq, skssz, version, getTemplateType());
    }

    @Override
    protected boolean viewDialog() {
        return Boolean.FALSE;
    }

    private String getBillNumber(String skssqq, String skssqz) {
        // Reuses the billno of an existing declaration for the cached org, template type and
        // period strings, otherwise generates a new one.
        DynamicObject dynamicObject = checkRecordIsexist(MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable(),
                getPageCache().get("orgid"), getTemplateType(), skssqq, skssqz);
        if (dynamicObject == null) {
            // A new number is generated for tcvat_tax_refund_apply through DeclareServiceHelper.
            return createNumber();
        }
        return dynamicObject.getString("billno");
    }

    private String createNumber() {
        return DeclareServiceHelper.generateSBBNo("tcvat_tax_refund_apply");
    }

    private DynamicObject checkRecordIsexist(String maintable, String orgid, String type, String startDate, String endDate) {
        // orgid is parsed with Long.parseLong, so it must be a numeric string.
        return YbnsrService.queryMultiDeclareMain(maintable, Long.parseLong(orgid), type, startDate, endDate, getDeclareMainQueryParams());
    }


    private Map<String, String> getFetchConfigParams(DeclareRequestModel requestModel) {
        // template configured for the org and period
        DynamicObject templateObject = MultiDiTemplateHelper.getTemplateByConfig(
                requestModel.getModelId(),
                requestModel.getTemplateType(),
                String.valueOf(requestModel.getOrgId()),
                DateUtils.stringToDate(requestModel.getSkssqq()),
                DateUtils.stringToDate(requestModel.getSkssqz())
        );
        // Without a template for this org and period, building the refresh request stops with a
        // business exception.
        if (templateObject == null) {
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u5c5e\u671f\u65e0\u53ef\u7528\u6a21\u677f", "TaxrefundEditMultiPlugin_2", "taxc-tcvat", new Object[0]));
        }
        Long templateId = templateObject.getLong(ID);

        // fetch rules bound to the template
        QFilter templateIdQ = new QFilter("template", "=", templateId);
        DynamicObjectCollection col = QueryServiceHelper.query("tpo_template_rule_fetch",
                "reportitem,formula", new QFilter[]{templateIdQ});
        // The formula column of each bound rule holds a tpo_rule_fetch id, used as the id filter
        // in the next query.
        List<Long> formulaList = col.stream().map(o -> ((DynamicObject) o).getLong("formula")).collect(Collectors.toList());

        // numeric rules whose formula starts with "{P["
        QFilter idQ = new QFilter(ID, "in", formulaList);
        QFilter dataTypeQ = new QFilter("datatype", "=", "number");
        QFilter formulaQ = new QFilter("formula", "like", "{P[%");
        DynamicObjectCollection ruleFetchCol = QueryServiceHelper.query("tpo_rule_fetch", "name,formula", new QFilter[]{idQ, formulaQ, dataTypeQ});
        // ids keeps the rule names that match the pattern, such as 12 or +7; names starting with 0
        // or a minus sign, like 07 or -3, are rejected.
        List<String> ids = ruleFetchCol.stream().filter(row -> isPositiveInteger("^\\+{0,1}[1-9]\\d*", row.getString("name")))
                .map(o -> ((DynamicObject) o).getString("name")).collect(Collectors.toList());
        Map<String, String> cellitemMap = new HashMap<>(12);
        // The loop applies the same test as ids, so each name that passes is also in ids; a later
        // rule with the same name overwrites an earlier one.
        for (DynamicObject rule : ruleFetchCol) {
            if (isPositiveInteger("^\\+{0,1}[1-9]\\d*", rule.getString("name"))) {
                String ruleKey = rule.getString("name");
                if (ids.contains(ruleKey)) {
                    String formula = rule.getString("formula");
                    // strip the leading "{P[" and keep the part before "]}"
                    String[] mul = formula.substring(3).split("]}");
                    // For example, the formula {P[A1]} becomes A1]} after substring(3), and
                    // splitting on ]} leaves A1 as the stored value.
                    cellitemMap.put(ruleKey, mul[0]);
                }

            }
        }
        return cellitemMap;
    }

    private boolean isPositiveInteger(String regex, String orginal) {
        // Delegates the regex test to TaxRefundApplyService.isMatch, with the pattern as the first
        // argument.
        return taxRefundApplyService.isMatch(regex, orginal);
    }

    @Override
    protected void viewDraft() {
        // Opens the refund management bill for the account data of the chosen org and period,
        // rather than a draft declaration.
        if (null == this.getModel().getValue(ORG)) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7a0e\u52a1\u7ec4\u7ec7", "TaxrefundEditMultiPlugin_0", "taxc-tcvat", new Object[0]));
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        String orgid = org.getString(ID);
        String startDate = DateUtils.format((Date) this.getModel().getValue("skssqq"));
        String endDate = DateUtils.format((Date) this.getModel().getValue("skssqz"));
        // Account data is fetched for the org and for the period dates after formatting and
        // parsing them back.
        DynamicObject accountData = AccountServiceHelper.getAccountDataWithDate(Long.valueOf(orgid), DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
        Map<String, String> map = RefundApplyVerifyService.checkDataInit(Long.valueOf(orgid), accountData);
        // A code of "true" is treated as a failure: failInfo is shown and no page opens.
        if (StringUtils.equalsIgnoreCase(map.get("code"), "true")) {
            this.getView().showErrorNotification(map.get("failInfo"));
            return;
        }
        // The bill opens in a new main tab in edit mode, keyed by the account row's id.
        PageShowCommon.showBill(ShowType.MainNewTabPage, "tcvat_tax_refund_manage_a", Long.valueOf(accountData.getLong("id")), this.getView(), null, OperationStatus.EDIT);
        return;
    }


    /**
     * Writes back the refund accounts on audit and reverts them on unaudit.
     *
     * @param orgId
     * @param startDate
     * @param endDate
     * @param operationKey
     */
    @Override
    protected void customEvent(String orgId, String startDate, String endDate, String operationKey) {
        if ("audit".equals(operationKey)) {
            // On audit, the service returns the account objects to write back, and they are saved
            // together in one call.
            List<DynamicObject> writeBackAccountList = taxRefundApplyService.taxRefundApplyAudit(Long.valueOf(orgId), DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
            SaveServiceHelper.save(writeBackAccountList.toArray(new DynamicObject[0]));
        }
        if ("unaudit".equals(operationKey)) {
            // On unaudit, the service reverts the accounts itself; this method saves nothing.
            taxRefundApplyService.taxRefundApplyUnaudit(Long.valueOf(orgId), DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
        }
        return;
    }
}
