/*
 * Static helpers that work out, for one tax organization and one tax period, which VAT taxpayer
 * type, template key and zero-declaration flag apply, and that check a request before a draft or a
 * declaration is built. getTaxPayerType reads the organization's change record and its summary
 * declare plan and returns a type code with an optional blocking message. getTemplateType runs
 * checkBeforeGetTemplateType, then calls getTaxPayerType and turns the type into a template key.
 * doDraftVerify and doDeclareVerify chain licence and organization checks, period resolution and
 * these lookups into EngineResponse lists whose data map carries skssqq, skssqz, org and
 * templatetype. The only shared state is the read-only enterprise-kind map; every other result
 * travels through returned maps and responses.
 */
package kd.taxc.tcvat.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.vo.EngineResponse;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

import org.apache.commons.beanutils.BeanUtils;

/**
 * 增值税纳税申报工具类
 */
public class TaxDeclareHelper {
    private static final Log LOGGER = LogFactory.getLog(TaxDeclareHelper.class);


    /**
     * Maps a plan's summaryorgtype code ("2", "3" or "4") to a localized enterprise-kind name
     * (railway transport, postal, telecom), which is formatted into the "not yet open" messages in
     * getTaxPayerType; codes not in the map give null.
     */
    private static final Map<String, String> ENTERPRIESTYPEMAP = new HashMap<>(3);

    static {
        // Filled once in the static initializer and only read afterwards; the initial capacity of
        // 3 matches the three entries.
        ENTERPRIESTYPEMAP.put("2", ResManager.loadKDString("铁路运输企业", "TaxDeclareHelper_0", "taxc-tcvat", new Object[0]));
        ENTERPRIESTYPEMAP.put("3", ResManager.loadKDString("邮政企业", "TaxDeclareHelper_1", "taxc-tcvat", new Object[0]));
        ENTERPRIESTYPEMAP.put("4", ResManager.loadKDString("电信企业", "TaxDeclareHelper_2", "taxc-tcvat", new Object[0]));
    }

    /**
     * Builds the template cache only to read "prelevyrate", which getTaxPayerType sets only when
     * summaryorgtype is "5" and summaryway is "1" or "3"; in every other case null is passed to
     * getStrategy. The chosen strategy then builds the engine model from the original arguments.
     */
    public static TcvatEngineModel buildEngineModel(String orgId, String skssqq, String skssqz, String taxPayerType, IPageCache pageCache, String draftPurpose) {
        Map<String, Object> cache = getTemplateType("draft", orgId, skssqq, skssqz, draftPurpose);
        TcvatStrategy strategy = TcvatDraftService.getStrategy(taxPayerType, (String) cache.get("prelevyrate"));
        TcvatEngineModel engineModel = (TcvatEngineModel) strategy.buildEngineModel(orgId, skssqq, skssqz, taxPayerType, pageCache, draftPurpose);
        return engineModel;
    }

