/*
 * Drives the multi-step prepaid VAT declaration form. On open it fixes the tax period, resolves
 * the organisation and prepay project, and validates the organisation. It then opens an existing
 * declaration or the first step page inside the "tabcontent" container. Shared state lives mainly
 * in the page cache (orgid, taxorg, skssqq, skssqz, projectid, declareserialno, cache_sbbid,
 * cache_billstatus, focuspage), which later handlers read instead of querying again. Changes to
 * organisation, period, project or serial number run the checks again and reload through loadData
 * and showInnerTbPage. Step navigation compares the requested step with the status from
 * PrepayStatusService, and the submit and audit actions act on the declaration bill found through
 * the cached sbbid or a period query.
 */
package kd.taxc.tcvat.formplugin.prepay.declare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.taxdeclare.AbstractDeclarePlugin;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.PrepayStatusService;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.dao.prepay.PrepayDeclareDao;
import kd.taxc.tcvat.business.dao.prepay.project.PrepayProjectDao;
import kd.taxc.tcvat.business.service.dispatchservice.dto.PrepayDeclareDTO;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.prepay.PrepayAccountListService;
import kd.taxc.tcvat.business.service.prepay.declare.CheckDraftService;
import kd.taxc.tcvat.business.service.prepay.declare.PrepayDeclareService;

/**
 * 预缴申报表单插件
 */
public class PrepayDeclarationPlugin extends AbstractDeclarePlugin implements BeforeF7SelectListener {
    /**
     * Used both as a custom-parameter key and as a page-cache key. The cache entry holds the tax
     * organisation id that orgCheck writes on success, which can differ from the accounting
     * organisation chosen in the ORG_SEL field.
     */
    private static final String ORGID_KEY = "orgid";
    private static final String EDIT_KEY = "edit";
    private static final String SAVE_KEY = "save";
    private static final String CANCEL_KEY = "cancel";
    private static final String SUBMIT_KEY = "submit";
    private static final String ORG_SEL = "org";
    private static final String check_page = "tcvat_check_rule";
    private static final String TAXPAYER_TYPE_KEY = "taxpayertype";
    /**
     * Key under which the chosen project id is kept as a string, both in the page cache and in the
     * custom parameters handed to step pages.
     */
    private static final String TAXPAYER_PROJECT_ID = "projectid";
    /**
     * Model field name of the project basedata field, which is also the F7 control that
     * beforeF7Select filters.
     */
    private static final String TAXPAYER_PROJECT = "prepayproject";
    private static final String DECLARESERIALNO = "declareserialno";
    /**
     * Returned by getDeclarePageEntity; it is the same form id that openReadOnlyFormByType opens.
     */
    protected static final String DECLARE_PAGE_ENTITY = "bdtaxr_declare_old";
    /**
     * Each plugin instance holds its own DAOs. The project DAO supplies the default project in
     * setDefaultProject, and the declare DAO lets print find the declaration id from the serial
     * number.
     */
    private PrepayProjectDao prepayProjectDao = new PrepayProjectDao();
    private PrepayDeclareDao prepayDeclareDao = new PrepayDeclareDao();

