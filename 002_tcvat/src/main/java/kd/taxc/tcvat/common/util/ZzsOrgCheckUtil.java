/*
 * Runs the chain of checks that decide whether a tax organization may go on with value-added-tax
 * processing, returning the first failure message or an empty string when all pass. getCheckResult
 * calls checkOrg first and then isSingleApply. checkOrg covers the license, the organization's
 * enabled state, taxpayer accreditation and the tax category card, and isSingleApply requires a
 * general taxpayer and rejects branches of a consolidated declaration. The map-based checks report
 * through a map whose code entry is "true" on failure and whose failInfo entry holds the message,
 * and each caller stops at the first failure. checkTaxLimit separately validates a chosen tax
 * period against the organization's filing deadline.
 */
package kd.taxc.tcvat.common.util;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxorg.TaxOrgUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;

public class ZzsOrgCheckUtil {
    private static final String ID = "id";
    /**
     * Filing-deadline codes read from the category entry's deadline field; checkTaxLimit maps them
     * to MONTH and SEASON, and isSingleApply uses them to pick the previous period.
     */
    private static final String AYSB = "aysb";
    private static final String AJSB = "ajsb";
    private static final String TAXPAYERTYPE = "taxpayertype";
    private static final String MONTH = "month";
    private static final String SEASON = "season";
    private static final String ZZS = "zzs";
    private static final String YBNSR = "ybnsr";

    /**
     * Keys of the result maps: CODE holds "true" when a check fails and "false" otherwise, and
     * FAILINFO holds the message to show.
     */
    private static final String FAILINFO = "failInfo";
    private static final String CODE = "code";

    public static String getCheckResult(String orgId, String entityName) {
        String failInfo = ZzsOrgCheckUtil.checkOrg(orgId, entityName);
        // A non-blank message from checkOrg ends the chain before the general-taxpayer and branch
        // checks run; orgId must parse as a long for those later checks.
        if (StringUtils.isNotBlank(failInfo)) {
            return failInfo;
        }
        //单笔申报
        Map<String, String> singleApplyMap = ZzsOrgCheckUtil.isSingleApply(Long.valueOf(orgId));
        if (StringUtils.equalsIgnoreCase(singleApplyMap.get(CODE), "true")) {
            return singleApplyMap.get(FAILINFO);
        }
        return "";
    }
    public static String checkOrg(String orgId, String entityName) {
        //依次校验：License、组织启用、纳税人认定信息、税种卡片状态
        TaxResult<Boolean> result = ZzsOrgCheckUtil.licenseCheck(orgId, "tcvat");
        // Here a TRUE data value marks a failed license check and its message is returned; a null
        // result lets the checks continue.
        if (result != null && Boolean.TRUE.equals(result.getData())) {
            return result.getMessage();
        }

        // The organization is looked up by id, and orgEnable reads the id from the first row of
        // that lookup.
        DynamicObjectCollection org = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam(ID, orgId));
        Map<String, String> orgEnableMap = ZzsOrgCheckUtil.orgEnable(org);
        if (StringUtils.equalsIgnoreCase(orgEnableMap.get(CODE), "true")) {
            return orgEnableMap.get(FAILINFO);
        }

        Map<String, String> authMap = ZzsOrgCheckUtil.isTaxPayerAuth(orgId, entityName);
        if (StringUtils.equalsIgnoreCase(authMap.get(CODE), "true")) {
            return authMap.get(FAILINFO);
        }

