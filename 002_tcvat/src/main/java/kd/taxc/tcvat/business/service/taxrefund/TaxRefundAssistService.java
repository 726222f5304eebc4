/*
 * Supplies the assist values and amounts that a VAT retained-credit refund ledger record (the
 * account object) needs. Some methods classify the organisation: industry, scale, enterprise type,
 * credit grade and refund ratio. These are read from assist records whose entries match the
 * organisation, with a default when none match. Other methods compute refundable amounts from
 * fields already stored on the account. Cumulative figures carry forward the previous period's
 * ledger record, or initialisation data when no ledger exists, and add this period's declaration
 * figures. Callers must fill fields such as tsqylx, inputrate, ktsbl, clldse, bqksqthzlldse and
 * bqksqthclldse before the methods that read them.
 */
package kd.taxc.tcvat.business.service.taxrefund;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.rule.RuleService;
import kd.taxc.tcvat.common.enums.EnterpriseTypeEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * 增值税留抵退税: 获取辅助资料
 * 获取企业类型、纳税信用等级、企业规模及留抵退税相关金额
 *
 */
public class TaxRefundAssistService {

    private static final Log logger = LogFactory.getLog(TaxRefundAssistService.class);
    private static final String TCVAT_TAX_REFUND_MANAGE_A = "tcvat_tax_refund_manage_a";
    private static final String TPO_TCVAT_ASSIST = "tpo_tcvat_assist";
    private static final String TCVAT_RULE_REFUND = "tcvat_rule_refund";
    /**
     * Per-instance helper behind the two non-static methods, getBqqmldse and getClldse (which
     * calls getBqqmldse); the static methods never use it.
     */
    private StateInitDataService stateInitDataService = new StateInitDataService();

    /**
     * Shared across all calls; calSndmzczeByRule uses it to evaluate each refund rule's entries.
     */
    private static RuleService ruleService = new RuleService();

    /**
     * 获取企业类型  获取 主数据中：辅助资料-纳税人行业大类的 【选择你所属行业】的值
     *
     * @param orgId     组织id
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @return
     */
    public static String getEnterpriseClass(Long orgId, Date startDate, Date endDate) {
        // Selects the assist record numbered "sshydl" whose entries are enabled (fstatus1 "1") and
        // valid for the whole period: started on or before startDate and ending on or after
        // endDate, or open-ended.
        QFilter q1 = new QFilter("number", "=", "sshydl");
        QFilter q2 = new QFilter("entryentity.fstatus1", "=", "1");
        QFilter q3 = new QFilter("entryentity.startdate", "<=", startDate);
        QFilter q4 = new QFilter("entryentity.enddate", ">=", endDate).or(QFilter.isNull("entryentity.enddate"));
        DynamicObject single = BusinessDataServiceHelper.loadSingle(TPO_TCVAT_ASSIST, MetadataUtil.getAllSubFieldString(TPO_TCVAT_ASSIST), new QFilter[]{q1, q2,q3,q4});
        // No assist record for the period means no industry is known, so the caller gets an empty
        // string rather than null.
        if(null == single){
            return "";
        }

        DynamicObjectCollection entryentity = single.getDynamicObjectCollection("entryentity");
        // Entries are tried in collection order, and the first whose wherejson condition the
        // organisation's main data satisfies supplies fvalue1. If several entries match, the
        // earlier one wins; if none match, the result is "".
        return entryentity.stream()
                .filter(s-> (boolean)TaxcMainDataServiceHelper.queryTaxcMainByOrgIdAndWhereJson(orgId,s.getString("wherejson")).getData())
                .map(s-> s.getString("fvalue1"))
                .findFirst().orElse("");
    }


    /**
     *  获取 合规提示：纳税信用等级
     * @param orgId
     * @param skssqq
     * @return
     */
    public static String getEnterpriseCredit(Long orgId, Date skssqq) {
        // Delegates entirely to AccountServiceHelper; the grade returned here is what
        // getBqksqthldtse later compares against "A" and "B".
        return AccountServiceHelper.getCompanyCredit(orgId, skssqq);
    }