    /**
     * Registers the step-page map and the status service with the base class.
     * getDeclarePageMap().size() is the step count used by resetSteps and passed as "totalsteps".
     * The status service's class name is also forwarded to step pages.
     */
    public void initialize() {
        super.setDeclarePageMap(TaxStepsConstant.getTcvatPrepay());
        super.setStatusService(new PrepayStatusService());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit prepayproject = this.getControl(TAXPAYER_PROJECT);
        prepayproject.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // All action buttons start hidden; later steps such as setButtonStyle, setBtnStatus and
        // showInnerTbPage turn the relevant ones back on.
        this.getView().setVisible(Boolean.FALSE, new String[]{"forward", "edit", SUBMIT_KEY, "save", "cancel", "audit"});
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String readNumber = (String) customParams.get(DECLARESERIALNO);
        String applyid = (String) customParams.get("applyid");
        // Must run first, because orgCheck and getTaxOrg read skssqq and skssqz from the page
        // cache.
        initPeriod(customParams);
        String orgid = null;
        if (!ObjectUtils.isEmpty(customParams.get(ORGID_KEY))) {
            orgid = (String) customParams.get(ORGID_KEY);
        } else {
            orgid = String.valueOf(((RequestContext) RequestContext.get()).getOrgId());
        }
        // Long.parseLong throws if the organisation id is not numeric, so the id must come in as a
        // numeric string.
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", Long.parseLong(orgid));
        // Only hyperlink and history openings keep the serial number passed in. Every other
        // opening asks CheckDraftService for the serial number, keyed only by the apply id.
        if (!"hyperlink".equals(customParams.get("datasource")) && !"history".equals(customParams.get("from"))) {
            // On a zero-declaration organisation in the normal path, edit and recalc are hidden
            // (setVisible receives false), the step bar is reset to zero, and the method returns
            // before any organisation or project is set on the model.
            if (zerodeclare) {
                // 【{0}】为核定零申报组织，不支持编制预缴申报表。
                this.getView().setVisible(!zerodeclare, new String[]{EDIT_KEY, "recalc"});
                String orgName = OrgUtils.getOrgNameById(orgid);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("【%s】为核定零申报组织，不支持编制预缴申报表。", "PrepayDeclarationPlugin_0", "taxc-tcvat", new Object[0]), orgName));
                DeclareStepsUtils.resetSteps(getDeclarePageMap().size(), "0", "0", getView());
                return;
            }
            PrepayDeclareDTO prepayDeclareDTO = new PrepayDeclareDTO(null, null, null, null, applyid);
            readNumber = CheckDraftService.getDeclareSerialno(prepayDeclareDTO);
        } else if (zerodeclare) {
            // 【{0}】为核定零申报组织，不支持编制预缴申报表。
            this.getView().setVisible(!zerodeclare, new String[]{EDIT_KEY, "recalc"});
            String orgName = OrgUtils.getOrgNameById(orgid);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("【%s】为核定零申报组织，不支持编制预缴申报表。", "PrepayDeclarationPlugin_0", "taxc-tcvat", new Object[0]), orgName));
        }
        // The organisation is not set on the model yet, so if this raises propertyChanged, that
        // handler returns at its null-organisation check and loads nothing.
        this.getModel().setValue(DECLARESERIALNO, readNumber);
        if (!ObjectUtils.isEmpty(customParams.get(ORGID_KEY))) {
            orgid = (String) customParams.get(ORGID_KEY);
            // When the caller passes no project, it is recovered from the existing bill with the
            // given sbbid, and that bill's serial number replaces the one set just above.
            Object projectid = customParams.get(TAXPAYER_PROJECT_ID);
            if (projectid == null) {
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcvat_prepay_declare_bill", "prepayproject,declareserialno",
                        new QFilter[]{new QFilter("sbbid", "=", customParams.get("sbbid"))});
                if (dynamicObject != null) {
                    projectid = dynamicObject.getLong(TAXPAYER_PROJECT);
                    this.getModel().setValue(DECLARESERIALNO, dynamicObject.getString(DECLARESERIALNO));
                }
            }
            this.getModel().setValue(TAXPAYER_PROJECT, projectid);
            this.getPageCache().put(TAXPAYER_PROJECT_ID, String.valueOf(projectid));
            Object selected_taxorgid = customParams.get("selected_taxorgid");
            // A selected_taxorgid is checked as a tax organisation in its own right (isInit true,
            // no lookup). Without it, the passed organisation is mapped to its tax organisation
            // for the period first.
            Boolean checkResult = orgCheck(Objects.nonNull(selected_taxorgid) ? (String) selected_taxorgid : orgid, Objects.nonNull(selected_taxorgid));
            if (checkResult) {
                // The model gets the passed organisation, not the selected tax organisation;
                // orgCheck has already cached the tax organisation under ORGID_KEY for
                // beforeOpenInnerPage.
                this.getModel().setValue(ORG_SEL, orgid);
                this.beforeOpenInnerPage(orgid);
            }
        } else {
            orgid = String.valueOf(((RequestContext) RequestContext.get()).getOrgId());
            if (StringUtils.isNotBlank(orgid)) {
                Boolean checkResult = orgCheck(orgid, false);
                if (checkResult) {
                    this.getModel().setValue(ORG_SEL, orgid);
                    // With no open project for the organisation, setDefaultProject has already
                    // shown a message, and no page is opened.
                    boolean haveProject = setDefaultProject(orgid);
                    if (!haveProject) {
                        return;
                    }
                    this.beforeOpenInnerPage(orgid);
                }
            } else {
                DeclareStepsUtils.resetSteps(getDeclarePageMap().size(), "0", "0", getView());
                this.getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础资料进行配置或联系管理员。", "PrepayDeclarationPlugin_8", "taxc-tcvat", new Object[0]));
            }
        }
    }

    @Override
    protected void setButtonVisible(String focuspage) {
        super.setButtonVisible(focuspage);
        if ("1".equals(focuspage)) {
            if ("A".equals(this.getPageCache().get("cache_billstatus"))) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"print"});
            }
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"print"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
            case "print":
                print();
                break;
            case "fastsetting":
                this.openPrepayRule();
                break;
            case "unsubmit":
            case "unaudit":
                this.setBtnStatus();
                break;
        }
    }

    /**
     * Used after unsubmit or unaudit: on step 1 it hides print again. The overload taking an item
     * key, lower down, sets the full button matrix after submit and audit.
     */
    private void setBtnStatus() {
        String focuspage = this.getPageCache().get("focuspage");
        if ("1".equals(focuspage)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"print"});
        }
    }

    /**
     * Opens the prepay rule bill in edit status on a new main tab. The current organisation id
     * goes along only when an organisation is selected; otherwise the rule form gets no orgid
     * parameter.
     */
    private void openPrepayRule() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Map<String, Object> customParams = new HashMap<>();
        if (org != null) {
            customParams.put("orgid", org.getString("id"));
        }
        BillShowParameter billParam = new BillShowParameter();
        billParam.setFormId("tcvat_rule_prepay");
        billParam.setStatus(OperationStatus.EDIT);
        billParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billParam.setCustomParams(customParams);
        this.getView().showForm(billParam);
    }

    /**
     * Opens the modal print form for the old template of type "zzsyjskb". The declaration id comes
     * from cache_sbbid, written by isDeclared. If that is absent, it is looked up by the model's
     * serial number, and it may still be null when no bill exists.
     */
    protected void print() {
        Map<String, Object> params = new HashMap<>();
        FormShowParameter showParameter = new FormShowParameter();
        params.put("templateId", TemplateUtils.getOldTemplateIdByType(this.getTemplateType()));
        params.put("templateType", getTemplateType());
        String sbbid = getPageCache().get("cache_sbbid");
        if (null == sbbid) {
            DynamicObject perpayDeclare = prepayDeclareDao.queryPerpayDeclareByDeclareSerialno((String) getModel().getValue(DECLARESERIALNO));
            if (null != perpayDeclare) {
                sbbid = perpayDeclare.getString("sbbid");
            }
        }
        params.put("sbbid", sbbid);
        showParameter.setFormId("bdtaxr_declare_print");
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(params);
        this.getView().showForm(showParameter);
    }

    /**
     * The base-class chooser returns a map with "flag" and "declarestatus". With flag true, a
     * "declared" status opens the read-only form and anything else opens the editing form. With
     * flag false, step page 1 opens. All lookups use the cached tax organisation and period, so
     * orgCheck and initPeriod must have run.
     */
    private void beforeOpenInnerPage(String orgid) {
        Map<String, Object> map = this.chooseDeclareFormByDataType(getPageCache().get(ORGID_KEY), "zzsyjskb", getPageCache().get("skssqq"), getPageCache().get("skssqz"));
        if ((Boolean) map.get("flag")) {
            if (StringUtils.equals("declared", (String) map.get("declarestatus"))) {
                this.openReadOnlyFormByType(getPageCache().get(ORGID_KEY), "zzsyjskb", getPageCache().get("skssqq"), getPageCache().get("skssqz"));
            } else {
                this.openDeclareEditingForm(getPageCache().get(ORGID_KEY), "zzsyjskb", getPageCache().get("skssqq"), getPageCache().get("skssqz"));
            }
        } else {
            this.showInnerTbPage("1", orgid);
        }
    }

    /**
     * Builds the editing-form parameters from the tax organisation and period. The type doubles as
     * the template type, and refresh is false so the editor does not rebuild its data on open.
     */
    protected void openDeclareEditingForm(String orgid, String type, String startDate, String endDate) {
        Map<String, Object> params = new HashMap<>(16);
        params.put(ORGID_KEY, orgid);
        params.put("type", type);
        params.put("skssqq", startDate);
        params.put("skssqz", endDate);
        params.put("templatetype", type);
        params.put("refresh", Boolean.FALSE);
        this.showDeclareEditingForm(type, "bdtaxr_declare_edit", this.getView(), params);
    }

    /**
     * Shows the read-only declaration inside the "tabcontent" container, forwarding the caller's
     * "apanage" parameter unchanged, and returns the page id assigned to the new page.
     */
    protected String openReadOnlyFormByType(String orgid, String type, String startDate, String endDate) {
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put(ORGID_KEY, orgid);
        customParams.put("skssqq", startDate);
        customParams.put("skssqz", endDate);
        customParams.put("templatetype", type);
        Map<String, Object> formShowParas = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("apanage", formShowParas.get("apanage"));
        param.setFormId("bdtaxr_declare_old");
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("tabcontent");
        param.setCustomParams(customParams);
        this.getView().showForm(param);
        return param.getPageId();
    }

    /**
     * Picks the first project returned for the organisation as the default. Returns false after
     * clearing the project field and cache entry when there is none, and true after filling both
     * otherwise. Long.valueOf throws on a non-numeric organisation id.
     */
    private boolean setDefaultProject(String orgid){
        DynamicObjectCollection projectInfo = prepayProjectDao.queryProjectByOrg(Long.valueOf(orgid));
        String projectid = projectInfo.size() > 0 ? projectInfo.get(0).getString("id") : null;
        if (null == projectid) {
            this.getView().showErrorNotification(ResManager.loadKDString("该组织没有正在进行中的项目, 请前往预缴项目进行维护。", "PrepayDeclarationPlugin_5", "taxc-tcvat", new Object[0]));
            this.getModel().setValue(TAXPAYER_PROJECT, null);
            this.getPageCache().put(TAXPAYER_PROJECT_ID, null);
            return false;
        } else {
            this.getModel().setValue(TAXPAYER_PROJECT, projectid);
            this.getPageCache().put(TAXPAYER_PROJECT_ID, projectid);
            return true;
        }
    }

    /**
     * 校验组织是否可用
     * @param orgID 组织ID
     * @param isInit 是否是初始化调用
     * @return 结果
     */
    private Boolean orgCheck(String orgID, boolean isInit) {
        String queryTaxOrg;
        // 查询税务组织
        if (isInit) queryTaxOrg = orgID;
        else {
            // A null result means getTaxOrg found no mapping for the cached period and has already
            // shown its own notification.
            DynamicObject taxOrg = getTaxOrg(orgID);
            if (null == taxOrg) {
                return false;
            } else {
                queryTaxOrg = taxOrg.getString("taxorg");
            }
        }
        // When the organisation is its own tax organisation, it must pass four checks in turn:
        // permission, licence, enabled state and tax card. A true result from any of the first
        // three helpers stops the check. Example: orgCheck("100", false) with organisation 100
        // mapped to itself runs all four checks.
        if (orgID.equals(queryTaxOrg)) {
            // 状态校验
            orgID = queryTaxOrg;
            this.getPageCache().put("taxorg", queryTaxOrg);
            DynamicObjectCollection org = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", orgID));
            // 税务权限校验
            if (OrgCheckUtil.orgAuth(orgID, this.getView(), org)) {
                return Boolean.FALSE;
            } else if (LicenseCheckServiceHelper.check(orgID, this.getView(), "tcvat")) {
                return Boolean.FALSE;
            } else if (OrgCheckUtil.orgEnable(this.getView(), org, true)) {
                return Boolean.FALSE;
            } else if (!PrepayDeclareService.checkCard(orgID, this.getView(), this.getPageCache())) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先在基础资料-税务信息中完善税务信息。", "PrepayDeclarationPlugin_4", "taxc-tcvat", new Object[0]));
                return Boolean.FALSE;
            }
        } else {
            // 状态校验
            orgID = queryTaxOrg;
            this.getPageCache().put("taxorg", queryTaxOrg);
            if (LicenseCheckServiceHelper.check(orgID, this.getView(), "tcvat")) {
                return Boolean.FALSE;
            } else if (!PrepayDeclareService.checkCard(orgID, this.getView(), this.getPageCache())) {
                return Boolean.FALSE;
            }

        }
        // Written only on success, so after a failed check ORGID_KEY still holds the previously
        // validated tax organisation.
        this.getPageCache().put(ORGID_KEY, queryTaxOrg);
        return Boolean.TRUE;
    }

    /**
     * 查询组织在当前申报属期内的取数关系，不存在时提示
     *
     * @param orgID 组织ID
     * @return 税务组织信息，不存在时为null
     */
    private DynamicObject getTaxOrg(String orgID) {
        // The period comes from the page cache, so initPeriod or loadData must already have stored
        // skssqq and skssqz as formatted date strings.
        DynamicObject taxOrgObject = OrgCheckUtil.getTaxOrgInfo(Long.parseLong(orgID), DateUtils.stringToDate(getPageCache().get("skssqq")), DateUtils.stringToDate(getPageCache().get("skssqz")));
        if (Objects.isNull(taxOrgObject)) {
            QFilter orgIdFilter = new QFilter("id", "in", Long.valueOf(orgID));
            // Loads only the organisation name for the notification; an unknown id gives an empty
            // name in the message.
            DynamicObject[] ordDynamicObjects = BusinessDataServiceHelper.load("bos_org", "name", new QFilter[]{orgIdFilter});
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s当前申报属期内不存在有效的取数关系，如需申报，请前往税务云基础资料税务组织管理进行维护。", "PrepayDeclarationPlugin_1", "taxc-tcvat", new Object[0]), (ordDynamicObjects.length > 0 ? ordDynamicObjects[0].getString("name") : "")));
            return null;
        }
        return taxOrgObject;
    }

    /**
     * Read-only openings take the period passed by the caller. All others default to the previous
     * calendar month: opening on any day of a month gives the first and last days of the month
     * before. Both the model dates and their formatted cache copies are written, because later
     * handlers read the cache strings.
     */
    private void initPeriod(Map<String, Object> customParams) {
        Date startDate;
        Date endDate;
        if (Boolean.TRUE.equals(customParams.get("readonly"))) {
            startDate = DateUtils.stringToDate((String) customParams.get("skssqq"));
            endDate = DateUtils.stringToDate((String) customParams.get("skssqz"));
        } else {
            Date lastMonth = DateUtils.addMonth(new Date(), -1);
            startDate = DateUtils.getFirstDateOfMonth(lastMonth);
            endDate = DateUtils.getLastDateOfMonth(lastMonth);
        }
        this.getModel().setValue("skssqq", startDate);
        this.getModel().setValue("skssqz", endDate);
        this.getPageCache().put("skssqq", DateUtils.format(startDate));
        this.getPageCache().put("skssqz", DateUtils.format(endDate));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        this.getPageCache().put("propertychanged", name);
        ChangeData[] changeData = e.getChangeSet();
        if (changeData != null && 0 != changeData.length) {
            // The model already holds the new value here, so for an organisation change this is
            // the newly chosen organisation, and a cleared organisation returns at the null check.
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG_SEL);
            if (null == org) {
                return;
            }
            String orgname = org.getString("name");
            // The zero-declaration flag is read for the newly chosen organisation. If it is set,
            // the change is rolled back to the old value before any validation.
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", org.getLong("id"));
            if (name.equals(ORG_SEL)) {
                // 【{0}】为核定零申报组织，不支持编制预缴申报表。
                if (zerodeclare) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("【%s】为核定零申报组织，不支持编制预缴申报表。", "PrepayDeclarationPlugin_0", "taxc-tcvat", new Object[0]), orgname));
                    this.getModel().setValue(ORG_SEL, changeData[0].getOldValue());
                    return;
                }
                Object object = changeData[0].getNewValue();
                if (StringUtils.isBlank(object) && null != changeData[0].getOldValue()) {
                    Boolean checkResult = orgCheck(((DynamicObject) changeData[0].getOldValue()).get("id").toString(), false);
                    if (!checkResult) {
                        return;
                    }
                    this.getModel().setValue(ORG_SEL, changeData[0].getOldValue());
                }
                // A valid new organisation gets its default project, and the account records tied
                // to the current serial number are deleted, because they belonged to the previous
                // organisation. An invalid one is rolled back to the old value.
                String orgid = org.getString("id");
                Boolean checkResult = orgCheck(orgid, false);
                if (checkResult) {
                    setDefaultProject(orgid);
                    PrepayDeclareService.deletePrepayDeclareAccount((String) this.getModel().getValue(DECLARESERIALNO));
                } else {
                    this.getModel().setValue(ORG_SEL, changeData[0].getOldValue());
                }
            }

            // Changing either end of the period needs an organisation. The other end is read from
            // the model, and checkDate validates the pair before loading.
            if (name.equals("skssqq")) {
                if (null == this.getModel().getValue(ORG_SEL)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择核算组织。", "PrepayDeclarationPlugin_17", "taxc-tcvat", new Object[0]));
                    return;
                }
                this.checkDate((Date) changeData[0].getNewValue(), (Date) this.getModel().getValue("skssqz"));
            }

            if (name.equals("skssqz")) {
                if (null == this.getModel().getValue(ORG_SEL)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择核算组织。", "PrepayDeclarationPlugin_17", "taxc-tcvat", new Object[0]));
                    return;
                }
                this.checkDate((Date) this.getModel().getValue("skssqq"), (Date) changeData[0].getNewValue());
            }

            // A project or serial-number change reloads the step page only when the new value is
            // non-null, so clearing either field does not trigger a load.
            if (name.equals(TAXPAYER_PROJECT) || name.equals(DECLARESERIALNO)) {
                if (null == this.getModel().getValue(ORG_SEL)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择核算组织。", "PrepayDeclarationPlugin_17", "taxc-tcvat", new Object[0]));
                    return;
                }

                if (changeData[0].getNewValue() != null) {
                    this.loadData((Date) this.getModel().getValue("skssqq"), (Date) this.getModel().getValue("skssqz"));
                }
            }

        }
    }

    /**
     * Only periods that TaxDeclarationService.isNature accepts as a whole month or quarter are
     * loaded. Otherwise a tip is shown, the model keeps the changed date, and the cached period
     * stays as before.
     */
    private void checkDate(Date startDate, Date endDate) {
        if (!TaxDeclarationService.isNature(startDate, endDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("所属税期需为整月或整季度。", "PrepayDeclarationPlugin_9", "taxc-tcvat", new Object[0]));
        } else {
            this.loadData(startDate, endDate);
        }
    }

    /**
     * If the current serial number is already in use, it asks the user to confirm generating a new
     * one, and nothing loads until confirmCallBack answers. Otherwise it caches the period and
     * opens step 1. The cache is written only on this path, so a period awaiting confirmation
     * never reaches it.
     */
    public void loadData(Date startDate, Date endDate) {
        if (PrepayDeclareService.checkDeclareSerialno((String) this.getModel().getValue(DECLARESERIALNO))) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("recreateserialno");
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "PrepayDeclarationPlugin_13", "taxc-tctb-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "PrepayDeclarationPlugin_14", "taxc-tctb-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(String.format(ResManager.loadKDString("已生成编码为%s的申报表, 将重新生成编码。", "PrepayDeclarationPlugin_15", "taxc-tcvat", new Object[0]), getModel().getValue(DECLARESERIALNO)), "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        } else {
            this.getPageCache().put("skssqq", DateUtils.format(startDate));
            this.getPageCache().put("skssqz", DateUtils.format(endDate));
            this.showInnerTbPage("1", ((DynamicObject) this.getModel().getValue(ORG_SEL)).getString("id"));
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Recalculation runs only after a Yes answer, and it repeats the organisation,
        // zero-declaration, project and orgCheck guards, because any of them may have changed
        // since the form opened.
        if ("recalc".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            String orgid = "0";
            if(this.getModel().getValue(ORG_SEL) == null){
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择核算组织。", "PrepayDeclarationPlugin_17", "taxc-tctb-common", new Object[0]));
                return;
            }
            orgid = ((DynamicObject)this.getModel().getValue(ORG_SEL)).getString("id");
            //【{0}】为核定零申报组织，不支持编制预缴申报表。
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", Long.parseLong(orgid));
            if (zerodeclare) {
                String orgName = OrgUtils.getOrgNameById(orgid);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("【%s】为核定零申报组织，不支持编制预缴申报表。", "PrepayDeclarationPlugin_0", "taxc-tcvat", new Object[0]), orgName));
                return;
            }
            // The project id cache entry is written by setDefaultProject, afterCreateNewData and
            // showInnerTbPage; without it, status and report deletion would have no project key.
            if (null == getPageCache().get(TAXPAYER_PROJECT_ID)) {
                this.getView().showErrorNotification(ResManager.loadKDString("该组织没有正在进行中的项目, 请前往预缴项目进行维护。", "PrepayDeclarationPlugin_5", "taxc-tcvat", new Object[0]));
                return;
            }
            Boolean checkResult = orgCheck(orgid, false);
            if (checkResult) {
                // Clears the stored step status for this organisation, period, project and serial
                // number, then the generated report, then reopens step 1, so the declaration is
                // rebuilt from the first step.
                new PrepayStatusService().delete(orgid, getPageCache().get("skssqq"), getPageCache().get("skssqz"), getPageCache().get(TAXPAYER_PROJECT_ID), (String) this.getModel().getValue(DECLARESERIALNO));
                TemplateUtils.deleteReport(!orgid.equals(getTaxOrg(orgid)), (String) this.getModel().getValue(DECLARESERIALNO), Long.parseLong(orgid), getTemplateType(), DateUtils.stringToDate(getPageCache().get("skssqq")), DateUtils.stringToDate(getPageCache().get("skssqz")));
                this.showInnerTbPage("1", orgid);
                return;
            }
        }

        // Yes stores a freshly generated serial number, which raises propertyChanged for the
        // serial field and runs loadData again with the new code. Cancel clears the field whose
        // change caused the prompt, using the name cached in propertyChanged.
        if ("recreateserialno".equals(e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                String readNumber = PrepayDeclareService.createCodeNumber();
                this.getModel().setValue(DECLARESERIALNO, readNumber);
            } else {
                String propertychanged = this.getPageCache().get("propertychanged");
                if (propertychanged != null) {
                    this.getModel().setValue(propertychanged, null);
                }
            }
        }

        // Reached for every callback except a recalculation that succeeded or failed one of its
        // guards, since those paths return early.
        super.confirmCallBack(e);
    }

    public void closedCallBack(ClosedCallBackEvent event) {
        // Acts only when the check-rule page closes with non-empty return data. It then opens the
        // prepay rule form for the selected organisation on a new main tab and closes this view.
        Map<String, String> map = (Map) event.getReturnData();
        if ("tcvat_check_rule".equals(event.getActionId())) {
            if (map == null || map.isEmpty()) {
                return;
            }
            String orgId = ((DynamicObject) this.getModel().getValue(ORG_SEL)).getString("id");
            Map<String, Object> customParams = new HashMap();
            customParams.put("orgid", orgId);
            PageShowCommon.showForm(ShowType.MainNewTabPage, "tcvat_rule_prepay", this.getView(), customParams, this);
            this.getView().close();
        }

    }

    /**
     * Template type used for printing, report deletion, the submit query and step-2 parameters.
     */
    public String getTemplateType() {
        return "zzsyjskb";
    }

    public String getDeclarePageEntity() {
        return DECLARE_PAGE_ENTITY;
    }

    /**
     * Builds the base custom parameters for a step page. Step 2 also gets the template type, the
     * ParentCache flag and a refresh flag that is "false" only when the status is "2". Example:
     * status "1" on step 2 gives refresh "true".
     */
    public Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status, String focuspage) {
        Map<String, Object> customParams = new HashMap();
        customParams.put("taxpayertype", this.getPageCache().get("taxpayertype"));
        customParams.put("orgid", orgId);
        customParams.put("taxorg", getPageCache().get("taxorg"));
        if ("2".equals(focuspage)) {
            customParams.put("templatetype", this.getTemplateType());
            customParams.put("ParentCache", "true");
            customParams.put("refresh", String.valueOf(!"2".equals(status)));
        }

        return customParams;
    }

    public boolean checkBeforeNextStep(String taxOrgId, String startdate, String enddate, String status, String focusPage) {
        // Required fields come first, then orgCheck with the same selected-tax-organisation rule
        // as afterCreateNewData, so a stale or unlicensed organisation cannot advance.
        if (!this.checkBaseData()) {
            return false;
        } else {
            Object selected_taxorgid = this.getView().getFormShowParameter().getCustomParams().get("selected_taxorgid");
            String accountOrgId = ((DynamicObject) getModel().getValue(ORG_SEL)).getString("id");
            Boolean orgCheckFlag;
            if (Objects.nonNull(selected_taxorgid)) {
                orgCheckFlag = !orgCheck((String) selected_taxorgid, true);
            } else {
                orgCheckFlag = !orgCheck(accountOrgId, false);
            }
            if (orgCheckFlag) {
                return false;
            }
            // Only leaving step 1 runs the draft check, with the accounting organisation and the
            // given period. A failed ApiResult shows its message and blocks the step; every other
            // step passes once the organisation is valid.
            if ("1".equals(focusPage)) {
                PrepayDeclareDTO prepayDeclareDTO = new PrepayDeclareDTO(Long.parseLong(accountOrgId), null, DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate), null);
                ApiResult apiResult = CheckDraftService.checkBeforeNextStep((String) this.getModel().getValue(DECLARESERIALNO), prepayDeclareDTO, this.getModel());
                if (apiResult.getSuccess()) {
                    return true;
                } else {
                    this.getView().showErrorNotification(apiResult.getMessage());
                    return false;
                }
            } else {
                return true;
            }

        }
    }

    /**
     * Checks organisation, project, then both period ends, in that order; the first missing value
     * shows its own message and returns false.
     */
    public boolean checkBaseData() {
        if (this.getModel().getValue(ORG_SEL) == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "PrepayDeclarationPlugin_19", "taxc-tcvat", new Object[0]));
            return false;
        } else if (this.getModel().getValue(TAXPAYER_PROJECT) == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择预缴项目。", "PrepayDeclarationPlugin_20", "taxc-tcvat", new Object[0]));
            return false;
        } else if (this.getModel().getValue("skssqq") == null || this.getModel().getValue("skssqz") == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择所属税期。", "PrepayDeclarationPlugin_21", "taxc-tcvat", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG_SEL);
        if (null != org && "prepayproject".equals(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.setCaption(ResManager.loadKDString("预缴项目信息", "PrepayDeclarationPlugin_10", "taxc-tcvat", new Object[0]));
            formShowParameter.getListFilterParameter().setFilter(new QFilter("org", "=", org.getLong("id")).and(new QFilter("projectstatus", "!=", "close")));
        }

    }

    /**
     * Step buttons use keys of the form "stepN". Clicking the current step does nothing, and a
     * step opens only when the stored status number is at least N. Example: with status "2", step1
     * and step2 open but step3 is ignored.
     */
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // The status lookup uses the cached tax organisation, while showInnerTbPage later switches
        // to the organisation in the model.
        String orgId = this.getPageCache().get(ORGID_KEY);
        String startdate = this.getPageCache().get("skssqq");
        String enddate = this.getPageCache().get("skssqz");
        String declareSerialno = (String) this.getModel().getValue(DECLARESERIALNO);
        DynamicObject project = (DynamicObject) this.getModel().getValue(TAXPAYER_PROJECT);
        String projectid = null != project ? project.getString("id") : null;
        if (!startdate.isEmpty() && !enddate.isEmpty()) {
            String status = new PrepayStatusService().getStatus(orgId, startdate, enddate, projectid, declareSerialno);
            if (key.startsWith("step")) {
                String step = key.replace("step", "");
                String focuspage = this.getPageCache().get("focuspage");
                if (step.equals(focuspage)) {
                    return;
                }

                if (Integer.parseInt(status) >= Integer.parseInt(step)) {
                    this.showInnerTbPage(step, orgId);
                }
            }

        }
    }

    public boolean showInnerTbPage(String focuspage, String orgId) {
        if (!this.checkBaseData()) {
            return false;
        } else {
            // The passed id is replaced by the model organisation, so callers may pass the cached
            // tax organisation or the accounting one with the same effect.
            orgId = ((DynamicObject) this.getModel().getValue(ORG_SEL)).getString("id");
            DynamicObject taxOrg = getTaxOrg(orgId);
            if (null == taxOrg) {
                return false;
            }
            String startdate = this.getPageCache().get("skssqq");
            String enddate = this.getPageCache().get("skssqz");
            DynamicObject project = (DynamicObject) this.getModel().getValue(TAXPAYER_PROJECT);
            if (null == project) {
                this.getView().showErrorNotification(ResManager.loadKDString("该组织没有正在进行中的项目, 请前往预缴项目进行维护。", "PrepayDeclarationPlugin_5", "taxc-tcvat", new Object[0]));
                return false;
            }
            String projectid = project.getString("id");
            String declareSerialno = (String) this.getModel().getValue(DECLARESERIALNO);
            // The apply id is read from the form's own show parameter kept in the page cache, so
            // the entry "FormShowParameter" must be present.
            FormShowParameter parameter = FormShowParameter.fromJsonString((String) this.getPageCache().get("FormShowParameter"));
            String applyid = (String) parameter.getCustomParams().get("applyid");
            String status = new PrepayStatusService().getStatus(orgId, startdate, enddate, projectid, declareSerialno);
            this.getPageCache().put("status", status);
            // Allows moving at most one step past the reached status. Example: status "1" permits
            // focus "2" (difference 1) but blocks focus "3" (difference 2).
            if (Integer.parseInt(focuspage) - Integer.parseInt(status) > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("此步骤未进行完毕或失败，不能进行下一步操作!", "PrepayDeclarationPlugin_11", "taxc-tctb-common", new Object[0]));
                return false;
            } else {
                // Mirrors the parameters given to the step page in the page cache (project id,
                // apply id, serial number, sblx "2", prepay type, and apanage set to the project
                // id), so submit and clientCallBack can use them later.
                this.setButtonStyle(focuspage);
                FormShowParameter param = createShowParameter(focuspage, orgId, startdate, enddate, false);
                Map<String, Object> customParams = this.createCustomParams(orgId, startdate, enddate, status, focuspage);
                customParams.put(DECLARESERIALNO, declareSerialno);
                customParams.put("sblx", "2");
                customParams.put("applyid", applyid);
                customParams.put(TAXPAYER_PROJECT_ID, projectid);
                this.getPageCache().put(TAXPAYER_PROJECT_ID, projectid);
                this.getPageCache().put("applyid", applyid);
                this.getPageCache().put("apanage", projectid);
                this.getPageCache().put(DECLARESERIALNO, declareSerialno);
                this.getPageCache().put("sblx", "2");
                this.getPageCache().put("prepaytype", project.getString("prepaytype"));
                customParams.put("prepaytype", project.getString("prepaytype"));
                customParams.put("status", status);
                String rootPageId = this.getView().getPageId();
                customParams.put("rootPageId", rootPageId);
                customParams.put("skssqq", startdate);
                customParams.put("skssqz", enddate);
                customParams.put("statusclass", this.getStatusService().getClass().getName());
                customParams.put("totalsteps", getDeclarePageMap().size());
                customParams.put("focuspage", focuspage);
                customParams.put("curruentclass", this.getClass().getName());
                boolean readonly = false;
                // isDeclared also writes cache_billstatus and cache_sbbid into the root page
                // cache. A declaration in a non-"A" bill status opens the step read-only and hides
                // recalc.
                boolean isDeclare = this.isDeclared(rootPageId, orgId, startdate, enddate, declareSerialno, projectid);
                if (isDeclare) {
                    readonly = true;
                }

                this.getView().setVisible(!readonly, new String[]{"recalc"});
                customParams.put("readonly", readonly);
                param.setCustomParams(customParams);
                param.getOpenStyle().setShowType(ShowType.InContainer);
                param.getOpenStyle().setTargetKey("tabcontent");
                String pageid = param.getPageId();
                // The page id is cached before showForm so that other handlers can reach the step
                // page this call opens.
                this.getPageCache().put("declarepageid", pageid);
                lightenForStatus(focuspage, status);
                //【{0}】为核定零申报组织，不支持编制预缴申报表。
                boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", Long.parseLong(orgId));
                // The zero-declaration check runs after the step bar is lit. On failure it hides
                // recalc, submit and edit, resets the steps to zero and returns false without
                // showing the form.
                if (zerodeclare) {
                    this.getView().setVisible(!zerodeclare, new String[]{"recalc", SUBMIT_KEY, EDIT_KEY});
                    String orgName = OrgUtils.getOrgNameById(orgId);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("【%s】为核定零申报组织，不支持编制预缴申报表。", "PrepayDeclarationPlugin_0", "taxc-tcvat", new Object[0]), orgName));
                    DeclareStepsUtils.resetSteps(getDeclarePageMap().size(), "0", "0", getView());
                    return false;
                }
                this.getView().showForm(param);
                return true;
            }
        }
    }

    /**
     * Looks up the declaration for organisation, period, serial number and project.
     * cache_billstatus defaults to "A", and cache_sbbid is cleared, when none exists. Returns true
     * only when the bill status is non-blank and not "A", after showing a five-second tip on the
     * root view.
     */
    private boolean isDeclared(String rootPageId, String orgId, String startdate, String enddate, String declareSerialno, String projectid) {
        DynamicObject declare = PrepayDeclareService.queryNsrxx(orgId, startdate, enddate, declareSerialno, projectid);
        IFormView rootView = this.getView().getView(rootPageId);
        IPageCache rootCache = (IPageCache) rootView.getService(IPageCache.class);
        rootCache.put("cache_billstatus", "A");
        if (declare != null) {
            String status = declare.getString("declarestatus");
            String billstatus = declare.getString("billstatus");
            String id = declare.getString("id");
            rootCache.put("cache_billstatus", billstatus);
            rootCache.put("cache_sbbid", id);
            if (StringUtils.isNotBlank(billstatus) && !"A".equals(billstatus)) {
                DynamicObject org = (DynamicObject) rootView.getModel().getValue(ORG_SEL);
                String orgName = null != org ? org.getString("name") : "";
                String statusName = getStatusLocaleName(status, billstatus);
                String msg = String.format(ResManager.loadKDString("%1$s组织%2$s属期申报编码为%3$s的申报表已%4$s，不支持修改。", "PrepayDeclarationPlugin_12", "taxc-tcvat", new Object[0]), orgName, startdate, declareSerialno, statusName);
                rootView.showTipNotification(msg, Integer.valueOf(5000));
                this.getView().sendFormAction(rootView);
                return true;
            }
        } else {
            rootCache.put("cache_sbbid", null);
        }

        return false;
    }

    public void clientCallBack(ClientCallBackEvent e) {
        // Records the apply id against the serial number only when both an apply id is cached and
        // a prepay declaration bill with that serial number exists.
        String applyid = this.getPageCache().get("applyid");
        String declareserialno = this.getPageCache().get(DECLARESERIALNO);
        boolean exists = QueryServiceHelper.exists("tcvat_prepay_declare_bill", new QFilter[]{new QFilter(DECLARESERIALNO, "=", declareserialno)});
        if (applyid != null && exists) {
            PrepayAccountListService.setPrepareNumber(applyid, declareserialno);
        }

    }

    public void submit(String key) {
        // Uses the cached declaration id if present; otherwise it queries by tax organisation,
        // template type and the period widened to whole months, filtered by serial number, sblx
        // and apanage. Example: a period starting mid-month is queried from the first of that
        // month. A found id is cached for later calls.
        String sbbid = this.getPageCache().get("cache_sbbid");
        // 缓存中没有申报表id时，按属期查询申报表
        if (StringUtils.isEmpty(sbbid)) {
            //获取申报类型、管辖等参数
            Map<String, Object> extraParams = new HashMap<>(16);
            extraParams.put("serialno", this.getPageCache().get(DECLARESERIALNO));
            extraParams.put("sblx", this.getPageCache().get("sblx"));
            extraParams.put("apanage", this.getPageCache().get("apanage"));
            DynamicObject declare = YbnsrService.queryYbnsrDateRange(getPageCache().get("taxorg"), this.getTemplateType(), DateUtils.format(DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(this.getPageCache().get("skssqq")))), DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(this.getPageCache().get("skssqz")))), 0, extraParams);
            if (declare != null) {
                sbbid = declare.getString("id");
                this.getPageCache().put("cache_sbbid", sbbid);
            }
        }
        if (!StringUtils.isEmpty(sbbid)) {
            List<Object> pklist = new ArrayList<>();
            pklist.add(sbbid);
            boolean flag = false;
            // The submit key goes through DeclareUtils.submit. Other keys load the bill and run
            // the named operation directly; on success the message is audit, unaudit, or the
            // revoke text for any other key.
            if (SUBMIT_KEY.equals(key)) {
                flag = DeclareUtils.submit(this.getView(), pklist, key, "tcvat_prepay_declare_bill", false);
            } else {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tcvat_prepay_declare_bill");
                DynamicObject[] declare = BusinessDataServiceHelper.load(pklist.toArray(), mainEntityType);
                List<Object> ids = Arrays.stream(declare).map(item -> ((DynamicObject) item).getLong("id")).collect(Collectors.toList());
                OperationResult result = OperationServiceHelper.executeOperate(key, "tcvat_prepay_declare_bill", ids.toArray(), OperateOption.create());
                flag = result.isSuccess();
                if (flag) {
                    String msg = "audit".equals(key)
                            ? ResManager.loadKDString("审核成功。", "PrepayDeclarationPlugin_22", "taxc-tcvat", new Object[0])
                            : "unaudit".equals(key)
                            ? ResManager.loadKDString("反审核成功。", "PrepayDeclarationPlugin_23", "taxc-tcvat", new Object[0])
                            : ResManager.loadKDString("撤销成功。", "PrepayDeclarationPlugin_24", "taxc-tcvat", new Object[0]);
                    this.getView().showSuccessNotification(msg);
                    // Only a successful audit refreshes the related elements for the audited ids.
                    if ("audit".equals(key)) {
                        PrepayDeclareService.refreshElement(ids, key);
                    }
                } else {
                    this.getView().showOperationResult(result);
                }
            }
            // After any successful operation, the editing buttons are hidden and the button matrix
            // for the key is applied.
            if (flag) {
                this.getView().setVisible(Boolean.FALSE, new String[]{EDIT_KEY, SUBMIT_KEY, SAVE_KEY, "recalc", CANCEL_KEY});
                setBtnStatus(key);
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请先生成申报表再提交。", "PrepayDeclarationPlugin_18", "taxc-tctb-common", new Object[0]));
        }
    }

    /**
     * Sets visibility and enablement for the given key. After submit, only unsubmit and audit are
     * enabled. After unsubmit or unaudit, step 1 returns to recalc and fastsetting, while step 2
     * shows submit, edit and recalc. After audit, only unaudit is enabled.
     */
    private void setBtnStatus(String itemKey) {
        String focuspage = this.getPageCache().get("focuspage");
        if (itemKey.equals(SUBMIT_KEY)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{SUBMIT_KEY, "unsubmit", "audit", "unaudit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{EDIT_KEY, SAVE_KEY, "recalc", CANCEL_KEY, "fastsetting"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"unsubmit", "audit"});
            this.getView().setEnable(Boolean.FALSE, new String[]{SUBMIT_KEY, "unaudit"});
        }

        if (itemKey.equals("unsubmit") || itemKey.equals("unaudit")) {
            this.getView().setEnable(Boolean.TRUE, new String[]{SUBMIT_KEY});
            this.getView().setEnable(Boolean.FALSE, new String[]{"unsubmit"});
            if ("1".equals(focuspage)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"recalc", "fastsetting"});
                this.getView().setVisible(Boolean.FALSE, new String[]{SUBMIT_KEY, "unsubmit", "audit", "unaudit", EDIT_KEY});
            } else if ("2".equals(focuspage)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{SUBMIT_KEY, "unsubmit", EDIT_KEY, "recalc"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"audit", "unaudit"});
            }
        }

        if (itemKey.equals("audit")) {
            this.getView().setVisible(Boolean.TRUE, new String[]{SUBMIT_KEY, "unsubmit", "audit", "unaudit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{EDIT_KEY, SAVE_KEY, "recalc", CANCEL_KEY, "fastsetting"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"unaudit"});
            this.getView().setEnable(Boolean.FALSE, new String[]{SUBMIT_KEY, "unsubmit", "audit"});
        }

    }

    /**
     * Ignores its parameters and finds the declaration through the model's serial number: the
     * bill's sbbid selects the id and bill status row in tctb_declare_main. Returns null when
     * either row is missing, and Long.valueOf throws on a non-numeric sbbid.
     */
    public DynamicObject getDeclareMain(String orgid, String startDate, String endDate, Object type) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcvat_prepay_declare_bill", "sbbid", new QFilter[]{new QFilter(DECLARESERIALNO, "=", this.getModel().getValue(DECLARESERIALNO))});
        if (dynamicObject != null) {
            String sbbid = dynamicObject.getString("sbbid");
            if (StringUtils.isNotBlank(sbbid)) {
                return QueryServiceHelper.queryOne("tctb_declare_main", "id,billstatus", new QFilter[]{new QFilter("id", "=", Long.valueOf(sbbid))});
            }
        }

        return null;
    }

}