    /**
     * 查询增值税机构类型
     *
     * @param orgId
     * @param startDate
     * @param endDate
     * @return
     */
    public static Map<String, Object> getTaxPayerType(String orgId, Date startDate, Date endDate) {
        // Result keys: deadLine, taxpayertype, and depending on the branch taxpayertypemsg,
        // declareType, hzOrgId, planid and prelevyrate.
        Map<String, Object> cache = new HashMap(16);
        DynamicObject declarePlanObject = null;
        DynamicObject dynamicObject = null;
        // Both lookups run only when orgId is non-blank and both dates are given; otherwise both
        // stay null, so the result is deadLine null and taxpayertype "othertype".
        if (StringUtils.isNotBlank(orgId) && startDate != null && endDate != null) {
            declarePlanObject = OrgUtils.getOrgDeclarePlan(Long.parseLong(orgId), startDate, endDate);
            dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgId, startDate, endDate);
        }
        cache.put("deadLine", dynamicObject != null ? dynamicObject.getString("deadline") : null);
        //otherType 未指定纳税人类型
        String taxpayertype = dynamicObject != null ? "zzs" + dynamicObject.getString("taxpayertype") : "othertype";
        cache.put("taxpayertype", taxpayertype);
        // Without a summary declare plan the organization declares on its own and keeps the type
        // taken from the change record.
        if (null == declarePlanObject) {
            return cache;
        }
        // Any organization that is in a plan but is not zzsybnsr is downgraded to othertype and
        // gets a message.
        if (!"zzsybnsr".equals(taxpayertype)) {
            cache.put("taxpayertype", "othertype");
            cache.put("taxpayertypemsg", String.format(ResManager.loadKDString("小规模纳税人汇总缴纳增值税暂未开放，敬请期待。", "TaxDeclareHelper_3", "taxc-tcvat", new Object[0]), ENTERPRIESTYPEMAP.get(declarePlanObject.getString("summaryorgtype"))));
            return cache;
        }
        DynamicObjectCollection orgrow = declarePlanObject.getDynamicObjectCollection("orgrow");
        String declareType = null;
        String hzOrgName = "";
        String currentOrgName = "";
        // Scans the plan rows. The row of the current org gives declareType and currentOrgName.
        // The row whose declaration is "2" is the summarizing org, and its id and name are kept;
        // if several rows carry "2", the last one wins.
        for (DynamicObject object : orgrow) {
            String orgid = object.getDynamicObject("orgid").getString("id");
            if (orgId.equals(orgid)) {
                declareType = object.getString("declaration");
                currentOrgName = object.getString("orgname");
                cache.put("declareType", declareType);
            }
            if ("2".equals(object.getString("declaration"))) {
                hzOrgName = object.getString("orgname");
                cache.put("hzOrgId", orgid);
            }
        }
        // planid is stored for every plan-bound zzsybnsr organization, whichever branch follows.
        cache.put("planid", declarePlanObject.getString("id"));
        // summaryorgtype "1": declaration "2" gives the head type and "3" the branch type. Any
        // other declareType falls past the "5" test into the final else branch.
        if ("1".equals(declarePlanObject.getString("summaryorgtype"))) {
            if ("2".equals(declareType)) {
                cache.put("taxpayertype", "zzsybnsr_zjg");
                return cache;
            } else if ("3".equals(declareType)) {
                cache.put("taxpayertype", "zzsybnsr_fzjg");
                return cache;
            }
        }
        // summaryorgtype "5" is split by summaryway ("2", "1" or "3"). Inside each way,
        // declaration "2" marks the head organization and "3" a branch.
        if ("5".equals(declarePlanObject.getString("summaryorgtype"))) {
            if ("2".equals(declarePlanObject.getString("summaryway"))) {
                if ("2".equals(declareType)) {
                    cache.put("taxpayertype", "zzsybnsr_ybhz");
                    return cache;
                } else if ("3".equals(declareType)) {
                    // A branch under summaryway "2" keeps the plain zzsybnsr type but carries a
                    // message naming itself and the summarizing org. doDraftVerify and
                    // verifyDeclareTaxpayerType stop on that message.
                    cache.put("taxpayertype", "zzsybnsr");
                    cache.put("taxpayertypemsg", String.format(ResManager.loadKDString("【%1$s】税务组织已被【%2$s】税务组织汇总申报，最终申报数据以汇总申报数据为准", "TaxDeclareHelper_4", "taxc-tcvat", new Object[0]), currentOrgName, hzOrgName));
                    return cache;
                }
            } else if ("1".equals(declarePlanObject.getString("summaryway"))) {
                // prelevyrate is cached before declareType is tested, so it stays in the map even
                // when the code falls through to othertype.
                cache.put("prelevyrate", declarePlanObject.getString("prelevyrate"));
                if ("2".equals(declareType)) {
                    cache.put("taxpayertype", "zzsybnsr_yz_zjg");
                    return cache;
                } else if ("3".equals(declareType)) {
                    // Under summaryway "1" and "3" the branch type also carries a message;
                    // doDraftVerify returns it as the failure for these branch types.
                    cache.put("taxpayertype", "zzsybnsr_yz_fzjg");
                    cache.put("taxpayertypemsg", String.format(ResManager.loadKDString("【%s】为预征汇总申报的分支机构，无需生成底稿，可在总机构底稿中查看分支机构数据。", "TaxDeclareHelper_5", "taxc-tcvat", new Object[0]), currentOrgName));
                    return cache;
                }
            } else if ("3".equals(declarePlanObject.getString("summaryway"))) {
                cache.put("prelevyrate", declarePlanObject.getString("prelevyrate"));
                if ("2".equals(declareType)) {
                    cache.put("taxpayertype", "zzsybnsr_hz_zjg");
                    return cache;
                } else if ("3".equals(declareType)) {
                    cache.put("taxpayertype", "zzsybnsr_hz_fzjg");
                    cache.put("taxpayertypemsg", String.format(ResManager.loadKDString("【%s】为仅汇总不分配不预征方式下申报的分支机构，无需生成底稿，可在总机构底稿中查看分支机构数据。", "TaxDeclareHelper_6", "taxc-tcvat", new Object[0]), currentOrgName));
                    return cache;
                }
            }
            // Reached when summaryway matches none of the three values, or when declareType is
            // neither "2" nor "3".
            cache.put("taxpayertype", "othertype");
            return cache;
        } else {
            // Every summaryorgtype other than "1" and "5" is reported as not yet open, with the
            // enterprise-kind name looked up from ENTERPRIESTYPEMAP.
            cache.put("taxpayertype", "othertype");
            cache.put("taxpayertypemsg", String.format(ResManager.loadKDString("“%s”企业增值税汇总申报暂未开放，敬请期待。", "TaxDeclareHelper_7", "taxc-tcvat", new Object[0]), ENTERPRIESTYPEMAP.get(declarePlanObject.getString("summaryorgtype"))));
            return cache;
        }
    }

    /**
     * 查询底稿模板类型
     *
     * @param type
     * @param orgId
     * @param startDate
     * @param endDate
     * @return
     */
    public static Map<String, Object> getTemplateType(String type, String orgId, String startDate, String endDate) {
        // Declaration-purpose overload; it fixes draftPurpose to "nssb".
        return getTemplateType(type, orgId, startDate, endDate, "nssb");
    }

    /**
     * 获取申报的模型
     *
     * @param type         类型，draft 为底稿，declare 为申报
     * @param orgId        组织id
     * @param startDate    查询起始时间
     * @param endDate      截止起始时间
     * @param draftPurpose
     * @return
     */
    public static Map<String, Object> getTemplateType(String type, String orgId, String startDate, String endDate, String draftPurpose) {
        // Stays "" when type is neither "draft" nor "declare".
        String templateType = "";
        Date skssqq = DateUtils.stringToDate(startDate);
        Date skssqz = DateUtils.stringToDate(endDate);
        //检查所选信息是否存在
        Map<String, Object> cache = checkBeforeGetTemplateType(orgId, skssqq, skssqz);
        // A non-empty map means a check failed and it holds only "orgmsg"; callers test that key
        // before reading anything else.
        if (!cache.isEmpty()) return cache;
        //获取增值税纳税人类型
        cache = getTaxPayerType(orgId, skssqq, skssqz);
        String taxpayertype = (String) cache.get("taxpayertype");
        if (null != taxpayertype && "draft".equals(type)) {
            // Example: taxpayertype "zzsybnsr_yz_zjg" with draftPurpose "sjjt" gives
            // "draft_zzsybnsr_yz_zjg_sjjt", one of the keys switched on in getPolicyConfirm.
            templateType = "draft_" + taxpayertype;
            if ("sjjt".equals(draftPurpose)) {
                templateType += "_sjjt";
            }
        }
        boolean zerodeclare = false;
        // For a declaration the template is the taxpayer type itself. The zero-declare flag comes
        // from an existing main declaration of that type or, failing that, of type "zzsybnsr", and
        // from the system parameter only when neither exists. When the flag is set, the template
        // becomes "zzsybnsr".
        if ("declare".equals(type)) {
            templateType = taxpayertype;
            DynamicObject declareMain = getDeclareMain(orgId, startDate, endDate, templateType);
            if (null == declareMain) {
                declareMain = getDeclareMain(orgId, startDate, endDate, "zzsybnsr");
            }
            if (null != declareMain) {
                zerodeclare = declareMain.getBoolean("zerodeclare");
            } else {
                zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", Long.parseLong(orgId));
            }
            if (zerodeclare) {
                templateType = "zzsybnsr";
            }
        }
        // The same change record was required to exist by checkBeforeGetTemplateType, so it is
        // present here. Its "deadLine" overwrites the value getTaxPayerType stored under the same
        // key.
        DynamicObject object = OrgChangeRecordUtil.loadChangeRecord(orgId, skssqq, skssqz);
        cache.put("zerodeclare", zerodeclare);
        cache.put("templatetype", templateType);
        cache.put("deadLine", object.getString("deadLine"));
        return cache;
    }

    /**
     * 获取增值税模型前的检查
     *
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static Map<String, Object> checkBeforeGetTemplateType(String orgId, Date skssqq, Date skssqz) {
        // An empty map means every check passed. Each failure stores one "orgmsg" and returns at
        // once, in this order: no org, no change record, VAT not enabled ("enable" other than
        // "1"), no tax main record.
        Map<String, Object> cache = new HashMap();
        if (null == orgId) {
            cache.put("orgmsg", ResManager.loadKDString("请先选择税务组织", "TaxDeclareHelper_8", "taxc-tcvat", new Object[0]));
            return cache;
        }
        DynamicObject object = OrgChangeRecordUtil.loadChangeRecord(orgId, skssqq, skssqz);
        if (object == null) {
            cache.put("orgmsg", ResManager.loadKDString("请先在基础资料税务信息中配置税种信息", "TaxDeclareHelper_9", "taxc-tcvat", new Object[0]));
            return cache;
        }
        if (!"1".equals(object.get("enable"))) {
            cache.put("orgmsg", ResManager.loadKDString("请先在基础资料税务信息中启用增值税信息", "TaxDeclareHelper_10", "taxc-tcvat", new Object[0]));
            return cache;
        }
        // When the tax main lookup returns no data, its own message becomes the org message.
        TaxResult<DynamicObject> dynamicObjectTaxResult = PeriodService.queryTaxcMainByOrgId(orgId);
        if (Objects.isNull(dynamicObjectTaxResult.getData())) {
            cache.put("orgmsg", dynamicObjectTaxResult.getMessage());
            return cache;
        }
        return cache;
    }

    /**
     * 初始化纳税申报期间
     */
    public static void initPeriod(IDataModel getModel, IPageCache getPageCache, String orgId, Map<String, Object> customParams, boolean orgChange) {
        Date startDate;
        Date endDate;
        // A readonly page keeps the period passed in the custom params. Otherwise the period
        // before today is looked up with draftpurpose defaulting to "nssb", and its end is moved
        // to the last day of that month.
        if (Boolean.TRUE.equals(customParams.get("readonly"))) {
            startDate = DateUtils.stringToDate((String) customParams.get("skssqq"));
            endDate = DateUtils.stringToDate((String) customParams.get("skssqz"));
        } else {
            Map<String, Date> map = PeriodService.getPreTaxPeriod((String) customParams.getOrDefault("draftpurpose", "nssb"), orgId, new Date());
            startDate = map.get("startDate");
            endDate = DateUtils.getLastDateOfMonth2(map.get("endDate"));
        }
        // The two values are set between beginInit and endInit, and the model cache is refreshed
        // afterwards.
        getModel.beginInit();
        getModel.setValue("skssqq", startDate);
        getModel.setValue("skssqz", endDate);
        getModel.endInit();
        getModel.updateCache();
        // The same period is stored in the page cache as formatted strings under the same keys.
        getPageCache.put("skssqq", DateUtils.format(startDate));
        getPageCache.put("skssqz", DateUtils.format(endDate));
    }

    /**
     * True only when both dates are present, start is not after end and a deadline is found.
     * Deadline "aysb" also needs start and end in the same month, and "ajsb" needs valid seasonal
     * bounds inside one season. Any other deadline value passes. Example: a January start with a
     * March end fails under "aysb".
     */
    public static boolean validByTaxLimit(DraftDto draftDto) {
        Date startDate = draftDto.getStartDate();
        Date endDate = draftDto.getEndDate();
        if (startDate == null || endDate == null) return false;

        if (startDate.after(endDate)) return false;

        // For "sjjt" the deadline comes from the provision plan cycle, converted by
        // convert2DeadLine; for other purposes it comes from the change record.
        String taxLimit = getDeadLine(draftDto.getDraftPurpose(), String.valueOf(draftDto.getOrgId()), startDate, endDate);
        if (taxLimit == null) return false;

        if ("aysb".equals(taxLimit)
                && !DateUtils.formatMonth(startDate).equals(DateUtils.formatMonth(endDate))) {
            return false;
        }

        if ("ajsb".equals(taxLimit)
                && (!PeriodService.isValidSeasonalDates(startDate, endDate)
                || !PeriodService.isSameSeason(startDate, endDate))
        ) {
            return false;
        }
        return true;
    }

    /**
     * 获取主申报表
     */
    public static DynamicObject getDeclareMain(String orgid, String startDate, String endDate, Object type) {
        // Matches org, both period bounds and type exactly; queryOne yields one record or null,
        // with id, billstatus, billno and zerodeclare.
        QFilter q1 = new QFilter("org", "=", Long.valueOf(orgid));
        QFilter q2 = new QFilter("skssqq", "=", DateUtils.stringToDate(startDate));
        QFilter q3 = new QFilter("skssqz", "=", DateUtils.stringToDate(endDate));
        QFilter q4 = new QFilter("type", "=", type);
        DynamicObject object = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billstatus,billno,zerodeclare", new QFilter[]{q1, q2, q3, q4});
        return object;
    }

    /**
     * Returns null when every check passes, otherwise the message of the first failing check. For
     * both service calls a "code" equal to "true", ignoring case, marks a failure and "failInfo"
     * holds its text. The order is org enabled, taxpayer authorization for the draft page, VAT tax
     * main existence, category entries, and enable flag of the first entry.
     */
    public static String verify(String orgId) {
        Map<String, String> orgEnable = (Map) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgCheckService", "orgEnable", new Object[]{Long.valueOf(orgId), Boolean.TRUE});
        if (StringUtils.equalsIgnoreCase((CharSequence) orgEnable.get("code"), "true")) {
            return (String) orgEnable.get("failInfo");
        }
        Map<String, String> isTaxPayerAuth = (Map) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgCheckService", "isTaxPayerAuth", new Object[]{orgId, "tcvat_draft_page", Boolean.TRUE});
        if (StringUtils.equalsIgnoreCase((CharSequence) isTaxPayerAuth.get("code"), "true")) {
            return (String) isTaxPayerAuth.get("failInfo");
        }
//        校验税务信息是否配置
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.parseLong(orgId)));
        if (!result.isSuccess()) {
            return result.getMessage();
        }
        // Fails when the query returns no record or when the first record has no category entries.
        if ((EmptyCheckUtils.isEmpty(result.getData()) || (EmptyCheckUtils.isEmpty(((DynamicObject) (result.getData()).get(0)).getDynamicObjectCollection("categoryentryentity")))))
            return ResManager.loadKDString("请完善税务信息。", "TaxDeclareHelper_12", "taxc-tcvat", new Object[0]);
        DynamicObjectCollection list = ((DynamicObject) result.getData().get(0)).getDynamicObjectCollection("categoryentryentity");
        // Only the first category entry is checked; enable "0" returns a message naming the
        // record's taxorg.taxpayer.
        DynamicObject dy = list.get(0);
        if (Objects.equals("0", dy.getString("enable")))
            return String.format(ResManager.loadKDString("“%1$s”组织增值税税种尚未启用。", "TaxDeclareHelper_13", "taxc-tcvat", new Object[0]),
                    ((DynamicObject) (result.getData()).get(0)).getString("taxorg.taxpayer")
            );
        return null;
    }

    /**
     * 生成底稿前的校验
     *
     * @param org
     * @param declareDate
     * @param isCheckOrg
     * @param isCheckLicense
     * @return
     */
    public static List<EngineResponse> doDraftVerify(Long org, Date declareDate, Date skssqq, Date skssqz, Boolean isCheckOrg, Boolean isCheckLicense, String draftPurpose) {
        // One response starts unsuccessful with an empty data map. Each failure returns a
        // singleton list holding only its message, and only full success fills data and sets
        // success.
        List<EngineResponse> engineResponses = new ArrayList<>();
        Map<String, Object> data = new HashMap(16);
        EngineResponse engineResponse = new EngineResponse(Boolean.FALSE, data, null, null);
//        授权校验
        if (isCheckLicense) {
            // The licence is checked against the "tcdrs" perform group, and only when
            // isCheckLicense is set.
            LicenseCheckResult result = LicenseCheckServiceHelper.checkTxftPerformGroup("tcdrs");
            if (!result.getHasLicense()) {
                engineResponse.setMessage(result.getMsg());
                return Collections.singletonList(engineResponse);
            }
        }
        String orgId = org.toString();
        if (isCheckOrg) {
            String verifyMsg = verify(orgId);
            if (null != verifyMsg) {
                engineResponse.setMessage(verifyMsg);
                return Collections.singletonList(engineResponse);
            }
        }
        // For "sjjt" with a seasonal provision cycle, declareDate must fall in a season start
        // month.
        if ("sjjt".equals(draftPurpose)) {
            boolean checkFirstMonthSeason = checkFirstMonthSeason("sjjt", String.valueOf(org), declareDate);
            if (!checkFirstMonthSeason) {
                engineResponse.setMessage(ResManager.loadKDString("计提截止期与计提方案的计提周期不匹配，计提失败", "TaxDeclareHelper_14", "taxc-tcvat", new Object[0]));
                return Collections.singletonList(engineResponse);
            }
        }
        Map<String, Date> initDateMap;
        // 通过业务发生时间查询申报期间
        initDateMap = PeriodService.getAccrualPreTaxPeriod(draftPurpose, orgId, declareDate);

        Date startDate = initDateMap.get("startDate");
        Date endDate = DateUtils.getLastDateOfMonth2(initDateMap.get("endDate"));
        //获取纳税人类型
        Map<String, Object> taxPayerTypeMap = getTaxPayerType(orgId, startDate, endDate);
        String taxpayertype = (String) taxPayerTypeMap.get("taxpayertype");
        LOGGER.info("draftTaxPayerTypeMap" + SerializationUtils.toJsonString(taxPayerTypeMap));
        // "sjjt" needs a provision plan cycle. A seasonal cycle is rejected for the three
        // summarizing head types, and a yearly cycle is always rejected.
        if ("sjjt".equals(draftPurpose)) {
            String cycle = PeriodService.getCycleByProvisionPlan(Collections.singletonList(Long.parseLong(orgId)), startDate, endDate);
            if (StringUtils.isBlank(cycle)) {
                engineResponse.setMessage(ResManager.loadKDString("当前组织无可用计提方案。", "TaxDeclareHelper_15", "taxc-tcvat", new Object[0]));
                return Collections.singletonList(engineResponse);
            }
            if ("season".equals(cycle) && Arrays.asList("zzsybnsr_yz_zjg", "zzsybnsr_ybhz", "zzsybnsr_hz_zjg").contains(taxpayertype)) {
                engineResponse.setMessage(ResManager.loadKDString("汇总计提底稿暂不支持按季计提", "TaxDeclareHelper_16", "taxc-tcvat", new Object[0]));
                return Collections.singletonList(engineResponse);
            } else if ("year".equals(cycle)) {
                engineResponse.setMessage(ResManager.loadKDString("增值税计提底稿暂不支持按年计提", "TaxDeclareHelper_17", "taxc-tcvat", new Object[0]));
                return Collections.singletonList(engineResponse);
            }
        }
        // getTaxPayerType always sets taxpayertype, so the equals call has a value. With the
        // zero-declare parameter on, every type except "zzsxgmnsr" is refused.
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", org);
        if (zerodeclare && !taxpayertype.equals("zzsxgmnsr")) {
            String orgname = OrgUtils.getOrgNameById(orgId);
            engineResponse.setMessage(String.format(ResManager.loadKDString("【%s】为核定零申报组织，不支持编制计税底稿。", "TaxDeclareHelper_18", "taxc-tcvat", new Object[0]), orgname));
            return Collections.singletonList(engineResponse);
        } else if ("zzsybnsr".equals(taxpayertype) || "zzsybnsr_yz_fzjg".equals(taxpayertype) || "zzsybnsr_hz_fzjg".equals(taxpayertype)) {
            if (null != taxPayerTypeMap.get("taxpayertypemsg")) {
                engineResponse.setMessage((String) taxPayerTypeMap.get("taxpayertypemsg"));
                return Collections.singletonList(engineResponse);
            }
        }
        // getTemplateType repeats the org checks and getTaxPayerType; an "orgmsg" found there ends
        // the run.
        Map<String, Object> cache = getTemplateType("draft", orgId, DateUtils.format(startDate), DateUtils.format(endDate), draftPurpose);
        LOGGER.info("draftCache" + SerializationUtils.toJsonString(cache));
        if (null != cache.get("orgmsg")) {
            engineResponse.setMessage((String) cache.get("orgmsg"));
            return Collections.singletonList(engineResponse);
        }
        // On success the data holds the adjusted period, the org, the draft template key and the
        // taxpayer type.
        data.put("skssqq", startDate);
        data.put("skssqz", endDate);
        data.put("org", org);

        data.put("templatetype", cache.get("templatetype"));
        data.put("taxpayertype", taxpayertype);
        engineResponse.setData(data);
        engineResponse.setSuccess(Boolean.TRUE);
        engineResponses.add(engineResponse);

        return engineResponses;
    }

    /**
     * Returns one response, or for the head of a prepaid summary one response per group member.
     * Failures always come back as a singleton list with only a message.
     */
    public static List<EngineResponse> doDeclareVerify(Long org, Date declareDate, Date skssqq, Date skssqz, Boolean isCheckOrg, Boolean zerodeclare) {
        Map<String, Object> data = new HashMap(16);
        EngineResponse engineResponse = new EngineResponse(Boolean.FALSE, data, null, null);
        List<EngineResponse> engineResponses = new ArrayList<>();
        // Runs the licence checks, picked by the zero-declare flag, and optionally the org checks
        // in verify.
        EngineResponse verifyRes = verifyZeroDeclareLicenseOrg(zerodeclare, isCheckOrg, org.toString());
        if (!verifyRes.getSuccess()) {
            engineResponse.setMessage(verifyRes.getMessage());
            return Collections.singletonList(engineResponse);
        }
        Date startDate;
        Date endDate;
        // A non-null declareDate wins, and the period comes from PeriodService.preTaxPeriod with
        // no month-end adjustment. Otherwise both explicit bounds are required.
        if (null != declareDate) {
            Map<String, Date> initDateMap = PeriodService.preTaxPeriod(org.toString(), declareDate);
            startDate = initDateMap.get("startDate");
            endDate = initDateMap.get("endDate");
        } else {
            startDate = skssqq;
            endDate = skssqz;
            if (null == startDate || null == endDate) {
                engineResponse.setMessage(ResManager.loadKDString("申报属期不能为空。", "TaxDeclareHelper_19", "taxc-tcvat", new Object[0]));
                return Collections.singletonList(engineResponse);
            }
        }
        data.put("skssqq", startDate);
        data.put("skssqz", endDate);
        data.put("org", org);
        Map<String, Object> taxPayerTypeMap = getTaxPayerType(org.toString(), startDate, endDate);
        String taxpayertype = (String) taxPayerTypeMap.get("taxpayertype");
        LOGGER.info("DeclareTaxPayerTypeMap" + SerializationUtils.toJsonString(taxPayerTypeMap));
        // Rejects types that may not produce a declaration; see verifyDeclareTaxpayerType.
        EngineResponse verifyResult = verifyDeclareTaxpayerType(taxPayerTypeMap, zerodeclare, org.toString(), startDate, endDate);
        if (!verifyResult.getSuccess()) {
            engineResponse.setMessage(verifyResult.getMessage());
            return Collections.singletonList(engineResponse);
        }
        // Zero declaration for a non-"zzsxgmnsr" type: the status is set to DRAFTSTATUS_WXBZ and
        // dealTemplateType forces the "zzsybnsr" template.
        if (zerodeclare && !taxpayertype.equals("zzsxgmnsr")) {
            data.put("draftstatus", TaxableListDto.DRAFTSTATUS_WXBZ);
            engineResponse = dealTemplateType(org.toString(), engineResponse, startDate, endDate, data, true);
            return Collections.singletonList(engineResponse);
        } else if ("zzsybnsr_yz_zjg".equals(taxpayertype)) {
            DynamicObjectCollection collection = OrgUtils.queryOrgGroupDetailForCollectedOrg("zzs", org.toString(), DateUtils.format(startDate));
            List<String> zjgOrgid = new ArrayList<>(10);
            for (DynamicObject planObj : collection) {
                if ("1".equals(planObj.getString("levelname")) && planObj.getBoolean("issuesbb")) {
                    zjgOrgid.add(planObj.getString("orgid"));
                } else if ("2".equals(planObj.getString("levelname")) && planObj.getBoolean("issuesbb")) {
                    EngineResponse addResponse = addResponse(engineResponse, startDate, endDate, planObj.getString("orgid"));
                    ((Map<String, Object>) addResponse.getData()).put("draftstatus", TaxableListDto.DRAFTSTATUS_WXBZ);
                    engineResponses.add(addResponse);
                }
            }
            for (String orgid : zjgOrgid) {
                engineResponses.add(addResponse(engineResponse, startDate, endDate, orgid));
            }
        } else {
            // Every other type gets one response whose template is resolved with zerodeclare
            // false.
            engineResponse = dealTemplateType(org.toString(), engineResponse, startDate, endDate, data, false);
            engineResponses.add(engineResponse);
        }
        return engineResponses;
    }

    /**
     * The source is still unsuccessful when this runs, so a member whose template lookup reports
     * "orgmsg" keeps success false. Every member is resolved with zerodeclare false.
     */
    private static EngineResponse addResponse(EngineResponse engineResponse, Date startDate, Date endDate, String orgid) {
        EngineResponse dest = new EngineResponse();
        copyObject(engineResponse, dest);
        // 浅拷贝会共用同一个 data，这里为每个组织单独复制一份
        Map<String, Object> sData = new HashMap<>((Map<String, Object>) dest.getData());
        dest.setData(sData);
        // Replaces the source org with this member's id, parsed from its string form.
        sData.put("org", Long.valueOf(orgid));
        dest = dealTemplateType(orgid, dest, startDate, endDate, sData, false);
        return dest;
    }

    /**
     * Apache BeanUtils takes the destination first and the source second; its checked exceptions
     * are rethrown unchecked.
     */
    private static void copyObject(EngineResponse engineResponse, EngineResponse dest) {
        try {
            BeanUtils.copyProperties(dest, engineResponse);
        } catch (Exception e) {
            throw new RuntimeException("copyObject", e);
        }
    }

    /**
     * Mutates and returns the given response. An "orgmsg" only sets the message and leaves success
     * as it was. Otherwise the template key is written into the given data map and success becomes
     * true. The lookup always uses the "nssb" purpose through the four-argument getTemplateType.
     */
    private static EngineResponse dealTemplateType(String orgid, EngineResponse engineResponse, Date startDate, Date endDate, Map<String, Object> data, boolean zerodeclare) {
        Map<String, Object> cache = getTemplateType("declare", orgid, DateUtils.format(startDate), DateUtils.format(endDate));
        LOGGER.info("DeclareCache" + SerializationUtils.toJsonString(cache));
        if (null != cache.get("orgmsg")) {
            engineResponse.setMessage((String) cache.get("orgmsg"));
        } else {
            String templateType = (String) cache.get("templatetype");
            // Zero declaration forces the "zzsybnsr" template unless the resolved template is
            // "zzsxgmnsr".
            if ((zerodeclare) && (!"zzsxgmnsr".equals(cache.get("templatetype")))) {
                templateType = "zzsybnsr";
            }
            data.put("templatetype", templateType);
            engineResponse.setSuccess(Boolean.TRUE);
        }
        return engineResponse;
    }

    /**
     * "sjjt" reads the provision plan cycle and converts it with convert2DeadLine; other purposes
     * read "deadLine" from the change record, or return null when there is none.
     */
    public static String getDeadLine(String draftpurpose, String orgId, Date startDate, Date endDate) {
        if ("sjjt".equals(draftpurpose)) {
            String cycle = PeriodService.getCycleByProvisionPlan(Collections.singletonList(Long.parseLong(orgId)), startDate, endDate);
            return convert2DeadLine(cycle);
        }
        DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgId, startDate, endDate);
        return dynamicObject != null ? dynamicObject.getString("deadLine") : null;
    }

    /**
     * "month" becomes "aysb" and "season" becomes "ajsb"; any other value, null included, is
     * returned unchanged.
     */
    public static String convert2DeadLine(String taxLimit) {
        if ("month".equals(taxLimit))
            return "aysb";
        if ("season".equals(taxLimit))
            return "ajsb";
        return taxLimit;
    }

    /**
     * 查询政策确认表主表信息
     */
    public static DynamicObject getPolicyConfirm(String draftPurpose, String entityName, String templateType, String orgId, String startdate, String enddate) {
        QFilter q1 = new QFilter("orgid", "=", Long.parseLong(orgId));
        QFilter draftPurposeFilter = new QFilter("draftpurpose", "=", draftPurpose);
        // Both bounds are parsed with the "yyyy-MM" pattern, so only year and month count. The
        // range runs from the first day of the start month to the last day of the end month.
        Date lastMonthLastDay = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(enddate, "yyyy-MM"));
        Date lastMonthFirstDay = DateUtils.stringToDate(startdate, "yyyy-MM");
        // templateType must not be null, because switching on a null String throws
        // NullPointerException. Unlisted templates return null.
        switch (templateType) {
            case "draft_zzsybnsr":
            case "draft_zzsybnsr_sjjt":
            case "draft_zzsxgmnsr":
            case "draft_zzsxgmnsr_sjjt": {
                // Single-organization templates match a reportperiod inside the month range.
                QFilter q2 = new QFilter("reportperiod", ">=", lastMonthFirstDay).and(new QFilter("reportperiod", "<=", lastMonthLastDay));
                return BusinessDataServiceHelper.loadSingle(entityName, "id", new QFilter[]{q1, q2, draftPurposeFilter});
            }
            case "draft_zzsybnsr_ybhz":
            case "draft_zzsybnsr_ybhz_sjjt":
            case "draft_zzsybnsr_yz_zjg_sjjt":
            case "draft_zzsybnsr_yz_zjg":
            case "draft_zzsybnsr_hz_zjg":
            case "draft_zzsybnsr_hz_zjg_sjjt": {
                // Summary head templates need the record's startdate and enddate to lie inside the
                // month range.
                QFilter dateFilter = new QFilter("startdate", ">=", lastMonthFirstDay).and(new QFilter("enddate", "<=", lastMonthLastDay));
                return BusinessDataServiceHelper.loadSingle(entityName, "id", new QFilter[]{q1, dateFilter, draftPurposeFilter});
            }
            default:
                return null;
        }
    }

    /**
     * Does nothing for a blank number or when no record matches. The entity comes from
     * getDraftQueryPage, and only the ismodified field is loaded and then saved.
     */
    public static void markDraftModified(String draftnumber, int isModified) {
        if (StringUtils.isBlank(draftnumber)) {
            return;
        }
        QFilter draftnumberFilter = new QFilter("billno", "=", draftnumber);
        DynamicObject draftMain = BusinessDataServiceHelper.loadSingle(getDraftQueryPage(draftnumber), "id,ismodified", new QFilter[]{draftnumberFilter});
        if (draftMain == null) {
            return;
        }
        draftMain.set("ismodified", isModified);
        SaveServiceHelper.update(draftMain);
    }


    /**
     * 检查底稿是否是可以修改的
     *
     * @param orgId
     * @param startDate
     * @param endDate
     * @param templateType
     * @param org
     * @param draftPurpose
     * @return
     */
    public static String checkBillStatus(String orgId, String startDate, String endDate, String templateType, DynamicObject org, String draftPurpose) {
        // Returns null when no draft matches org, exact period, template and purpose, or when its
        // billstatus is "A". Otherwise it returns a message: "C" uses the audit label and any
        // other status the submit label.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter skssqqzFilter = new QFilter("startdate", "=", DateUtils.stringToDate(startDate)).and(new QFilter("enddate", "=", DateUtils.stringToDate(endDate)));
        QFilter templatetype = new QFilter("templatetype", "=", templateType);
        QFilter draftPurposeFilter = new QFilter("draftpurpose", "=", draftPurpose);
        DynamicObject draft = QueryServiceHelper.queryOne("tctb_draft_main", "id,billno,billstatus", new QFilter[]{orgFilter, skssqqzFilter, templatetype, draftPurposeFilter});
        if (null != draft && !"A".equals(draft.getString("billstatus"))) {
            // A null org gives an empty name in the message.
            String orgName = (null != org) ? org.getString("name") : "";
            String statusName = ResManager.loadKDString("提交", "TaxDeclareHelper_23", "taxc-tcvat", new Object[0]);
            if ("C".equals(draft.getString("billstatus"))) {
                statusName = ResManager.loadKDString("审核", "TaxDeclareHelper_24", "taxc-tcvat", new Object[0]);
            }
            String taxlimitStr = DateUtils.getTaxLimitTips(DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));

            return String.format(ResManager.loadKDString("%1$s组织%2$s属期%3$s已%4$s，不支持修改。", "TaxDeclareHelper_25", "taxc-tcvat", new Object[0]),
                    orgName, taxlimitStr, ResManager.loadKDString("底稿", "TaxDeclareHelper_26", "taxc-tcvat", new Object[0]),
                    statusName
            );
        }
        return null;
    }

    /**
     * 获取纳税人类型
     *
     * @param orgId
     * @return
     */
    public static String getTaxRegisterType(String orgId) {
        // Returns the id of the tax main record's register type, or null when no record is loaded.
        DynamicObject dynamicObject = PeriodService.loadTaxMain(orgId);
        return dynamicObject != null ? dynamicObject.getString("registertype.id") : null;
    }

    /**
     * orgid may be a Long or a String because toString is used, but it must be present. The draft
     * status is set to "1".
     */
    public static void updateDraftStatus(Map<String, Object> customParams) {
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        String templatetype = (String) customParams.get("templatetype");
        String draftpurpose = (String) customParams.get("draftpurpose");
        String orgid = customParams.get("orgid").toString();
        StatusUtils.updateStatus(templatetype, orgid, skssqq, skssqz, "1", draftpurpose);
    }

    /**
     * Returns the cycle of the first enabled plan with taxtype 1; the query has no organization
     * filter.
     */
    public static DynamicObject getProvistonPlan() {
        QFilter filter = new QFilter("taxtype", "=", 1L).and(new QFilter("enable", "=", "1"));
        DynamicObject provistonPlan = QueryServiceHelper.queryOne("itp_proviston_plan", "cycle", new QFilter[]{filter});
        return provistonPlan;
    }

    public static String getDraftQueryPage(String draftnumber) {
        // Draft numbers starting with "VATACCURE" are read from the "sjjt" query entity, and all
        // others from the ybnsr query entity.
        return draftnumber.startsWith("VATACCURE") ? "tcvat_sjjt_draft_query" : "tcvat_query_ybnsr";
    }

    public static String getDraftQueryFileds(String draftnumber) {
        // The "VATACCURE" entity names its period fields skssqq and skssqz, so they are aliased
        // and both variants return startdate and enddate.
        return draftnumber.startsWith("VATACCURE") ? "id,billstatus,org,templatetype,skssqq as startdate,skssqz as enddate" : "id,billstatus,org,templatetype,startdate,enddate";

    }

    /**
     * Starts unsuccessful. With zero declaration on, only "zzsxgmnsr" is refused. Otherwise plain
     * zzsybnsr with a message, the "zzsybnsr_hz_fzjg" branch, and a "zzsybnsr_yz_fzjg" branch
     * whose plan row has issuesbb off are refused.
     */
    public static EngineResponse verifyDeclareTaxpayerType(Map<String, Object> taxPayerTypeMap, boolean zerodeclare, String orgId, Date startDate, Date endDate) {
        EngineResponse engineResponse = new EngineResponse();
        engineResponse.setSuccess(false);
        String taxpayertype = (String) taxPayerTypeMap.get("taxpayertype");
        if (zerodeclare) {
            if (taxpayertype.equals("zzsxgmnsr")) {
                engineResponse.setMessage(ResManager.loadKDString("小规模不支持核定零申报", "TaxDeclareHelper_20", "taxc-tcvat", new Object[0]));
                return engineResponse;
            }
            engineResponse.setSuccess(true);
            return engineResponse;
        }
        if (taxpayertype.equals("zzsybnsr") && null != taxPayerTypeMap.get("taxpayertypemsg")) {
            engineResponse.setMessage((String) taxPayerTypeMap.get("taxpayertypemsg"));
            return engineResponse;
        }
        if ("zzsybnsr_hz_fzjg".equals(taxpayertype)) {
            engineResponse.setMessage(ResManager.loadKDString("分支机构不生成申报表。", "TaxDeclareHelper_21", "taxc-tcvat", new Object[0]));
            return engineResponse;
        }
        if ("zzsybnsr_yz_fzjg".equals(taxpayertype)) {
            DynamicObject declarePlanObject = OrgUtils.getOrgDeclarePlan(Long.valueOf(orgId), startDate, endDate);
            // The current org must have a row in the plan, because Optional.get throws when none
            // is found.
            DynamicObject currentOrgPlanData = declarePlanObject.getDynamicObjectCollection("orgrow").stream().filter(c -> c.getDynamicObject("orgid").getString("id").equals(orgId)).findFirst().get();
            if (!currentOrgPlanData.getBoolean("issuesbb")) {
                engineResponse.setMessage(ResManager.loadKDString("汇总方案【出具申报表】未开启。", "TaxDeclareHelper_22", "taxc-tcvat", new Object[0]));
                return engineResponse;
            }
        }
        engineResponse.setSuccess(true);
        return engineResponse;
    }

    /**
     * Zero declaration calls the licence service and fails only when code is "true" and status is
     * "C". Otherwise the licence data helper is used, and a result whose data is TRUE is the
     * failure. A null result passes.
     */
    public static EngineResponse verifyZeroDeclareLicenseOrg(boolean zerodeclare, boolean isCheckOrg, String orgId) {
        EngineResponse engineResponse = new EngineResponse();
        engineResponse.setSuccess(false);
        if (zerodeclare) {
            Map<String, String> map = (Map) DispatchServiceHelper.invokeBizService("taxc", "tctb", "LicenseCheckService", "check", new Object[]{orgId, "tcvat"});
            if ((StringUtils.equalsIgnoreCase(map.get("code"), "true")) && (StringUtils.equalsIgnoreCase(map.get("status"), "C"))) {
                engineResponse.setMessage(map.get("failInfo"));
                return engineResponse;
            }
        } else {
            TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(Long.parseLong(String.valueOf(orgId)), "tcvat");
            if ((result != null) && (Boolean.TRUE.equals(result.getData()))) {
                engineResponse.setMessage(result.getMessage());
                return engineResponse;
            }
        }
        // The org checks run only after the licence passed, and only when isCheckOrg is set.
        if (isCheckOrg) {
            String verifyMsg = verify(orgId);
            if (null != verifyMsg) {
                engineResponse.setMessage(verifyMsg);
                return engineResponse;
            }
        }
        engineResponse.setSuccess(true);
        return engineResponse;
    }

    /**
     * Returns true unless the first VAT category entry has deadline "ajsb" and the month of
     * accrualDate is not in DateUtils.seasonEndMonth. The month number is compared in its String
     * form.
     */
    public static boolean checkLastMonthSeason(String orgId, Date accrualDate) {
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.parseLong(orgId)));
        if (EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObjectCollection categoryentryentity = result.getData().get(0).getDynamicObjectCollection("categoryentryentity");
            if (EmptyCheckUtils.isNotEmpty(categoryentryentity) && Objects.equals(categoryentryentity.get(0).getString("deadline"), "ajsb")) {
                return DateUtils.seasonEndMonth.contains(String.valueOf(DateUtils.getMonthOfDate(accrualDate)));
            }
        }
        return true;
    }
    /**
     * "sjjt" uses the provision plan cycle at accrualDate, and only a "season" cycle needs a
     * season end month. Other purposes use the tax main deadline through the two-argument
     * overload.
     */
    public static boolean checkLastMonthSeason(String draftpurpose, String orgId, Date accrualDate) {
        if ("sjjt".equals(draftpurpose)){
            String cycle = PeriodService.getCycleByProvisionPlan(Collections.singletonList(Long.parseLong(orgId)),accrualDate,accrualDate);
            if ("season".equals(cycle)){
                return DateUtils.seasonEndMonth.contains(String.valueOf(DateUtils.getMonthOfDate(accrualDate)));
            }else {
                return true;
            }
        }else {
            return checkLastMonthSeason(orgId, accrualDate);
        }

    }

    /**
     * Mirror of the check above for season start months, applied only to "sjjt" with a "season"
     * cycle; every other case returns true.
     */
    public static boolean checkFirstMonthSeason(String draftpurpose, String orgId, Date accrualDate) {
        if ("sjjt".equals(draftpurpose)) {
            String cycle = PeriodService.getCycleByProvisionPlan(Collections.singletonList(Long.parseLong(orgId)), accrualDate, accrualDate);
            if ("season".equals(cycle)) {
                return DateUtils.seasonStartMonth.contains(String.valueOf(DateUtils.getMonthOfDate(accrualDate)));
            }
        }
        return true;
    }


    /**
     * 小规模获取计算模板的key
     *
     * @param deadLine
     * @param draftpurpose
     * @return
     */
    public static String getXgmTemplateType(String deadLine, String draftpurpose) {
        String templateType;
        // "ajsb" selects the "zzsaccount" key; any other deadline, null included, selects the
        // monthly key. "sjjt" adds the "_sjjt" suffix in both cases.
        if ("ajsb".equals(deadLine)) {
            if ("sjjt".equals(draftpurpose)) {
                templateType = "zzsaccount_sjjt";
            } else {
                templateType = "zzsaccount";
            }
        } else {
            if ("sjjt".equals(draftpurpose)) {
                templateType = "zzsaccountmonth_sjjt";
            } else {
                templateType = "zzsaccountmonth";
            }
        }
        return templateType;
    }

    public static String getOrgLimit(Long orgId) {
        // Returns the deadline of the first category entry of the first VAT tax main record. It
        // returns null on a failed query, no records, or no entries.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(orgId));
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            Optional<String> first = result.getData().get(0).getDynamicObjectCollection("categoryentryentity").stream().map(d -> d.getString("deadline")).findFirst();
            if (first.isPresent()) {
                return first.get();
            }
        }
        return null;
    }


    /**
     * "ajsb" maps to "season" and every other value, null included, to "month"; this reverses
     * convert2DeadLine for those two values.
     */
    public static String getPreTaxLimitType(String taxlimt) {
        return "ajsb".equals(taxlimt) ? "season" : "month";
    }

}