        Map<String, String> categoryEnableMap = ZzsOrgCheckUtil.taxCategoryEnable(orgId);
        if (StringUtils.equalsIgnoreCase(categoryEnableMap.get(CODE), "true")) {
            return categoryEnableMap.get(FAILINFO);
        }
        return "";
    }
    /**
     * 判断license
     */
    public static TaxResult<Boolean> licenseCheck(Object orgid, String appid) {
        // orgid may be any object whose string form parses as a long; the check is scoped to
        // appid, which checkOrg passes as "tcvat".
        return TaxcLicenseCheckDataServiceHelper.check(Long.parseLong(String.valueOf(orgid)),
                appid);
    }

    /**
     * 判断组织是否启用
     */
    public static Map<String, String> orgEnable(DynamicObjectCollection org) {
        // Delegates to OrgCheckService of the tctb app through the dispatch service, and checkOrg
        // reads the returned map by the same code and failInfo keys.
        Map<String, String> map = (Map) DispatchServiceHelper.invokeBizService(
                "taxc",
                "tctb",
                "OrgCheckService", "orgEnable", new Object[]{org.get(0).getLong(ID), true});
        return map;
    }

    /**
     * 判断组织认定信息
     */
    public static Map<String, String> isTaxPayerAuth(String orgId, String entityName) {
        // Same dispatch as orgEnable, passing the raw id string, the entity name and a trailing
        // true.
        Map<String, String> map = (Map) DispatchServiceHelper.invokeBizService(
                "taxc",
                "tctb",
                "OrgCheckService", "isTaxPayerAuth", new Object[]{orgId, entityName, true});
        return map;
    }

    /**
     * 判断组织的税种卡片状态
     */
    public static Map<String, String> taxCategoryEnable(String orgId) {
        // The map starts as a pass and is switched to a failure only by the checks below.
        Map<String, String> map = new HashMap<>();
        map.put(CODE, "false");
        map.put(FAILINFO, "");
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.
                queryTaxcMainZzsByOrgId(Collections.singletonList(Long.parseLong(orgId)));

        // 如果为空 返回提示信息
        if (EmptyCheckUtils.isEmpty(result.getData())
                || EmptyCheckUtils.isEmpty(result.getData().get(0).getDynamicObjectCollection
                ("categoryentryentity"))) {
            map.put(CODE, "true");
            map.put(FAILINFO, ResManager.loadKDString("请先在基础资料-税务组织管理-纳税主体信息中完善税务信息。", "ZzsOrgCheckUtil_0", "taxc-tcvat",
                    new Object[0]));
            return map;
        }

        DynamicObject taxMain = result.getData().get(0);
        // Only the first tax main record and its first category entry are examined.
        DynamicObject dy = taxMain.getDynamicObjectCollection("categoryentryentity").get(0);

        // An enable value of "0" fails with a message naming the taxpayer from the taxorg
        // reference; any other value passes.
        if (Objects.equals("0", dy.getString("enable"))) {
            String taxpayer = TaxOrgUtil.getTaxpayer(taxMain.getDynamicObject("taxorg"));
            map.put(CODE,  "true");
            map.put(FAILINFO, String.format(ResManager.loadKDString("“%1$s”组织%2$s税种卡片尚未启用。", "ZzsOrgCheckUtil_1", "taxc-tcvat",
                    new Object[0]), taxpayer, ResManager.loadKDString("增值税", "ZzsOrgCheckUtil_2", "taxc-tcvat",
                    new Object[0])));
            return map;
        }
        return map;
    }

    /**
     * 判断是否一般纳税人
     */
    public static Map<String, String> isybnsr(Long orgId) {
        Map<String, String> map = new HashMap<>();
        map.put(CODE, "false");
        map.put(FAILINFO, "");

        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.
                queryTaxcMainZzsByOrgId(Collections.singletonList(orgId));

        // Checks run in order: query failure, no record, no taxpayer type, then a type other than
        // ybnsr; the first one hit decides the message.
        if (!result.isSuccess()) {
            map.put(CODE, "true");
            map.put(FAILINFO, result.getMessage());
            return map;
        }

        if (EmptyCheckUtils.isEmpty(result.getData())) {
            map.put(CODE, "true");
            map.put(FAILINFO, ResManager.loadKDString("未维护纳税主体信息，请先维护纳税主体信息", "ZzsOrgCheckUtil_3", "taxc-tcvat",
                    new Object[0]));
            return map;
        }

        DynamicObject taxMain = result.getData().get(0);
        DynamicObjectCollection categoryentryentity = taxMain
                .getDynamicObjectCollection("categoryentryentity");

        if (EmptyCheckUtils.isEmpty(categoryentryentity)
                || EmptyCheckUtils.isEmpty(categoryentryentity.get(0).getString(TAXPAYERTYPE))) {
            map.put(CODE, "true");
            map.put(FAILINFO, ResManager.loadKDString("请先配置该组织的纳税人类型", "ZzsOrgCheckUtil_4", "taxc-tcvat",
                    new Object[0]));
            return map;
        }

        if (!YBNSR.equals(categoryentryentity.get(0).getString(TAXPAYERTYPE))) {
            map.put(CODE, "true");
            map.put(FAILINFO, ResManager.loadKDString("该组织不是增值税一般纳税人，无需留抵退税", "ZzsOrgCheckUtil_5", "taxc-tcvat",
                    new Object[0]));
            return map;
        }
        return map;
    }

    /**
     * 判断组织是否汇总/法人
     */
    public static Map<String, String> isSingleApply(Long orgId) {
        //纳税人是否为一般纳税人
        Map<String, String> map = isybnsr(orgId);

        // The period check runs only after isybnsr has passed; otherwise its failure map is
        // returned as is.
        if (StringUtils.equalsIgnoreCase(map.get(CODE), "false")) {
            Date date = new Date();
            Date skssqq = null;
            Date skssqz = null;
            TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.
                    queryTaxcMainZzsByOrgId(Collections.singletonList(orgId));
            // The tax main record is queried again here rather than reused from isybnsr.
            if (!result.isSuccess() || EmptyCheckUtils.isEmpty(result.getData())) {
                map.put(CODE, "true");
                map.put(FAILINFO, ResManager.loadKDString("未维护纳税主体信息，请先维护纳税主体信息", "ZzsOrgCheckUtil_3", "taxc-tcvat",
                        new Object[0]));
                return map;
            }
            DynamicObject taxMain = result.getData().get(0);
            //纳税人分类纳税义务发生时间所在期的前一期
            DynamicObjectCollection categoryentryentity = taxMain
                    .getDynamicObjectCollection("categoryentryentity");
            String taxLimit = "";
            if (EmptyCheckUtils.isNotEmpty(categoryentryentity)) {
                taxLimit =
                        categoryentryentity.get(0).getString("deadline");
            }
            // The previous period is derived from today. For aysb it is the whole previous month.
            // For ajsb, going back three months and taking that date's season gives the previous
            // quarter: run in the middle month of a quarter, it lands in the middle month of the
            // prior quarter, whose first and last days become the range. Any other deadline leaves
            // both dates null.
            if (AYSB.equals(taxLimit)) {
                skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(date, -1));
                skssqz = DateUtils.getLastDateOfMonth(DateUtils.addMonth(date, -1));
            } else if (AJSB.equals(taxLimit)) {
                Date lastSeason = DateUtils.addMonth(date, -3);
                skssqq = DateUtils.getFirstDateOfSeason(lastSeason);
                skssqz = DateUtils.getLastDateOfSeason(skssqq);
            }

            String declaration = OrgUtils.getOrgGroupDeclaration(orgId, ZZS, skssqq, skssqz);
            // A declaration value of "3" is reported, by taxpayer name, as a branch in a
            // consolidated declaration; other values pass.
            if ("3".equals(declaration)) {
                String taxpayer = TaxOrgUtil.getTaxpayer(taxMain.getDynamicObject
                        ("taxorg"));
                map.put(CODE, "true");
                map.put(FAILINFO, String.format(ResManager.loadKDString
                                ("%s组织为汇总申报的分支机构，无需留抵退税", "ZzsOrgCheckUtil_6", "taxc-tcvat",
                        new Object[0]), taxpayer));
                return map;
            }
        }

        return map;
    }

    /**
     * 判断所属税期是否为整月或整季度、是否匹配纳税义务期限
     */
    public static Map<String, String> checkTaxLimit(Long orgId, Date skssqq, Date skssqz) {
        //纳税人是否为一般纳税人
        Map<String, String> map = isybnsr(orgId);

        // The result starts from the isybnsr outcome, so a non-general taxpayer already fails
        // here, and the period checks below can still overwrite its message.
        String limit = null;
        String taxlimit = null;
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.
                queryTaxcMainZzsByOrgId(Collections.singletonList(orgId));
        // Without a readable record or category entry, limit stays null, and so does taxlimit,
        // which is still passed on to validDateRange.
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObjectCollection categoryentryentity = result.getData().get(0)
                    .getDynamicObjectCollection("categoryentryentity");
            if (EmptyCheckUtils.isNotEmpty(categoryentryentity)) {
                limit =
                        categoryentryentity.get(0).getString("deadline");
            }
        }

        //判断取数日期
        if (AYSB.equals(limit)) {
            taxlimit = MONTH;
        } else if (AJSB.equals(limit)) {
            taxlimit = SEASON;
        }
        // The period must cover exactly a whole month or a whole quarter.
        if (!TaxDeclarationService.isNature(skssqq, skssqz)) {
            map.put(CODE, "true");
            map.put(FAILINFO, ResManager.loadKDString
                    ("所属税期需为整月或整季度", "ZzsOrgCheckUtil_7", "taxc-tcvat",
                    new Object[0]));
        }
        // The period must also fit the deadline. When both checks fail, this message replaces the
        // previous one, so only one failure text is returned.
        if (!DateUtils.validDateRange(taxlimit, skssqq, skssqz)) {
            //所属税期不符合纳税义务期限时提示
            map.put(CODE, "true");
            map.put(FAILINFO, ResManager.loadKDString("所选择的期间与缴纳期限不符，请重新选择",
                    "ZzsOrgCheckUtil_8",
                    "taxc-tcvat",
                    new Object[0]));
        }
        return map;
    }
}
