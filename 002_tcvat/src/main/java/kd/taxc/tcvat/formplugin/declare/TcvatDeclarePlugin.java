/*
 * Drives the VAT declaration form: it works out which declaration template applies to the selected
 * tax organization and period, checks whether a declaration may be generated, and switches which
 * sheets and buttons are visible. getTemplateType asks TaxDeclareHelper for the template and
 * writes many derived values into the page cache: taxpayer type, summary org, declare type,
 * deadline, plan id, register type and draft id. checkOrgTaxConfig, isYzZjgDraftExist,
 * clientCallBackMethod and getBizParams later read these values back, so the org and period keys
 * must be cached and getTemplateType must have run first. setDataFlex embeds a child data form and
 * caches its page id, and the sheet handlers use that id to reach the child view.
 */
package kd.taxc.tcvat.formplugin.declare;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.constant.TaxTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPluginNew;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

/**
 * Keeps nearly all state in the page cache under string keys rather than in fields, and overrides
 * hooks of the shared declare-report plugin.
 */
public class TcvatDeclarePlugin extends AbstractDeclareReportPluginNew {

    /**
     * Reused by isValidDates, which overwrites its org and both dates on every call before passing
     * it to the tax-limit check.
     */
    private DraftDto draftDto = new DraftDto();
    /**
     * Page-cache key for the selected tax organization id as a string; init treats a blank value,
     * "0" or "null" as no organization.
     */
    private static final String ORGID_KEY = "orgid";

    /**
     * Page-cache key for the last organization that passed the checks; orgCheckResultHandle,
     * ybhzyzCheck and checkOrgTaxConfig use it to roll the org field back.
     */
    protected static final String OLD_ORGID_KEY = "oldorgid";

    /**
     * Page-cache key for the effective taxpayer type, which a type cached earlier for the same
     * period may override; clientCallBackMethod switches on it and getBizParams forwards it.
     */
    private static final String TAXPAYER_TYPE_KEY = "taxPayerType";

    /**
     * Panel keys in the tcvat_ybnsr_dataflex child form; zzsybnsr hides all of these and then
     * shows one per sheet.
     */
    private static final String ZB = "zb";

    private static final String FB1 = "fb1";

    private static final String FB2 = "fb2";

    private static final String FB3 = "fb3";

    private static final String FB4 = "fb4";

    private static final String FB5 = "fb5";

    private static final String JMS = "jms";

    private static final String ASSIGN = "assign";

    /**
     * Panel keys in the tcvat_xgmnsr_dataflex child form, which zzsxgmnsr handles the same way.
     */
    private static final String XGMNSRZB = "xgmnsrzb";

    private static final String XGMNSRFLZL = "xgmnsrflzl";

    private static final String XGMNSRFLZL2 = "xgmnsrflzl2";

    private static final String XGMNSRMSXM = "xgmnsrmsxm";

    /**
     * Panel shown on sheet 0 of either child form, and only when isNewTemplate is true.
     */
    private static final String FJSFYBTSE = "fjsfybtse";