    /**
     * 根据所属行业获取所属规模
     *
     * @param taxRefundAccount
     * @param orgId
     * @return
     */
    public static String getEnterpriseScale(DynamicObject taxRefundAccount, Long orgId) {
        // The period bounds and the industry name stored on the account drive the lookup, so
        // sshydl must already hold the value produced by getEnterpriseClass.
        Date skssqq = taxRefundAccount.getDate("skssqq");
        Date skssqz = taxRefundAccount.getDate("skssqz");
        String sshydl = taxRefundAccount.getString("sshydl");
        QFilter q1 = new QFilter("name", "=", sshydl);
        // The class type is compared with the localized resource string, so the stored classtype
        // must match the text for the current language.
        QFilter q2 = new QFilter("classtype", "=", ResManager.loadKDString("企业规模划分", "TaxRefundAssistService_0", "taxc-tcvat", new Object[0]));
        QFilter q3 = new QFilter("entryentity.fstatus1", "=", "1");
        QFilter q4 = new QFilter("entryentity.startdate", "<=", skssqq);
        QFilter q5 = new QFilter("entryentity.enddate", ">=", skssqz).or(QFilter.isNull("entryentity.enddate"));
        DynamicObject single = BusinessDataServiceHelper.loadSingle(TPO_TCVAT_ASSIST, MetadataUtil.getAllSubFieldString(TPO_TCVAT_ASSIST), new QFilter[]{q1, q2, q3, q4, q5});


        // When a record exists but no entry matches, getEnterpriseScaleName returns "" rather than
        // this method's "wxqy" default.
        if (null != single) {
            DynamicObjectCollection entryentity = single.getDynamicObjectCollection("entryentity");
            String value = getEnterpriseScaleName(orgId, entryentity, skssqq, skssqz);
            return value;
        }
        return "wxqy";
    }

