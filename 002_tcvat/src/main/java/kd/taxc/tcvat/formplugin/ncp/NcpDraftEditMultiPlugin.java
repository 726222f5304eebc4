/*
 * Drives a multi-sheet declaration form for agricultural-product deduction drafts, adding
 * organisation, period and consumed-product (hyncpmcid) rules on top of the base declare-report
 * plugin. User edits to org, skssqq, skssqz or hyncpmcid arrive in propertyChanged, which
 * validates them, snaps the period through beforeLoadData, fetches or generates a bill number,
 * then calls loadData. The page cache carries orgid, skssqq, skssqz, billno and hyncpmcid between
 * events. getBillNumber and getUniKey read orgid from that cache. Most paths need a consumed
 * product selected first, because setDefaultQfilter and getUniKey dereference it.
 */
package kd.taxc.tcvat.formplugin.ncp;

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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiPlugin;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.common.dto.base.ResponseDto;
import kd.taxc.tcvat.common.dto.draft.DraftDto;
import kd.taxc.tcvat.common.util.TcvatCommonUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 农产品核定抵扣打开农产品抵扣申请表单插件
 */
public class NcpDraftEditMultiPlugin extends AbstractDeclareReportMultiPlugin implements BeforeF7SelectListener{
    /**
     * Logger; written to when getUniKey is called.
     */
    private static Log logger = LogFactory.getLog(NcpDraftEditMultiPlugin.class);

    /**
     * Property key for record ids, used both in model reads and in query filters.
     */
    private static String ID = "id";
    /**
     * Property key of the tax organisation field on the model.
     */
    private static String ORG = "org";
    /**
     * Reused by isValidDates. It is overwritten with the current org and dates on each call, so it
     * only holds the last period checked.
     */
    protected DraftDto draftDto = new DraftDto();