    /**
     * Picks one of two child forms from the template type and opens it inside the dataflex
     * container at sheet 0. Unknown types, including a message string returned by getTemplateType,
     * fall back to the ybnsr form; a null type opens nothing.
     */
    private void setDataFlex(String templateType) {

        if (null == templateType) {
            return;
        }

        String formId;

        switch (templateType) {
            case "zzsybnsr":
            case "ybnsr":
            case "zzsybnsr_ybhz":
            case "zzsybnsr_hz_zjg":
            case "zzsybnsr_yz_zjg":
            case "zzsybnsr_yz_fzjg":
                formId = "tcvat_ybnsr_dataflex";
                break;

            case "zzsxgmnsr":
            case "xgmnsr":
                formId = "tcvat_xgmnsr_dataflex";
                break;
            default:
                formId = "tcvat_ybnsr_dataflex";
                break;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("dataflex");
        parameter.setFormId(formId);
        parameter.setCustomParam("sheetid", "0");
        this.getView().showForm(parameter);

        // The child page id is cached under pageId, and every later getView(pageId) lookup in this
        // class depends on this entry.
        String pageId = parameter.getPageId();
        this.getPageCache().put("pageId", pageId);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        super.beforeItemClick(evt);
        if ("save".equals(key)) {
            // 校验选择的组织
            String orgid = this.getPageCache().get(ORGID_KEY);
            // The helper result's getData is cast to boolean; when no org id is cached the check
            // is skipped and save goes ahead.
            if (null != orgid && !(boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(orgid)).getData()) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "TcvatDeclarePlugin_7", "taxc-tcvat", new Object[0]));
                evt.setCancel(true);
                return;
            }

        }
    }


    /**
     * Returns true only when a declaration may be generated for the org and period. Every false
     * path first shows a message or changes cached state. The queries use the orgid and date
     * arguments, while getDeclareMain reads the cached org and dates. The checks run in this
     * order: template text, quarterly summary plan, zero declaration, existing declaration of
     * another type, draft conflicts, the yz check, and the hz_fzjg branch.
     */
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        String templateType = this.getTemplateType();

        // getTemplateType can return the helper's error message in place of a type, so any value
        // that is not only letters and underscores is shown as that error.
        if (!Pattern.matches("[a-zA-Z\\_]+", templateType)) {
            this.getView().showErrorNotification(templateType);
            return false;
        }

        // The viewdraft item is hidden only for zzsybnsr_hz_fzjg; the comparison ignores case.
        this.getView().setVisible(!"zzsybnsr_hz_fzjg".equalsIgnoreCase(templateType), "viewdraft");
        // 查询当前模板的申报主表，没有则按一般纳税人模板查询
        DynamicObject declareMain = getDeclareMain(getPageCache().get(ORGID_KEY), getPageCache().get("skssqq"), getPageCache().get("skssqz"), templateType);
        if (null == declareMain) {
            declareMain = getDeclareMain(getPageCache().get(ORGID_KEY), getPageCache().get("skssqq"), getPageCache().get("skssqz"), "zzsybnsr");
        }

        // 按季申报且存在汇总方案时不支持申报
        String deadLine = getPageCache().get("deadLine");
        String planid = getPageCache().get("planid");
        // For example, a deadLine of "ajsb" together with any non-blank planid stops here. The
        // cached taxpayer-type message is removed so init does not show it again, and the recalc
        // button is hidden.
        if ("ajsb".equals(deadLine) && StringUtils.isNotBlank(planid)){
            this.getPageCache().remove("zzsybnsr_ybfz" + this.getPageCache().get(ORGID_KEY));
            this.getView().showTipNotification(ResManager.loadKDString("不支持季度汇总申报，请调整税种卡片的基础信息。",
                    "TcvatDeclarePlugin_8", "taxc-tcvat", new Object[0]));
            this.getView().setVisible(false, "recalc");
            return false;
        }


        // The zero-declaration flag comes from the existing declaration when one is found.
        // Otherwise it comes from the tcvat system parameter for the org, which needs orgid to
        // parse as a long.
        boolean zerodeclare;
        if (null != declareMain) {
            zerodeclare = declareMain.getBoolean("zerodeclare");
        } else {
            zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat",
                    "zerodeclare", Long.parseLong(orgid));
        }
        // 小规模纳税人零申报暂不支持
        if (zerodeclare && "zzsxgmnsr".equals(templateType)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前所属税期申报表模板尚未维护，暂不支持申报",
                    "TcvatDeclarePlugin_9", "taxc-tcvat", new Object[0]));
            return false;
        }
        // From here on, the form's templatetype custom parameter is set to zzsybnsr whatever type
        // was detected.
        this.getView().getFormShowParameter().setCustomParam("templatetype", "zzsybnsr");
        Date startDate = DateUtils.stringToDate(skssqq);
        Date endDate = DateUtils.stringToDate(skssqz);
        // Looks for a declaration of a different VAT template type whose period covers the
        // requested one, meaning it starts on or before skssqq and ends on or after skssqz. A
        // single such row blocks generation.
        QFilter filterList = new QFilter("org", "=", Long.valueOf(orgid))
                .and(new QFilter("skssqq", "<=", startDate))
                .and(new QFilter("skssqz", ">=", endDate))
                .and(new QFilter("type", "in", Arrays.asList("zzsybnsr", "zzsxgmnsr", "zzsybnsr_ybhz", "zzsybnsr_hz_zjg",
                        "zzsybnsr_yz_zjg", "zzsybnsr_yz_fzjg")))
                .and(new QFilter("type", "!=", templateType));
        DynamicObject object = QueryServiceHelper.queryOne("tcvat_zzs_declare_list", "type", new QFilter[]{filterList});
        String orgName = OrgUtils.getOrgNameById(orgid);

        if (null != object) {
            // The stored type is turned into a display name through TemplateTypeConstant, only for
            // the message text.
            String declareType = (String) TemplateTypeConstant.getMap().get(object.getString("type"));
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("组织【%1$s】已存在属期为【%2$s】至【%3$s】的【%4$s】申报表,无需生成。",
                            "TcvatDeclarePlugin_10", "taxc-tcvat", new Object[0]), orgName, skssqq, skssqz, declareType)
            );
            return false;
        }

        // The draft consistency checks apply only to non-zero declarations.
        if (!zerodeclare) {

            // 查询是否存在属期内的草稿
            QFilter orgAndDateFilter = new QFilter("org", "=", Long.valueOf(orgid))
                    .and(new QFilter("startdate", ">=", DateUtils.getDayFirst(startDate)))
                    .and(new QFilter("enddate", "<=", DateUtils.getDayLast(endDate)))
                    .and(new QFilter("drafttype", ">=", "zzs"));
            // Only the first matching draft's templatetype is read; its draft_ prefix is stripped
            // before it is compared with the current template type.
            DynamicObject query = QueryServiceHelper.queryOne("tctb_draft_main", "templatetype", new QFilter[]{orgAndDateFilter});

            String hzOrgId = getPageCache().get("hzOrgId");
            // 已有底稿的模板类型与当前模板类型不一致时校验
            if (null != query && !templateType.equals(query.getString("templatetype").replace("draft_", ""))) {

                String draftType = query.getString("templatetype").replace("draft_", "");
                // For example, an existing draft_zzsybnsr draft gives a draftType of zzsybnsr and
                // dl true; if declareType "2" is cached, generation then stops with the message
                // below.
                boolean dl =  "zzsybnsr".equals(draftType) || "zzsxgmnsr".equals(draftType);
                String declareType = (String) getPageCache().get("declareType");
                // 已存在独立申报底稿，但当前存在汇总申报方案
                if (dl && ("2".equals(declareType) || "zzsybnsr_yz_fzjg".equals(templateType)
                        || "zzsybnsr_hz_fzjg".equals(templateType))) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("组织【%1$s】已存在【%2$s】-【%3$s】的独立申报底稿，但查询到存在汇总申报方案，请确认是否删除原有独立底稿后重新生成汇总底稿还是调整汇总方案。",
                                    "TcvatDeclarePlugin_3", "taxc-tcvat", new Object[0]),
                            orgName, skssqq, skssqz));
                    return false;
                }
                // 已存在总机构汇总底稿，但现行汇总申报中为分支机构
                if (!dl && "3".equals(declareType)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("组织【%1$s】已存在【%2$s】-【%3$s】作为总机构的汇总申报底稿，但查询到存在现行汇总申报中为分支机构，请确认是否删除原有底稿后重新生成底稿还是调整汇总方案。",
                            "TcvatDeclarePlugin_4", "taxc-tcvat", new Object[0]), orgName, skssqq, skssqz));
                    return false;
                }
                // 没有查到底稿，判断是否是分支机构
            } else if (null == query && !StringUtils.equals(orgid, hzOrgId) && null != hzOrgId) {
                // Runs when the org has no draft of its own and a different summary org hzOrgId is
                // cached. The same period filter is then applied to the summary org's drafts.
                QFilter filter = new QFilter("org", "=", Long.valueOf(hzOrgId))
                        .and(new QFilter("startdate", ">=", DateUtils.getDayFirst(startDate)))
                        .and(new QFilter("enddate", "<=", DateUtils.getDayLast(endDate)))
                        .and(new QFilter("drafttype", ">=", "zzs"));
                DynamicObject hzQuery = QueryServiceHelper.queryOne("tctb_draft_main", "templatetype", new QFilter[]{filter});


                // A standalone draft at the summary org conflicts with generating a draft here, so
                // only the two draft_ standalone types block.
                if (null != hzQuery && ("draft_zzsybnsr".equals(hzQuery.getString("templatetype"))
                        || "draft_zzsxgmnsr".equals(hzQuery.getString("templatetype")))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("组织【%1$s】的总机构生成了独立申报的底稿，请确认是否删除原有的总机构底稿后重新生成底稿还是调整汇总方案。",
                            "TcvatDeclarePlugin_5", "taxc-tcvat", new Object[0]), orgName));
                    return false;
                }
            }

            // 判断一般纳税人汇总申报的组织是单个生成增值税底稿还是汇总生成底稿
            Boolean checkResult = ybhzyzCheck(getPageCache().get(OLD_ORGID_KEY));

            // ybhzyzCheck receives the last accepted org, not the current one, so it can roll back
            // to it. A null old org returns false and stops generation without any message.
            if (!checkResult) {
                return false;
            }
        }

        /** 汇总组织校验 */
        if ("zzsybnsr_hz_fzjg".equals(templateType)) {
            // The key built from org, both dates and template type makes this message and rollback
            // happen once per combination; later calls skip straight to returning false.
            if (getPageCache().get(orgid + skssqq + skssqz + templateType) == null) {
                String oldOrg = getPageCache().get(OLD_ORGID_KEY);
                String setOrg = getPageCache().get("setOrg");
                // setOrg holds the org set by an earlier rollback. If it differs from orgid, the
                // message is shown and the org field goes back to the old org; otherwise the
                // marker is cleared.
                if (!StringUtils.equals(setOrg, orgid)) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("【%s】为仅汇总不分配不预征申报方式的分支机构，无需生成申报表。",
                                    "TcvatDeclarePlugin_2", "taxc-tcvat", new Object[0]), orgName));
                    getPageCache().put("setOrg", oldOrg);
                    getModel().setValue("org", oldOrg);

                } else {
                    getPageCache().remove("setOrg");
                }
                getPageCache().put(orgid + skssqq + skssqz + templateType, "1");

            }
            // For zzsybnsr_hz_fzjg this method returns false on every path.
            return false;
        }

        return true;
    }

    /* 预征汇总申报的组织生成申报需走到底稿的汇总生成校验 */
    private boolean ybhzyzCheck(Object orgid) {
        if (null == orgid) {
            return false;
        }
        String templateType = this.getTemplateType();
        if ("zzsybnsr_yz_zjg".equals(templateType) || "zzsybnsr_yz_fzjg".equals(templateType)) {
            Map<String, String> checkMap = this.isYzZjgDraftExist();
            if ("true".equals(checkMap.get("rollback"))) {
                this.getView().showTipNotification(checkMap.get("msg"));
                this.getPageCache().put("orgid", orgid.toString());
                Map<String, String> checkMap2 = this.isYzZjgDraftExist();
                if (!"true".equals(checkMap2.get("rollback"))) {
                    this.getModel().setValue("org", orgid);
                }
                return false;
            } else if (null != checkMap.get("msg")) {
                this.getView().showTipNotification(checkMap.get("msg"));
            }
        }
        return true;
    }

    @Override
    protected void initStartAndEndDate(boolean isOrgChanged) {
        // On an org change the period is reinitialised between beginInit and endInit, so setting
        // the dates does not trigger the model's usual change handling. Both date fields are then
        // redrawn by hand.
        if (isOrgChanged) {
            // 税期从新初始化
            this.getModel().beginInit();
            super.initStartAndEndDate(true);
            this.getModel().endInit();
            this.getView().updateView("skssqq");
            this.getView().updateView("skssqz");
        } else {
            super.initStartAndEndDate(false);
        }
    }

    /**
     * When checkResult is true, both cached org keys and the org field go back to oldorgid, or to
     * null when oldorgid is blank. Otherwise the new org is cached, and it replaces oldorgid only
     * when OrgCheckUtil.check on the old org returns true or there was no old org. After that the
     * period is reset and the data reloaded.
     */
    public void orgCheckResultHandle(String oldorgid, String orgid, boolean checkResult) {
        String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
        if (checkResult) {
            getPageCache().put(ORGID_KEY, oldorgid);
            getPageCache().put(OLD_ORGID_KEY, oldorgid);
            this.getModel().setValue("org", StringUtils.isNotBlank(oldorgid) ? Long.valueOf(oldorgid) : null);
        } else {
            this.getPageCache().put(ORGID_KEY, orgid);
            if (oldorgid != null) {
                boolean check = OrgCheckUtil.check(this.getView(), oldorgid, appid,
                        TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
                oldorgid = check ? orgid : oldorgid;
            } else {
                oldorgid = orgid;
            }
            getPageCache().put(OLD_ORGID_KEY, oldorgid);

            // 重新初始化所属税期，再重新加载数据
            this.initStartAndEndDate(true);

            // The reload uses the dates that initStartAndEndDate has just written to the model,
            // with messages turned off.
            this.loadData((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"), Boolean.FALSE);
        }


    }


    /**
     * Returns a map whose msg entry holds a message and whose rollback entry is "true" when the
     * org must be rolled back; an empty map means every check passed. The checks start from the
     * org's summary declaration plan for the cached period and the current org's row in that plan.
     */
    private Map<String, String> isYzZjgDraftExist() {
        Map<String, String> checkMap = new HashMap<>(8);
        String currentOrg = this.getPageCache().get(ORGID_KEY);
        String orgName = OrgUtils.getOrgNameById(currentOrg);
        String startDateStr = this.getPageCache().get("skssqq");
        String endDateStr = this.getPageCache().get("skssqz");
        Date startDate = DateUtils.stringToDate(startDateStr);
        Date endDate = DateUtils.stringToDate(endDateStr);
        String taxlimit = DateUtils.getTaxLimit(startDate, endDate);
        DynamicObject declarePlanObject = OrgUtils.getOrgDeclarePlan(Long.valueOf(currentOrg), startDate, endDate);
        if (declarePlanObject == null) {
            checkMap.put("msg", ResManager.loadKDString("请先生成总机构纳税总览表。", "TcvatDeclarePlugin_1", "taxc-tcvat", new Object[0]));
            return checkMap;
        }
        // The current org's row is found by comparing the id string of its orgid object with the
        // cached org id.
        DynamicObject currentOrgPlanData = declarePlanObject.getDynamicObjectCollection("orgrow").stream().filter(c -> c.getDynamicObject("orgid").getString("id").equals(currentOrg)).findFirst().get();
        checkMap.put("levelname", currentOrgPlanData.getString("levelname"));
        // 二级机构未开启出具申报表，且未生成申报表
        if ("2".equals(currentOrgPlanData.getString("levelname")) && !currentOrgPlanData.getBoolean("issuesbb")
                && !YbnsrService.isExistsSbbs(Collections.singletonList(currentOrg), Arrays.asList(TaxTypeEnum.TCVAT.getTemplates()), taxlimit, startDateStr, endDateStr)) {
            checkMap.put("msg", String.format(ResManager.loadKDString("%s不支持生成申报表。请确认所属的【汇总方案】的“出具申报表”开关是否打开。",
                    "TcvatDeclarePlugin_6", "taxc-tcvat", new Object[0]), orgName));
            checkMap.put("rollback", "true");
            return checkMap;
        }
        // 跳过三级机构预征
        if ("3".equals(currentOrgPlanData.getString("levelname"))
                && ("3".equals(declarePlanObject.getString("prelevyrate")) || "2".equals(declarePlanObject.getString("prelevyrate")) || "1".equals(declarePlanObject.getString("prelevyrate")))) {
            checkMap.put("msg", String.format(ResManager.loadKDString("【%s】为预征汇总申报的三级机构，无需生成申报表。", "TcvatDeclarePlugin_11", "taxc-tcvat", new Object[0]), orgName));
            checkMap.put("rollback", "true");
            return checkMap;
        }
        // collectorg in the row names the collecting org, and its draft_zzsybnsr_ybhz record must
        // exist before any org in the plan can generate. An empty result gives the same message as
        // a missing plan, without a rollback.
        String zjgOrg = currentOrgPlanData.getString("collectorg");
        DynamicObjectCollection zlbNsrxxData = YbnsrService.queryZzsSbb(Collections.singletonList(zjgOrg), "draft_zzsybnsr_ybhz", startDateStr, endDateStr);
        if (zlbNsrxxData.size() == 0) {
            // 总机构未生成纳税总览表
            checkMap.put("msg", ResManager.loadKDString("请先生成总机构纳税总览表。", "TcvatDeclarePlugin_1", "taxc-tcvat", new Object[0]));
            return checkMap;
        }
        // When the current org is itself the collecting org, each of its direct children in the
        // plan must already have a zzsybnsr_yz_fzjg declaration. For example, three children but
        // only two declarations gives the warning below without a rollback.
        if (currentOrg.equals(zjgOrg)) {

            List<String> levelTwoOrgList = declarePlanObject.getDynamicObjectCollection("orgrow").stream().filter(d -> null != d.getDynamicObject("parentid") && zjgOrg.equals(d.getDynamicObject("parentid").getString("id")))
                    .map(m -> m.getDynamicObject("orgid").getString("id")).collect(Collectors.toList());
            DynamicObjectCollection leveTwoOrgSBB = YbnsrService.queryZzsSbb(levelTwoOrgList, "zzsybnsr_yz_fzjg", startDateStr, endDateStr);
            if (levelTwoOrgList.size() != leveTwoOrgSBB.size()) {
                // 二级机构数量不一致，有缺失
                checkMap.put("msg", ResManager.loadKDString("附表四的分支机构预缴本期发生额从分支机构申报表取数，请先在【增值税申报】页面中生成全部分支机构申报表。分支机构生成申报表后点击“重新计算”可取到分支机构申报表的数。", "TcvatDeclarePlugin_12", "taxc-tcvat", new Object[0]));
                return checkMap;
            }
        }
        return checkMap;
    }

    /**
     * Does nothing when no real org is cached. Otherwise it embeds the child form for the current
     * template type and shows the cached taxpayer-type message as a confirm box.
     */
    public void init() {
        String orgId = this.getPageCache().get(ORGID_KEY);
        if (StringUtils.isEmpty(orgId) || Objects.equals(orgId, "0") || Objects.equals(orgId, "null")) {
            return;
        }

        this.setDataFlex(this.getTemplateType());

        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        // The period is checked without messages; an invalid period removes the cached message
        // before it can be shown.
        Boolean isValidDates = super.isValidDates(startDate, endDate, Boolean.FALSE);

        // 期间不合法时不提示缓存的纳税人类型信息
        if (!isValidDates) {
            this.getPageCache().remove("zzsybnsr_ybfz" + orgId);
        }

        String msg;
        // The message is not removed after it is shown, so it appears again on each init for the
        // same org until checkOrgTaxConfig or an invalid period removes it.
        if ((msg = this.getPageCache().get("zzsybnsr_ybfz" + orgId)) != null) {
            this.getView().showConfirm(msg, MessageBoxOptions.OK, ConfirmTypes.Save, null);
        }


    }

    /**
     * The same zzs code is passed to TaxBaseDataUtils.getDeadLine in beforeLoadData.
     */
    public String getTaxType() {
        return "zzs";
    }

    /**
     * Returns null while either cached date is blank. Otherwise it asks TaxDeclareHelper for the
     * template data, and an orgmsg entry is returned in place of a type, which checkOrgTaxConfig
     * recognises by its characters. As a side effect each call refreshes the cached plan data,
     * register type and draft id zlbid.
     */
    public String getTemplateType() {
        String orgId = this.getPageCache().get(ORGID_KEY);
        String startDate = this.getPageCache().get("skssqq");
        String endDate = this.getPageCache().get("skssqz");

        if (StringUtils.isBlank(startDate) || StringUtils.isBlank(endDate)) {
            return null;
        }

        Map<String, Object> cache = TaxDeclareHelper.getTemplateType("declare", orgId, startDate, endDate, "nssb");
        if (null != cache.get("orgmsg")) {
            return (String) cache.get("orgmsg");
        }
        String taxpayertype = (String) cache.get("taxpayertype");
        // nowTaxPayerType keeps the freshly detected type, while taxpayertype may be replaced by
        // the type first cached for this org and period; the button rules compare the two.
        getPageCache().put("nowTaxPayerType", taxpayertype);
        String taxPayerType = this.getCachedTaxPayerType();
        if (null != taxPayerType) {
            taxpayertype = taxPayerType;
        }
        getPageCache().put(TAXPAYER_TYPE_KEY, taxpayertype);
        this.getPageCache().put("hzOrgId", (String) cache.get("hzOrgId"));
        this.getPageCache().put("declareType", (String) cache.get("declareType"));
        this.getPageCache().put("deadLine", (String) cache.get("deadLine"));
        this.getPageCache().put("planid", (String) cache.get("planid"));
        this.getPageCache().put("registerType", this.getTaxRegisterType(orgId));
        this.getPageCache().put("prelevyrate", (String) cache.get("prelevyrate"));
        // 非零申报且非分支机构时，缓存纳税人类型提示信息
        if (!Boolean.TRUE.equals(cache.get("zerodeclare")) && !"zzsybnsr_yz_fzjg".equals(taxpayertype) && !"zzsybnsr_hz_fzjg".equals(taxpayertype)
                && null == getPageCache().get("zzsybnsr_ybfz" + orgId)) {
            getPageCache().put("zzsybnsr_ybfz" + orgId, (String) cache.get("taxpayertypemsg"));
        }
        // 查询底稿主表
        DynamicObject zlb = YbnsrService.queryYbnsr(orgId, "draft_" + taxpayertype, startDate, endDate, 0, null);
        this.getPageCache().put("zlbid", null == zlb ? "0" : zlb.getString("id"));


        String templatetype = (String) cache.get("templatetype");
        // A cached override replaces the helper's templatetype too, so the returned template
        // matches the cached taxpayer type.
        if(null != taxPayerType){
            templatetype = taxPayerType;
        }
        return templatetype;

    }

    /**
     * Returns the first taxpayer type seen for the cached org and period. On the first call with a
     * cached type, it strips draft_ and _sjjt and stores the result under
     * templateType_<org>_<start>_<end>; for example, draft_zzsybnsr_sjjt is stored as zzsybnsr.
     * Once templateTypeCachedKey holds any value, including the string "null" written when no type
     * was cached, later calls only read the per-period key, which gives null for an org and period
     * that were never stored.
     */
    private String getCachedTaxPayerType() {
        String orgId = this.getPageCache().get(ORGID_KEY);
        String startDate = this.getPageCache().get("skssqq");
        String endDate = this.getPageCache().get("skssqz");


        String taxPayerType = getPageCache().get(TAXPAYER_TYPE_KEY);
        if (taxPayerType != null) {
            taxPayerType = taxPayerType.replace("draft_", "").replace("_sjjt", "");
            String templateTypeCachedKey = getPageCache().get("templateTypeCachedKey");
            if (templateTypeCachedKey == null) {
                templateTypeCachedKey = "templateType_" + orgId + "_" + startDate + "_" + endDate;
                getPageCache().put("templateTypeCachedKey", templateTypeCachedKey);
                getPageCache().put(templateTypeCachedKey, taxPayerType);
            } else {
                taxPayerType = getPageCache().get("templateType_" + orgId + "_" + startDate + "_" + endDate);
            }
        } else {
            getPageCache().put("templateTypeCachedKey", "null");
        }
        return taxPayerType;
    }

    //获取纳税人登记类型
    private String getTaxRegisterType(String orgid) {
        DynamicObject dynamicObject = PeriodService.loadTaxMain(orgid);
        return dynamicObject != null ? dynamicObject.getString("registertype.id") : null;
    }


    /**
     * Delegates to TaxDeclareHelper with false as the last flag, then redraws both date fields,
     * which the helper may have changed.
     */
    public void initPeriod(IDataModel getModel1, IPageCache pageCache, String orgId, Map<String, Object> param) {

        TaxDeclareHelper.initPeriod(getModel1, pageCache, orgId, param, false);
        getView().updateView("skssqq");
        getView().updateView("skssqz");
    }

    @Override
    public Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        // 所属税期须为整月或整季度
        if (!TaxDeclarationService.isNature(startDate, endDate)) {
            if (Boolean.TRUE.equals(needMsg)) {
                getView().showTipNotification(ResManager.loadKDString("所属税期需为整月或整季度", "TcvatDeclarePlugin_13", "taxc-tcvat", new Object[0]));
            }
            return Boolean.FALSE;
        }
        // The org is read from the model, so a selected org is needed once the period has passed
        // the month or quarter check.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        draftDto.setOrgId(org.getLong("id"));
        draftDto.setStartDate(startDate);
        draftDto.setEndDate(endDate);
        if (!TaxDeclareHelper.validByTaxLimit(draftDto)) {
            if (Boolean.TRUE.equals(needMsg)) {
                getView().showTipNotification(ResManager.loadKDString("所选择的期间与缴纳期限不符，请重新选择。", "TcvatDeclarePlugin_14", "taxc-tcvat", new Object[0]));
            }
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Compares the cached start date with the fixed cut-over date in the code; a start on or after
     * it counts as the new template.
     */
    private boolean isNewTemplate() {
        String startDate = this.getPageCache().get("skssqq");
        Date skssqq = DateUtils.stringToDate(startDate);
        if (skssqq.compareTo(DateUtils.stringToDate("2021-07-01")) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Handles a sheet switch from the child form: it caches the data map as JSON and the sheet id,
     * sets panel visibility for that sheet, and registers the callback on the child view.
     * zzsxgmnsr runs before the type switch for every type, and the xgmnsr types run it a second
     * time inside the switch.
     */
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {

        getPageCache().put("datamap", JsonUtil.toJson(dataMap));
        getPageCache().put("sheetid", sheetid);

        boolean isNewTemplate = this.isNewTemplate();
        zzsxgmnsr(sheetid, isNewTemplate);
        switch (getPageCache().get(TAXPAYER_TYPE_KEY)) {
            case "ybnsr":
            case "zzsybnsr":
            case "zzsybnsr_ybhz":
            case "zzsybnsr_hz_zjg":
            case "zzsybnsr_yz_zjg":
            case "zzsybnsr_yz_fzjg":
                zzsybnsr(dataMap, sheetid, isNewTemplate);
                break;
            case "xgmnsr":
            case "zzsxgmnsr":
                zzsxgmnsr(sheetid, isNewTemplate);
                break;
        }
        // The sheet id is added as a client callback on the child view, and that view's pending
        // actions are sent so the visibility changes reach the client.
        this.getView().getView(getPageCache().get("pageId")).addClientCallBack(sheetid);
        this.getView().sendFormAction(this.getView().getView(getPageCache().get("pageId")));
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        // 所属税期
        String startDate = this.getPageCache().get("skssqq");
        String endDate = this.getPageCache().get("skssqz");

        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if ("onekeygenerate".equals(afterDoOperationEventArgs.getOperateKey())) {
            //再次校验在一键申报前和发起申报前的模板一致性校验
            Map<String, Object> cache = TaxDeclareHelper.checkBeforeGetTemplateType(org.getString("id"), DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
            if (!cache.isEmpty()) {
                String orgmsg = (String) cache.get("orgmsg");
                this.getView().showErrorNotification(orgmsg);
                return;
            }

        }
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("edit".equals(afterDoOperationEventArgs.getOperateKey())) {
            String cachedTaxPayerType = this.getCachedTaxPayerType();
            String nowTaxPayerType = this.getPageCache().get("nowTaxPayerType");
            // 模板
            String templateType = StringUtil.isBlank(getPageCache().get(TAXPAYER_TYPE_KEY)) ? getTemplateType() : getPageCache().get(TAXPAYER_TYPE_KEY);
            Map<String, Object> map = chooseDeclareFormByDataType(org.getString("id"), templateType, startDate, endDate);
            // Visibility here follows the same rules as setBtnStatus.
            getView().setVisible((cachedTaxPayerType == null || StringUtils.equals(cachedTaxPayerType, nowTaxPayerType)) && StringUtils.equals("1", (String) map.get("datatype")), "recalc");
            getView().setVisible((cachedTaxPayerType == null || StringUtils.equals(cachedTaxPayerType, nowTaxPayerType)) && !"zzsybnsr_yz_fzjg".equals(nowTaxPayerType) && StringUtils.equals("1", (String) map.get("datatype")), "onekeygenerate");
        }
    }


    /**
     * Hides every panel of the ybnsr child form and then shows the one that matches the sheet.
     * Sheet ids without a case, such as "7", leave every panel hidden.
     */
    private void zzsybnsr(Map<String, String> dataMap, String sheetid, boolean isNewTemplate) {
        this.getView().getView(getPageCache().get("pageId")).setVisible(Boolean.FALSE, ZB,
                FB1, FB2, FB3, FB4, FB5, JMS, ASSIGN);
        // 使用以下模板时，第5、6页签不显示附加面板
        List<String> ncpList = Arrays.asList("1388990221600714752", "1389922186361365504");
        switch (sheetid) {
            case "0":
                this.getView().getView(getPageCache().get("pageId")).setVisible(Boolean.TRUE, ZB);
                this.getView().getView(getPageCache().get("pageId")).setVisible(isNewTemplate, FJSFYBTSE);
                break;

            case "1":
                this.getView().getView(getPageCache().get("pageId")).setVisible(Boolean.TRUE, FB1);
                break;

            case "2":
                this.getView().getView(getPageCache().get("pageId")).setVisible(Boolean.TRUE, FB2);
                break;

            case "3":
                this.getView().getView(getPageCache().get("pageId")).setVisible(Boolean.TRUE, FB3);
                break;

            case "4":
                this.getView().getView(getPageCache().get("pageId")).setVisible(Boolean.TRUE, FB4);
                break;

            case "5":
                // A template id from the list leaves sheet 5 blank; any other id has no break and
                // falls through to case "8".
                if (ncpList.contains(dataMap.get("tcvat_nsrxx#1#templateid"))) {
                    break;
                }
            case "8":
                // New templates show fb5 on sheets 5 and 8; older ones show jms.
                if (isNewTemplate) {
                    this.getView().getView(getPageCache().get("pageId")).setVisible(Boolean.TRUE, FB5);
                } else {
                    this.getView().getView(getPageCache().get("pageId")).setVisible(Boolean.TRUE, JMS);
                }
                break;

            case "6":
                // A listed template id leaves sheet 6 blank; any other id falls through to case
                // "9", where new templates show jms and older ones assign.
                if (ncpList.contains(dataMap.get("tcvat_nsrxx#1#templateid"))) {
                    break;
                }
            case "9":
                if (isNewTemplate) {
                    this.getView().getView(getPageCache().get("pageId")).setVisible(Boolean.TRUE, JMS);
                } else {
                    this.getView().getView(getPageCache().get("pageId")).setVisible(Boolean.TRUE, ASSIGN);
                }
                break;
        }

    }

    /**
     * Uses the same hide-then-show pattern on the xgmnsr child form. Sheet 2 shows xgmnsrflzl2 on
     * new templates and xgmnsrmsxm otherwise, while sheet 3 shows xgmnsrmsxm in both cases.
     */
    private void zzsxgmnsr(String sheetid, boolean isNewTemplate) {

        this.getView().getView(getPageCache().get("pageId")).setVisible(Boolean.FALSE, XGMNSRZB,
                XGMNSRFLZL, XGMNSRFLZL2, XGMNSRMSXM);

        switch (sheetid) {
            case "0":
                this.getView().getView(getPageCache().get("pageId")).setVisible(Boolean.TRUE, XGMNSRZB);
                this.getView().getView(getPageCache().get("pageId")).setVisible(isNewTemplate, FJSFYBTSE);
                break;

            case "1":
                this.getView().getView(getPageCache().get("pageId")).setVisible(Boolean.TRUE, XGMNSRFLZL);
                break;

            case "2":
                if (isNewTemplate) {
                    this.getView().getView(getPageCache().get("pageId")).setVisible(Boolean.TRUE, XGMNSRFLZL2);
                } else {
                    this.getView().getView(getPageCache().get("pageId")).setVisible(Boolean.TRUE, XGMNSRMSXM);
                }
                break;

            case "3":
                this.getView().getView(getPageCache().get("pageId")).setVisible(Boolean.TRUE, XGMNSRMSXM);
                break;

        }
    }


    /**
     * Takes the org's previous tax period relative to the current time, using "0" when no org is
     * cached, and returns its tax-limit code as the only element.
     */
    protected String[] getTaxLimits() {
        String orgId = this.getPageCache().get(ORGID_KEY) != null ? this.getPageCache().get(ORGID_KEY) : "0";
        Map<String, Date> map = PeriodService.preTaxPeriod(orgId, new Date());
        Date startDate = map.get("startDate");
        Date endDate = map.get("endDate");
        String taxLimit = DateUtils.getTaxLimit(startDate, endDate);
        return new String[]{taxLimit};
    }

    /**
     * Passes three cached values to the parent; each is null until getTemplateType or the caller
     * has cached it.
     */
    public Map<String, String> getBizParams() {
        HashMap<String, String> map = new HashMap<>(4);
        map.put(TAXPAYER_TYPE_KEY, this.getPageCache().get(TAXPAYER_TYPE_KEY));
        map.put("zlbid", this.getPageCache().get("zlbid"));
        map.put("registerType", this.getPageCache().get("registerType"));
        return map;
    }

    /**
     * Writes nssb as both the rule and the draft purpose into the given cache before building, so
     * code that later reads that cache sees the same purpose that is passed to the helper.
     */
    protected EngineModel buildEngineModel(String orgid, String beginDate, String endDate, String templatetype, IPageCache pageCache) {
        pageCache.put("rulePurpose", "nssb");
        pageCache.put("draftpurpose", "nssb");
        return TaxDeclareHelper.buildEngineModel(orgid, beginDate, endDate, templatetype, pageCache, "nssb");
    }

    /**
     * 编辑状态下根据模板判断重新计算和一键申报按钮是否可见
     *
     * @param orgid           组织id
     * @param startDate       开始日期
     * @param endDate         结束日期
     * @param operationStatus 操作状态
     */
    @Override
    protected void setBtnStatus(String orgid, String startDate, String endDate, String operationStatus) {
        // The parent runs first, so this override only adjusts the recalc and onekeygenerate
        // buttons afterwards.
        super.setBtnStatus(orgid, startDate, endDate, operationStatus);
        if ("edit".equals(operationStatus)) {
            String cachedTaxPayerType = this.getCachedTaxPayerType();
            String nowTaxPayerType = this.getPageCache().get("nowTaxPayerType");
            // 模板
            String templateType = StringUtil.isBlank(getPageCache().get(TAXPAYER_TYPE_KEY)) ? getTemplateType() : getPageCache().get(TAXPAYER_TYPE_KEY);
            Map<String, Object> map = chooseDeclareFormByDataType(orgid, templateType, startDate, endDate);
            // Both buttons need the chosen form's datatype to be "1", and the cached type must be
            // absent or equal to the detected one; onekeygenerate is also hidden for
            // zzsybnsr_yz_fzjg.
            getView().setVisible((cachedTaxPayerType == null || StringUtils.equals(cachedTaxPayerType, nowTaxPayerType)) && StringUtils.equals("1", (String) map.get("datatype")), "recalc");
            getView().setVisible((cachedTaxPayerType == null || StringUtils.equals(cachedTaxPayerType, nowTaxPayerType)) && !"zzsybnsr_yz_fzjg".equals(nowTaxPayerType) && StringUtils.equals("1", (String) map.get("datatype")), "onekeygenerate");

        }
    }

    /**
     * Returns true to stop loading when the org has no VAT deadline for the chosen date. Otherwise
     * it moves both period fields to the provision period that contains the date and returns
     * false.
     */
    protected boolean beforeLoadData(Date newValue) {
        // The cached org id is parsed as a long, so an org must be cached before this runs.
        String deadLine = TaxBaseDataUtils.getDeadLine(Long.parseLong(this.getPageCache().get(ORGID_KEY)), "zzs", newValue);

        if (StringUtils.isBlank(deadLine)) {
            this.getView().showErrorNotification(ResManager.loadKDString("该税务组织在此“所属税期”期间内未启用增值税税种卡片，请重新选择“所属税期起/止”。",
                    "TcvatDraftPlugin_1", "taxc-tcvat", new Object[0]));
            return true;
        }
        Map<String, Date> nssbDate = PeriodService.nowProvisionPeriod(newValue, deadLine);
        // dateChanged marks each of the two assignments as coming from this method, and it is
        // removed once both dates are set.
        getPageCache().put("dateChanged", "true");
        getModel().setValue("skssqq", nssbDate.get("startDate"));

        getPageCache().put("dateChanged", "true");
        getModel().setValue("skssqz", nssbDate.get("endDate"));
        // 赋值完成后清除标记
        getPageCache().remove("dateChanged");
        return false;
    }

    /**
     * Ignores its date arguments and reloads with the dates currently in the model, passing
     * needMsg through.
     */
    protected void extendLoadData(Date startDate, Date endDate, Boolean needMsg) {
        loadData((Date) getModel().getValue("skssqq"),(Date) getModel().getValue("skssqz"),needMsg);
    }
}
