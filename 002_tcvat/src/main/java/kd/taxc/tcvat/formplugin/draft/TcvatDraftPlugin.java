/*
 * Drives a multi-step value-added-tax draft form: it resolves a template type and taxpayer type
 * for the selected org and tax period, loads the matching step pages, and moves the user between
 * steps. Most state travels through the page cache as string keys such as "orgid", "skssqq",
 * "skssqz", "taxPayerType", "planid" and "deadLine". getTaxpayerType fills those keys and picks
 * the TcvatStrategy, so it must run before any code that uses strategy. Step changes go through
 * checkBeforeNextStep, beforeShowInnerTbPage and runEngineBeforeNextStep. The engine fetch runs as
 * a scheduled task keyed by the draft number, and taskEndCallBack reloads step 2 when it finishes.
 */
package kd.taxc.tcvat.formplugin.draft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.dto.DraftPluginDto;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.AbstractDraftPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.draft.DraftStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tcvat.business.dao.draft.DraftDao;
import kd.taxc.tcvat.business.dao.draft.DraftEditDao;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.TcvatDraftEngineCalcTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description 增值税草稿
 */
public class TcvatDraftPlugin extends AbstractDraftPlugin {

    /**
     * The constant logger.
     */
    private static final Log logger = LogFactory.getLog(TcvatDraftPlugin.class);
    /**
     * Holds the same string as YBQY_CHECK_PAGE; closedCallBack compares the returned action id
     * against this value to decide whether the draft view also closes.
     */
    private static final String check_page = "tcvat_check_rule";
    /**
     * Used both as the custom-param name carrying the initial template type and as the prefix of
     * the per-org, per-period template-type cache key.
     */
    private static final String TEMPLATE_TYPE = "templatetype";
    /**
     * 一般纳税人校验规则
     */
    private static final String YBNSR_CHECK_PAGE = "tcvat_ybnsr_check_rule";

    /**
     * 一般企业校验规则
     */
    private static final String YBQY_CHECK_PAGE = "tcvat_check_rule";
    /**
     * 纳税人类型缓存键
     */
    protected static final String TAXPAYER_TYPE_KEY = "taxPayerType";

    /**
     * 收入规则校验
     */
    private static final String INCOME_RULE_CHECK_PAGE = "tcvat_income_rule_check";

    /**
     * 缓存updateMap的cellid
     */
    private static final String CACHE_UPDATA_CELLID = "updata_cellid";

    /**
     * Action ids of the check dialogs whose close callback may open the rule-configuration list;
     * closedCallBack ignores any other callback id.
     */
    private Set<String> checkPageSet = new HashSet<String>(10) {{
        add(check_page);
        add(INCOME_RULE_CHECK_PAGE);
        add(YBNSR_CHECK_PAGE);
    }};
    /**
     * Assigned only inside getTaxpayerType, so it is null until that method has run for the
     * current org.
     */
    protected TcvatStrategy strategy;

    /**
     * Shared, mutable request object: each caller sets org id, dates, purpose or type just before
     * passing it on, so fields left over from an earlier call stay set.
     */
    protected DraftDto draftDto = new DraftDto();
    protected DraftDao draftDao = new DraftDao();
    protected DraftEditDao draftEditDao = new DraftEditDao();
    /**
     * Service used for declare-report updates, income-rule checks, job info and the lookup of
     * existing drafts.
     */
    protected TcvatDraftService tcvatDraftService = new TcvatDraftService();

