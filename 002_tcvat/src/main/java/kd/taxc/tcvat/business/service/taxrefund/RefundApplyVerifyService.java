/*
 * Runs the checks that must pass before a retained VAT credit refund application, and reports the
 * first failure as a message. commonValid chains the license, enable-status, taxpayer-permission,
 * tax-category and separate-filing checks, then the tax-period check and the qualification rules.
 * It stops at the first check whose result map has code "true" and returns that failInfo; an empty
 * string means every check passed. isQualified reads the organization's ledger record for the
 * period. It uses checkDataInit to turn a missing record into a failure, and otherwise judges
 * credit rating, enterprise type and the credit amount.
 */
package kd.taxc.tcvat.business.service.taxrefund;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.tcvat.common.util.ZzsOrgCheckUtil;

/**
 * @Description//留抵退税：申请校验服务
 * 前置校验
 */
public class RefundApplyVerifyService {
    /** 校验结果标识key*/
    private final static String CODE = "code";
    /** 失败信息key*/
    private final static String FAILINFO = "failInfo";
    /** 组织ID key*/
    private final static String ID = "id";

    /** 特殊企业类型*/
    private final static Set<String> TSQYLX =
            new HashSet<>(Arrays.asList("nlmyy", "zzy", "kxyjhjsfwy", "dlrlrqjsschgyy", "rjhxxjsfwy", "stbhhhjzly",
                    "jtyscchyzy", "pfhlsy", "zshcyy",
                    "jmfwxlhqtfwy", "jy", "wshshgz", "whtyhyly"));

    /**
     * 通用校验
     *
     * @param orgId  组织ID
     * @param skssqq 起始日期
     * @param skssqz 终止日期
     * @return java.lang.String 提示信息
     */
    public static String commonValid(String orgId, String entityName, Date skssqq, Date skssqz) {
        // The queried organization rows are used only by the enable-status check below.
        DynamicObjectCollection org =
                TreeUtils.queryOrgListByCondition(TreeUtils.convertParam(ID, orgId));
        // 1、组织授权校验
        TaxResult<Boolean> result = ZzsOrgCheckUtil.licenseCheck(orgId,"tcvat");
        // Unlike the map-based checks, the license check signals failure through a TRUE data value
        // and returns its message directly.
        if (result != null && Boolean.TRUE.equals(result.getData())) {
            return result.getMessage();
        }
        // 2、组织停启用校验
        Map<String, String> orgEnableMap = ZzsOrgCheckUtil.orgEnable(org);
        // The map-based checks share one convention: code "true" (case-insensitive) means failure,
        // so the first failing check's failInfo is returned and the later checks are not run.
        if (StringUtils.equalsIgnoreCase(orgEnableMap.get(CODE), "true")) {
            return orgEnableMap.get(FAILINFO);
        }
        // 3、纳税人权限校验
        Map<String, String> authMap = ZzsOrgCheckUtil.isTaxPayerAuth(orgId, "tcvat_draft_page_sjjt");
        if (StringUtils.equalsIgnoreCase(authMap.get(CODE), "true")) {
            // Reuses the permission message but swaps the localized wording for calculation and
            // filing with the wording for retained credit refund filing.
            return authMap.get(FAILINFO).replace(ResManager.loadKDString("计税和申报", "RefundApplyVerifyService_7", "taxc-tcvat", new Object[0]),
                    ResManager.loadKDString("留抵退税申报", "RefundApplyVerifyService_8", "taxc-tcvat", new Object[0]));
        }
        // 4、税种启用校验
        Map<String, String> categoryEnableMap = ZzsOrgCheckUtil.taxCategoryEnable(orgId);
        if (StringUtils.equalsIgnoreCase(categoryEnableMap.get(CODE), "true")) {
            return categoryEnableMap.get(FAILINFO);
        }
        // 5、是否单独申报校验
        Map<String, String> singleApplyMap = ZzsOrgCheckUtil.isSingleApply(Long.valueOf(orgId));
        if (StringUtils.equalsIgnoreCase(singleApplyMap.get(CODE), "true")) {
            return singleApplyMap.get(FAILINFO);
        }
        // Reached only after all five organization checks pass; the period check and the
        // qualification rules decide the final message.
        return validTaxAccount(orgId, skssqq, skssqz);
    }

    /** 
    * @Description: 账务处理校验
    * @param orgId
    * @param skssqq
    * @param skssqz
    * @return java.lang.String 
    */ 
    public static String validTaxAccount(String orgId, Date skssqq, Date skssqz) {
        // 税期限制校验
        Map<String, String> taxLimitCheck = ZzsOrgCheckUtil.checkTaxLimit(Long.valueOf(orgId), skssqq, skssqz);
        // The qualification rules below run only when the period passes this check.
        if (StringUtils.equalsIgnoreCase(taxLimitCheck.get(CODE), "true")) {
            return taxLimitCheck.get(FAILINFO);
        }
        // 6、判断申请企业是否满足退税条件
        Map<String, String> qualifiedMap = isQualified(Long.valueOf(orgId), skssqq, skssqz);
        if (StringUtils.equalsIgnoreCase(qualifiedMap.get(CODE), "true")) {
            return qualifiedMap.get(FAILINFO);
        }

        // The empty string is also the success value that callers of commonValid receive.
        return "";
    }