    /**
     * Scale is decided per entry by checking whether a ledger row exists for this organisation and
     * exactly this period that also satisfies the entry's wherejson condition.
     */
    private static String getEnterpriseScaleName(Long orgId, DynamicObjectCollection entryentity, Date sdate, Date edate) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter sdateFilter = new QFilter("skssqq", "=", sdate);
        QFilter edateFilter = new QFilter("skssqz", "=", edate);
        return entryentity.stream().filter(s -> {
            // Each entry's wherejson is turned into a filter against the refund ledger entity, so
            // its conditions must name fields of tcvat_tax_refund_manage_a.
            QFilter whereFilter = FilterBuilderUtils.buildFilter(s.getString("wherejson"), TCVAT_TAX_REFUND_MANAGE_A);
            return QueryServiceHelper.exists(TCVAT_TAX_REFUND_MANAGE_A, new QFilter[]{orgFilter, whereFilter, sdateFilter, edateFilter});
        }).map(s -> EnterpriseTypeEnum.getEnumByname(s.getString("fvalue1"))).findFirst().orElseGet(() -> "");
    }

    /**
     * 查询组织在所属期内的退税申请单
     */
    public static DynamicObject getTaxRefundApply(Long orgId, Date skssqq, Date skssqz) {
        // Matches applications whose whole period lies inside [skssqq, skssqz] and whose type is
        // "tcvat_taxrefund"; for a monthly account this finds applications of exactly that month.
        QFilter filter = new QFilter("org", "=", orgId)
                .and("skssqq", ">=", skssqq)
                .and("skssqz", "<=", skssqz)
                .and("type", "=", "tcvat_taxrefund");
        // Returns null when no application matches, as the other loadSingle callers here assume.
        return BusinessDataServiceHelper.loadSingle("tcvat_tax_refund_apply", MetadataUtil.getAllSubFieldString("tcvat_tax_refund_apply"), new QFilter[]{filter});
    }

    /**
     * 可退税比例（%）：一般企业60%，小微企业及特定行业企业100%
     */
    public static BigDecimal getKtsbl(DynamicObject account) {
        // Only an exact "ybqy" yields 60; any other value, including null, yields 100.
        return "ybqy".equals(account.getString("tsqylx")) ? BigDecimal.valueOf(60) : BigDecimal.valueOf(100);
    }

    /**
     * 根据辅助资料和企业规模获取企业类型
     *
     * @param taxRefundAccount 台账
     * @param orgId            组织id
     * @return 企业类型
     */
    public static String getEnterpriseType(DynamicObject taxRefundAccount, Long orgId) {

        // qygm is the scale value on the account and serves only as a fallback when no industry
        // entry matches.
        String qygm = taxRefundAccount.getString("qygm");
        Date startDate = taxRefundAccount.getDate("skssqq");
        Date endDate = taxRefundAccount.getDate("skssqz");
        // Same period and status filters as getEnterpriseClass, but against the "tdhyfl" assist
        // record.
        QFilter q1 = new QFilter("number", "=", "tdhyfl");
        QFilter q2 = new QFilter("entryentity.fstatus1", "=", "1");
        QFilter q3 = new QFilter("entryentity.startdate", "<=", startDate);
        QFilter q4 = new QFilter("entryentity.enddate", ">=", endDate).or(QFilter.isNull("entryentity.enddate"));
        DynamicObject single = BusinessDataServiceHelper.loadSingle("tpo_tcvat_assist", MetadataUtil.getAllSubFieldString("tpo_tcvat_assist"), new QFilter[]{q1, q2,q3,q4});
        // With no record, or a record with no entries, the type defaults to "ybqy" without
        // consulting qygm.
        if(null == single){
            return "ybqy";
        }
        DynamicObjectCollection entryentity = single.getDynamicObjectCollection("entryentity");
        if (entryentity.size() == 0) {
            return "ybqy";
        }
        // First entry, in collection order, whose wherejson matches the organisation's main data
        // supplies the type.
        String value = entryentity.stream()
                .filter(s-> (boolean)TaxcMainDataServiceHelper.queryTaxcMainByOrgIdAndWhereJson(orgId,s.getString("wherejson")).getData())
                .map(s-> s.getString("fvalue1"))
                .findFirst().orElse("");
        if (StringUtils.isNotBlank(value)) {
            // A matched fvalue1 is converted through EnterpriseTypeEnum.getEnumByname, overriding
            // the scale.
            return EnterpriseTypeEnum.getEnumByname(value);
        }
        else {
            // Without a matching entry, only the scales "xxqy" and "wxqy" pass through as the
            // type; any other scale becomes "ybqy". qygm must be non-null on this path.
            if(!qygm.equals("xxqy") && !qygm.equals("wxqy")){
                return "ybqy";
            }
            else{
                return qygm;
            }
        }
    }

    /**
     * 本期期末留抵退税税额=期末留底税额
     *
     * @return
     */
    public BigDecimal getBqqmldse(Long orgId, Date skssqq, Date skssqz) {
        // Reads the "qmldse" amount for the period through the instance's StateInitDataService.
        return stateInitDataService.getQmldtse(orgId, skssqq, skssqz, "qmldse");
    }

    /**
     * 存量留抵税额：取本期期末留抵税额和期初留抵税额中的较小值；
     * 存在大于零的台账数据或初始化数据时为0。
     *
     * @param skssqq       开始期间
     * @param startQmldse  当期期初留抵退消税额
     * @return
     */
    public BigDecimal getClldse(Long orgId, Date skssqq, Date skssqz, BigDecimal startQmldse) {
        // Any account or initialisation data above zero for the organisation before skssqq forces
        // the stock amount to zero, so the computed minimum is used only when neither exists.
        if (AccountServiceHelper.isBiggerZeroAccountData(orgId, skssqq) || AccountServiceHelper.isBiggerZeroInitData(orgId, skssqq)) {
            return BigDecimal.ZERO;
        }
        // Fetched only after the zero check, so the lookup is skipped when the result is already
        // known to be zero.
        BigDecimal bqqmldse = this.getBqqmldse(orgId, skssqq, skssqz);

        // Returns the smaller of the two amounts, ties included: a closing credit of 300 against
        // an opening credit of 500 gives 300, and 800 against 500 gives 500.
        if (bqqmldse.compareTo(startQmldse) >= 0) {
            return startQmldse;
        } else {
            return bqqmldse;
        }
    }

    /**
     * 计算本期可申请退还的增量留抵税额，并写入增量留抵退税的期间范围（zlldtserq）。
     *
     * @param account   台账
     * @param taxlimit  纳税期限
     * @param orgId     组织id
     * @return 本期可申请退还的增量留抵税额
     */
    public static BigDecimal getBqksqthzlldse(DynamicObject account, String taxlimit, Long orgId) {

        Date skssqq = account.getDate("skssqq");

        // Percentages stored as whole numbers become fractions: inputrate 90 becomes 0.9 and ktsbl
        // 60 becomes 0.6.
        BigDecimal jxgcbl = account.getBigDecimal("inputrate").divide(BigDecimal.valueOf(100));
        BigDecimal ktsbl = account.getBigDecimal("ktsbl").divide(BigDecimal.valueOf(100));
        BigDecimal clldse = account.getBigDecimal("clldse");
        BigDecimal bqqmldse = account.getBigDecimal("amount");
        BigDecimal startQmldse = account.getBigDecimal("startqmldse");
        String tsqylx = account.getString("tsqylx");
        logger.info(orgId+ " "+DateUtils.format(skssqq)+" 开始执行连续六个月计算");
        // Cleared first so that every return of zero leaves the range empty; it is set again only
        // when a positive amount is found.
        account.set("zlldtserq", "");
        BigDecimal bqksqthzlldse;
        // The three listed enterprise types go through the threshold and consecutive-increase
        // checks, while any other type uses the plain clldse formula in the else branch. tsqylx
        // must be non-null.
        if(tsqylx.equals("ybqy") || tsqylx.equals("xxqy") || tsqylx.equals("wxqy")) {
            if (AccountServiceHelper.isBiggerZeroAccountData(orgId, skssqq) || AccountServiceHelper.isBiggerZeroInitData(orgId, skssqq)) {
                // Mirrors getClldse: prior positive ledger or initialisation data removes the
                // opening credit from the increment base.
                startQmldse = BigDecimal.ZERO;
            }
            // 如果本期留抵税额 减去 期初留抵税额 的差额未到50万则不能享受留底退税政策.
            BigDecimal increAmount = bqqmldse.subtract(startQmldse);
            // Example: an amount of 800000 against an opening credit of 200000 gives an increment
            // of 600000, which passes; 450000 would return zero here.
            if(increAmount.compareTo(BigDecimal.valueOf(500000)) < 0 ){
                return BigDecimal.ZERO;
            }
            // The previous period is computed from skssqq using the tax-limit type derived from
            // taxlimit; only its startDate and endDate entries are used below.
            Map<String, Date> preTaxPeriodMap = DateUtils.getPrePeriodByTaxLimit(skssqq, TaxDeclareHelper.getPreTaxLimitType(taxlimit));
            int deductMonth = 0;
            // For "aysb" the loop checks the previous period's start month and the four months
            // before it, five checks in all; for any other limit it checks just one period.
            if (taxlimit.equals("aysb")) {
                deductMonth = 4;
            }
            Date preSkssqq = preTaxPeriodMap.get("startDate");
            // 判断之前各期的期末留抵税额相对期初留抵税额是否均有增量
            for (int i = 0; i <= deductMonth; i++) {
                Date startDate = DateUtils.addMonth(preSkssqq, -i);
                // Prefers the refund ledger's closing amount for that month and falls back to the
                // state initialisation record when the ledger has none.
                DynamicObject dynamicObject = AccountServiceHelper.getInitBqqmldse("tcvat_tax_refund_manage_a", orgId, taxlimit, startDate);
                // A month with neither record keeps zero, so its increment is negative or zero and
                // the method returns zero.
                BigDecimal qmldtse = BigDecimal.ZERO;
                if(null == dynamicObject){
                    dynamicObject = AccountServiceHelper.getInitBqqmldse("tcvat_statet_init", orgId, taxlimit, startDate);
                }
                logger.info(orgId+ " "+DateUtils.format(startDate)+" 的留抵退税台账 本期期末留抵税额== " + (null == dynamicObject ? "留抵退税台账为空": dynamicObject.getString("amount")));
                if (null != dynamicObject) {
                    logger.info(orgId+ " "+DateUtils.format(startDate)+" 的留抵情况初始化 本期期末留抵税额== " + dynamicObject.getString("amount"));
                    qmldtse = dynamicObject.getBigDecimal("amount");
                }
                increAmount = qmldtse.subtract(startQmldse);
                logger.info(orgId+ " "+DateUtils.format(startDate)+" 的本期期末留抵税额 " + qmldtse +" 2019年3月期末留抵税额 " + startQmldse +" 增量税额 "+increAmount);
                // 只要有一期增量不大于0，就返回 0
                if(increAmount.compareTo(BigDecimal.ZERO) <= 0){
                    return BigDecimal.ZERO;
                }
            }

            // Uses the current period's increment, not the looped months' amounts: 600000 × 0.9 ×
            // 0.6 = 324000.
            bqksqthzlldse = bqqmldse.subtract(startQmldse).multiply(jxgcbl).multiply(ktsbl);
            if(bqksqthzlldse.compareTo(BigDecimal.ZERO) > 0){
                Date startdate = preSkssqq;
                Date enddate = null;
                // The stored range runs from four months before the previous period's start to the
                // end of skssqq's month for "aysb". Otherwise it runs from the previous period's
                // start to the end of the quarter three months after the previous period's end.
                if("aysb".equals(taxlimit)){
                    startdate = DateUtils.addMonth(startdate,-4);
                    enddate = DateUtils.getLastDateOfMonth(skssqq);
                }
                else{
                    enddate = DateUtils.getLastDateOfSeason(DateUtils.addMonth(preTaxPeriodMap.get("endDate"),3));
                }
                // Both dates are written in the YYYYMMDD_CHINESE format and joined by "-".
                account.set("zlldtserq",DateUtils.format(startdate, DateUtils.YYYYMMDD_CHINESE) + "-" + DateUtils.format(enddate, DateUtils.YYYYMMDD_CHINESE));
            }
        } else {
            // No 500000 threshold or history check on this path; the stock amount clldse is
            // subtracted instead of the opening credit.
            bqksqthzlldse = bqqmldse.subtract(clldse).multiply(jxgcbl).multiply(ktsbl);
        }

        logger.info(orgId+ " "+DateUtils.format(skssqq)+" 结束执行连续六个月计算");
        return bqksqthzlldse;
    }

    /**
     * Stock-credit refundable amount: zero for "ybqy", otherwise clldse × inputrate% × ktsbl%, for
     * example 100000 × 0.8 × 1 = 80000.
     */
    public static BigDecimal getBqksqthclldse(DynamicObject account) {
        BigDecimal clldse = account.getBigDecimal("clldse");
        BigDecimal jxgcbl = account.getBigDecimal("inputrate").divide(BigDecimal.valueOf(100));
        BigDecimal ktsbl = account.getBigDecimal("ktsbl").divide(BigDecimal.valueOf(100));
        String tsqylx = account.getString("tsqylx");
        // tsqylx must be non-null; only "ybqy" is excluded, so any other type, known or not, gets
        // the stock amount.
        if(tsqylx.equals("ybqy")){
            return BigDecimal.ZERO;
        }
        return clldse.multiply(jxgcbl).multiply(ktsbl);
    }

    /**
     * 纳税信用等级为A或B时，本期可申请退还的留抵税额 = 增量部分 + 存量部分，否则为0
     *
     * @param account
     * @return
     */
    public static BigDecimal getBqksqthldtse(DynamicObject account) {
        String nsxydj = account.getString("nsxydj");
        // Reads the incremental and stock amounts already saved on the account, so
        // getBqksqthzlldse and getBqksqthclldse results must be stored first.
        BigDecimal bqksqthzlldse = account.getBigDecimal("bqksqthzlldse");
        BigDecimal bqksqthclldse = account.getBigDecimal("bqksqthclldse");
        // Credit grades are compared exactly, so "a" or a grade with spaces yields zero.
        if("A".equals(nsxydj) || "B".equals(nsxydj)) {
            return bqksqthzlldse.add(bqksqthclldse);
        }
        else{
            return BigDecimal.ZERO;
        }
    }

    /**
     * 获取增值税申报表编号
     *
     * @param declareDyo 申报单
     * @return billno
     */
    public static String getZzsSbbNo(DynamicObject declareDyo) {
        return declareDyo.getString("billno");
    }

    /**
     * 获取增值税申报表附表二指定栏次的税额
     *
     * @param declareDyo 申报单
     * @return 税额
     */
    public static BigDecimal getFbSecondSe(DynamicObject declareDyo, String ewblxh) {

        // Delegates to StateInitDataService for the amount in the given row (ewblxh) of the second
        // schedule.
        return StateInitDataService.getFbSecondDyo(declareDyo, ewblxh);
    }

    /**
     * 获取附加税费申报数据中的 ldtsbqkce
     *
     * @param declareDyo 申报单
     * @return
     */
    public static BigDecimal getLdtsbqkce(DynamicObject declareDyo) {
        // A missing declaration yields zero, and so does a declaration with no surcharge data.
        if (declareDyo == null) {
            return BigDecimal.ZERO;
        }
        DynamicObject fbDyo = AccountServiceHelper.getFjsfDyo(declareDyo);
        return fbDyo == null ? BigDecimal.ZERO : fbDyo.getBigDecimal("ldtsbqkce");
    }


    /**
     * 获取增值税申报表附表五指定字段的值
     *
     * @param declareDyo 申报单
     * @param name
     * @return
     */
    public static BigDecimal getFbFiveData(DynamicObject declareDyo, String name) {
        if (declareDyo == null) {
            return BigDecimal.ZERO;
        }
        // name is used directly as the field to read, so it must be a field of the schedule-five
        // object.
        DynamicObject fbDyo = StateInitDataService.getFbFiveDyo(declareDyo);
        return fbDyo == null ? BigDecimal.ZERO : fbDyo.getBigDecimal(name);
    }

    /**
     * @param orgId              组织id
     * @param skssqq             开始时间
     * @param skssqz             结束时间
     * @param existAccountData   是否存在前期记录
     * @param seName             查询字段名
     * @return 取值
     */
    public static BigDecimal getYdkfpse(Long orgId, Date skssqq, Date skssqz, Boolean existAccountData, String seName, BigDecimal bqse) {
        // Running total: the previous value of seName plus this period's bqse, for example 1000 +
        // 200 = 1200. The previous value comes from the last ledger record when one exists,
        // otherwise from the last total initialisation record; a missing source yields bqse alone.
        if (existAccountData) {
            DynamicObject lastAccountData = AccountServiceHelper.getLastAccountData(orgId, skssqq, skssqz);
            return null==lastAccountData ? bqse : lastAccountData.getBigDecimal(seName).add(bqse);
        } else {
            DynamicObject totalInitData = AccountServiceHelper.getLastTotalInitData(orgId, skssqq, skssqz);
            return null==totalInitData ? bqse : totalInitData.getBigDecimal(seName).add(bqse);

        }
    }


    /**
     *  获取本年度增值税应税销售额合计 == 本期附表一销售额 + 上期台账的年度累计销售额
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param existAccountData
     * @return
     */
    public static BigDecimal getBndzzsysxsehj(Long orgId,Date skssqq,Date skssqz,boolean existAccountData){
        // The result is this period's schedule-one sales total plus the carried annual total; each
        // part stays zero when its source is missing.
        BigDecimal sumFbData = BigDecimal.ZERO;
        BigDecimal LastBndzzsysxsehj = BigDecimal.ZERO;
        if (existAccountData){
            // The carried total resets at the year's first period (January, or the first quarter
            // for quarterly filers), so only later periods add the previous ledger's
            // bndzzsysxsehj.
            if(!AccountServiceHelper.isJanuaryOrFirstSeaon(DateUtils.getTaxLimit(skssqq,skssqz), skssqq)){
                DynamicObject lastTotalInitData = AccountServiceHelper.getLastAccountData(orgId, skssqq, skssqz);
                if (null != lastTotalInitData){
                    LastBndzzsysxsehj = lastTotalInitData.getBigDecimal("bndzzsysxsehj");
                }
            }
            // Only the audited declaration for this exact period contributes schedule-one rows on
            // this path.
            DynamicObject auditDeclareDyo = StateInitDataService.getAuditDeclareDyo(orgId, skssqq, skssqz);
            if (null != auditDeclareDyo){
                DynamicObjectCollection fbFirstData = getFbFirstData(auditDeclareDyo);
                if (CollectionUtils.isNotEmpty(fbFirstData)){
                    sumFbData = getSumDetailData(fbFirstData);
                }
            }
        } else {
            // 无期初台账
            Date firstDateOfYear = DateUtils.getFirstDateOfYear(skssqq);
            Date lastDateOfYear = DateUtils.getLastDateOfMonth(skssqz);
            DynamicObject[] currentYearDeclareReportArray = StateInitDataService.getAllDeclareReportByCondition(orgId, firstDateOfYear, lastDateOfYear);
            // All declaration ids are queried in one call, and rows from different declarations
            // are added together by getSumDetailData.
            List<String> sbbidList = Arrays.stream(currentYearDeclareReportArray).map(c -> c.getString("id")).collect(Collectors.toList());
            DynamicObjectCollection fbFirstData = getFbFirstDataBySbbidList(sbbidList);
            if (CollectionUtils.isNotEmpty(fbFirstData)){
                sumFbData = getSumDetailData(fbFirstData);
            }
        }
        return sumFbData.add(LastBndzzsysxsehj);
    }

    /**
     *  获取累计月份数量 == 本期月份差 + 上期台账的 summonth
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param taxlimit
     * @return int
     */
    public static int getSumMonth(Long orgId,Date skssqq, Date skssqz,String taxlimit){
        // First period of the year: just the months this period spans, as counted by
        // DateUtils.getMonthDiff.
        if(AccountServiceHelper.isJanuaryOrFirstSeaon(taxlimit, skssqq)){
            return DateUtils.getMonthDiff(skssqq,skssqz);
        }
        DynamicObject lastAccountData = AccountServiceHelper.getLastAccountData(orgId, skssqq, skssqz);
        if (null != lastAccountData){
            // Later periods add this period's month count to the previous ledger's summonth; with
            // no previous ledger the count restarts from this period.
            return lastAccountData.getInt("summonth") + DateUtils.getMonthDiff(skssqq,skssqz);
        }
        return DateUtils.getMonthDiff(skssqq,skssqz);
    }

    public static BigDecimal getSndzzsysxsehj(Long orgId, Date skssqq, Date skssqz,String taxlimit,int sumMonth,Boolean existAccountData) {
        // Without ledger data, the previous year's total comes from the last total initialisation
        // record, or zero when there is none.
        if (!existAccountData) {
            DynamicObject lastotalInitData = AccountServiceHelper.getLastTotalInitData(orgId, skssqq, skssqz);
            return null==lastotalInitData ? BigDecimal.ZERO : lastotalInitData.getBigDecimal("sndzzsysxsehj");
        }
        if(AccountServiceHelper.isJanuaryOrFirstSeaon(taxlimit, skssqq)){
            DynamicObject lastAccountData = AccountServiceHelper.getLastAccountData(orgId, skssqq, skssqz);
            // At the year's first period, last year's running total is annualised by 12 /
            // sumMonth, rounded to two decimals before multiplying. For example, 900000 over 9
            // months gives 900000 × 1.33 = 1197000. sumMonth must be non-zero.
            return null==lastAccountData ? BigDecimal.ZERO : lastAccountData.getBigDecimal("bndzzsysxsehj").multiply(BigDecimal.valueOf(12).divide(BigDecimal.valueOf(sumMonth),2, RoundingMode.HALF_UP));
        }else {
            DynamicObject lastAccountData = AccountServiceHelper.getLastAccountData(orgId, skssqq, skssqz);
            // Later periods carry the already-annualised figure forward unchanged from the
            // previous ledger record.
            return null==lastAccountData ? BigDecimal.ZERO : lastAccountData.getBigDecimal("sndzzsysxsehj");
        }
    }

    /**
     * Same source order as getSndzzsysxsehj: rule calculation at the year's first period, the
     * previous ledger's value later, or initialisation data when no ledger exists.
     */
    public static BigDecimal getSnmzcze(Long orgId, Date skssqq, Date skssqz, String taxlimit, Boolean existAccountData) {

        if (existAccountData){
            if(AccountServiceHelper.isJanuaryOrFirstSeaon(taxlimit, skssqq)){
                // 年度首期按退税规则计算
                return calSndmzczeByRule(orgId,skssqq,skssqz);
            }else {
                // 取上期台账的值
                DynamicObject lastAccountData = AccountServiceHelper.getLastAccountData(orgId, skssqq, skssqz);
                return null==lastAccountData ? BigDecimal.ZERO : lastAccountData.getBigDecimal("snmzcze");
            }
        }else{
            DynamicObject lastotalInitData = AccountServiceHelper.getLastTotalInitData(orgId, skssqq, skssqz);
            return null==lastotalInitData ? BigDecimal.ZERO : lastotalInitData.getBigDecimal("snmzcze");
        }
    }

    public static boolean existAccountData(Long orgId,Date skssqq,Date skssqz){
        DynamicObject lastAccountData = AccountServiceHelper.getLastAccountData(orgId, skssqq, skssqz);
        // True exactly when getLastAccountData finds a record for the period; callers pass this as
        // existAccountData.
        return null != lastAccountData ? true :false;
    }


    public static DynamicObjectCollection getFbFirstData(DynamicObject declareDyo) {

        // Loads the schedule-one rows of one declaration by its id; only xse, kchhsmsxse,
        // kchxxynse and ewblxh are read by the summing code.
        return QueryServiceHelper.query("tcvat_ybnsr_fb1", "id,ewblxh,ewblname,sbbid,kjskzzszyfpxse,kjskzzszyfpxxynse,kjqtfpxse,kjqtfpxxynse,wkjfpxse,wkjfpxxynse,nsjctzdxse,nsjctzxxynse,xse,hjxxynse,jshj,ysfwkcxmbqsjkcje,kchhsmsxse,kchxxynse,rate", new QFilter[]{new QFilter("sbbid", "=", declareDyo.getString("id"))});
    }

    public static DynamicObjectCollection getFbFirstDataBySbbidList(List<String> sbbidList) {

        // Same columns as getFbFirstData, but across several declarations through an "in" filter.
        return QueryServiceHelper.query("tcvat_ybnsr_fb1", "id,ewblxh,ewblname,sbbid,kjskzzszyfpxse,kjskzzszyfpxxynse,kjqtfpxse,kjqtfpxxynse,wkjfpxse,wkjfpxxynse,nsjctzdxse,nsjctzxxynse,xse,hjxxynse,jshj,ysfwkcxmbqsjkcje,kchhsmsxse,kchxxynse,rate", new QFilter[]{new QFilter("sbbid", "in", sbbidList)});
    }

    private static BigDecimal getSumDetailData(DynamicObjectCollection fbFirstData) {
        // Adds column 9 (xse) for some rows and column 13 (kchhsmsxse) minus column 14 (kchxxynse)
        // for others; rows 17 and 19 add column 13 without subtracting column 14.
        return  getDetailData(fbFirstData,"1","9")
                .add(getDetailData(fbFirstData,"2","13"))
                .subtract(getDetailData(fbFirstData,"2","14"))

                .add(getDetailData(fbFirstData,"23","9"))
                .add(getDetailData(fbFirstData,"4","13"))
                .subtract(getDetailData(fbFirstData,"4","14"))
                .add(getDetailData(fbFirstData,"5","13"))
                .subtract(getDetailData(fbFirstData,"5","14"))

                .add(getDetailData(fbFirstData,"8","9"))
                .add(getDetailData(fbFirstData,"9","9"))
                .add(getDetailData(fbFirstData,"22","13"))
                .subtract(getDetailData(fbFirstData,"22","14"))
                .add(getDetailData(fbFirstData,"10","9"))
                .add(getDetailData(fbFirstData,"11","9"))
                .add(getDetailData(fbFirstData,"12","13"))
                .subtract(getDetailData(fbFirstData,"12","14"))

                .add(getDetailData(fbFirstData,"13","13"))
                .subtract(getDetailData(fbFirstData,"13","14"))
                .add(getDetailData(fbFirstData,"20","13"))
                .subtract(getDetailData(fbFirstData,"20","14"))
                .add(getDetailData(fbFirstData,"21","13"))
                .subtract(getDetailData(fbFirstData,"21","14"))

                .add(getDetailData(fbFirstData,"16","9"))
                .add(getDetailData(fbFirstData,"17","13"))

                .add(getDetailData(fbFirstData,"18","9"))
                .add(getDetailData(fbFirstData,"19","13"));
    }

    private static BigDecimal getDetailData(DynamicObjectCollection fbFirstData, String row,String column) {
        String name = "";
        // Maps the column code to a field: "9" to xse, "13" to kchhsmsxse and "14" to kchxxynse.
        if("9".equals(column)){
            name = "xse";
        }
        if("13".equals(column)){
            name = "kchhsmsxse";
        }
        if("14".equals(column)){
            name = "kchxxynse";
        }
        // Copied into a final local so the lambda below can capture it.
        String finalName = name;
        // Sums every row whose ewblxh equals row, across all loaded declarations. For example, row
        // "1" with xse 100 in one declaration and 50 in another gives 150, and no matching rows
        // gives zero.
        BigDecimal detaildata = fbFirstData.stream()
                .filter(s -> s.getString("ewblxh").equals(row))
                .map(k -> k.getBigDecimal(finalName))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return detaildata;
    }


    /**
     * 按退税规则计算并汇总金额，无规则结果时为0
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static BigDecimal calSndmzczeByRule(Long orgid,Date skssqq,Date skssqz) {
        BigDecimal result = BigDecimal.ZERO;
        // Collects the REFUND rules that apply to the organisation, shared and
        // organisation-specific, and uses only the REFUND list.
        Map<RuleTypeEnum, List<DynamicObject>> sharingAndOrgRules = RuleUtils.getSharingAndOrgRules(orgid, RuleTypeEnum.REFUND, null, "");
        List<DynamicObject> rules = sharingAndOrgRules.get(RuleTypeEnum.REFUND);
        // The engine model carries the organisation id and the formatted period bounds that each
        // rule is evaluated against.
        TcvatEngineModel  model = new TcvatEngineModel(String.valueOf(orgid),DateUtils.format(skssqq),DateUtils.format(skssqz));
        for(DynamicObject rule : rules){
            try {
                List<DynamicObject> list = ruleService.calRuleEntryentityEntity(model,"tcvat_taxrefund_detail", rule, rule.getDynamicObjectCollection("entryentity"), "");
                // The reduction is seeded with the running result, so amounts accumulate across
                // rules instead of being replaced by the last rule's total.
                result = list.stream().map(e->e.getBigDecimal("amount")).reduce(result,BigDecimal::add);
            } catch (Exception e) {
                // A failing rule is logged and contributes nothing; the remaining rules still run
                // and the partial total is returned.
                logger.error("cal Sndmzcze By Rule is error !!!",e);
            }
        }

        return result;
    }

    public static String getLimit(String taxLimit) {
        // Only "month" maps to "aysb"; any other value, including null, maps to "ajsb".
        if("month".equals(taxLimit)){
            return "aysb";
        }else {
            return "ajsb";
        }

    }

}