    /**
     * Works out the taxpayer type from the page cache when present, otherwise from the
     * "templatetype" custom param, and installs the matching step-page map before the form loads.
     */
    @Override
    public void initialize() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A cached value wins, so a reload keeps the type that was resolved earlier instead of the
        // one passed in when the form opened.
        String taxPayType = null == this.getPageCache().get(TAXPAYER_TYPE_KEY) ? (String) customParams.get(TEMPLATE_TYPE) : this.getPageCache().get(TAXPAYER_TYPE_KEY);
		customParams.put("rulePurpose",customParams.get("draftpurpose"));
		draftDto.setDraftPurpose((String) customParams.get("draftpurpose"));
        if(taxPayType != null) {
            // Strips template decorations to get the taxpayer type, e.g. "draft_zzsybnsr_sjjt"
            // becomes "zzsybnsr".
            taxPayType = taxPayType.replace("draft_", "").replace("_sjjt","");
            this.getPageCache().put("taxpayertype", taxPayType);
        }
        // Called even when taxPayType is null, so the step-page map is always replaced here.
        super.setDeclarePageMap(TcvatDraftService.getDeclareMapAndStatusMap(taxPayType));
    }

    /**
     * When the form opens with org and both period bounds, a failed template lookup shows its
     * message and stops before the base class creates data.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.get("orgid") != null && customParams.get("skssqq") != null && customParams.get("skssqz") != null) {
            String templateType = getTemplateType();
            // getTemplateType prefixes lookup errors with "orgmsg"; substring(6) drops exactly
            // those six characters, so "orgmsgABC" shows "ABC".
            if (ObjectUtils.isNotEmpty(templateType) && templateType.startsWith("orgmsg")) {
                getView().showErrorNotification(templateType.substring(6));
                return;
            }
        }
        super.afterCreateNewData(e);
    }

    /**
     * Hook from the base class during new-data setup; returning false stops the base flow when the
     * template lookup reports an org message.
     */
    @Override
    protected boolean doCustomInAfterCreateNewData(String orgId, String skssqq, String skssqz) {
        String templateType = getTemplateType();
        if (ObjectUtils.isNotEmpty(templateType) && templateType.startsWith("orgmsg")) {
            getView().showErrorNotification(templateType.substring(6));
            // Pins the wizard to step 1 so the base class does not try to show a later step for an
            // org that has no template.
            getPageCache().put("focuspage", "1");
            return false;
        }
        return true;
    }

    /**
     * Each literal "X" in readNumber becomes the prefix (the pattern has no regex metacharacters),
     * e.g. "ZZS-X-01" with prefix "JT" gives "ZZS-JT-01"; draftpurpose is not used.
     */
    @Override
    protected String getDraftNumber(String draftpurpose, String readNumber, String draftNumberPrefix) {
        return readNumber.replaceAll("X", draftNumberPrefix);
    }

    /**
     * Adjusts the base visibility from cached bill and declare statuses; "B" and "C" are the
     * non-draft states checked throughout this class.
     */
    @Override
    protected void setButtonVisible(String focuspage){
        super.setButtonVisible(focuspage);
        // A submitted or audited draft ("B"/"C") shows the generate-declaration button.
        if("B".equals(getPageCache().get("cache_billstatus")) || "C".equals(getPageCache().get("cache_billstatus"))){
            this.getView().setVisible(Boolean.TRUE, new String[]{"createsbb"});
            // When the declaration itself is also "B"/"C", workflow buttons and generate are
            // hidden; only step 3 shows generate again.
            if("B".equals(getPageCache().get("cache_declarestatus")) || "C".equals(getPageCache().get("cache_declarestatus"))){
                this.getView().setVisible(Boolean.FALSE, new String[]{"submit", "unsubmit", "audit", "unaudit", "createsbb"});
                if("3".equals(focuspage)){
                    this.getView().setVisible(Boolean.TRUE, new String[]{"createsbb"});
                }
            }
        }
    }

    /**
     * Blocks edit, submit and recalc when no org is chosen or when the draft already stored for
     * this org, period, template and purpose is past status "A".
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Returning here shows the error but does not cancel the operation.
        if (this.getModel().getValue("org") == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "TcvatDraftPlugin_18", "taxc-tcvat", new Object[0]));
            return;
        }

        // 底稿已提交或已审核时，不允许编辑、提交、重新计算
        if ("edit".equals(operateKey) || "submit".equals(operateKey) || "recalc".equals(operateKey)) {
            // The org lookup is repeated inside this branch because the query below needs its id
            // and name.
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            String templateType = getTemplateType();
            if (ObjectUtils.isNotEmpty(templateType) && templateType.startsWith("orgmsg")) {
                this.getView().showErrorNotification(templateType.substring(6));
                // The cancel flag is set, but the status query below still runs and may add its
                // own tip.
                args.setCancel(true);
            }
            // Same five filters as the save check in itemClick; dates come from the page cache
            // strings, not from the model fields.
            List<QFilter> filterList = new ArrayList<>();
            filterList.add(new QFilter("org", "=", org.getLong("id")));
            Date startDate = DateUtils.stringToDate(this.getPageCache().get("skssqq"));
            Date endDate = DateUtils.stringToDate(this.getPageCache().get("skssqz"));
            filterList.add(new QFilter("startdate", "=", startDate));
            filterList.add(new QFilter("enddate", "=", endDate));
            filterList.add(new QFilter("templatetype", "=", templateType));
            filterList.add(new QFilter("draftpurpose", "=", this.getPageCache().get("draftpurpose")));
            // 查询当前属期的底稿，非暂存状态则不允许修改
            DynamicObject draft = draftDao.queryOneDraft(filterList);
            // No stored draft, or one still in status "A", lets the operation continue; any other
            // status cancels it with a tip.
            if (null != draft && !"A".equals(draft.getString("billstatus"))) {
                String orgName = org.getString("name");
                // "C" maps to the audited label, every other non-"A" status to the submitted
                // label.
                String statusName = "C".equals(draft.getString("billstatus")) ? ResManager.loadKDString("审核", "TcvatDraftPlugin_25", "taxc-tcvat", new Object[0]) : ResManager.loadKDString("提交", "TcvatDraftPlugin_26", "taxc-tcvat", new Object[0]);
                String taxlimitStr = DateUtils.getTaxLimitTips(startDate,endDate);
                String msg = String.format(ResManager.loadKDString("%1$s组织%2$s属期%3$s已%4$s，不支持修改。", "TcvatDraftPlugin_27", "taxc-tcvat", new Object[0]),orgName,taxlimitStr,ResManager.loadKDString("底稿","TcvatDraftPlugin_28","taxc-tcvat", new Object[0]),statusName);
                this.getView().showTipNotification(msg);
                args.setCancel(true);
            }
        }
    }

    /**
     * Fills the period fields through TaxDeclareHelper using the cached org id, then refreshes
     * both date controls so the user sees the new values.
     */
    protected void initStartAndEndDate(boolean orgChange) {
        TaxDeclareHelper.initPeriod(this.getModel(), this.getPageCache(), this.getPageCache().get("orgid"), this.getView().getFormShowParameter().getCustomParams(), orgChange);
        this.getView().updateView("skssqq");
        this.getView().updateView("skssqz");
    }

    /**
     * When any rule-check dialog closes with non-empty return data, opens the rule-configuration
     * tree list in a new tab for the cached org.
     */
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Map<String, String> map = (Map) event.getReturnData();
        if (checkPageSet.contains(event.getActionId())) {
            // Null or empty data means the user closed the dialog without asking to fix rules, so
            // nothing else happens.
            if (map == null || map.isEmpty()) {
                return;
            }
            String orgId = this.getPageCache().get("orgid");
            Map<String, Object> customParams = new HashMap();
            customParams.put("orgid", orgId);
            // 规则配置树的父节点
            customParams.put("parent", "1874049518841207808");
            // Shown as a bill list of "tcvat_sbx_rule_config" under the tree-list form, with the
            // org and parent node passed as custom params.
            PageShowCommon.showBillList("bos_templatetreelist", ShowType.MainNewTabPage, "tcvat_sbx_rule_config", this.getView(), customParams, null);
            // Only the general check page also closes this draft form; the income-rule and other
            // check pages leave it open.
            if(check_page.equals(event.getActionId())){
                this.getView().close();
            }
        }
    }

    /**
     * Resolves the template type for the current org and period; returns "" when any of the three
     * is blank, and "orgmsg" plus the service message when the lookup reports an org problem.
     */
    public String getTemplateType() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgId = this.getPageCache().get("orgid");
        // Page cache values take priority; the custom params passed at open time are the fallback
        // for each of org, start and end.
        if (StringUtils.isBlank(orgId)) {
            orgId = (String) customParams.get("orgid");
        }
        String startDate = this.getPageCache().get("skssqq");
        if (StringUtils.isBlank(startDate)) {
            startDate = (String) customParams.get("skssqq");
        }
        String endDate = this.getPageCache().get("skssqz");
        if (StringUtils.isBlank(endDate)) {
            endDate = (String) customParams.get("skssqz");
        }
        if (!StringUtils.isBlank(orgId) && !StringUtils.isBlank(startDate) && !StringUtils.isBlank(endDate)) {
            // First tries the cache chains in getCachedTemplateType; only a null result reaches
            // the service lookup.
            String templateType = getCachedTemplateType(orgId, startDate, endDate);
            if (templateType != null) {
                return templateType;
            }
            // Key is "templatetype" + org id + cached taxpayer type + start + end, the same shape
            // written a few lines below.
            templateType = this.getPageCache().get(TEMPLATE_TYPE + orgId + this.getPageCache().get(TAXPAYER_TYPE_KEY) + startDate + endDate);
            if (StringUtils.isEmpty(templateType)) {
                // Service lookup returns a map with "orgmsg" on failure, otherwise "templatetype",
                // "taxpayertype" and "deadLine".
                Map<String, Object> cache = TaxDeclareHelper.getTemplateType("draft", orgId, startDate, endDate, (String) customParams.get("draftpurpose"));
                // Error results are not cached, so the next call asks the service again.
                if (null != cache.get("orgmsg")) {
                    return "orgmsg" + cache.get("orgmsg");
                }
                String taxPayerType = (String) cache.get("taxpayertype");
                templateType = (String) cache.get(TEMPLATE_TYPE);
                // The taxpayer type is cached first so that the key written next matches what the
                // lookup above builds on later calls.
                this.getPageCache().put(TAXPAYER_TYPE_KEY, (String) cache.get("taxpayertype"));
                // Example: org 100, type "zzsybnsr", period strings S and E give the key
                // "templatetype100zzsybnsrSE".
                this.getPageCache().put(TEMPLATE_TYPE + orgId + taxPayerType + startDate + endDate, templateType);
                this.getPageCache().put("deadLine", (String) cache.get("deadLine"));
            }
            return templateType;
        } else {
            // An empty string, not null, so callers using isNotEmpty or startsWith treat it as no
            // template.
            return "";
        }
    }

    /**
     * 获取纳税人类型，并缓存期限、方案、预征率等信息
     * @return 纳税人类型
     */
    protected String getTaxpayerType(String orgId, Date skssqq, Date skssqz) {
        // Fetches the current type, deadline, plan id and pre-levy rate for the org and period
        // from TaxDeclareHelper.
        Map<String, Object> taxPayerTypeMap = TaxDeclareHelper.getTaxPayerType(orgId, skssqq, skssqz);
        String taxPayerType = (String)taxPayerTypeMap.get("taxpayertype");
        // Stored separately as the live value so checkBeforeNextStep can compare it with the
        // cached, template-derived type and detect a changed plan.
        this.getPageCache().put("nowTaxPayerType", taxPayerType);
        // A type derived from an already cached template type overrides the live one, keeping the
        // type stable for the open draft.
        String cachedTaxPayerType = getCachedTaxPayerType(orgId, DateUtils.format(skssqq), DateUtils.format(skssqz));
        if(cachedTaxPayerType != null) {
            taxPayerType = cachedTaxPayerType;
        }
        this.getPageCache().put("taxpayertype", taxPayerType);
        this.getPageCache().put("deadLine", (String)taxPayerTypeMap.get("deadLine"));
        this.getPageCache().put("planid", (String)taxPayerTypeMap.get("planid"));
        String prelevyrate = (String)taxPayerTypeMap.get("prelevyrate");
        this.getPageCache().put("prelevyrate", prelevyrate);
        // Strategy choice depends on both the final type and the pre-levy rate; later calls to
        // calculate, validDeductionDraft and propertyChangedCheck use it.
        this.strategy = TcvatDraftService.getStrategy(taxPayerType, prelevyrate);

        // Written only when absent, so the message shown once by loadData or beforeShowInnerTbPage
        // is not refilled until it is removed there.
        if (null == this.getPageCache().get("zzsybnsr_ybfz" + orgId)) {
            this.getPageCache().put("zzsybnsr_ybfz" + orgId, (String) taxPayerTypeMap.get("taxpayertypemsg"));
        }

        return taxPayerType;
    }

    /**
     * Reads the full template-type key first; on a miss falls back to a per-period entry
     * "templateType_<org>_<start>_<end>" seeded from the plain "templatetype" entry.
     */
    private String getCachedTemplateType(String orgId, String startDate, String endDate) {
        String templateType = this.getPageCache().get(TEMPLATE_TYPE + orgId + this.getPageCache().get(TAXPAYER_TYPE_KEY) + startDate + endDate);
        // The full key needs the cached taxpayer type, so it misses until getTemplateType or
        // getCachedTaxPayerType has stored one.
        if (templateType == null) {
            templateType = this.getPageCache().get(TEMPLATE_TYPE);
            String templateTypeCachedKey = this.getPageCache().get("templateTypeCachedKey");
            // First miss in this page: the plain entry is copied under the per-period key, and the
            // key name is remembered.
            if (templateTypeCachedKey == null) {
                templateTypeCachedKey = "templateType_" + orgId + "_" + startDate + "_" + endDate;
                this.getPageCache().put("templateTypeCachedKey", templateTypeCachedKey);
                this.getPageCache().put(templateTypeCachedKey, templateType);
            } else {
                // Later misses read the per-period key for the current org and dates, which is
                // null for a period never seeded.
                templateType = this.getPageCache().get("templateType_" + orgId + "_" + startDate + "_" + endDate);
            }
        }

        return templateType;
    }

    /**
     * Derives a taxpayer type from whatever template type the cache chain yields and caches it
     * under the same "taxPayerType" key the template lookups use.
     */
    private String getCachedTaxPayerType(String orgId, String startDate, String endDate) {
        String templateType = getCachedTemplateType(orgId, startDate, endDate);
        if(templateType != null) {
            // Same stripping as in initialize: "draft_zzsybnsr_ybhz" gives "zzsybnsr_ybhz".
            templateType = templateType.replace("draft_", "").replace("_sjjt", "");
            this.getPageCache().put("taxPayerType", templateType);
        }

        return templateType;
    }

    /**
     * Handles org and period edits: validates the org, reloads its period and data, or reverts the
     * change; period edits are snapped to a full period before loading.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        if (changeData == null || changeData.length == 0) {
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // With no org, only an org change does anything, and setOrgid decides whether to restore
        // the previous org or leave it empty.
        if (null == org) {
            if(e.getProperty().getName().equals("org")) {
                this.setOrgid(changeData[0]);
            }
            return;
        }
        String orgname = org.getString("name");
        // Zero-declare orgs hide recalc, next and forward on every change, not only when the org
        // changes.
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", org.getLong("id"));
        this.getView().setVisible(!zerodeclare, new String[]{"recalc","next","forward"});
        if (e.getProperty().getName().equals("org")) {
            // Zero-declare orgs cannot build a draft: steps are reset and the old org is written
            // back.
            if (zerodeclare) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("【%s】为核定零申报组织，不支持编制计税底稿。", "TcvatDraftPlugin_29", "taxc-tcvat", new Object[0]), orgname));
                DraftStepsUtils.resetSteps(super.getDeclarePageMap().size(), "0", "0", this.getView());
                // Writing the old value fires this handler again for "org", which repeats the
                // checks for the restored org.
                this.getModel().setValue("org", changeData[0].getOldValue());
                return;
            }else {
                Object object = changeData[0].getNewValue();
                // Runs when the new value is blank but an old org exists; if neither license check
                // flags a problem the handler stops here.
                if (StringUtils.isBlank(object) && null != changeData[0].getOldValue()) {
                    Boolean checkResult = OrgCheckUtil.withoutLicenseCheck(this.getView(), ((DynamicObject) changeData[0].getOldValue()).get("id").toString(), "tcvat", TaxAppEnum.getEnumInstanceByAppid("tcvat").getCategoryCode());
                    boolean hasLicense = OrgCheckUtil.draftLicenseCheck(this.getView(), "", "tcdrs", "");
                    if (checkResult || hasLicense) {
                        return;
                    }
                    this.getModel().setValue("org", changeData[0].getOldValue());
                }

                String orgid = org.getString("id");
                Boolean checkResult = OrgCheckUtil.withoutLicenseCheck(this.getView(), orgid, "tcvat", TaxAppEnum.getEnumInstanceByAppid("tcvat").getCategoryCode());
                boolean hasLicense = OrgCheckUtil.draftLicenseCheck(this.getView(), "", "tcdrs", "");
                // Must run before strategy is used below, because setOrgType calls
                // getTaxpayerType, which assigns strategy.
                this.setOrgType(orgid);
                // Proceeds only when both license checks come back false and the strategy raises
                // no objection to the new org; otherwise setOrgid restores or clears the org.
                if (!checkResult && !hasLicense && !strategy.propertyChangedCheck(changeData[0].getNewValue(),this.getPageCache(), this.getView())) {
                    this.getPageCache().put("orgid", orgid);
                    this.initStartAndEndDate(false);
                    this.loadData((Date)this.getModel().getValue("skssqq"), (Date)this.getModel().getValue("skssqz"));
                } else {
                      // Any failed check routes here so the previous org, or none, is put back.
                      this.setOrgid(changeData[0]);
                }
            }
        }
        // Period-start edit: a "dateChanged" flag means beforeLoadData made this change itself, so
        // the flag is consumed and nothing is reloaded.
        if (e.getProperty().getName().equals("skssqq")) {
            // Without this guard, each field beforeLoadData sets would trigger a second
            // beforeLoadData and loadData.
            if(StringUtils.isNotBlank(this.getPageCache().get("dateChanged"))){
                this.getPageCache().remove("dateChanged");
                return;
            }
            if (zerodeclare) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("【%s】为核定零申报组织，不支持编制计税底稿。", "TcvatDraftPlugin_29", "taxc-tcvat", new Object[0]), orgname));
                DraftStepsUtils.resetSteps(super.getDeclarePageMap().size(), "0", "0", this.getView());
                return;
            }else {
                // Clearing the date loads nothing.
                if (Objects.isNull(changeData[0].getNewValue())) {
                    return;
                }
                // beforeLoadData returns true when the date cannot be used; it has already shown
                // the reason.
                boolean noValid = this.beforeLoadData((Date) changeData[0].getNewValue());
                if(noValid){
                    return;
                }
                // Reads both fields back from the model because beforeLoadData has just rewritten
                // them to the full period.
                this.loadData((Date) this.getModel().getValue("skssqq"), (Date) this.getModel().getValue("skssqz"));
            }
        }
        // Same handling as the start field, applied to the period-end field.
        if (e.getProperty().getName().equals("skssqz")) {
            if(StringUtils.isNotBlank(this.getPageCache().get("dateChanged"))){
                this.getPageCache().remove("dateChanged");
                return;
            }
            if (zerodeclare) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("【%s】为核定零申报组织，不支持编制计税底稿。", "TcvatDraftPlugin_29", "taxc-tcvat", new Object[0]), orgname));
                DraftStepsUtils.resetSteps(super.getDeclarePageMap().size(), "0", "0", this.getView());
                return;
            }else {
                if (Objects.isNull(changeData[0].getNewValue())) {
                    return;
                }
                boolean noValid = this.beforeLoadData((Date) changeData[0].getNewValue());
                if(noValid){
                    return;
                }
                this.loadData((Date) this.getModel().getValue("skssqq"), (Date) this.getModel().getValue("skssqz"));
             }
        }
    }

    /**
     * Restores the previous org after a rejected change; leaves org empty when there was none
     * before or when the old org's type is "zzsybnsr_hz_fzjg".
     */
    private void setOrgid(ChangeData changeData) {
        DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
        // Setting org to null here fires propertyChanged again, where the null-org branch stops
        // it.
        if (oldValue == null) {
            this.getModel().setValue("org", (Object)null);
            return;
        }
        Date startDate = (Date) this.getModel().getValue("skssqq");
        Date endDate = (Date) this.getModel().getValue("skssqz");
        // Missing period fields are filled from the org's period first, so the taxpayer type below
        // can be resolved.
        if (null == startDate || null == endDate) {
            this.initStartAndEndDate(false);
            startDate = (Date) this.getModel().getValue("skssqq");
            endDate = (Date) this.getModel().getValue("skssqz");
        }

        if (null != startDate && null != endDate) {
            String oldOrgId = oldValue.getString("id");
            // End date is truncated before the lookup, the same way setOrgType does.
            String taxPayerType = this.getTaxpayerType(oldOrgId, startDate, DateUtils.trunc(endDate));
            // Any type except "zzsybnsr_hz_fzjg" gets its old org back; that one type leaves the
            // field empty.
            if (!"zzsybnsr_hz_fzjg".equals(taxPayerType)) {
                this.getModel().setValue("org", oldValue);
            } else {
                this.getModel().setValue("org", (Object)null);
            }
        } else {
            this.getModel().setValue("org", (Object)null);
        }
    }

    /**
     * Validates the period through checkDatas and either opens step 1 or greys out the steps and
     * shows any pending one-time message.
     */
    protected void loadData(Date startDate, Date endDate) {
        if (null == this.getModel().getValue("org")) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "TcvatDraftPlugin_18", "taxc-tcvat", new Object[0]));
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        this.getPageCache().put("accountorg", org.getString("id"));
        // checkDatas also recomputes the taxpayer type and template and may show its own tip, so
        // its side effects happen even when this branch is skipped.
        if (this.checkDatas(startDate, endDate)) {
            this.getPageCache().put("skssqq", DateUtils.format(startDate));
            this.getPageCache().put("skssqz", DateUtils.format(endDate));
            this.showInnerTbPage("1", this.getPageCache().get("orgid"));
            this.getPageCache().put("registerType", TaxDeclareHelper.getTaxRegisterType(this.getPageCache().get("orgid")));
        } else {
            // Marks step 1 as not usable so the wizard does not advance on a rejected period.
            this.lightenForStatus("1", "0");
            // Shows the one-time message cached by getTaxpayerType, then removes it so it is not
            // shown again.
            if (this.getPageCache().get("zzsybnsr_ybfz" + org.getString("id")) != null) {
                this.getView().showConfirm(this.getPageCache().get("zzsybnsr_ybfz" + org.getString("id")), MessageBoxOptions.OK, ConfirmTypes.Save, null);
                this.getPageCache().remove("zzsybnsr_ybfz" + org.getString("id"));
                // Hides recalc and next for "zzsybnsr_yz_fzjg" and "zzsybnsr_hz_fzjg" types; note
                // the second comparison ignores case.
                this.getView().setVisible(!"zzsybnsr_yz_fzjg".equals(this.getPageCache().get("taxPayerType")) && !"zzsybnsr_hz_fzjg".equalsIgnoreCase(this.getPageCache().get("taxPayerType")), new String[]{"recalc", "next"});
            }
            this.getView().setVisible(Boolean.FALSE, new String[]{"fastsetting"});
        }

    }

    /**
     * Recomputes and caches the taxpayer type and step map for an org; returns true for
     * "othertype", "zzsybnsr_ybfz", "zzsybnsr_yz_fzjg" and "zzsybnsr_hz_fzjg", which checkDatas
     * treats as a failure.
     */
    public boolean setOrgType(String orgId) {
        Date startDate = (Date)this.getModel().getValue("skssqq");
        Date endDate = (Date)this.getModel().getValue("skssqz");
        // If either model date is empty, both dates come from the page cache strings instead.
        if (null == startDate || null == endDate) {
            startDate = DateUtils.stringToDate(this.getPageCache().get("skssqq"));
            endDate = DateUtils.stringToDate(this.getPageCache().get("skssqz"));
        }
        Date trunc = null;
        // Truncation is applied only when there is an end date, so a null end date is passed on as
        // null.
        if(endDate != null){
            trunc = DateUtils.trunc(endDate);
        }
        String taxPayerType = this.getTaxpayerType(orgId, startDate, trunc);
        // Recalc stays visible for all types except the two fzjg ones, compared without case.
        this.getView().setVisible(!"zzsybnsr_hz_fzjg".equalsIgnoreCase(taxPayerType) && !"zzsybnsr_yz_fzjg".equalsIgnoreCase(taxPayerType), new String[]{"recalc"});
        this.getPageCache().put("taxpayertype" + orgId, taxPayerType);
        this.getPageCache().put(TAXPAYER_TYPE_KEY, taxPayerType);
        super.setDeclarePageMap(TcvatDraftService.getDeclareMapAndStatusMap(taxPayerType));
        this.getPageCache().put("skssqq", DateUtils.format(startDate));
        this.getPageCache().put("skssqz", DateUtils.format(endDate));
        this.getPageCache().put("registerType", TaxDeclareHelper.getTaxRegisterType(null == this.getPageCache().get("orgid") ? orgId : this.getPageCache().get("orgid")));
        // Computed after all caching, so the cache reflects this org even when the caller rejects
        // it.
        return "othertype".equals(taxPayerType) || "zzsybnsr_ybfz".equals(taxPayerType)
                || "zzsybnsr_yz_fzjg".equals(taxPayerType) || "zzsybnsr_hz_fzjg".equals(taxPayerType);
    }

    /**
     * Guards every toolbar click on an org being set, blocks save on a draft past status "A", and
     * sends edit, save and cancel to ybhzItemClick for the three summary types.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (this.getModel().getValue("org") == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "TcvatDraftPlugin_18", "taxc-tcvat", new Object[0]));
            return;
        } else {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            String startDate = this.getPageCache().get("skssqq");
            String endDate = this.getPageCache().get("skssqz");
            // Read straight from the cache with the "taxPayerType" key; when that entry is
            // missing, the draft_zzsybnsr save path below is not taken.
            String templateType = this.getPageCache().get("templatetype" + org.getString("id") + this.getPageCache().get("taxPayerType") + startDate + endDate);
            if ("save".equals(itemKey)) { // 暂存时进行校验并提示
                // 查询当前属期的底稿，非暂存状态则不允许修改
                List<QFilter> filterList = new ArrayList<>();
                // Same draft-status query as beforeDoOperation, but the template type comes from
                // getTemplateType rather than the cached value.
                filterList.add(new QFilter("org", "=", org.getLong("id")));
                Date startdate = DateUtils.stringToDate(this.getPageCache().get("skssqq"));
                Date enddate = DateUtils.stringToDate(this.getPageCache().get("skssqz"));
                filterList.add(new QFilter("startdate", "=", startdate));
                filterList.add(new QFilter("enddate", "=", enddate));
                filterList.add(new QFilter("templatetype", "=", getTemplateType()));
                filterList.add(new QFilter("draftpurpose", "=", this.getPageCache().get("draftpurpose")));
                DynamicObject draft = draftDao.queryOneDraft(filterList);
                // A stored draft past status "A" stops the save here, before the base click
                // handler runs.
                if (null != draft && !"A".equals(draft.getString("billstatus"))) {
                    String orgName = org.getString("name");
                    String statusName = "C".equals(draft.getString("billstatus")) ? ResManager.loadKDString("审核", "TcvatDraftPlugin_25", "taxc-tcvat", new Object[0]) : ResManager.loadKDString("提交", "TcvatDraftPlugin_26", "taxc-tcvat", new Object[0]);
                    String taxlimitStr = DateUtils.getTaxLimitTips(startdate,enddate);
                    String msg = String.format(ResManager.loadKDString("%1$s组织%2$s属期%3$s已%4$s，不支持修改。", "TcvatDraftPlugin_27", "taxc-tcvat", new Object[0]),orgName,taxlimitStr,ResManager.loadKDString("底稿","TcvatDraftPlugin_28","taxc-tcvat", new Object[0]),statusName);
                    this.getView().showTipNotification(msg);
                    return;
                }
            }
            // Only "zzsybnsr_ybhz", "zzsybnsr_hz_zjg" and "zzsybnsr_yz_zjg" use the in-place grid
            // edit mode.
            boolean edit = "zzsybnsr_ybhz".equals(this.getPageCache().get("taxPayerType")) || "zzsybnsr_hz_zjg".equals(this.getPageCache().get("taxPayerType")) || "zzsybnsr_yz_zjg".equals(this.getPageCache().get("taxPayerType"));
            // Edit-mode clicks skip the base handler entirely; an invalid period stops them with
            // no further action.
            if (edit && (itemKey.equals("edit") || itemKey.equals("save") || itemKey.equals("cancel"))) {
                if (!this.isValidDates((Date)this.getModel().getValue("skssqq"), (Date)this.getModel().getValue("skssqz"))) {
                    return;
                }
                this.ybhzItemClick(itemKey);
            } else {
                // Any other click leaves edit mode, so a later save is not treated as an in-place
                // edit.
                this.getView().getPageCache().put("edit", "false");
                if ("save".equals(itemKey) && "draft_zzsybnsr".equals(templateType)) {
                    String pageid = this.getPageCache().get("declarepageid");
                    IFormView childView = this.getView().getView(pageid);
                    IPageCache childPageCache = childView.getService(IPageCache.class);
                    // Cell ids changed on the child declare page, read from that page's cache
                    // under "updata_cellid".
                    Map<String, String> updateMap = (Map) TreeUtils.getCache(childPageCache, CACHE_UPDATA_CELLID, Map.class);
                    // The base save runs first; the declare report is updated afterwards with the
                    // cell ids collected above.
                    super.itemClick(evt);
                    draftDto.setOrgId(org.getLong("id"));
                    draftDto.setStartDate(((Date) getModel().getValue("skssqq")));
                    draftDto.setEndDate(((Date) getModel().getValue("skssqz")));
                    draftDto.setTemplateType(templateType);
                    // draftDto carries the org, period and template so the service updates the
                    // matching declare report.
                    tcvatDraftService.updateDeclareReport(draftDto, updateMap);
                }else {
                    super.itemClick(evt);
                }
            }

        }
    }

    /**
     * Switches the summary step grids between editable and locked: edit unlocks chosen cells, save
     * locks them and saves, cancel locks them and refreshes from storage.
     */
    private void ybhzItemClick(String itemKey) {
        IFormView apportionSaveView;
        IFormView apportionSaveView3;
        IFormView calculateSaveView;
        switch (itemKey) {
            // Each child grid is found in two hops: declarepageid gives the declare view, whose
            // cache maps "loadtb-<table>" to the grid's page id.
            case "edit":
                this.getView().getPageCache().put("edit", "true");
                this.getView().setVisible(Boolean.FALSE, new String[]{"edit"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"save", "cancel"});
                // Missing child views are skipped, so a table not yet loaded is left as it is.
                IFormView calculateView = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-taxcalculatetable"));
                if (null != calculateView) {
                    // Only these fixed row indexes and columns open for editing in the calculate
                    // table; the rest stay locked.
                    calculateView.setEnable(Boolean.TRUE, 2, new String[]{"ybxm"});
                    calculateView.setEnable(Boolean.TRUE, 6, new String[]{"ybxm", "jzjtxm"});
                    calculateView.setEnable(Boolean.TRUE, 10, new String[]{"ybxm", "jzjtxm"});
                    calculateView.setEnable(Boolean.TRUE, 11, new String[]{"ybxm", "jzjtxm"});
                    calculateView.setEnable(Boolean.TRUE, 15, new String[]{"ybxm", "jzjtxm"});
                    calculateView.setEnable(Boolean.TRUE, 20, new String[]{"ybxm"});
                    calculateView.setEnable(Boolean.TRUE, 23, new String[]{"ybxm", "jzjtxm"});
                    calculateView.setEnable(Boolean.TRUE, 26, new String[]{"jzjtxm"});
                    calculateView.setEnable(Boolean.TRUE, 29, new String[]{"ybxm", "jzjtxm"});
                    this.getView().sendFormAction(calculateView);
                }

                // Every row of the assign and apportion grids opens the listed amount columns.
                IFormView assignView = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-taxassigntable"));
                if (null != assignView) {
                    int assignIndex = assignView.getModel().getEntryRowCount("entryentity");

                    for(int i = 0; i < assignIndex; ++i) {
                        assignView.setEnable(Boolean.TRUE, i, new String[]{"dktaxamount", "jzse"});
                    }
                    this.getView().sendFormAction(assignView);
                }

                // sendFormAction pushes each child view's enable changes to the client, since
                // these views are not the one handling the click.
                IFormView apportionView = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-taxapportiontable"));
                if (null != apportionView) {
                    int index2 = apportionView.getModel().getEntryRowCount("entryentity");

                    for(int i = 0; i < index2; ++i) {
                        apportionView.setEnable(Boolean.TRUE, i, new String[]{"ynse"});
                    }
                    this.getView().sendFormAction(apportionView);
                }
                break;
            // Locks all editable cells again, then saves the apportion grids; the assign and
            // calculate grids are only locked here.
            case "save":
                // The assign view locks both its main entry and its allocation entry rows, one
                // push after each.
                IFormView assignSaveView = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-taxassigntable"));
                if (null != assignSaveView) {
                    int index1 = assignSaveView.getModel().getEntryRowCount("entryentity");

                    for(int i = 0; i < index1; ++i) {
                        assignSaveView.setEnable(Boolean.FALSE, i, new String[]{"dktaxamount", "jzse"});
                    }
                    this.getView().sendFormAction(assignSaveView);

                    // "assentryentity" holds the ratio and allocated-tax columns, all of which are
                    // locked here.
                    int assIndex = assignSaveView.getModel().getEntryRowCount("assentryentity");

                    for(int i = 0; i < assIndex; ++i) {
                        assignSaveView.setEnable(Boolean.FALSE, i, new String[]{"fpbl", "jzjtfpbl", "ysfwfpbl", "ysfwjzjtfpbl", "fpse", "jzjtfpse", "ysfwfpse", "ysfwjzjtfpse"});
                    }
                    this.getView().sendFormAction(assignSaveView);
                }

                // Locks all rows of the calculate grid, not just the indexes opened in edit.
                calculateSaveView = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-taxcalculatetable"));
                if (null != calculateSaveView) {
                    int index2 = calculateSaveView.getModel().getEntryRowCount("entryentity");

                    for(int i = 0; i < index2; ++i) {
                        calculateSaveView.setEnable(Boolean.FALSE, i, new String[]{"ybxm", "jzjtxm"});
                    }
                    this.getView().sendFormAction(calculateSaveView);
                }

                apportionSaveView = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-taxapportiontable"));
                if (null != apportionSaveView) {
                    int index2 = apportionSaveView.getModel().getEntryRowCount("entryentity");

                    for(int i = 0; i < index2; ++i) {
                        apportionSaveView.setEnable(Boolean.FALSE, i, new String[]{"ynse"});
                    }
                    apportionSaveView.setEnable(Boolean.FALSE, new String[]{"zjgsqqbljxse"});
                    // invokeOperation runs the child form's own save operation.
                    apportionSaveView.invokeOperation("save");
                    this.getView().sendFormAction(apportionSaveView);
                }

                // The third apportion grid uses "treeentryentity" and "fpbl1" rather than the
                // names used by the other views.
                apportionSaveView3 = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-taxapportiontable3"));
                if (null != apportionSaveView3) {
                    int index2 = apportionSaveView3.getModel().getEntryRowCount("treeentryentity");

                    for(int i = 0; i < index2; ++i) {
                        apportionSaveView3.setEnable(Boolean.FALSE, i, new String[]{"fpbl1", "jzjtfpbl", "ysfwfpbl", "ysfwjzjtfpbl", "fpse", "jzjtfpse", "ysfwfpse", "ysfwjzjtfpse"});
                    }
                    // A business exception from this save is shown as a message and returns early,
                    // so edit mode, save and cancel stay as they are for the user to retry.
                    try {
                        apportionSaveView3.invokeOperation("save");
                        this.getView().sendFormAction(apportionSaveView3);
                    } catch (KDBizException e) {
                        this.getView().showConfirm(e.getMessage(), MessageBoxOptions.OK);
                        return;
                    }
                }

                // Reached only after every present view has saved, then the toolbar returns to
                // view mode.
                this.getView().getPageCache().put("edit", "false");
                this.getView().setVisible(Boolean.TRUE, new String[]{"edit"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"save", "cancel"});
                break;
            // Leaves edit mode, locks the cells and reloads each grid through its "refresh"
            // operation, dropping unsaved edits.
            case "cancel":
                this.getView().getPageCache().put("edit", "false");
                LocaleString cancelMsg = new LocaleString(ResManager.loadKDString("取消编辑中，请稍等（3S）", "TcvatDraftPlugin_30", "taxc-tcvat", new Object[0]));
                calculateSaveView = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-taxcalculatetable"));
                if (null != calculateSaveView) {
                    int index2 = calculateSaveView.getModel().getEntryRowCount("entryentity");

                    for(int i = 0; i < index2; ++i) {
                        calculateSaveView.setEnable(Boolean.FALSE, i, new String[]{"ybxm", "jzjtxm"});
                    }
                    // Refresh reloads stored values, so edits made since the last save are
                    // discarded.
                    calculateSaveView.invokeOperation("refresh");
                    this.getView().sendFormAction(calculateSaveView);
                }

                IFormView assignCancelView = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-taxassigntable"));
                if (null != assignCancelView) {
                    int index2 = assignCancelView.getModel().getEntryRowCount("entryentity");

                    for(int i = 0; i < index2; ++i) {
                        assignCancelView.setEnable(Boolean.FALSE, i, new String[]{"dktaxamount", "jzse"});
                    }
                    assignCancelView.invokeOperation("refresh");
                    this.getView().sendFormAction(assignCancelView);
                }

                apportionSaveView = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-taxapportiontable"));
                if (null != apportionSaveView) {
                    int index2 = apportionSaveView.getModel().getEntryRowCount("entryentity");

                    for(int i = 0; i < index2; ++i) {
                        apportionSaveView.setEnable(Boolean.FALSE, i, new String[]{"ynse"});
                    }
                    apportionSaveView.invokeOperation("refresh");
                    this.getView().sendFormAction(apportionSaveView);
                }

                apportionSaveView3 = this.getView().getView(this.getView().getView(this.getPageCache().get("declarepageid")).getPageCache().get("loadtb-taxapportiontable3"));
                if (null != apportionSaveView3) {
                    apportionSaveView3.invokeOperation("refresh");
                    this.getView().sendFormAction(apportionSaveView3);
                }

                // Shows a loading mask for 3000 ms while the child refreshes finish on the client.
                this.getView().showLoading(cancelMsg, 3000);
                this.getView().setVisible(Boolean.TRUE, new String[]{"edit"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"save", "cancel"});
        }

    }

    /**
     * Fills the shared draftDto from the string arguments and builds the step-page params; status
     * and focuspage are not used.
     */
    public Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status, String focuspage) {
        Map<String, Object> customParams1 = this.getView().getFormShowParameter().getCustomParams();
        draftDto.setOrgId(Long.parseLong(orgId));
        draftDto.setStartDate(DateUtils.stringToDate(startdate));
        draftDto.setEndDate(DateUtils.stringToDate(enddate));
        return this.createCustomParams(draftDto, customParams1);
    }

    /**
     * Builds the params handed to step pages: purpose, deadline, types, plan and rates from the
     * page cache, and refresh state for the draft number.
     */
    private Map<String, Object> createCustomParams(DraftDto draftDto, Map<String, Object> customParams1) {
        Map<String, Object> customParams = new HashMap();
        // The org change record is used only as a fallback source of the taxpayer type.
        DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord((draftDto.getOrgId()).toString(), draftDto.getStartDate(), draftDto.getEndDate());
        customParams.put("rulePurpose",customParams1.get("draftpurpose"));
        customParams.put("draftpurpose",customParams1.get("draftpurpose"));
        customParams.put("deadLine", TaxDeclareHelper.getDeadLine((String)customParams.get("draftpurpose"), (draftDto.getOrgId()).toString(), draftDto.getStartDate(), draftDto.getEndDate()));
        // Taxpayer type order: page cache first, then the change record's "taxPayerType" field,
        // else null.
        customParams.put(TAXPAYER_TYPE_KEY, this.getPageCache().get(TAXPAYER_TYPE_KEY) == null ? dynamicObject != null ? dynamicObject.getString(TAXPAYER_TYPE_KEY) : null : this.getPageCache().get(TAXPAYER_TYPE_KEY));
        customParams.put(TEMPLATE_TYPE, this.getTemplateType());
        customParams.put("planid", this.getPageCache().get("planid"));
        customParams.put("deductionrate", this.getPageCache().get("deductionrate"));
        customParams.put("declaremap", this.getPageCache().get("declaremap"));
        customParams.put("prelevyrate", this.getPageCache().get("prelevyrate"));
        customParams.put("needwarn", "false");
        // A draft number exists only after the draft is stored; a new draft gets no number and no
        // refresh flag.
        String draftnumber = (String) this.getModel().getValue("draftnumber");
        if (draftnumber != null) {
            customParams.put("draftnumber", draftnumber);
            QFilter qFilter = new QFilter("draftnumber", "=", draftnumber);
            QFilter isRushModifyFilter = new QFilter("isrefreshmodify", "=", Boolean.FALSE);
            // Unrefreshed edit records for this draft set "refresh"; markEditStatus later flips
            // those records so the flag clears.
            if (QueryServiceHelper.exists(DraftConstant.TCVAT_DRAFT_EDIT, new QFilter[]{qFilter, isRushModifyFilter})) {
                customParams.put("refresh", "true");
            }
        }

        return customParams;
    }


    /**
     * Starts the engine fetch on entering step 2 from status 1, and runs the strategy calculation
     * on entering step 3.
     */
    protected void runEngineBeforeNextStep(DraftPluginDto draftPluginDto) {
        String focusPage = draftPluginDto.getFocusPage();
        String status = draftPluginDto.getStatus();
        String startdate = draftPluginDto.getStartDate();
        String enddate = draftPluginDto.getEndDate();
        String orgId = draftPluginDto.getOrgId();
        // Tasks are looked up by the draft number used as job id, so a fetch already running for
        // this draft is not started twice.
        DynamicObjectCollection draftTaskInfo = draftDao.queryRunninSchTaskByJobId(this.getJobId());
        // Example: status "1", focus "2" and no running task dispatches a fetch; status "1", focus
        // "2" with a running task does nothing.
        if (Integer.parseInt(status) == 1 && "2".equals(focusPage) && draftTaskInfo.size() == 0) {
            Map<String, Object> params = new HashMap(16);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            params.put("orgid", org.getString("id"));
            params.put("orgname", org.getString("name"));
            params.put("startdate", startdate);
            params.put("enddate", enddate);
            params.put("taxpayertype", this.getPageCache().get(TAXPAYER_TYPE_KEY));
            params.put("deadline",this.getPageCache().get("deadLine"));
            params.put("planid", this.getPageCache().get("planid"));
            params.put("prelevyrate", this.getPageCache().get("prelevyrate"));
            params.put("draftpurpose", this.getPageCache().get("draftpurpose"));
            params.put("focusPage", this.getPageCache().get("focusPage"));
            // "recalc" tells the engine task to recalculate.
            params.put("refetch", "recalc");
            // The job id is stored in the params so showCalTaskProcess and the progress form can
            // find this task again.
            params.put("jobid", this.getJobId());
            this.dispatch(params);
        } else if ("3".equals(focusPage)) {
            String templateType = this.getTemplateType();
            // 汇总纳税总机构模板按一般汇总模板计算
            if("draft_zzsybnsr_hz_zjg".equals(templateType)){
                templateType = "draft_zzsybnsr_ybhz";
            }
            // The calculation receives the adjusted template type, so a "draft_zzsybnsr_hz_zjg"
            // draft is calculated with the "draft_zzsybnsr_ybhz" template.
            this.strategy.calculate(orgId, startdate, enddate, templateType, this.getPageCache());
        }

    }


    /**
     * Adds purpose, taxpayer type, pre-levy rate, plan and org name to params built by the base
     * class; org name is "" when no org is chosen.
     */
    @Override
    protected void addCustomParams(Map<String, Object> params) {
        params.put("draftpurpose", this.getPageCache().get("draftpurpose"));
        params.put("taxpayertype", this.getPageCache().get("taxpayertype"));
        params.put("prelevyrate", this.getPageCache().get("prelevyrate"));
        params.put("planid", this.getPageCache().get("planid"));
        params.put("orgname", this.getModel().getValue("org") == null ? "" : ((DynamicObject)this.getModel().getValue("org")).getString("name"));
    }

    /**
     * Job title shown on the task and progress form; "nssb" selects the declaration label, every
     * other purpose the accrual label.
     */
    protected String getJobName() {
        String draftpurpose = this.getPageCache().get("draftpurpose");
        return String.format(ResManager.loadKDString("增值税%1$s底稿计算任务", "TcvatDraftPlugin_34", "taxc-tcvat", new Object[0]), "nssb".equals(draftpurpose) ? ResManager.loadKDString("申报", "TcvatDraftPlugin_35", "taxc-tcvat", new Object[0]) : ResManager.loadKDString("计提", "TcvatDraftPlugin_36", "taxc-tcvat", new Object[0]));
    }

    protected String getCaption() {
        return this.getJobName();
    }

    /**
     * The draft number doubles as the scheduler job id, tying running-task queries to this draft.
     */
    protected String getJobId() {
        return (String)this.getModel().getValue("draftnumber");
    }

    /**
     * Scheduled task class that the base dispatch runs.
     */
    protected String getTaskClassName() {
        return TcvatDraftEngineCalcTask.class.getName();
    }

    /**
     * Called when the fetch task ends: resets the wizard to status "2" and focus page "1", then
     * opens step 2 for the org in the task data.
     */
    public void taskEndCallBack(TaskInfo taskInfo) {
        String data = taskInfo.getData();
        // The task data is a JSON object; "message" is the prefix of the completion text.
        Map<String, String> customs = (Map) SerializationUtils.fromJsonString(data, Map.class);
        String message = (String) customs.get("message");
        String calcType = (String) customs.get("calcType");
        String focuspage = customs.get("focuspage");
        // Both keys are set before showInnerTbPage so it sees the post-fetch state.
        this.getPageCache().put("status", "2");
        this.getPageCache().put("focuspage", "1");
        String orgid = (String) customs.get("orgid");
        // The task data may carry the org under "orgid" or "orgId"; the lower-case key is tried
        // first.
        if(StringUtil.isBlank(orgid)){
            orgid = (String) customs.get("orgId");
        }
        // Step 2 is shown directly instead of through the normal next-step checks.
        this.showInnerTbPage("2", orgid);
        this.getView().showMessage(String.format(ResManager.loadKDString("%s取数完成", "TcvatDraftPlugin_38", "taxc-tcvat", new Object[0]), message));
    }


    /**
     * @Description: 判断下一步是否可以点击触发
     * @return: boolean
     */
    public boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String focusPage) {
        String lastpage = getPageCache().get("focuspage");
        // 从第二步进入第三步时，取数任务仍在执行则显示进度
        if ("3".equals(focusPage) && "2".equals(lastpage) && showCalTaskProcess()) {
            return false;
        }
        // Org name and cached period strings are used only for the plan-change message below.
        String orgName = OrgUtils.getOrgNameById(orgId);
        String startDate = this.getPageCache().get("skssqq");
        String endDate = this.getPageCache().get("skssqz");
        // Refreshes planid, nowTaxPayerType and strategy before the checks that read them.
        String taxPayerType = this.getTaxpayerType(orgId, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));

        // Blocks when the org is not an approved, usable tax main record.
        if(!(Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(orgId)).getData()){
            this.getView().showTipNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。",
                    "TcvatDraftPlugin_23", "taxc-tcvat",new Object[0]));
            return false;
        }

        // These two cached types always stop at this tip; no later check runs for them.
        if ("zzsybnsr_zjg".equals(this.getPageCache().get("taxPayerType")) || "zzsybnsr_fzjg".equals(this.getPageCache().get("taxPayerType"))) {
            this.getView().showTipNotification(ResManager.loadKDString("航空运输企业暂不支持汇总申报", "TcvatDraftPlugin_13", "taxc-tcvat", new Object[0]), null);
            return false;
        } else if (!this.checkDatas((Date)this.getModel().getValue("skssqq"), (Date)this.getModel().getValue("skssqz"))) {
            return false;
        } else if (OrgCheckUtil.withoutLicenseCheck(this.getView(), orgId, "tcvat", TaxAppEnum.getEnumInstanceByAppid("tcvat").getCategoryCode())) {
            return false;
        } else if (!this.checkIncomeRuleData(orgId, startdate, enddate, focusPage)) {
            // For any type other than "zzsybnsr", "zzsxgmnsr" and "zzs", blocks when no plan id is
            // cached or the resolved type differs from the live one, e.g. "zzsybnsr_ybhz" against
            // "zzsybnsr".
            return false;
        } else if (!"zzsybnsr".equals(taxPayerType) && !"zzsxgmnsr".equals(taxPayerType) && !"zzs".equals(taxPayerType) && (this.getPageCache().get("planid") == null
                || !StringUtils.equals(taxPayerType, this.getPageCache().get("nowTaxPayerType")))) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("【%1$s】在【%2$s】-【%3$s】期间所属的汇总方案状态发生变更，请确认重新生成底稿还是修改汇总方案。", "TcvatDraftPlugin_31", "taxc-tcvat", new Object[0]), orgName, startDate, endDate));
            return false;
        } else {
            // Step 3 also checks the deduction draft through the strategy before allowing the
            // move.
            if ("3".equals(focusPage)) {
                draftDto.setOrgId(Long.valueOf(orgId));
                draftDto.setStartDate((Date)this.getModel().getValue("skssqq"));
                // The end date is widened to the last day of its month for this check only.
                draftDto.setEndDate(DateUtils.getLastDateOfMonth((Date)this.getModel().getValue("skssqz")));
                draftDto.setDraftPurpose((String)this.getPageCache().get("draftpurpose"));
                draftDto.setTaxPayerType(taxPayerType);
                if (this.strategy.validDeductionDraft(draftDto)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("【进项抵扣底稿】即征即退进项税额应当小于或等于税额，请重新录入。", "TcvatDraftPlugin_24", "taxc-tcvat", new Object[0]));
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Recalculation is skipped while a fetch task for this draft is still running; the progress
     * form is shown instead.
     */
    protected void recale(){
        if (showCalTaskProcess()){
            return;
        }
        super.recale();
    }

    /**
     * Returns true, after showing the progress form, only when the first running task for this
     * draft exists and has not ended.
     */
    private boolean showCalTaskProcess() {
        // Only the first entry of the query result is checked.
        DynamicObjectCollection draftTaskInfo = draftDao.queryRunninSchTaskByJobId(this.getJobId());
        if (draftTaskInfo.size() == 0) {
            return false;
        }
        String taskId = ((DynamicObject) draftTaskInfo.get(0)).getString("id");
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // A task with no id or one already ended counts as not running.
        if (null != taskInfo.getId() && !taskInfo.isTaskEnd()) {
            showProgressForm(taskInfo);
            return true;
        }
        return false;
    }

    /**
     * Opens the scheduler progress form as a modal and registers its page id with the task client
     * proxy so progress updates reach it.
     */
    private void showProgressForm(TaskInfo taskInfo) {
        if(isExistProgressForm(taskInfo.getId())){
            return;
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        FormShowParameter showParameter = createFormShowParameter(taskInfo, appId);
        this.getView().showForm(showParameter);
        this.getView().sendFormAction(this.getView());
        // Marks the new progress page as started through its own page cache, addressed by the page
        // id just shown.
        PageCache pageCache = new PageCache(showParameter.getPageId());
        pageCache.put("isstart", "true");
        // Links the task to this progress page.
        TaskClientProxy.setProgressPageId(taskInfo.getId(), showParameter.getPageId());
    }

    protected boolean isExistProgressForm(String taskId) {
        String progressPageId = TaskClientProxy.getProgressPageId(taskId);
        if(StringUtils.isNotBlank(progressPageId)){
            IFormView progressView = this.getView().getViewNoPlugin(progressPageId);
            if(progressView != null){
                return false;
            }
        }
        return false;
    }

    /**
     * Builds the modal "sch_taskprogress" form parameters, passing the serialized job info and the
     * task id.
     */
    private FormShowParameter createFormShowParameter(TaskInfo taskInfo, String appId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(getJobName());
        showParameter.getCustomParams().put("ServiceAppId", appId);
        // 构建任务信息传给进度页面
        JobFormInfo jobFormInfo = tcvatDraftService.createJobFormInfo(appId, getJobName(), getJobId(), getTaskClassName(), getClickClassName(), null, null);
        jobFormInfo.setParentPageId(this.getView().getPageId());
        jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
        String jobInfoStr = SerializationUtils.toJsonString(jobFormInfo);
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        // The progress page reads the task through this id.
        showParameter.getCustomParams().put("sch_taskid", taskInfo.getId());
        return showParameter;
    }

    private boolean checkIncomeRuleData(String orgId, String startdate, String enddate, String focusPage) {
        // 从第二步进入第三步时校验收入页签的项目规则
        String lastpage = this.getPageCache().get("focuspage");
        if ("3".equals(focusPage) && "2".equals(lastpage)) {
            String pageId = this.getPageCache().get("declarepageid");
            IFormView tabView = this.getView().getView(pageId);
            String incomePageId = tabView.getPageCache().get("loadtb-income");
            if(incomePageId != null){
                IFormView incomePage = tabView.getView(incomePageId);
                DynamicObjectCollection entryentity = incomePage.getModel().getEntryEntity("entryentity");
                if(entryentity != null && entryentity.size() > 0){
                    // 找出已停用
                    List<Map<String, Object>> invalidOther = new ArrayList<>(entryentity.size());
                    // 找出收入规则和收入减除规则都没有命中的项目
                    List<Map<String, Object>> invalidNone = new ArrayList<>(entryentity.size());

                    // Fills both lists from the income page rows; either list being non-empty
                    // opens the income-rule check dialog.
                    tcvatDraftService.getInvalidNone(entryentity, invalidOther, invalidNone);
                    if(invalidOther.size() > 0  || invalidNone.size()>0){
                        Map<String, Object> customParams = new HashMap<>();
                        customParams.put("orgid", orgId);
                        customParams.put("startdate", startdate);
                        customParams.put("enddate", enddate);
                        customParams.put("invalidOther", invalidOther);
                        customParams.put("invalidNone", invalidNone);
                        // Passing this plugin as callback makes closedCallBack receive the
                        // dialog's result.
                        PageShowCommon.showForm(ShowType.Modal, INCOME_RULE_CHECK_PAGE, this.getView(), customParams, this);
                    }
                }
            }
        }

        // Reached on every path; the dialog is the only outcome of a failed check.
        return true;
    }

    /**
     * Runs before a step page is shown: shows the one-time message on step 1, reloads the step
     * map, opens the rule-check dialog when leaving step 1, and validates deductions on step 3.
     */
    @Override
    protected boolean beforeShowInnerTbPage(String focuspage, String orgId) {
        if("1".equals(focuspage)){
            // The message is shown but left in the cache; loadData or checkDatas removes it later.
            String msg = (String)this.getPageCache().get("zzsybnsr_ybfz"+ orgId);
            if(msg != null){
                this.getView().showConfirm(msg,MessageBoxOptions.OK, ConfirmTypes.Save, null);
            }
        }
        String startDate = (String)this.getPageCache().get("skssqq");
        String endDate = (String)this.getPageCache().get("skssqz");
        // The step map is rebuilt from the type freshly resolved for this org and period.
        String taxPayerType = this.getTaxpayerType(orgId, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
        super.setDeclarePageMap(TcvatDraftService.getDeclareMapAndStatusMap(taxPayerType));
        // The two types rejected in checkBeforeNextStep skip all checks here and return true.
        if (!"zzsybnsr_zjg".equals(taxPayerType) && !"zzsybnsr_fzjg".equals(taxPayerType)) {
            String lastpage = this.getPageCache().get("focuspage");
            String startdate = this.getPageCache().get("skssqq");
            String enddate = this.getPageCache().get("skssqz");
            // 从第一步进入第二步时校验
            if ("2".equals(focuspage) && "1".equals(lastpage)) {
                // 正在取数中
                if (showCalTaskProcess()) {
                    return true;
                }
                // Status "1" also returns true before the check queries run.
                if ("1".equals(getPageCache().get("status"))) {
                    return true;
                }
                // Filters cover every record of this org and purpose whose period lies inside the
                // start day and end day of the cached period.
                QFilter q1 = new QFilter("org", "=", Long.parseLong(orgId));
                QFilter q2 = new QFilter("skssqq", ">=", DateUtils.getDayFirst(DateUtils.stringToDate(startdate)));
                QFilter q3 = new QFilter("skssqz", "<=", DateUtils.getDayLast(DateUtils.stringToDate(enddate)));
                QFilter q4 = new QFilter("draftpurpose", "=", this.getPageCache().get("draftpurpose"));
                // "zzsybnsr" and "zzsxgmnsr" use their own check entities; every other type uses
                // the general ones.
                boolean ruleFlag = QueryServiceHelper.exists("zzsybnsr".equals(taxPayerType) || "zzsxgmnsr".equals(taxPayerType) ? "tcvat_ybnsr_repeat_invoic" : "tcvat_checkdata_rule",new QFilter[]{q1, q2, q3, q4});
                boolean invoiceFlag = QueryServiceHelper.exists("zzsybnsr".equals(taxPayerType) || "zzsxgmnsr".equals(taxPayerType) ? "tcvat_ybnsr_rule_invoice" : "tcvat_checkdata_invoice",new QFilter[]{q1, q2, q3, q4});
                if (ruleFlag || invoiceFlag) {
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put("ruleFlag", ruleFlag);
                    customParams.put("invoiceFlag", invoiceFlag);
                    customParams.put("orgid", orgId);
                    customParams.put("startdate", startdate);
                    customParams.put("enddate", enddate);
                    customParams.put("taxpayertype", taxPayerType);
                    customParams.put("draftpurpose",this.getPageCache().get("draftpurpose"));
                    // The dialog choice follows the same type split; the dialog does not stop the
                    // step from showing.
                    PageShowCommon.showForm(ShowType.Modal,"zzsybnsr".equals(taxPayerType) || "zzsxgmnsr".equals(taxPayerType)?YBNSR_CHECK_PAGE:YBQY_CHECK_PAGE, this.getView(), customParams, this);
                }
            }

            // Taxpayer type for this check comes from the "taxpayertype" cache entry written by
            // getTaxpayerType.
            if ("3".equals(focuspage)) {
                this.draftDto.setOrgId(Long.valueOf(orgId));
                this.draftDto.setStartDate((Date)this.getModel().getValue("skssqq"));
                this.draftDto.setEndDate((Date)this.getModel().getValue("skssqz"));
                this.draftDto.setDraftPurpose((String)this.getPageCache().get("draftpurpose"));
                this.draftDto.setTaxPayerType((String)this.getPageCache().get("taxpayertype"));
                // A failing deduction check returns false, so the base class does not show step 3.
                if (this.strategy.validDeductionDraft(this.draftDto)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("【进项抵扣底稿】即征即退进项税额应当小于或等于税额，请重新录入。", "TcvatDraftPlugin_24", "taxc-tcvat", new Object[0]));
                    return false;
                }
            }

            return true;
        } else {
            return true;
        }
    }


    /**
     * Validates a period for the current org: date form, tax-limit fit, taxpayer type, quarterly
     * summary plans and existing drafts; each failure shows a tip and returns false.
     */
    public Boolean checkDatas(Date startDate, Date endDate) {
        // Rejected periods also drop the pending one-time message so it is not shown for a period
        // that will not load.
        if (!this.isValidDates(startDate, endDate)) {
            this.getPageCache().remove("zzsybnsr_ybfz" + this.getPageCache().get("orgid"));
            return false;
        } else {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            this.draftDto.setOrgId(org.getLong("id"));
            this.draftDto.setStartDate(startDate);
            this.draftDto.setEndDate(endDate);
            // The period must match the org's payment deadline, e.g. a single month for an org
            // that pays monthly.
            if (!TaxDeclareHelper.validByTaxLimit(this.draftDto)) {
                this.getPageCache().remove("zzsybnsr_ybfz" + this.getPageCache().get("orgid"));
                this.getView().showTipNotification(ResManager.loadKDString("所选择的期间与缴纳期限不符，请重新选择。", "TcvatDraftPlugin_8", "taxc-tcvat", new Object[0]));
                return false;
            } else {
                // setOrgType returns true for the four types it rejects; those fail here, with no
                // extra tip.
                if (this.setOrgType((String) this.getPageCache().get("orgid"))) {
                    return false;
                }
                String deadLine = (String)this.getPageCache().get("deadLine");
                String planid = this.getPageCache().get("planid");
                // A quarterly ("ajsb") deadline together with a summary plan is rejected, and
                // recalc, next and fast setting are hidden.
                if("ajsb".equals(deadLine) &&  StringUtils.isNotBlank(planid)){
                    this.getPageCache().remove("zzsybnsr_ybfz" + this.getPageCache().get("orgid"));
                    this.getView().showTipNotification(ResManager.loadKDString("不支持季度汇总申报，请调整税种卡片的基础信息。", "TcvatDraftPlugin_32", "taxc-tcvat", new Object[0]));
                    this.getView().setVisible(Boolean.FALSE,new String[]{"recalc","next", "fastsetting"});
                    return false;
                }

                // Despite its name, taxpayertype below holds the template type used to compare
                // drafts.
                Boolean success = true;
                String taxpayertype = this.getTemplateType();

                // 已存在模板类型或属期不同的底稿时，提示无需生成
                List<DraftDto> draftCollect = getDraftByCondition(startDate, endDate);
                // Keeps drafts that differ from the current one in template or exact period; e.g.
                // a "draft_zzsxgmnsr" draft for the same period as a "draft_zzsybnsr" draft is
                // kept and blocks.
                List<DraftDto> object = draftCollect.stream().filter(o -> !(o.getTemplateType().equals(taxpayertype) && o.getStartDate().compareTo(startDate) == 0 && o.getEndDate().compareTo(endDate) == 0)).collect(Collectors.toList());
                if (object.size() > 0) {
                    logger.info("draft is deplicate,taxpayertype={},object={}", taxpayertype, SerializationUtils.toJsonString(object.get(0)));
                    success = false;
                    String orgName = OrgUtils.getOrgNameById((String) this.getPageCache().get("orgid"));
                    // The first conflicting draft's template is mapped to a display name for the
                    // message.
                    String draftType = (String) TemplateTypeConstant.getNsrtypemap().get(((DraftDto) object.get(0)).getTemplateType());
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("组织【%1$s】已存在属期为【%2$s】至【%3$s】的【%4$s】底稿,无需生成。", "TcvatDraftPlugin_19", "taxc-tcvat", new Object[0]), orgName, DateUtils.format(((DraftDto) object.get(0)).getStartDate()), DateUtils.format(((DraftDto) object.get(0)).getEndDate()), draftType));
                }

                return success;
            }
        }
    }

    /**
     * 获取组织在该期间的所有申报底稿
     */
    protected List<DraftDto> getDraftByCondition(Date startDate, Date endDate) {
        // Org id comes from the page cache, not from the model's org field.
        return this.tcvatDraftService.getAllNssbDraftByCondition(this.getPageCache().get("orgid"), startDate, endDate);
    }

    /**
     * Period lengths accepted by the base class: quarter and month.
     */
    @Override
    protected String[] getTaxLimits() {
        return new String[]{"season", "month"};
    }

    /**
     * Only step 1 has a policy-confirm record to load; other steps return null.
     */
    @Override
    protected DynamicObject queryDynamicObject(String focuspage, String templateType, String orgId, String startdate, String enddate) {
        DynamicObject dynamicObject = null;
        if ("1".equals(focuspage)) {
            String taxpayerType = this.getTaxpayerType(orgId, DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
            // Purpose is fixed to "nssb" for this lookup, and the plan id comes from the cache
            // filled by getTaxpayerType.
            dynamicObject = TcvatDraftService.queryPolicyConfirmId("nssb", taxpayerType, templateType, orgId, startdate, enddate, this.getPageCache().get("planid"));
        }

        return dynamicObject;
    }

    protected void deleteAllDraftData(String templateType, String orgId, String startdate, String enddate) {
    }

    @Override
    protected String getMsg() {
        return ResManager.loadKDString("重置底稿将导致原有底稿数据被清空且重新计算，是否要执行此操作？", "TcvatDraftPlugin_33", "taxc-tcvat", new Object[0]);
    }

    /**
     * Confirmation text shown before a re-fetch, which keeps manually adjusted values.
     */
    protected String getReFetchMsg() {
        return ResManager.loadKDString("重新取数会【保留手工调整数值】，取数规则及单元格间计算公式将重新计算，是否要执行此操作？", "TcvatDraftPlugin_40", "taxc-tcvat", new Object[0]);
    }

    /**
     * After recalc, warns when a summary-type org has no cached plan and returns before the base
     * handler; after fast setting, opens the rule configuration.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if (this.getModel().getValue("org") == null) {
            return;
        }
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        // 汇总方案缺失时提示
        if ("recalc".equals(itemKey)) {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            String orgId = org.getString("id");
            String orgName = OrgUtils.getOrgNameById(orgId);
            String startDate = (String)this.getPageCache().get("skssqq");
            String endDate = (String)this.getPageCache().get("skssqz");
            String taxPayerType = this.getTaxpayerType(orgId, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
            // Same plan check as in checkBeforeNextStep, except a mismatch between the cached and
            // live types does not trigger it here.
            if (!"zzsybnsr".equals(taxPayerType) && !"zzsxgmnsr".equals(taxPayerType) && !"zzs".equals(taxPayerType) && this.getPageCache().get("planid") == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("【%1$s】在【%2$s】-【%3$s】期间所属的汇总方案状态发生变更，请确认重新生成底稿还是修改汇总方案。", "TcvatDraftPlugin_31", "taxc-tcvat", new Object[0]), orgName, startDate, endDate));
                // This return also skips super.afterDoOperation for this operation.
                return;
            }
        }
        // Fast setting opens the same rule-configuration list as closedCallBack, in a new tab.
        if ("fastsetting".equals(itemKey)) {
            String orgId = this.getPageCache().get("orgid");
            Map<String, Object> customParams = new HashMap();
            customParams.put("orgid", orgId);
            // 规则配置树的父节点
            customParams.put("parent", "1874049518841207808");
            PageShowCommon.showBillList("bos_templatetreelist", ShowType.MainNewTabPage, "tcvat_sbx_rule_config", this.getView(), customParams, null);
        }
        // All other operations, and recalc with a plan present, continue in the base class.
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public String getAttachmentFieldName() {
        return "attachmentpanelap";
    }

    @Override
    public String getAttachmentPanelName() {
        return "flexpanelapat";
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * Marks every unrefreshed edit record of this draft as refreshed, so createCustomParams stops
     * setting "refresh" for it.
     */
    @Override
    protected void markEditStatus(){
        QFilter qFilter = new QFilter("draftnumber", "=", getModel().getValue("draftnumber"));
        QFilter  isRushModifyFilter = new QFilter("isrefreshmodify", "=", Boolean.FALSE);
        List<QFilter> filterList = new ArrayList<>(2);
        filterList.add(qFilter);
        filterList.add(isRushModifyFilter);
        // Only records with isrefreshmodify false are loaded, so already marked records are not
        // rewritten.
        DynamicObject[] updateData = draftEditDao.loadAllDraft(filterList);
        Arrays.stream(updateData).forEach(e -> e.set("isrefreshmodify",Boolean.TRUE));
        // Saves the changed records in one batch.
        SaveServiceHelper.update(updateData);
    }

    /**
     * Snaps the chosen date to the full provision period from the org's VAT deadline; returns
     * true, after an error, when no deadline exists or the template lookup fails.
     */
    protected boolean beforeLoadData(Date newValue){
        // Org id is read from the page cache and parsed; the deadline is looked up for the "zzs"
        // tax type on the chosen date.
        String deadLine = TaxBaseDataUtils.getDeadLine(Long.parseLong(getPageCache().get("orgid")), "zzs", newValue);
        if (StringUtils.isBlank(deadLine)) {
            this.getView().showErrorNotification(ResManager.loadKDString("该税务组织在此“所属税期”期间内未启用增值税税种卡片，请重新选择“所属税期起/止”。", "TcvatDraftPlugin_1", "taxc-tcvat", new Object[0]));
            return true;
        }
        // The period containing the chosen date under that deadline, as "startDate" and "endDate".
        Map<String, Date> nssbDate = PeriodService.nowProvisionPeriod(newValue, deadLine);
        // The flag is set before each write so the propertyChanged call that write triggers
        // returns at once instead of calling back into this method.
        this.getPageCache().put("dateChanged", "true");
        this.getModel().setValue("skssqq", nssbDate.get("startDate"));
        this.getPageCache().put("dateChanged", "true");
        this.getModel().setValue("skssqz", nssbDate.get("endDate"));
        // Removes any flag left behind if a write raised no change event to consume it.
        this.getPageCache().remove("dateChanged");
        // The template for the new period is resolved here so an org message can stop the load
        // early.
        String templateType = getTemplateType();
        if (ObjectUtils.isNotEmpty(templateType) && templateType.startsWith("orgmsg")) {
            getView().showErrorNotification(templateType.substring(6));
            return true;
        }
        return false;
    }

    /**
     * Wraps the base engine model in a TcvatEngineModel carrying the same custom values plus draft
     * metadata.
     */
    @Override
    protected EngineModel getEngineModel(String orgId, String startdate, String enddate, String draftpurpose) {
        EngineModel model = super.getEngineModel(orgId, startdate, enddate, draftpurpose);
        TcvatEngineModel tcvatEngineModel = new TcvatEngineModel(orgId,startdate,enddate);
        // Copies the base model's custom entries so settings made by the base class are not lost.
        tcvatEngineModel.getCustom().putAll(model.getCustom());
        // Metadata is selected by draft purpose and the cached "taxPayerType".
        tcvatEngineModel.setDraftMetaDataDTO(DraftMetaDataDTO.getMetaData(draftpurpose,this.getPageCache().get("taxPayerType")));
        return tcvatEngineModel;
    }
}