    /**
     * The super call keeps the base listeners. Registering this plugin on hyncpmcid lets
     * beforeF7Select narrow the product picker.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //耗用农产品选择过滤
        BasedataEdit hyncpmcid = this.getControl("hyncpmcid");
        hyncpmcid.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("hyncpmcid".equals(name)) {
            DynamicObject org = (DynamicObject) getModel().getValue(ORG);
            if (org != null) {
                List<DynamicObject> ncpxmRuleList = (List<DynamicObject>) RuleUtils.getSharingAndOrgRules(org.getLong(ID), RuleTypeEnum.NCPXM, null, "nssb").get(RuleTypeEnum.NCPXM);
                // Each rule contributes its hyncp product id once. Three rules pointing at
                // products 5, 5 and 8 give the filter list [5, 8].
                List<Long> hyncpmcidList = ncpxmRuleList.stream().map(n -> n.getDynamicObject("hyncp").getLong(ID)).distinct().collect(Collectors.toList());
                beforeF7SelectEvent.addCustomQFilter(new QFilter(ID, "in", hyncpmcidList));
            } else {
                beforeF7SelectEvent.setCancel(true);
                getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "NcpDraftEditMultiPlugin_4", "taxc-tcvat", new Object[0]));
            }
        }
    }

    @Override
    public void initPeriod(IDataModel model,IPageCache pageCache, String orgId,Map<String,Object> customParams) {
        Date date = new Date();
        String taxlimit = TaxDeclareHelper.getOrgLimit(Long.valueOf(orgId));
        Map<String, Date> preTaxPeriodMap = DateUtils.getPrePeriodByTaxLimit(date, TaxDeclareHelper.getPreTaxLimitType(taxlimit));
        Date skssqq = preTaxPeriodMap.get("startDate");
        Date skssqz = preTaxPeriodMap.get("endDate");

        getModel().setValue("skssqq", skssqq);
        getPageCache().put("skssqq", DateUtils.format(skssqq));
        getModel().setValue("skssqz", skssqz);
        getPageCache().put("skssqz", DateUtils.format(skssqz));
    }

    @Override
    protected boolean checkArgsBeforeOpenInnerPage() {
        // 校验组织是否适用农产品核定扣除
        String orgid = getPageCache().get("orgid");
        // orgExtendCheck uses the inverted sense: true means the org was rejected.
        if (orgExtendCheck(orgid)) {
            return false;
        }
        return true;

    }

    /**
     * Returns true (reject) at the first failing check and shows its message. The checks, in
     * order: the org must be a taxpayer main record that passes the service check, isYbnsr must
     * succeed, and the first VAT registration's first category entry must not have farmdeducttype
     * "none". An empty category collection also counts as failing.
     */
    private boolean orgExtendCheck(String orgid) {
        if (!TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(Long.valueOf(orgid)).isSuccess()) {
            getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "NcpDraftEditMultiPlugin_3", "taxc-tcvat", new Object[0]));
            return true;
        }
        ResponseDto<String> isybnsr = TcvatCommonUtil.isYbnsr(orgid);
        if (!isybnsr.getSuccess()) {
            getView().showErrorNotification(ResManager.loadKDString("当前税务组织为小规模纳税人，不适用农产品核定扣除方法，无法执行当前操作。", "NcpDraftEditMultiPlugin_2", "taxc-tcvat", new Object[0]));
            return true;
        }

        // 获取增值税税务登记信息
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.valueOf(orgid)));
        //如果没有维护农产品扣除方式   --提示不适用农产品核定扣除方法
        if(EmptyCheckUtils.isNotEmpty(result.getData())){
            DynamicObjectCollection categoryentryentity = result.getData().get(0).getDynamicObjectCollection("categoryentryentity");
            if (EmptyCheckUtils.isEmpty(categoryentryentity) || "none".equals(categoryentryentity.get(0).get("farmdeducttype"))) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织【%s】不适用农产品核定扣除方法，无法执行当前操作。", "NcpDraftEditMultiPlugin_6", "taxc-tcvat", new Object[0]), result.getData().get(0).getDynamicObject("orgid").getString("name")));
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        if (StringUtil.isBlank(orgid)) {
            return false;
        }
        // 已选择耗用农产品时直接跳过检验
        if (getModel().getValue("hyncpmcid") != null) {
            return true;
        }
        // When rules exist, the first rule's product becomes the default. The bill number is then
        // recomputed, because the existing-record lookup filters on hyncpmcid through
        // getDeclareMainQueryParams.
        List<DynamicObject> ncpxmRuleList = (List<DynamicObject>) RuleUtils.getSharingAndOrgRules(Long.valueOf(orgid), RuleTypeEnum.NCPXM, null, "nssb").get(RuleTypeEnum.NCPXM);
        if (CollectionUtils.isNotEmpty(ncpxmRuleList)) {
            DynamicObject ncpRule = ncpxmRuleList.get(0);
            getModel().setValue("hyncpmcid", ncpRule.getDynamicObject("hyncp").getLong(ID));
            getDraftNumber(DateUtils.format(getModel().getDataEntity().getDate("skssqq")), DateUtils.format(getModel().getDataEntity().getDate("skssqz")));
            return true;
        } else {
            // With no rules, the product is cleared and the bill number is still recomputed; the
            // lookup then uses product id 0L. The check fails with a prompt to pick a product.
            getModel().setValue("hyncpmcid", null);
            getDraftNumber(DateUtils.format(getModel().getDataEntity().getDate("skssqq")), DateUtils.format(getModel().getDataEntity().getDate("skssqz")));
            getView().showErrorNotification(ResManager.loadKDString("请先选择耗用农产品", "NcpDraftEditMultiPlugin_0", "taxc-tcvat", new Object[0]));
            return false;
        }
    }

    @Override
    protected boolean isDefaultOrg() {
        return false;
    }

    @Override
    protected String getModelNumber() {
        // Selects the TSD001 multi-table model. Its declare main table is used by isNeedRefresh
        // and getBillNumber.
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    protected String[] getTaxLimits() {
        // Only month and season tax limits are offered for this form.
        return new String[]{"month", "season"};
    }

    @Override
    public void init() {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String appid = getView().getFormShowParameter().getFormConfig().getAppId();
        ChangeData[] changeData = e.getChangeSet();
        if (appid == null || changeData == null || changeData.length == 0) {
            return;
        }
        DynamicObject orgObj = (DynamicObject) this.getModel().getValue(ORG);
        if (null == orgObj) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "NcpDraftEditMultiPlugin_4", "taxc-tcvat", new Object[0]));
            return;
        }
        if (e.getProperty().getName().equals(ORG)) {
            // Until both dates are chosen, an org change only records the org id in the cache. No
            // checks or loading happen.
            if (getModel().getDataEntity().getDate("skssqq") == null || getModel().getDataEntity().getDate("skssqz") == null) {
                //日期未选择时记录当前组织
                getPageCache().put("orgid", getModel().getDataEntity().getString("org.id"));
                return;
            }
            Object object = changeData[0].getNewValue();
            String orgid;
            // If the new value is blank and an old org exists, the checks run against the old org
            // id. Otherwise they run against the org now on the model.
            if (StringUtils.isBlank(object) && null != changeData[0].getOldValue()) {
                orgid = ((DynamicObject) changeData[0].getOldValue()).get(ID).toString();
            } else {
                orgid = orgObj.getString(ID);
            }
            // 校验组织，如果有不满足的，则提示
            boolean checkResult = OrgCheckUtil.check(getView(), orgid, appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
            if (orgExtendCheck(orgid) || checkResult) {
                // The rejected org is cleared inside beginInit/endInit so the reset does not
                // re-enter this handler. updateView then pushes the cleared field to the client.
                getModel().beginInit();
                getModel().setValue(ORG, null);
                getModel().endInit();
                getView().updateView(ORG);
                return;
            }
            // 获取税务组织
            orgid = orgObj.getString(ID);
            // orgid and oldorgid are cached for the later bill-number and unique-key lookups.
            getPageCache().put("orgid", orgid);
            DynamicObject oldValueObj = (DynamicObject) changeData[0].getOldValue();
            getPageCache().put("oldorgid", null == oldValueObj ? null : oldValueObj.getString(ID));
            List<DynamicObject> ncpxmRuleList = (List<DynamicObject>) RuleUtils.getSharingAndOrgRules(Long.valueOf(orgid), RuleTypeEnum.NCPXM, null, "nssb").get(RuleTypeEnum.NCPXM);
            // An org without NCPXM rules is swapped back to its previous value, and the message
            // names the rejected org.
            if (!CollectionUtils.isNotEmpty(ncpxmRuleList)) {
                getModel().setValue(ORG, changeData[0].getOldValue());

                getView().showErrorNotification(String.format(ResManager.loadKDString("组织【%s】未维护农产品核定扣除规则，请在增值税申报项配置中进行配置", "NcpDraftEditMultiPlugin_1", "taxc-tcvat", new Object[0]), orgObj.getString("name")));
                return;
            }
            // The first rule's product becomes the default. The load runs without date messages,
            // and refresh is requested only when no main record exists yet for this org, period,
            // purpose and product.
            DynamicObject ncpRule = ncpxmRuleList.get(0);
            getModel().setValue("hyncpmcid", ncpRule.getDynamicObject("hyncp").getLong(ID));
            getDraftNumber(DateUtils.format(getModel().getDataEntity().getDate("skssqq")), DateUtils.format(getModel().getDataEntity().getDate("skssqz")));
            loadData(getModel().getDataEntity().getDate("skssqq"), getModel().getDataEntity().getDate("skssqz"),Boolean.FALSE, isNeedRefresh());
        }
        if (e.getProperty().getName().equals("skssqq")) {
            // Period changes require a product, because the bill-number and refresh lookups filter
            // on it.
            if (null == getModel().getValue("hyncpmcid")) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择耗用农产品", "NcpDraftEditMultiPlugin_0", "taxc-tcvat", new Object[0]));
                return;
            }
            // A cleared start date is put back from the old value instead of loading with a
            // missing bound.
            if (getModel().getValue("skssqq") == null) {
                getModel().setValue("skssqq", changeData[0].getOldValue());
                return;
            }
            // The cached needMsg string is read once: blank gives TRUE, "true" (any case) gives
            // TRUE, and any other text gives FALSE. The entry is removed at the end of a handled
            // event.
            Boolean needMsg = StringUtil.isNotBlank(getPageCache().get("needMsg")) ? Boolean.valueOf(getPageCache().get("needMsg")) : Boolean.TRUE;
            // The tax limit is resolved from the new start and the current end. beforeLoadData
            // then resets both bounds to the period around the new start, so the bill number and
            // load use the snapped dates.
            String taxLimit = TaxDeclareHelper.getDeadLine("nssb", orgObj.getString(ID), (Date) changeData[0].getNewValue(), getModel().getDataEntity().getDate("skssqz"));
            beforeLoadData((Date) changeData[0].getNewValue(), taxLimit);
            getDraftNumber(DateUtils.format((Date) getModel().getValue("skssqq")), DateUtils.format((Date) getModel().getValue("skssqz")));
            loadData(getModel().getDataEntity().getDate("skssqq"), getModel().getDataEntity().getDate("skssqz"),needMsg, isNeedRefresh());
        }
        // Mirrors the start-date branch. Here the tax limit is resolved from the current start and
        // the new end, and the period is snapped around the new end date.
        if (e.getProperty().getName().equals("skssqz")) {
            if (null == getModel().getValue("hyncpmcid")) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择耗用农产品", "NcpDraftEditMultiPlugin_0", "taxc-tcvat", new Object[0]));
                return;
            }
            if (getModel().getValue("skssqz") == null) {
                getModel().setValue("skssqz", changeData[0].getOldValue());
                return;
            }
            Boolean needMsg = StringUtil.isNotBlank(getPageCache().get("needMsg")) ? Boolean.valueOf(getPageCache().get("needMsg")) : Boolean.TRUE;
            String taxLimit = TaxDeclareHelper.getDeadLine("nssb", orgObj.getString(ID), getModel().getDataEntity().getDate("skssqq"), (Date) changeData[0].getNewValue());
            beforeLoadData((Date) changeData[0].getNewValue(), taxLimit);
            getDraftNumber(DateUtils.format((Date) getModel().getValue("skssqq")), DateUtils.format((Date) getModel().getValue("skssqz")));
            loadData(getModel().getDataEntity().getDate("skssqq"), getModel().getDataEntity().getDate("skssqz"), needMsg, isNeedRefresh());
        }
        // Clearing the product only shows an error and leaves the cached hyncpmcid as it was. A
        // new product is cached, and the data reloads without date messages.
        if (e.getProperty().getName().equals("hyncpmcid")) {
            if (null == changeData[0].getNewValue()) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择耗用农产品", "NcpDraftEditMultiPlugin_0", "taxc-tcvat", new Object[0]));
                return;
            }
            getPageCache().put("hyncpmcid", ((DynamicObject) changeData[0].getNewValue()).getString(ID));
            getDraftNumber(DateUtils.format(getModel().getDataEntity().getDate("skssqq")), DateUtils.format(getModel().getDataEntity().getDate("skssqz")));
            loadData(getModel().getDataEntity().getDate("skssqq"), getModel().getDataEntity().getDate("skssqz"), Boolean.FALSE, isNeedRefresh());
        }
        // Clears the one-shot message flag so the next change falls back to the default TRUE.
        getPageCache().remove("needMsg");
        init();
    }

    @Override
    protected void beforeLoadData(Date date, String taxlimit) {
        Map<String, Date> dateMap = PeriodService.provisionPeriod(date, TaxDeclareHelper.getPreTaxLimitType(taxlimit), DateUtils::getPeriodByTaxLimit);
        //初始化开始日期结束日期
        getModel().beginInit();
        getModel().setValue("skssqq", dateMap.get("startDate"));
        getModel().setValue("skssqz", dateMap.get("endDate"));
        getModel().endInit();
        getModel().updateCache();
        getView().updateView("skssqq");
        getView().updateView("skssqz");
        getPageCache().put("skssqq", DateUtils.format(dateMap.get("startDate")));
        getPageCache().put("skssqz", DateUtils.format(dateMap.get("endDate")));
    }

    @Override
    protected Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        if (Boolean.FALSE.equals(super.isValidDates(startDate, endDate, needMsg))) {
            return Boolean.FALSE;
        }
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        this.draftDto.setOrgId(org.getLong(ID));
        this.draftDto.setStartDate(startDate);
        this.draftDto.setEndDate(endDate);
        if (!TaxDeclareHelper.validByTaxLimit(this.draftDto)) {
            this.getView().showTipNotification(ResManager.loadKDString("所选择的期间与缴纳期限不符，请重新选择。", "NcpDraftEditMultiPlugin_7", "taxc-tcvat", new Object[0]));
            return Boolean.FALSE;
        }
        return true;
    }

    /**
     * Looks up or creates the bill number for the period. Clearing the data-changed flag keeps
     * this automatic write from marking the form as edited by the user.
     */
    private void getDraftNumber(String sksqq, String sksqz) {
        String billno = getBillNumber(sksqq, sksqz);
        getModel().setValue("billno", billno);
        getModel().setDataChanged(false);
        getPageCache().put("billno", billno);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if (null == getModel().getValue("hyncpmcid")) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择耗用农产品", "NcpDraftEditMultiPlugin_0", "taxc-tcvat", new Object[0]));
            return;
        }
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * True when no main-table record matches this org, exact period, template type, draft purpose
     * and product. It requires a product to be selected, since setDefaultQfilter reads its id
     * directly.
     */
    private boolean isNeedRefresh() {
        return !QueryServiceHelper.exists(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(), new QFilter[]{this.setDefaultQfilter()});
    }

    private QFilter setDefaultQfilter() {
        Long hyncpmcid = ((DynamicObject) getModel().getValue("hyncpmcid")).getLong(ID);
        String draftpurpose = ((String) getModel().getValue("draftpurpose"));
        // Each date is formatted and parsed back, so the equality test compares at the precision
        // of the DateUtils format rather than the raw model Date.
        QFilter qfilter = new QFilter(ORG, "=", Long.valueOf(this.getModel().getDataEntity().getString("org.id"))).and("skssqq", "=", DateUtils.stringToDate(DateUtils.format(this.getModel().getDataEntity().getDate("skssqq")))).and("skssqz", "=", DateUtils.stringToDate(DateUtils.format(this.getModel().getDataEntity().getDate("skssqz")))).and("templatetype", "=", this.getTemplateType()).and("draftpurpose", "=", draftpurpose).and("hyncpmcid", "=", hyncpmcid);

        return qfilter;
    }

    @Override
    public String getTaxType() {
        return null;
    }

    @Override
    public String getTemplateType() {
        // Template type that is matched in the refresh filter and the bill-number lookup and is
        // appended to the unique key.
        return "ncpdg";
    }

    @Override
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
    }

    @Override
    protected Map<String, String> getBizParams() {
        Map<String, String> bizParamsMap = new HashMap<>(1);
        bizParamsMap.put("billno", getModel().getDataEntity().getString("billno"));
        DynamicObject hyncp = (DynamicObject) this.getModel().getValue("hyncpmcid");
        bizParamsMap.put("hyncpmcid", null != hyncp ? hyncp.getString(ID) : null);
        bizParamsMap.put("draftpurpose", (String) this.getModel().getValue("draftpurpose"));
        return bizParamsMap;
    }

    @Override
    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        Map<String, Object> extendParams = requestModel.getExtendParams();
        if (extendParams == null) {
            extendParams = new HashMap<>(1);
        }
        extendParams.putAll(getBizParams());
        requestModel.setExtendParams(extendParams);
        return requestModel;
    }

    @Override
    protected Long getCustomOrg(Map<String, Object> customParams) {
        Long orgId = RequestContext.get().getOrgId();
        // 记录税务组织
        getPageCache().put("orgid", String.valueOf(orgId));
        return orgId;
    }

    @Override
    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        String billno = customParams.get("billno") == null ? null : customParams.get("billno").toString();
        this.getModel().setValue("billno", billno);
        getPageCache().put("billno", billno);
        return customParams;
    }

    @Override
    protected QFilter getDeclareMainQueryParams() {
        Long hyncpmcid = 0L;
        if (getModel().getValue("hyncpmcid") != null) {
            hyncpmcid = ((DynamicObject) getModel().getValue("hyncpmcid")).getLong(ID);
        }
        String draftpurpose = ((String) getModel().getValue("draftpurpose"));
        QFilter qFilter = new QFilter("hyncpmcid", "=", hyncpmcid).and("draftpurpose", "=", draftpurpose);
        return qFilter;
    }

    @Override
    protected String getUniKey() {
        logger.info("getUniKey");
        String orgId = getPageCache().get("orgid");
        String skssq = DateUtils.format((Date) getModel().getValue("skssqq"));
        String skssz = DateUtils.format((Date) getModel().getValue("skssqz"));
        String hyncpmcid = ((DynamicObject) getModel().getValue("hyncpmcid")).getString(ID);
        String draftpurpose = ((String) getModel().getValue("draftpurpose"));
        // 税表保存的key
        return String.format("%1s_%2s_%3s_%4s_%5s_%6s",
                orgId,
                skssq,
                skssz,
                hyncpmcid,
                draftpurpose,
                getTemplateType());
    }

    @Override
    protected boolean viewDialog() {
        return false;
    }

    private String getBillNumber(String skssqq, String skssqz) {
        // 校验申报期间是否已存在该纳税主体、申报类型、申报期间的申报记录
        DynamicObject dynamicObject = checkRecordIsexist(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(), getPageCache().get("orgid"), getTemplateType(), skssqq, skssqz);
        if (dynamicObject == null) {
            return createNumber();
        } else {
            return dynamicObject.getString("billno");
        }
    }

    private String createNumber() {
        // Generates a fresh declaration number under the tcvat_ncp_draft_main key.
        return DeclareServiceHelper.generateSBBNo("tcvat_ncp_draft_main");
    }


    // 查询该纳税主体、申报类型、申报期间已存在的申报记录
    private DynamicObject checkRecordIsexist(String maintable, String orgid, String type, String startDate, String endDate) {
        // The org id string is parsed here, so the orgid cache entry must already be set before a
        // bill number is requested.
        return YbnsrService.queryMultiDeclareMain(maintable, Long.parseLong(orgid), type, startDate, endDate, getDeclareMainQueryParams());
    }

    /**
     * 从超链接或控件跳转新增修改页面前,进行初始化判断或设置默认值等操作
     *
     * @param customParams 动态参数集合
     */
    @Override
    protected void beforeLoadFromHyperLinkClick(Map<String, Object> customParams) {
        // Takes the product id from the link parameters, caches it, and sets the model field by
        // that id before the page loads.
        getPageCache().put("hyncpmcid", (String) customParams.get("hyncpmcid"));
        getModel().setValue("hyncpmcid", Long.valueOf(getPageCache().get("hyncpmcid")));
    }
}