    /**
     * @Description//留抵退税：台账数据不存在时判断组织是否完成初始化
     *
     * @param orgId       组织ID
     * @param accountData 台账数据
     * @return 校验结果，台账数据存在时为空
     */
    public static Map<String, String> checkDataInit(Long orgId, DynamicObject accountData) {
        Map<String, String> map = new HashMap<>();
        // A missing ledger record always yields a failure; the message depends on whether any
        // total data exists for the organization.
        if (null == accountData) {
            String orgName = OrgUtils.getOrgNameById(String.valueOf(orgId));
            boolean existTotalData = AccountServiceHelper.existTotalData(orgId);
            // 判断组织是否完成初始化
            if (!existTotalData) {
                map.put(CODE, "true");
                map.put(FAILINFO, String.format(ResManager.loadKDString("%s组织尚未完成初始化,请完成初始化后再办理退税申请。", "RefundApplyVerifyService_6", "taxc-tcvat", new Object[0]), orgName));
                return map;
            }

            // 当前税期增值税申报表未审批通过
            map.put(CODE, "true");
            map.put(FAILINFO, String.format(ResManager.loadKDString("%s组织当前税期增值税申报表未审批通过，请先完成审批。", "RefundApplyVerifyService_5", "taxc-tcvat", new Object[0]), orgName));
            return map;
        }
        // An empty map signals that the record exists; isQualified relies on this to continue.
        return map;
    }

    /**
     * @param orgId     组织ID
     * @param skssqq  所属期起
     * @param skssqz  所属期止
     * @Description//留抵退税：判断申请企业是否满足留抵退税申请条件
     *
     * @return 校验结果
     */
    public static Map<String, String> isQualified(Long orgId, Date skssqq, Date skssqz) {
        String orgName = OrgUtils.getOrgNameById(String.valueOf(orgId));
        DynamicObject accountData = AccountServiceHelper.getAccountDataWithDate(orgId, skssqq, skssqz);
        Map<String, String> map = checkDataInit(orgId, accountData);
        // Starts from a passing result, which is returned unchanged when bqksqthldtse is positive.
        if (map.isEmpty()) {
            map.put(CODE, "false");
            map.put(FAILINFO, "");
            BigDecimal bqksqthldtse = accountData.getBigDecimal("bqksqthldtse");
            // Every path inside this branch ends in failure, so a zero or negative bqksqthldtse
            // never passes; the branches only choose which message to show.
            if (bqksqthldtse.compareTo(BigDecimal.ZERO) <= 0) {
                String nsxydj = accountData.getString("nsxydj");
                // 纳税人的信用等级为A级或B级
                if (!"A".equals(nsxydj) && !"B".equals(nsxydj)) {
                    map.put(CODE, "true");
                    map.put(FAILINFO, String.format(ResManager.loadKDString("%s组织当前纳税信用等级不为A或B，不满足留抵退税申请条件。", "RefundApplyVerifyService_4", "taxc-tcvat", new Object[0]), orgName));
                    return map;
                }
                String tsqylx = accountData.getString("tsqylx");
                BigDecimal bqqmldse = accountData.getBigDecimal("amount");
                // 特殊企业类型的期末留抵税额小于0，不允许申请留抵退税
                if (TSQYLX.contains(tsqylx) && bqqmldse.compareTo(BigDecimal.ZERO) < 0) {
                    map.put(CODE, "true");
                    map.put(FAILINFO, ResManager.loadKDString("本期期末留抵税额为0，无需办理留抵退税申请。", "RefundApplyVerifyService_3", "taxc-tcvat", new Object[0]));
                    return map;
                }

                // 非一般、小型、微型企业，或留抵税额不小于50万
                if (!("ybqy".equals(tsqylx) || "xxqy".equals(tsqylx) || "wxqy".equals(tsqylx)) ||
                        (bqqmldse.compareTo(BigDecimal.valueOf(500000)) >= 0)) {
                    String zlldtserq = accountData.getString("zlldtserq");

                    // Other types, or a non-blank zlldtserq, get the generic message that points
                    // to the ledger.
                    if (!("ybqy".equals(tsqylx) || "xxqy".equals(tsqylx) || "wxqy".equals(tsqylx))
                            || !StringUtils.isBlank(zlldtserq)) {
                        map.put(CODE, "true");
                        map.put(FAILINFO, String.format(ResManager.loadKDString("%s组织不满足留抵退税申请条件，详情请查看留抵退税管理台账数据。",
                                "RefundApplyVerifyService_0", "taxc-tcvat", new Object[0]), orgName));
                        return map;
                    }

                    // The case left here is ybqy, xxqy or wxqy with an amount of at least 500000
                    // and a blank zlldtserq; the message embeds zlldtserq as the period.
                    map.put(CODE, "true");
                    map.put(FAILINFO, String.format(ResManager.loadKDString("%1$s组织为一般企业，在%2$s税期的增量留抵税额小于0，不满足留抵退税申请条件。", "RefundApplyVerifyService_1", "taxc-tcvat", new Object[0]), orgName, zlldtserq));
                    return map;
                }

                // 一般企业，增量留抵税额小于50万
                map.put(CODE, "true");
                map.put(FAILINFO, String.format(ResManager.loadKDString("%s组织为一般企业，本期增量留抵税额小于50万元，不满足留抵退税申请条件。",
                        "RefundApplyVerifyService_2", "taxc-tcvat", new Object[0]), orgName));

                return map;
            }
        }
        // Returns either checkDataInit's failure map or the passing result from the positive
        // bqksqthldtse case.
        return map;
    }
}
