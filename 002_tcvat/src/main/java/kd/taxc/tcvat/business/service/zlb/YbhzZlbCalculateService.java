/*
 * Computes value-added tax allocation records for one reporting organization and period, and saves
 * them. It works from a map of declaration cell values, keyed as
 * "tcvat_zlb_zzsybnsr_ybhz#<row>#<column>", and from account-summary lines. calculateSefpZlb
 * builds row-table and tax-share entries through buildYbtsehf and reduces them to four category
 * totals. buildZjgfp then splits those totals across the group's member organizations by one of
 * four methods, chosen by the group's zfjgsefpfs. updateSefpZlb reapplies user edits to saved
 * entries. The other public methods build apportion and share-ratio records. Each writer deletes
 * the period's records and saves new ones in a new transaction, marking rollback and rethrowing on
 * failure.
 */
package kd.taxc.tcvat.business.service.zlb;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;

/**
 * Only static methods and static fields, so there is no per-instance state. The column-name arrays
 * further down are shared by every allocation method and by the rounding-remainder correction
 * helpers.
 */
public class YbhzZlbCalculateService {
    private static final Log LOGGER = LogFactory.getLog(YbhzZlbCalculateService.class);
    /**
     * Row table, totals, tax-share and organization-allocation entities. calculateSefpZlb rebuilds
     * all four, and deleteData clears them.
     */
    private static final String TCVAT_YBHZ_ZLB_HTB = "tcvat_ybhz_zlb_htb";
    private static final String TCVAT_YBHZ_ZLB_HJB = "tcvat_ybhz_zlb_hjb";
    private static final String TCVAT_YBHZ_ZLB_SEHF = "tcvat_ybhz_zlb_sehf";
    private static final String TCVAT_YBHZ_ZLB_JGFPB = "tcvat_ybhz_zlb_jgfpb";

    /**
     * Apportion bills. calculateSkftZlb creates them, calculateYzcs re-rates them, and
     * doQueryPreApport reads the previous month's bills for cumulative sales.
     */
    private static final String TCVAT_ZLB_APPORTBILL = "tcvat_zlb_apportbill";
    /**
     * Per-suborg apportion records. calculateYZTaxApportionZlb writes them, and
     * calculateYZEjjgSeftZlb reads them back per organization group.
     */
    private static final String TCVAT_ZLB_YZ_APPORTION = "tcvat_zlb_yz_apportion";
    /**
     * Cumulative sales detail. calculateYzcs writes one record per period and reads the previous
     * month's record to carry the running total forward.
     */
    private static final String TCVAT_YBHZ_YZ_TAXRATE_DET = "tcvat_ybhz_yz_taxrate_det";
    /**
     * Records written by calculateYZEjjgSeftZlb, with one per organization row below level "1".
     */
    private static final String TCVAT_YBHZ_YZ_EJJGSEFT = "tcvat_zlb_yz_ejjgseft";
    /**
     * Same text as the prefix of every queryData key, which the methods spell out literally rather
     * than building from this constant.
     */
    private static final String TCVAT_ZLB_ZZSYBNSR_YBHZ = "tcvat_zlb_zzsybnsr_ybhz";
    /**
     * Single share-ratio record per period, written by calculateYZTaxApportionZlb.
     */
    private static final String TCVAT_ZLB_YZ_SHARE_RATIO = "tcvat_zlb_yz_share_ratio";
    /**
     * Percentage scale factor. Ratios in the jgfpb allocation methods are stored on a 0–100 scale,
     * so each share is multiplied by it before dividing and divided by it when turning a
     * percentage back into an amount.
     */
    private static final BigDecimal handred = new BigDecimal(100);

    /**
     * Source of per-suborg sales and tax lines. packageApport, buildYbtsehf,
     * calculateYZTaxApportionZlb and setXssr read from it.
     */
    private static final String TCVAT_HZ_ACCOUNT_SUMMARY = "tcvat_hz_account_summary";

    /**
     * Organization group (summary plan) entity that getOrgGroup queries.
     */
    private static final String TCTB_ORG_GROUP_LATEST = "tctb_org_group_latest";

    /**
     * 生成税额分配分录
     *
     * @param orgid              申报主体
     * @param startdate          所属期始
     * @param enddate            所属期止
     * @param taxpayerType       纳税人类型
     */
    public static boolean calculateSefpZlb(Map<String, String> queryData, String orgid, String startdate, String enddate, String taxpayerType) {
        // Full recompute of the tax-share allocation for the period. getOrgGroup throws
        // KDBizException when no matching group exists, and that happens before anything is
        // deleted. Later steps need that group's fpxssrfw, ybtsehffs, zfjgsefpfs, blwccl and
        // orgrow values. The method always returns true or throws.
        DynamicObject orgGroup = getOrgGroup(orgid, startdate, enddate);
        String fpxssrfw = orgGroup.getString("fpxssrfw");// 分配销售收入范围
        String ybtsehffs = orgGroup.getString("ybtsehffs");// 一般退税额分配方式
        // 计算分配销售收入
        BigDecimal fpxssrhj = BigDecimal.ZERO;
        // getSum adds the ybxm and jzjtxm columns of the row and treats a missing or empty key as
        // zero. Row 26 drives both the revenue-range choice and the isJyjs flag.
        BigDecimal row26 = getSum(queryData, Lists.newArrayList("tcvat_zlb_zzsybnsr_ybhz#26#ybxm", "tcvat_zlb_zzsybnsr_ybhz#26#jzjtxm"));
        BigDecimal oneTwo = getSum(queryData, Lists.newArrayList("tcvat_zlb_zzsybnsr_ybhz#1#ybxm", "tcvat_zlb_zzsybnsr_ybhz#1#jzjtxm", "tcvat_zlb_zzsybnsr_ybhz#2#ybxm", "tcvat_zlb_zzsybnsr_ybhz#2#jzjtxm"));
        // Example: row 1 = 1000, row 2 = 500, row 26 = 0 and fpxssrfw "2" give fpxssrhj = 500. The
        // same rows with fpxssrfw "1" give 1500. Any other fpxssrfw leaves fpxssrhj at zero.
        if (Objects.equals("1", fpxssrfw)) {//增值税三栏申报表（一般纳税人）第1行+第2行之和
            fpxssrhj = oneTwo;
        } else if (Objects.equals("2", fpxssrfw)) {
            if (row26.compareTo(BigDecimal.ZERO) == 0) {//否，第2行
                fpxssrhj = getSum(queryData, Lists.newArrayList("tcvat_zlb_zzsybnsr_ybhz#2#ybxm", "tcvat_zlb_zzsybnsr_ybhz#2#jzjtxm"));
            } else {//是取1,2之和
                fpxssrhj = oneTwo;
            }
        }
        // Row 31 gives ybtsehj, rows 14 and 19 give the input-tax credit jxsjdksehj, and row 24
        // gives jzsehj. Each row sums both columns.
        BigDecimal ybtsehj = getSum(queryData, Lists.newArrayList("tcvat_zlb_zzsybnsr_ybhz#31#ybxm", "tcvat_zlb_zzsybnsr_ybhz#31#jzjtxm"));
        BigDecimal jxsjdksehj = getSum(queryData, Lists.newArrayList("tcvat_zlb_zzsybnsr_ybhz#14#ybxm", "tcvat_zlb_zzsybnsr_ybhz#14#jzjtxm", "tcvat_zlb_zzsybnsr_ybhz#19#ybxm", "tcvat_zlb_zzsybnsr_ybhz#19#jzjtxm"));
        BigDecimal jzsehj = getSum(queryData, Lists.newArrayList("tcvat_zlb_zzsybnsr_ybhz#24#ybxm", "tcvat_zlb_zzsybnsr_ybhz#24#jzjtxm"));
        //是否建月建申
        boolean isJyjs = Objects.equals(fpxssrfw, "2") && row26.compareTo(BigDecimal.ZERO) == 0;
        // The result holds "htb" (row table) and "sehfb" (tax-share entries). When the summary
        // query finds nothing, the map is empty, so both lists below default to empty and only the
        // totals record gets saved.
        Map<String, List<DynamicObject>> ybtsehfMap = buildYbtsehf(orgid, startdate, enddate, isJyjs, ybtsehffs, fpxssrhj, ybtsehj, jxsjdksehj, jzsehj, taxpayerType);
        List<DynamicObject> hbtbList = ybtsehfMap.getOrDefault("htb", new ArrayList<>(0));
        List<DynamicObject> ybtsehfList = ybtsehfMap.getOrDefault("sehfb", new ArrayList<>(0));
        // 总分机构税额分配
        String zfjgsefpfs = orgGroup.getString("zfjgsefpfs");// 总分机构税额分配
        BigDecimal ybhwsehj = BigDecimal.ZERO;// 一般货物销售欠税合计
        BigDecimal ybhwjzjtsehj = BigDecimal.ZERO;// 一般货物销售欠税合计 集中经营核算的
        BigDecimal ysfwsehj = BigDecimal.ZERO;// 应税服务销售欠税合计
        BigDecimal ysfwjzjtsehj = BigDecimal.ZERO;// 应税服务销售欠税合计 集中经营核算的
        // Method "4" prorates ybtsehj by each category's summed sales amount over fpxssrhj,
        // rounded to 2 places. Example: type "1", jzjt "0" amounts of 600, ybtsehj 90 and fpxssrhj
        // 1000 give 54.00. A zero or null fpxssrhj leaves all four totals at zero instead of
        // dividing.
        if ("4".equals(zfjgsefpfs)) {
            if (fpxssrhj != null && fpxssrhj.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal xssrHj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0")).map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                ybhwsehj = xssrHj.multiply(ybtsehj).divide(fpxssrhj, 2, RoundingMode.HALF_UP);
                BigDecimal jzjtXssrHj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1")).map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                ybhwjzjtsehj = jzjtXssrHj.multiply(ybtsehj).divide(fpxssrhj, 2, RoundingMode.HALF_UP);
                BigDecimal ysxssrhj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0")).map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                ysfwsehj = ysxssrhj.multiply(ybtsehj).divide(fpxssrhj, 2, RoundingMode.HALF_UP);
                BigDecimal ysjzjtxxsrhj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1")).map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                ysfwjzjtsehj = ysjzjtxxsrhj.multiply(ybtsehj).divide(fpxssrhj, 2, RoundingMode.HALF_UP);
            }
        } else {
            // Other methods sum the ybtse already allocated to the entries of each type/jzjt pair.
            // Entries with a jzjt other than "0" or "1" fall into none of the four totals.
            ybhwsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            ybhwjzjtsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            ysfwsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            ysfwjzjtsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        // buildZjgfp throws KDBizException for an unconfigured zfjgsefpfs, which also happens
        // before deleteData runs.
        List<DynamicObject> zjgfpList = buildZjgfp(orgid, startdate, enddate, hbtbList, ybtsehfList, orgGroup, ybhwsehj, ybhwjzjtsehj, ysfwsehj, ysfwjzjtsehj, taxpayerType);
        //组装合计
        DynamicObject hjObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(TCVAT_YBHZ_ZLB_HJB));
        hjObject.set("fpxssrhj", fpxssrhj);
        hjObject.set("ybtsehj", ybtsehj);
        hjObject.set("jxsjdksehj", jxsjdksehj);
        hjObject.set("jzsehj", jzsehj);
        hjObject.set("ybhwjlwsehj", ybhwsehj);
        hjObject.set("ybhwjlwsehjjzjt", ybhwjzjtsehj);
        hjObject.set("ysfwsehj", ysfwsehj);
        hjObject.set("ysfwsehjjzjt", ysfwjzjtsehj);
        hjObject.set("org", Long.parseLong(orgid));
        Date start = DateUtils.stringToDate(startdate);
        Date end = DateUtils.stringToDate(enddate);
        hjObject.set("startdate", start);
        hjObject.set("enddate", end);
        // Delete and all saves share this transaction. deleteData opens its own requiresNew
        // transaction for the deletion.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // deleteData clears nine entities for the period. These include apportion bills,
                // share ratio, taxrate detail and ejjgseft records that this method does not
                // rebuild, so those calculations must be run again afterwards.
                deleteData(Long.parseLong(orgid), DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
                // Empty lists are skipped, but the totals record is always saved.
                if (ybtsehfList.size() > 0) {
                    SaveServiceHelper.save(ybtsehfList.toArray(new DynamicObject[ybtsehfList.size()]));
                }
                if (hbtbList.size() > 0) {
                    SaveServiceHelper.save(hbtbList.toArray(new DynamicObject[hbtbList.size()]));
                }
                if (zjgfpList.size() > 0) {
                    SaveServiceHelper.save(zjgfpList.toArray(new DynamicObject[zjgfpList.size()]));
                }
                SaveServiceHelper.save(new DynamicObject[]{hjObject});
            } catch (Throwable t) {
                h.markRollback();
                LOGGER.error(t);
                throw new RuntimeException(t);
            }
        }
        return true;
    }

    public static boolean calculateSkftZlb(Map<String, String> queryData, String orgid, String startdate, String enddate, String taxPayerType) {
        // Builds apportion bills for the period from the policy confirmation and account summary.
        // It returns false without touching stored data when packageApportData yields nothing: no
        // policy, a prelevyrate other than "1" or "2", or no level-"2" entries.
        Date skssqq = DateUtils.stringToDate(startdate);
        Date skssqz = DateUtils.stringToDate(enddate);
        long orgId = Long.parseLong(orgid);
        //查询纳税分配清单及应纳税额计算方法
        List<DynamicObject> taxApportionList = packageApportData(queryData, orgid, taxPayerType, skssqq, skssqz);
        if (CollectionUtils.isEmpty(taxApportionList)) {
            return false;
        }
        try (TXHandle h = TX.requiresNew()) {
            try {
                // Only the apportion bills of this org and exact start/end dates are replaced. The
                // other entities of the period stay as they are.
                QFilter filter = new QFilter("org", QCP.equals, orgId).and("startdate", QCP.equals, skssqq).and("enddate", QCP.equals, skssqz);
                DeleteServiceHelper.delete(TCVAT_ZLB_APPORTBILL, filter.toArray());
                SaveServiceHelper.save(taxApportionList.toArray(new DynamicObject[0]));
            } catch (Exception t) {
                h.markRollback();
                LOGGER.error(t);
                throw new RuntimeException(t);
            }
        }
        return true;
    }

    private static List<DynamicObject> packageApportData(Map<String, String> queryData, String orgid, String taxPayerType, Date skssqq, Date skssqz) {
        // Passed down to packageApport so that summed sales come only from summary lines of
        // exactly this period.
        QFilter skssqFilter = new QFilter("startdate", QCP.equals, skssqq).and(new QFilter("enddate", QCP.equals, skssqz));
        //取增值税政策信息确认档
        DynamicObject policyObj = TcvatDraftService.loadPolicyConfirm("nssb", taxPayerType, TcvatDraftService.getDraftTemplateType("nssb", taxPayerType), orgid, DateUtils.format(skssqq), DateUtils.format(skssqz));
        if (policyObj == null) {
            return Collections.emptyList();
        }
        DynamicObjectCollection hzentry = policyObj.getDynamicObjectCollection("hzentryentity");
        // Only hzentryentity rows with levelname "2" become bills. The full entry count is used
        // just as the list's initial capacity.
        List<DynamicObject> collect = hzentry.stream().filter(e -> "2".equals(e.getString("levelname"))).collect(Collectors.toList());
        DynamicObject orgGroup = OrgUtils.getOrgDeclarePlan(Long.parseLong(orgid), skssqq, skssqz);
        // Groups the declare plan's org rows by parent id. packageApport can then widen a suborg's
        // sales query to its direct children.
        Map<Long, List<DynamicObject>> orgSubMap = orgGroup.getDynamicObjectCollection("orgrow").stream().collect(Collectors.groupingBy(e -> e.getLong("parentid.id")));
        List<DynamicObject> taxApportionList = new ArrayList<>(hzentry.size());
        //构建分配单
        if ("1".equals(policyObj.getString("prelevyrate"))) {  //如果是按固定比例
            packageGDApportList(queryData, orgid, taxPayerType, skssqq, skssqz, taxApportionList, skssqFilter, policyObj.getBigDecimal("fixedratio"), collect, orgSubMap);
        }
        if ("2".equals(policyObj.getString("prelevyrate"))) {  //如果是按累计
            packageLJApportList(queryData, orgid, taxPayerType, skssqq, skssqz, taxApportionList, skssqFilter, collect, orgSubMap);
        }
        return taxApportionList;
    }

    public static boolean calculateYzcs(Map<String, String> queryData, String orgid, String startdate, String enddate, String taxPayerType) {
        // Re-rates the saved apportion bills of the period against the group's cumulative sales
        // and saves a taxrate detail record with the previous and current cumulative totals. It
        // returns false only when no policy is found. When calculateSkftZlb has not saved bills
        // for the period, only the detail record is written.
        Date skssqq = DateUtils.stringToDate(startdate);
        Date skssqz = DateUtils.stringToDate(enddate);
        long orgId = Long.parseLong(orgid);
        //取增值税政策信息确认档
        DynamicObject policyObj = TcvatDraftService.loadPolicyConfirm("nssb", taxPayerType, TcvatDraftService.getDraftTemplateType("nssb", taxPayerType), orgid, DateUtils.format(skssqq), DateUtils.format(skssqz));
        if (policyObj == null) {
            return false;
        }
        //累计销售额计算
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCVAT_YBHZ_YZ_TAXRATE_DET);
        dynamicObject.set("org", orgId);
        dynamicObject.set("startdate", DateUtils.stringToDate(startdate));
        dynamicObject.set("enddate", DateUtils.stringToDate(enddate));
        QFilter filter = new QFilter("org", QCP.equals, orgId).and("startdate", QCP.equals, skssqq).and("enddate", QCP.equals, skssqz);
        // Row 5 gives this period's sales. A blank cell counts as zero.
        BigDecimal ybxm = StringUtil.isNotBlank(queryData.get("tcvat_zlb_zzsybnsr_ybhz#5#ybxm")) ? BigDecimalUtil.toBigDecimal(queryData.get("tcvat_zlb_zzsybnsr_ybhz#5#ybxm")) : BigDecimal.ZERO;
        BigDecimal jzjtxm = StringUtil.isNotBlank(queryData.get("tcvat_zlb_zzsybnsr_ybhz#5#jzjtxm")) ? BigDecimalUtil.toBigDecimal(queryData.get("tcvat_zlb_zzsybnsr_ybhz#5#jzjtxm")) : BigDecimal.ZERO;
        BigDecimal zlbAmount = BigDecimalUtil.addObject(ybxm, jzjtxm);
        DynamicObject lastDetailParam = null;
        // A period starting in January restarts the running total. Any other month reads the
        // record starting one month earlier and ending on the truncated last day of the previous
        // month.
        if (DateUtils.getMonthOfDate(skssqq) != 1) {
            lastDetailParam = QueryServiceHelper.queryOne(TCVAT_YBHZ_YZ_TAXRATE_DET, "zjgdqqbljxse, zjgsqqbljxse", new QFilter[]{new QFilter("org", QCP.equals, orgId),
                    new QFilter("startdate", QCP.equals, DateUtils.addMonth(skssqq, -1)),
                    new QFilter("enddate", QCP.equals, DateUtils.trunc(DateUtils.getLastDateOfMonth(DateUtils.addMonth(skssqz, -1))))});
        }
        // Example: previous zjgdqqbljxse 3000 and row 5 totalling 500 give zjgsqqbljxse 3000 and
        // zjgdqqbljxse 3500. With no previous record, both start from zero.
        BigDecimal lastAmount = lastDetailParam != null ? lastDetailParam.getBigDecimal("zjgdqqbljxse") : BigDecimal.ZERO;
        dynamicObject.set("zjgsqqbljxse", lastAmount);
        dynamicObject.set("zjgdqqbljxse", lastAmount.add(zlbAmount));

        DynamicObjectCollection hzentryentity = policyObj.getDynamicObjectCollection("hzentryentity");
        // Maps each assigned organization id to its issuesbb text. When the same organization
        // appears twice, the first entry wins.
        Map<Long, String> map = hzentryentity.stream().collect(Collectors.toMap(k -> k.getDynamicObject("assignorg").getLong("id"), v -> v.getString("issuesbb"), (m, n) -> m));
        BigDecimal ynsehj = getSum(queryData, Lists.newArrayList("tcvat_zlb_zzsybnsr_ybhz#29#ybxm", "tcvat_zlb_zzsybnsr_ybhz#29#jzjtxm"));
        DynamicObject[] skftbArray = BusinessDataServiceHelper.load(TCVAT_ZLB_APPORTBILL, "id,org,suborg,dqxse,declaretype,ljxse,jsbl,ynse,startdate,enddate", new QFilter[]{filter});
        for (DynamicObject skftb : skftbArray) {
            String issuesbb = map.get(skftb.getDynamicObject("suborg").getLong("id"));
            // Only bills whose organization is flagged "true" are rated, and only when the
            // cumulative total is non-zero, which avoids dividing by zero. Example: ljxse 700 over
            // 3500 gives jsbl 0.2000000000, and with row 29 totalling 1000 ynse becomes 200.00.
            if (issuesbb != null && "true".equals(issuesbb) && BigDecimal.ZERO.compareTo(lastAmount.add(zlbAmount)) != 0) {
                BigDecimal rate = skftb.getBigDecimal("ljxse").divide(lastAmount.add(zlbAmount), 10, RoundingMode.HALF_UP);
                skftb.set("jsbl", rate);
                skftb.set("ynse", ynsehj.multiply(rate).setScale(2, RoundingMode.HALF_UP));
            } else {
                // Unflagged bills, or any bill when the total is zero, get zero for both jsbl and
                // ynse. Their ljxse is left unchanged.
                skftb.set("jsbl", BigDecimal.ZERO.setScale(10, RoundingMode.HALF_UP).toPlainString());
                skftb.set("ynse", BigDecimal.ZERO.setScale(2));
            }
        }
        try (TXHandle h = TX.requiresNew()) {
            try {
                // Only the detail record is deleted. The bills were loaded with their ids and are
                // saved back as updates.
                DeleteServiceHelper.delete(TCVAT_YBHZ_YZ_TAXRATE_DET, filter.toArray());
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                SaveServiceHelper.save(skftbArray);
            } catch (Exception t) {
                h.markRollback();
                LOGGER.error(t);
                throw new RuntimeException(t);
            }
        }
        return true;
    }

    private static void packageLJApportList(Map<String, String> queryData, String orgid, String taxPayerType, Date skssqq, Date skssqz, List<DynamicObject> taxApportionList, QFilter skssqFilter, List<DynamicObject> hzentryentity, Map<Long, List<DynamicObject>> orgSubMap) {
        // Cumulative-rate variant. Each bill's ljxse is its current dqxse plus the previous
        // month's ljxse for the same suborg (none in January). jsbl is its share of the sum over
        // all bills, flagged or not. Example: ljxse 300 and 700, both flagged, with row 29
        // totalling 1000, give jsbl 0.3 and 0.7 and ynse 300.00 and 700.00.
        BigDecimal ljxseSum = BigDecimal.ZERO;
        DynamicObjectCollection preApportList = doQueryPreApport(orgid, skssqq, skssqz);
        // Collectors.toMap without a merge function throws IllegalStateException if the previous
        // period holds two bills for the same suborg.
        Map<Long, BigDecimal> preApportMap = preApportList.stream().collect(Collectors.toMap(a -> a.getLong("suborg"), a -> a.getBigDecimal("ljxse")));
        Map<Long, String> issueSbbmap = hzentryentity.stream().collect(Collectors.toMap(k -> k.getDynamicObject("assignorg").getLong("id"), v -> v.getString("issuesbb"), (m, n) -> m));
        for (DynamicObject entry : hzentryentity) {
            DynamicObject dyo = packageApport(orgid, taxPayerType, skssqq, skssqz, skssqFilter, entry, entry.getString("hzdeclaretype"), orgSubMap);
            BigDecimal preLjxse = preApportMap.get(dyo.getLong("suborg"));
            // A suborg without a previous bill starts its cumulative figure from this period's
            // dqxse alone.
            BigDecimal ljxse = dyo.getBigDecimal("dqxse").add(preLjxse != null ? preLjxse : BigDecimal.ZERO);
            dyo.set("ljxse", ljxse);
            // Unflagged bills still add to ljxseSum, so the flagged bills' ynse can total less
            // than the row 29 amount.
            ljxseSum = ljxseSum.add(ljxse);
            taxApportionList.add(dyo);
        }
        BigDecimal ynsehj = getSum(queryData, Lists.newArrayList("tcvat_zlb_zzsybnsr_ybhz#29#ybxm", "tcvat_zlb_zzsybnsr_ybhz#29#jzjtxm"));
        for (DynamicObject obj : taxApportionList) {
            long id = obj.getLong("suborg");
            // The flag is looked up by the bill's suborg. A missing flag, or any text other than
            // "true", yields zero jsbl and ynse.
            if (issueSbbmap.get(id) != null && "true".equals(issueSbbmap.get(id))) {
                BigDecimal ljxse = obj.getBigDecimal("ljxse");
                // A zero sum over all bills gives jsbl zero instead of dividing.
                BigDecimal jsbl = ljxseSum.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ljxse.divide(ljxseSum, 10, RoundingMode.HALF_UP);
                obj.set("jsbl", jsbl);
                obj.set("ynse", ynsehj.multiply(jsbl).setScale(2, RoundingMode.HALF_UP));
            } else {
                obj.set("jsbl", BigDecimal.ZERO);
                obj.set("ynse", BigDecimal.ZERO);
            }
        }
    }

    private static DynamicObjectCollection doQueryPreApport(String orgid, Date skssqq, Date skssqz) {
        // Returns the previous month's apportion bills for the cumulative figures. January gets an
        // empty collection, so cumulative sales restart each year. Other months query bills whose
        // dates DateUtils derives from this period with an offset of -1.
        if (DateUtils.getMonthOfDate(skssqq) == 1) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query(TCVAT_ZLB_APPORTBILL,
                "org,suborg,declaretype,dqxse,ljxse,jsbl,ynse",
                new QFilter[]{new QFilter("org", QCP.equals, Long.parseLong(orgid)),
                        new QFilter("startdate", QCP.equals, DateUtils.getMinDateBeforeSomeMonth(skssqq, -1)),
                        new QFilter("enddate", QCP.equals, DateUtils.getMaxDateBeforeSomeMonth(skssqz, -1))});
    }

    private static void packageGDApportList(Map<String, String> queryData, String orgid, String taxPayerType, Date skssqq, Date skssqz, List<DynamicObject> taxApportionList, QFilter skssqFilter, BigDecimal jsbl, List<DynamicObject> hzentryentity, Map<Long, List<DynamicObject>> orgSubMap) {
        // Fixed-rate variant. Flagged entries get the policy's fixed ratio as jsbl, and unflagged
        // ones get zero. ynse is dqxse × jsbl only when rows 29 total above zero, and stays zero
        // otherwise. Example: dqxse 10000 and jsbl 0.02 give ynse 200.00.
        for (DynamicObject entry : hzentryentity) {
            String declareType = entry.getString("hzdeclaretype");
            DynamicObject dyo = packageApport(orgid, taxPayerType, skssqq, skssqz, skssqFilter, entry, declareType, orgSubMap);
            boolean issuesbb = entry.getBoolean("issuesbb");
            if (issuesbb) {
                dyo.set("jsbl", jsbl);
            } else {
                dyo.set("jsbl", BigDecimal.ZERO);
            }
            dyo.set("ynse", BigDecimal.ZERO);
            // The same total is recomputed for every entry. It serves only as the positivity gate
            // and is never multiplied in.
            BigDecimal ynsehj = getSum(queryData, Lists.newArrayList("tcvat_zlb_zzsybnsr_ybhz#29#ybxm", "tcvat_zlb_zzsybnsr_ybhz#29#jzjtxm"));
            if (BigDecimal.ZERO.compareTo(ynsehj) < 0) {
                BigDecimal ynse = dyo.getBigDecimal("dqxse").multiply(dyo.getBigDecimal("jsbl")).setScale(2, RoundingMode.HALF_UP);
                dyo.set("ynse", ynse);
            }
            taxApportionList.add(dyo);

        }

    }

    private static DynamicObject packageApport(String orgid, String taxPayerType, Date skssqq, Date skssqz, QFilter skssqFilter, DynamicObject entry, String declareType, Map<Long, List<DynamicObject>> orgSubMap) {
        // Builds one unsaved apportion bill for the entry's assigned organization. dqxse is the
        // sum of summary taxamount for that organization, plus its direct children in orgSubMap,
        // for the period and taxpayer type. Example: suborg 10 with child rows 11 and 12 queries
        // suborg in [11, 12, 10]. Grandchildren are not included.
        long subOrgId = entry.getDynamicObject("assignorg").getDynamicObject("org").getLong("id");
        DynamicObject dyo;
        dyo = new DynamicObject(MetadataServiceHelper.getDataEntityType(TCVAT_ZLB_APPORTBILL));
        dyo.set("org", orgid);
        dyo.set("suborg", subOrgId);
        dyo.set("startdate", skssqq);
        dyo.set("enddate", skssqz);
        dyo.set("declaretype", declareType);
        //如果有下级机构，取本机构及其下级机构的申报数据
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", QCP.equals, taxPayerType);
        QFilter suborgFilter;
        List<DynamicObject> thirdOrg = orgSubMap.get(subOrgId);
        if (thirdOrg == null || thirdOrg.isEmpty()) {
            suborgFilter = new QFilter("suborg", QCP.equals, subOrgId);
        } else {
            List<Long> orgIds = thirdOrg.stream().map(e -> e.getLong("orgid.id")).collect(Collectors.toList());
            orgIds.add(subOrgId);
            suborgFilter = new QFilter("suborg", "in", orgIds);
        }
        DynamicObject dqxseSum = QueryServiceHelper.queryOne(TCVAT_HZ_ACCOUNT_SUMMARY, "sum(taxamount) as dqxse", new QFilter[]{suborgFilter, skssqFilter, taxpayertypeFilter});
        // When the aggregate query returns no row, dqxse falls back to zero.
        BigDecimal dqxse = dqxseSum != null ? dqxseSum.getBigDecimal("dqxse") : BigDecimal.ZERO;
        dyo.set("dqxse", dqxse);
        return dyo;
    }

    /**
     * 删除原有数据
     *
     * @param org
     * @param start
     * @param end
     */
    public static void deleteData(Long org, Date start, Date end) {
        // Removes every record of the nine period entities for exactly this org, start date and
        // end date, inside its own new transaction. Any failure is rolled back, logged and
        // rethrown as RuntimeException. It is public, and calculateSefpZlb calls it before saving.
        QFilter and = new QFilter("org", QCP.equals, org).and("startdate", QCP.equals, start).and("enddate", QCP.equals, end);
        try (TXHandle h = TX.requiresNew()) {
            try {
                DeleteServiceHelper.delete(TCVAT_YBHZ_ZLB_HJB, and.toArray());
                DeleteServiceHelper.delete(TCVAT_YBHZ_ZLB_HTB, and.toArray());
                DeleteServiceHelper.delete(TCVAT_YBHZ_ZLB_SEHF, and.toArray());
                DeleteServiceHelper.delete(TCVAT_YBHZ_ZLB_JGFPB, and.toArray());
                DeleteServiceHelper.delete(TCVAT_ZLB_APPORTBILL, and.toArray());
                DeleteServiceHelper.delete(TCVAT_ZLB_YZ_APPORTION, and.toArray());
                DeleteServiceHelper.delete(TCVAT_ZLB_YZ_SHARE_RATIO, and.toArray());
                DeleteServiceHelper.delete(TCVAT_YBHZ_YZ_TAXRATE_DET, and.toArray());
                DeleteServiceHelper.delete(TCVAT_YBHZ_YZ_EJJGSEFT, and.toArray());
            } catch (Throwable t) {
                h.markRollback();
                LOGGER.error(t);
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * 更新税额分配
     *
     * @param queryData          提数数据
     * @param orgid              主体
     * @param startdate          所属期始
     * @param enddate            所属期止
     * @param taxpayerType       纳税人类型
     * @return 是否操作成功
     */
    public static boolean updateSefpZlb(Map<String, String> queryData, String orgid, String startdate, String enddate, String taxpayerType) {
        // Recalculating the period always goes through the full rebuild, so user edits in the
        // saved entries are discarded along with the other entities deleteData clears.
        return calculateSefpZlb(queryData, orgid, startdate, enddate, taxpayerType);
    }

    /**
     * 更新税额分配
     *
     * @param queryData          提数数据
     * @param orgid              主体
     * @param startdate          所属期始
     * @param enddate            所属期止
     * @param floorName          编辑的字段
     * @param updateData         行更改数据
     * @return 是否操作成功
     */
    public static boolean updateSefpZlb(Map<String, String> queryData, String orgid, String startdate, String enddate, String floorName, Map<String, BigDecimal> updateData, String taxpayerType) {
        // Applies edited values, keyed by seqx, to field floorName of the saved tax-share entries.
        // It then recomputes the dependent fields, the four category totals, the organization
        // allocation and the totals record. It returns false with nothing saved when updateData is
        // empty or no totals record exists for the period.
        if (EmptyCheckUtils.isEmpty(updateData)) {
            return false;
        }
        // Revenue-range choice mirrors calculateSefpZlb: "1" takes rows 1+2, and "2" takes rows
        // 1+2 when row 26 is non-zero or row 2 alone otherwise.
        DynamicObject orgGroup = getOrgGroup(orgid, startdate, enddate);
        String fpxssrfw = orgGroup.getString("fpxssrfw");// 分配销售收入范围
        // 计算分配销售收入
        BigDecimal fpxssrhj = BigDecimal.ZERO;
        BigDecimal oneTwo = getSum(queryData, Lists.newArrayList("tcvat_zlb_zzsybnsr_ybhz#1#ybxm", "tcvat_zlb_zzsybnsr_ybhz#1#jzjtxm", "tcvat_zlb_zzsybnsr_ybhz#2#ybxm", "tcvat_zlb_zzsybnsr_ybhz#2#jzjtxm"));
        if (Objects.equals("1", fpxssrfw)) {//增值税三栏申报表（一般纳税人）第1行+第2行之和
            fpxssrhj = oneTwo;
        } else if (Objects.equals("2", fpxssrfw)) {
            BigDecimal sum = getSum(queryData, Lists.newArrayList("tcvat_zlb_zzsybnsr_ybhz#26#ybxm", "tcvat_zlb_zzsybnsr_ybhz#26#jzjtxm"));
            if (sum.compareTo(BigDecimal.ZERO) != 0) {//是取1,2之和
                fpxssrhj = oneTwo;
            } else {//否，第2行
                fpxssrhj = getSum(queryData, Lists.newArrayList("tcvat_zlb_zzsybnsr_ybhz#2#ybxm", "tcvat_zlb_zzsybnsr_ybhz#2#jzjtxm"));
            }

        }
        BigDecimal ybtsehj = getSum(queryData, Lists.newArrayList("tcvat_zlb_zzsybnsr_ybhz#31#ybxm", "tcvat_zlb_zzsybnsr_ybhz#31#jzjtxm"));
        BigDecimal jxsjdksehj = getSum(queryData, Lists.newArrayList("tcvat_zlb_zzsybnsr_ybhz#14#ybxm", "tcvat_zlb_zzsybnsr_ybhz#14#jzjtxm", "tcvat_zlb_zzsybnsr_ybhz#19#ybxm", "tcvat_zlb_zzsybnsr_ybhz#19#jzjtxm"));
        BigDecimal jzsehj = getSum(queryData, Lists.newArrayList("tcvat_zlb_zzsybnsr_ybhz#24#ybxm", "tcvat_zlb_zzsybnsr_ybhz#24#jzjtxm"));
        long org = Long.parseLong(orgid);
        Date start = DateUtils.stringToDate(startdate);
        Date end = DateUtils.stringToDate(enddate);
        QFilter and = new QFilter("org", QCP.equals, org).and("startdate", QCP.equals, start).and("enddate", QCP.equals, end);
        //更新行
        DynamicObject[] seqx_ascs1 = BusinessDataServiceHelper.load(TCVAT_YBHZ_ZLB_HTB, "suborg,type,taxmethod,taxmethodtype,jzjt,amount,taxamount,dktaxamount,ynse,jzse,ybtse,org,startdate,enddate,seqx,id", new QFilter[]{and}, "seqx asc");
        List<DynamicObject> hbtbList = Arrays.stream(seqx_ascs1).collect(Collectors.toList());
        DynamicObject[] seqx_ascs = BusinessDataServiceHelper.load(TCVAT_YBHZ_ZLB_SEHF, "suborg,jzjt,type,taxmethod,amount,taxamount,dktaxamount,ynse,jzse,ybtse,org,startdate,enddate,seqx,id", new QFilter[]{and}, "seqx asc");
        List<DynamicObject> ybtsehfList = Arrays.stream(seqx_ascs).collect(Collectors.toList());
        // For a duplicate seqx the later entry wins. Edited keys that match no entry are ignored.
        Map<String, DynamicObject> seqxMap = ybtsehfList.stream().collect(Collectors.toMap(a -> a.getString("seqx"), b -> b, (m, n) -> n));
        for (Map.Entry<String, BigDecimal> entry : updateData.entrySet()) {
            String seqx = entry.getKey();
            DynamicObject updateObj = seqxMap.get(seqx);
            if (updateObj != null) {
                updateObj.set(floorName, entry.getValue());
            }
        }
        // Editing credit: general-method entries ("1") get ynse = taxamount − dktaxamount, while
        // simplified entries keep their ynse. jzsehj is then re-split in proportion to ynse, with
        // the last entry taking the remainder. Example: ynse 300 and 700 with jzsehj 100 give
        // 30.00, then 100 − 30 = 70.
        if (floorName.equals("dktaxamount")) {//改抵扣金额，重算应纳税额，静计提税额，一般退税额
            for (DynamicObject updateObj : ybtsehfList) {
                String taxmethod = updateObj.getString("taxmethod");
                if (Objects.equals(taxmethod, "1")) {//一般方式，重算应纳税额
                    BigDecimal ynse = updateObj.getBigDecimal("taxamount").subtract(updateObj.getBigDecimal("dktaxamount"));
                    updateObj.set("ynse", ynse);
                }
            }
            BigDecimal ynsehj = ybtsehfList.stream().map(a -> a.getBigDecimal("ynse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal jzse11 = BigDecimal.ZERO;
            for (int i = 0; i < ybtsehfList.size(); i++) {
                DynamicObject updateObj = ybtsehfList.get(i);
                BigDecimal ynse = updateObj.getBigDecimal("ynse");
                // A zero ynse total gives every entry zero jzse rather than dividing.
                BigDecimal jzse = ynsehj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ynse.multiply(jzsehj).divide(ynsehj, 2, RoundingMode.HALF_UP);
                updateObj.set("jzse", jzse);
                updateObj.set("ybtse", ynse.subtract(jzse));
                if (i == ybtsehfList.size() - 1) {
                    updateObj.set("jzse", jzsehj.subtract(jzse11));
                } else {
                    jzse11 = jzse11.add(jzse);
                }
            }
        } else if (floorName.equals("jzse")) {//改静计减额，重算一般退税额
            for (DynamicObject updateObj : ybtsehfList) {
                BigDecimal ynse = updateObj.getBigDecimal("ynse");
                BigDecimal jzse = updateObj.getBigDecimal("jzse");
                updateObj.set("ybtse", ynse.subtract(jzse));
            }
        }

        // Category totals are the ybtse sums of the entries, with no branch on zfjgsefpfs as
        // calculateSefpZlb has.
        BigDecimal ybhwsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal ybhwjzjtsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal ysfwsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal ysfwjzjtsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The row table loaded above is what methods "1" and "4" use for per-organization sales,
        // and it is not saved again.
        List<DynamicObject> zjgfpList = buildZjgfp(orgid, startdate, enddate, hbtbList, ybtsehfList, orgGroup, ybhwsehj, ybhwjzjtsehj, ysfwsehj, ysfwjzjtsehj, taxpayerType);
        //组装合计
        DynamicObject hjObject = BusinessDataServiceHelper.loadSingle(TCVAT_YBHZ_ZLB_HJB, "fpxssrhj,ybtsehj,jxsjdksehj,jzsehj,ybhwjlwsehj,ybhwjlwsehjjzjt,ysfwsehj,ysfwsehjjzjt,org,startdate,enddate,id", and.toArray());
        if (hjObject == null) {
            return false;
        }
        hjObject.set("fpxssrhj", fpxssrhj);
        hjObject.set("ybtsehj", ybtsehj);
        hjObject.set("jxsjdksehj", jxsjdksehj);
        hjObject.set("jzsehj", jzsehj);
        hjObject.set("ybhwjlwsehj", ybhwsehj);
        hjObject.set("ybhwjlwsehjjzjt", ybhwjzjtsehj);
        hjObject.set("ysfwsehj", ysfwsehj);
        hjObject.set("ysfwsehjjzjt", ysfwjzjtsehj);

        try (TXHandle h = TX.requiresNew()) {
            try {
                // Tax-share entries carry their ids and are updated. Allocation records are
                // replaced only when the rebuild produced at least one row.
                if (ybtsehfList.size() > 0) {
                    SaveServiceHelper.save(ybtsehfList.toArray(new DynamicObject[ybtsehfList.size()]));
                }
                if (zjgfpList.size() > 0) {
                    DeleteServiceHelper.delete(TCVAT_YBHZ_ZLB_JGFPB, and.toArray());
                    SaveServiceHelper.save(zjgfpList.toArray(new DynamicObject[zjgfpList.size()]));
                }
                SaveServiceHelper.save(new DynamicObject[]{hjObject});
            } catch (Throwable t) {
                h.markRollback();
                LOGGER.error(t);
                throw new RuntimeException(t);
            }
        }
        return true;
    }

    /**
     * 总分机构
     *
     * @param orgid           申报主体
     * @param startdate       所属期始
     * @param enddate         所属期止
     * @param hbtbList        行表数据
     * @param ybtsehfList     税额分配表数据
     * @param orgGroup        申报组织信息
     * @param ybhwsehj        一般货物欠税合计
     * @param ybhwjzjtsehj    一般货物欠税合计 集中经营核算的
     * @param ysfwsehj        应税服务欠税合计
     * @param ysfwjzjtsehj    应税服务欠税合计 集中经营核算的
     * @param taxpayerType    纳税人类型
     */
    private static List<DynamicObject> buildZjgfp(String orgid, String startdate, String enddate, List<DynamicObject> hbtbList, List<DynamicObject> ybtsehfList, DynamicObject orgGroup, BigDecimal ybhwsehj, BigDecimal ybhwjzjtsehj, BigDecimal ysfwsehj, BigDecimal ysfwjzjtsehj, String taxpayerType) {
        //组装总分机构税额分配
        Date start = DateUtils.stringToDate(startdate);
        // Creates one allocation row per org row of the group and fills it with the method chosen
        // by zfjgsefpfs. Declaration "2" marks the declaring organization itself and "3" every
        // other member. Filling happens in org-row order, so the row that absorbs a remainder in
        // methods "2" and "3" is the last org row. Only afterwards are the rows sorted and
        // renumbered.
        Date end = DateUtils.stringToDate(enddate);
        String zfjgsefpfs = orgGroup.getString("zfjgsefpfs");
        // True when the group's blwccl is "0". asrblfp then puts the percentage remainder on the
        // declaring organization's row instead of the largest one.
        boolean blwccl = "0".equals(orgGroup.getString("blwccl"));//是否并且尾差处理
        DynamicObjectCollection orgrow = orgGroup.getDynamicObjectCollection("orgrow");
        List<DynamicObject> resultList = new ArrayList<>(orgrow.size());

        for (DynamicObject orgGroupObject : orgrow) {
            Object cuOrg = orgGroupObject.get("orgid");
            DynamicObject fpObj = new DynamicObject(MetadataServiceHelper.getDataEntityType(TCVAT_YBHZ_ZLB_JGFPB));
            fpObj.set("org", Long.parseLong(orgid));
            fpObj.set("startdate", start);
            fpObj.set("enddate", end);
            fpObj.set("suborg", cuOrg);
            fpObj.set("suborgname", orgGroupObject.get("orgname"));
            fpObj.set("declaration", Objects.equals(orgid, orgGroupObject.getString("orgid.id")) ? "2" : "3");
            resultList.add(fpObj);
        }
        // A null zfjgsefpfs makes the string switch throw NullPointerException. Any other
        // unmatched value raises the KDBizException below.
        switch (zfjgsefpfs) {
            case "1":
                //按销售收入比例分配
                asrblfp(resultList, hbtbList, ybhwsehj, ybhwjzjtsehj, ysfwsehj, ysfwjzjtsehj, blwccl);
                break;
            case "2":
                //按固定比例分配
                agdblfp(resultList, orgGroup, ybtsehfList, ybhwsehj, ybhwjzjtsehj, ysfwsehj, ysfwjzjtsehj);
                break;
            case "3":
                //按各机构应补退税额分配
                azzzjqdse(resultList, ybtsehfList, ybhwsehj, ybhwjzjtsehj, ysfwsehj, ysfwjzjtsehj);
                break;
            case "4":
                //按总机构的固定比例加上主管税务机关确定的销售收入比例分配
                BigDecimal zjggdbl = orgGroup.getBigDecimal("zjggdbl");
                azjggdblfzjgxssrblfp(resultList, hbtbList, ybhwsehj, ybhwjzjtsehj, ysfwsehj, ysfwjzjtsehj, zjggdbl);
                break;
            default:
                throw new KDBizException(ResManager.loadKDString("申报组织启用的汇总方案-总分机构税额分配方式，未配置。", "YbhzZlbCalculateService_0", "taxc-tcvat"));
        }
        // List.sort is stable, so rows with declaration "2" come first and the rest keep their
        // org-row order. seqx is then renumbered 0..n−1.
        resultList.sort(Comparator.comparing(a -> a.getString("declaration")));
        setSeq(resultList, "seqx");
        return resultList;
    }

    //按各机构应补退税额分配，销售收入按分配比例折算，最后一行处理尾差
    private static void azzzjqdse(List<DynamicObject> resultList, List<DynamicObject> ybtsehfList, BigDecimal ybhwsehj, BigDecimal ybhwjzjtsehj, BigDecimal ysfwsehj, BigDecimal ysfwjzjtsehj) {
        //计算总的
        List<DynamicObject> collect = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0")).collect(Collectors.toList());
        // Method "3": each organization's percentage is its own ybtse over the category's ybtse
        // total, times 100, to 8 places. Its sales figure is that percentage of the category's
        // total amount, and its tax figures are its own ybtse sums. Example: ybtse 60 and 40 out
        // of 100, with amounts totalling 1000, give percentages 60 and 40 and sales 600.00 and
        // then 1000 − 600 = 400.00.
        BigDecimal xssr1 = collect.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        List<DynamicObject> collect2 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1")).collect(Collectors.toList());
        BigDecimal jzjtxssr1 = collect2.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        List<DynamicObject> collect3 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0")).collect(Collectors.toList());
        BigDecimal ysfwxssr1 = collect3.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        List<DynamicObject> collect4 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1")).collect(Collectors.toList());
        BigDecimal ysfwjzjtxssr1 = collect4.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        Map<String, BigDecimal> hjMap = new HashMap<>(16);
        int size = resultList.size();
        for (int i = 0; i < resultList.size(); i++) {
            DynamicObject fpObj = resultList.get(i);
            Object cuOrg = fpObj.getString("suborg.id");
            // An entry matches the row when either its plain suborg value or its suborg.id equals
            // the row's organization id.
            Predicate<DynamicObject> predicate = a -> Objects.equals(a.getString("suborg"), cuOrg) || Objects.equals(a.getString("suborg.id"), cuOrg);
            List<DynamicObject> seCollect1 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0")).filter(predicate).collect(Collectors.toList());
            BigDecimal fpse = seCollect1.stream().map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> secollect2 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1")).filter(predicate).collect(Collectors.toList());
            BigDecimal jzjtfpse = secollect2.stream().map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> secollect3 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0")).filter(predicate).collect(Collectors.toList());
            BigDecimal ysfwfpse = secollect3.stream().map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> secollect4 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1")).filter(predicate).collect(Collectors.toList());
            BigDecimal ysfwjzjtfpse = secollect4.stream().map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // A zero category total gives a zero percentage rather than dividing.
            BigDecimal fpbl = ybhwsehj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : fpse.multiply(handred).divide(ybhwsehj, 8, RoundingMode.HALF_UP);
            BigDecimal jzjtfpbl = ybhwjzjtsehj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : jzjtfpse.multiply(handred).divide(ybhwjzjtsehj, 8, RoundingMode.HALF_UP);
            BigDecimal ysfwfpbl = ysfwsehj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ysfwfpse.multiply(handred).divide(ysfwsehj, 8, RoundingMode.HALF_UP);
            BigDecimal ysfwjzjtfpbl = ysfwjzjtsehj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ysfwjzjtfpse.multiply(handred).divide(ysfwjzjtsehj, 8, RoundingMode.HALF_UP);
            BigDecimal xxsr = xssr1.multiply(fpbl).divide(handred, 2, RoundingMode.HALF_UP);
            fpObj.set("xssr",xxsr);
            BigDecimal jzjtxssr = jzjtxssr1.multiply(jzjtfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            fpObj.set("jzjtxssr",jzjtxssr);
            BigDecimal ysfwxssr = ysfwxssr1.multiply(ysfwfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            fpObj.set("ysfwxssr",ysfwxssr);
            BigDecimal ysfwjzjtxssr = ysfwjzjtxssr1.multiply(ysfwjzjtfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            fpObj.set("ysfwjzjtxssr",ysfwjzjtxssr);
            fpObj.set("fpbl", fpbl);
            fpObj.set("jzjtfpbl", jzjtfpbl);
            fpObj.set("ysfwfpbl", ysfwfpbl);
            fpObj.set("ysfwjzjtfpbl", ysfwjzjtfpbl);
            fpObj.set("fpse",fpse);
            fpObj.set("jzjtfpse",jzjtfpse);
            fpObj.set("ysfwfpse",ysfwfpse);
            fpObj.set("ysfwjzjtfpse",ysfwjzjtfpse);
            BigDecimal pbsehj = fpse.add(jzjtfpse).add(ysfwfpse).add(ysfwjzjtfpse);
            fpObj.set("pbsehj", pbsehj);
            // Only rows before the last are accumulated in hjMap. The last row's sales become
            // total minus that sum, and its percentages become 100 minus that sum. Its tax columns
            // and pbsehj keep their own values.
            if (i == size - 1) {
                //最后一行，尾差处理，四项百分比，四项销售收入
                HashMap<String, BigDecimal> srHjMap = new HashMap<>();
                srHjMap.put("xssr", xssr1);
                srHjMap.put("jzjtxssr", jzjtxssr1);
                srHjMap.put("ysfwxssr", ysfwxssr1);
                srHjMap.put("ysfwjzjtxssr", ysfwjzjtxssr1);
                dealSrWc(hjMap, fpObj, srHjMap);
                dealBlWc(hjMap, fpObj);
            } else {
                addHj(hjMap, fpObj);
            }
        }
    }

    private static void dealBlWc(Map<String, BigDecimal> hjMap, DynamicObject fpObj) {
        // Sets each percentage column of the row to 100 minus the accumulated sum of the earlier
        // rows, but only when that sum is non-zero. With a single row, or when every earlier row
        // is zero, the row keeps its computed value. Example: earlier rows of 33.33333333 and
        // 33.33333333 leave 33.33333334.
        for (String s : blColumn) {
            BigDecimal hjbl = hjMap.getOrDefault(s, BigDecimal.ZERO);
            if (hjbl.compareTo(BigDecimal.ZERO) != 0) {
                fpObj.set(s, handred.subtract(hjbl));
            }
        }
    }

    private static void dealSrWc(Map<String, BigDecimal> hjMap, DynamicObject fpObj, HashMap<String, BigDecimal> srHjMap) {
        // Sets each sales column present in srHjMap to its total minus the earlier rows' sum, with
        // a missing sum counting as zero. Unlike the percentage helper, this applies even when the
        // earlier sum is zero, so a single row receives the whole total.
        for (String s : srColumn) {
            if (srHjMap.get(s) != null) {
                BigDecimal subtract = srHjMap.get(s).subtract(hjMap.getOrDefault(s, BigDecimal.ZERO));
                fpObj.set(s, subtract);
            }
        }
    }


    private static void dealSeWc(Map<String, BigDecimal> hjMap, DynamicObject fpObj, HashMap<String, BigDecimal> seHjMap) {
        // Same remainder rule for the four tax columns. It sets each present column to total minus
        // the earlier rows' accumulated tax.
        for (String s : seColumn) {
            if (seHjMap.get(s) != null) {
                BigDecimal subtract = seHjMap.get(s).subtract(hjMap.getOrDefault(s, BigDecimal.ZERO));
                fpObj.set(s, subtract);
            }
        }
    }

    /**
     * All thirteen columns addHj accumulates: four sales, four percentage and four tax columns,
     * plus pbsehj.
     */
    private static String[] hjColumn = new String[]{"xssr", "jzjtxssr", "ysfwxssr", "ysfwjzjtxssr", "fpbl", "jzjtfpbl", "ysfwfpbl", "ysfwjzjtfpbl", "fpse", "jzjtfpse", "ysfwfpse", "ysfwjzjtfpse","pbsehj"};

    /**
     * Percentage, tax and sales column groups. The correction helpers and setMaxMap loop over them
     * column by column.
     */
    private static String[] blColumn = new String[]{"fpbl", "jzjtfpbl", "ysfwfpbl", "ysfwjzjtfpbl"};
    private static String[] seColumn = new String[]{"fpse", "jzjtfpse", "ysfwfpse", "ysfwjzjtfpse"};
    private static String[] srColumn = new String[]{"xssr", "jzjtxssr", "ysfwxssr", "ysfwjzjtxssr"};

    private static void addHj(Map<String, BigDecimal> hjMap, DynamicObject fpObj) {
        // Adds the row's value for each accumulated column to hjMap. Columns the row's entity type
        // does not define are skipped, so the same helper serves both the allocation rows and the
        // ejjgseft records.
        DataEntityPropertyCollection properties = fpObj.getDynamicObjectType().getProperties();

        for (String s : hjColumn) {
            if (properties.containsKey(s)) {
                hjMap.put(s, hjMap.getOrDefault(s, BigDecimal.ZERO).add(fpObj.getBigDecimal(s)));
            }
        }
    }


    /**
     * 按固定比例分配
     *
     * @param resultList  行数据
     * @param orgGroup    组织信息
     * @param ybtsehfList 税额分配数据
     * @param ybhwsehj    一般货物欠税合计
     * @param ybhwjzjtsehj 一般货物欠税合计 集中经营核算的
     * @param ysfwsehj     应税服务欠税合计
     * @param ysfwjzjtsehj 应税服务欠税合计 集中经营核算的
     */
    private static void agdblfp(List<DynamicObject> resultList, DynamicObject orgGroup, List<DynamicObject> ybtsehfList, BigDecimal ybhwsehj, BigDecimal ybhwjzjtsehj, BigDecimal ysfwsehj, BigDecimal ysfwjzjtsehj) {
        // Method "2": percentages come from the group's entryentity row for the organization,
        // stored as fractions and scaled ×100 to 8 places. An organization with no row gets zero.
        // Both sales and tax are the category totals times that percentage over 100. Example:
        // ybxmhwbl 0.3 gives fpbl 30.00000000, and ybhwsehj 1000 gives fpse 300.00.
        DynamicObjectCollection fpcsCollection = orgGroup.getDynamicObjectCollection("entryentity");
        // When two entryentity rows name the same organization, the first one is used.
        Map<String, DynamicObject> orgMap = fpcsCollection.stream().collect(Collectors.toMap(a -> a.getString("org.id"), b -> b, (m, n) -> m));
        //计算总的
        List<DynamicObject> collect = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0")).collect(Collectors.toList());
        BigDecimal xssr1 = collect.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        List<DynamicObject> collect2 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1")).collect(Collectors.toList());
        BigDecimal jzjtxssr1 = collect2.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        List<DynamicObject> collect3 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0")).collect(Collectors.toList());
        BigDecimal ysfwxssr1 = collect3.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        List<DynamicObject> collect4 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1")).collect(Collectors.toList());
        BigDecimal ysfwjzjtxssr1 = collect4.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        Map<String, BigDecimal> hjMap = new HashMap<>(16);
        int size = resultList.size();
        for (int i = 0; i < resultList.size(); i++) {
            DynamicObject fpObj = resultList.get(i);
            Object cuOrg = fpObj.getString("suborg.id");
            DynamicObject orgrow = orgMap.get(cuOrg);
            BigDecimal fpbl = orgrow == null ? BigDecimal.ZERO : orgrow.getBigDecimal("ybxmhwbl").multiply(handred).setScale(8, RoundingMode.HALF_UP);
            BigDecimal jzjtfpbl = orgrow == null ? BigDecimal.ZERO : orgrow.getBigDecimal("jzjthwbl").multiply(handred).setScale(8, RoundingMode.HALF_UP);
            BigDecimal ysfwfpbl = orgrow == null ? BigDecimal.ZERO : orgrow.getBigDecimal("ybxmysbl").multiply(handred).setScale(8, RoundingMode.HALF_UP);
            BigDecimal ysfwjzjtfpbl = orgrow == null ? BigDecimal.ZERO : orgrow.getBigDecimal("jzjtysbl").multiply(handred).setScale(8, RoundingMode.HALF_UP);

            fpObj.set("xssr",xssr1.multiply(fpbl).divide(handred, 2, RoundingMode.HALF_UP));
            fpObj.set("jzjtxssr",jzjtxssr1.multiply(jzjtfpbl).divide(handred, 2, RoundingMode.HALF_UP));
            fpObj.set("ysfwxssr",ysfwxssr1.multiply(ysfwfpbl).divide(handred, 2, RoundingMode.HALF_UP));
            fpObj.set("ysfwjzjtxssr",ysfwjzjtxssr1.multiply(ysfwjzjtfpbl).divide(handred, 2, RoundingMode.HALF_UP));
            fpObj.set("fpbl", fpbl);
            fpObj.set("jzjtfpbl", jzjtfpbl);
            fpObj.set("ysfwfpbl", ysfwfpbl);
            fpObj.set("ysfwjzjtfpbl", ysfwjzjtfpbl);
            BigDecimal fpse = ybhwsehj.multiply(fpbl).divide(handred, 2, RoundingMode.HALF_UP);
            fpObj.set("fpse",fpse);
            BigDecimal jzjtfpse = ybhwjzjtsehj.multiply(jzjtfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            fpObj.set("jzjtfpse",jzjtfpse);
            BigDecimal ysfwfpse = ysfwsehj.multiply(ysfwfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            fpObj.set("ysfwfpse",ysfwfpse);
            BigDecimal ysfwjzjtfpse = ysfwjzjtsehj.multiply(ysfwjzjtfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            fpObj.set("ysfwjzjtfpse",ysfwjzjtfpse);
            fpObj.set("pbsehj", fpse.add(jzjtfpse).add(ysfwfpse).add(ysfwjzjtfpse));
            // The last row takes the remainder of the four tax and four sales columns so they add
            // up to the totals. Percentages and pbsehj are left as computed.
            if (i == size - 1) {
                //最后一行，尾差处理，四项销售收入，四项税额
                HashMap<String, BigDecimal> seHjMap = new HashMap<>();
                seHjMap.put("fpse", ybhwsehj);
                seHjMap.put("jzjtfpse", ybhwjzjtsehj);
                seHjMap.put("ysfwfpse", ysfwsehj);
                seHjMap.put("ysfwjzjtfpse", ysfwjzjtsehj);
                dealSeWc(hjMap, fpObj, seHjMap);
                HashMap<String, BigDecimal> srHjMap = new HashMap<>();
                srHjMap.put("xssr", xssr1);
                srHjMap.put("jzjtxssr", jzjtxssr1);
                srHjMap.put("ysfwxssr", ysfwxssr1);
                srHjMap.put("ysfwjzjtxssr", ysfwjzjtxssr1);
                dealSrWc(hjMap, fpObj, srHjMap);
            } else {
                addHj(hjMap, fpObj);
            }

        }
    }


    /**
     * 按销售收入比例分配
     *
     * @param resultList 分配行
     * @param hbtbList   合并退表还有四个合计字段需要取值
     * @param ybhwsehj   合計
     * @param ybhwjzjtsehj
     * @param ysfwsehj
     * @param ysfwjzjtsehj
     * @param blwccl       处理尾差
     */
    private static void asrblfp(List<DynamicObject> resultList, List<DynamicObject> hbtbList, BigDecimal ybhwsehj, BigDecimal ybhwjzjtsehj, BigDecimal ysfwsehj, BigDecimal ysfwjzjtsehj, boolean blwccl) {
        // Method "1": each organization's sales per category are summed from the row table. Its
        // percentage is its share of the summed sales, times 100, to 8 places, and its tax is the
        // category total times that percentage. Remainders are applied once all rows are done:
        // percentage remainder to the declaring organization's row when blwccl holds, otherwise to
        // the largest-percentage row, and tax remainder to the largest-tax row.
        for (DynamicObject fpObj : resultList) {
            Object cuOrg = fpObj.getString("suborg.id");
            Predicate<DynamicObject> predicate = a -> Objects.equals(a.getString("suborg"), cuOrg) || Objects.equals(a.getString("suborg.id"), cuOrg);
            List<DynamicObject> collect = hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0")).filter(predicate).collect(Collectors.toList());
            BigDecimal xssr = collect.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> collect2 = hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1")).filter(predicate).collect(Collectors.toList());
            BigDecimal jzjtxssr = collect2.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> collect3 = hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0")).filter(predicate).collect(Collectors.toList());
            BigDecimal ysfwxssr = collect3.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> collect4 = hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1")).filter(predicate).collect(Collectors.toList());
            BigDecimal ysfwjzjtxssr = collect4.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            fpObj.set("xssr", xssr);
            fpObj.set("jzjtxssr", jzjtxssr);
            fpObj.set("ysfwxssr", ysfwxssr);
            fpObj.set("ysfwjzjtxssr", ysfwjzjtxssr);
        }
        BigDecimal xssr = BigDecimal.ZERO;
        BigDecimal jzjtxssr = BigDecimal.ZERO;
        BigDecimal ysfwxssr = BigDecimal.ZERO;
        BigDecimal ysfwjzjtxssr = BigDecimal.ZERO;
        for (DynamicObject object : resultList) {
            xssr = xssr.add(object.getBigDecimal("xssr"));
            jzjtxssr = jzjtxssr.add(object.getBigDecimal("jzjtxssr"));
            ysfwxssr = ysfwxssr.add(object.getBigDecimal("ysfwxssr"));
            ysfwjzjtxssr = ysfwjzjtxssr.add(object.getBigDecimal("ysfwjzjtxssr"));
        }
        Map<String, BigDecimal> hjMap = new HashMap<>(16);
        Map<String, DynamicObject> maxBlMap = new HashMap<>(16);
        Map<String, DynamicObject> maxSeMap = new HashMap<>(16);
        int size = resultList.size();
        for (int i = 0; i < resultList.size(); i++) {
            DynamicObject fpObj = resultList.get(i);
            BigDecimal xssr1 = fpObj.getBigDecimal("xssr") == null ? BigDecimal.ZERO : fpObj.getBigDecimal("xssr");
            BigDecimal jzjtxssr1 = fpObj.getBigDecimal("jzjtxssr") == null ? BigDecimal.ZERO : fpObj.getBigDecimal("jzjtxssr");
            BigDecimal ysfwxssr1 = fpObj.getBigDecimal("ysfwxssr") == null ? BigDecimal.ZERO : fpObj.getBigDecimal("ysfwxssr");
            BigDecimal ysfwjzjtxssr1 = fpObj.getBigDecimal("ysfwjzjtxssr") == null ? BigDecimal.ZERO : fpObj.getBigDecimal("ysfwjzjtxssr");
            // Example: three organizations with equal sales get 33.33333333 each, a sum of
            // 99.99999999. The 0.00000001 difference goes to the first of them, because ties keep
            // the earliest row.
            BigDecimal fpbl = xssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : xssr1.multiply(handred).divide(xssr, 8, RoundingMode.HALF_UP);
            BigDecimal jzjtfpbl = jzjtxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : jzjtxssr1.multiply(handred).divide(jzjtxssr, 8, RoundingMode.HALF_UP);
            BigDecimal ysfwfpbl = ysfwxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ysfwxssr1.multiply(handred).divide(ysfwxssr, 8, RoundingMode.HALF_UP);
            BigDecimal ysfwjzjtfpbl = ysfwjzjtxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ysfwjzjtxssr1.multiply(handred).divide(ysfwjzjtxssr, 8, RoundingMode.HALF_UP);


            BigDecimal fpse = ybhwsehj.multiply(fpbl).divide(handred, 2, RoundingMode.HALF_UP);
            BigDecimal jzjtfpse = ybhwjzjtsehj.multiply(jzjtfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            BigDecimal ysfwfpse = ysfwsehj.multiply(ysfwfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            BigDecimal ysfwjzjtfpse = ysfwjzjtsehj.multiply(ysfwjzjtfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            BigDecimal pbsehj = fpse.add(jzjtfpse).add(ysfwfpse).add(ysfwjzjtfpse);
            fpObj.set("fpbl", fpbl);
            fpObj.set("fpse", fpse);
            fpObj.set("jzjtfpbl", jzjtfpbl);
            fpObj.set("jzjtfpse", jzjtfpse);
            fpObj.set("ysfwfpbl", ysfwfpbl);
            fpObj.set("ysfwfpse", ysfwfpse);
            fpObj.set("ysfwjzjtfpbl", ysfwjzjtfpbl);
            fpObj.set("ysfwjzjtfpse", ysfwjzjtfpse);
            fpObj.set("pbsehj", pbsehj);

            if (blwccl) {//尾差放在总机构上
                // Picks the row whose organization id equals the declaring org. When none matches,
                // maxBlMap stays empty and the percentage remainder falls back to the last row.
                if (fpObj.getString("suborg.id").equals(fpObj.getString("org"))) {
                    setZjgBlMap(maxBlMap, fpObj, blColumn);
                }

            } else {
                // 尾差放在百分比最大的行上
                setMaxMap(maxBlMap, fpObj, blColumn);
            }
            setMaxMap(maxSeMap, fpObj, seColumn);
            if (i == size - 1) {
                //最后一行，尾差处理，四项百分比，四项税额
                HashMap<String, BigDecimal> seHjMap = new HashMap<>();
                seHjMap.put("fpse", ybhwsehj);
                seHjMap.put("jzjtfpse", ybhwjzjtsehj);
                seHjMap.put("ysfwfpse", ysfwsehj);
                seHjMap.put("ysfwjzjtfpse", ysfwjzjtsehj);
                // Here the last row is accumulated too, so the remainder is total minus the sum
                // over all rows.
                addHj(hjMap, fpObj);
                dealSeWc(hjMap, fpObj, maxSeMap, seHjMap);
                dealBlWc(hjMap, fpObj, maxBlMap, handred);
            } else {
                addHj(hjMap, fpObj);
            }

        }
    }

    private static void setZjgBlMap(Map<String, DynamicObject> zjgBlMap, DynamicObject fpObj, String[] column) {
        // Marks the same row as the remainder target for every column in the group.
        for (String s : column) {
            zjgBlMap.put(s, fpObj);
        }
    }

    private static void setMaxMap(Map<String, DynamicObject> maxBlMap, DynamicObject fpObj, String[] column) {
        // Tracks the row with the strictly largest value per column. On ties the earlier row is
        // kept.
        for (String s : column) {
            DynamicObject dynamicObject = maxBlMap.get(s);
            if (dynamicObject == null || fpObj.getBigDecimal(s).compareTo(dynamicObject.getBigDecimal(s)) > 0) {
                maxBlMap.put(s, fpObj);
            }
        }
    }

    private static void dealBlWc(Map<String, BigDecimal> hjMap, DynamicObject fpObj, Map<String, DynamicObject> maxBlMap, BigDecimal total) {
        // For each percentage column with a non-zero overall sum, adds total − sum to the target
        // row, or to fpObj when no target was recorded. total is 100 for the percentage scale and
        // 1 for the fraction scale used by calculateYZEjjgSeftZlb.
        for (String s : blColumn) {
            BigDecimal hjbl = hjMap.getOrDefault(s, BigDecimal.ZERO);
            if (hjbl.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal diff = total.subtract(hjbl);
                DynamicObject dynamicObject = maxBlMap.getOrDefault(s, fpObj);
                BigDecimal bl = dynamicObject.getBigDecimal(s);
                dynamicObject.set(s, bl.add(diff));
            }
        }
    }

    private static void dealSeWc(Map<String, BigDecimal> hjMap, DynamicObject fpObj, Map<String, DynamicObject> maxSeMap, Map<String, BigDecimal> seHjMap) {
        // For each tax column with a non-zero sum, adds its total minus that sum to the
        // largest-tax row. seHjMap must hold all four tax columns, which its one caller supplies.
        for (String s : seColumn) {
            BigDecimal hjse = hjMap.getOrDefault(s, BigDecimal.ZERO);
            if (hjse.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal diff = seHjMap.get(s).subtract(hjse);
                DynamicObject dynamicObject = maxSeMap.getOrDefault(s, fpObj);
                BigDecimal se = dynamicObject.getBigDecimal(s);
                dynamicObject.set(s, se.add(diff));
            }
        }
    }

    /**
     * 按总机构的固定比例加上主管税务机关确定的销售收入比例分配
     *
     * @param resultList
     * @param hbtbList
     * @param ybhwsehj
     * @param ybhwjzjtsehj
     * @param ysfwsehj
     * @param ysfwjzjtsehj
     * @param zjggdbl
     */
    private static void azjggdblfzjgxssrblfp(List<DynamicObject> resultList, List<DynamicObject> hbtbList, BigDecimal ybhwsehj, BigDecimal ybhwjzjtsehj, BigDecimal ysfwsehj, BigDecimal ysfwjzjtsehj, BigDecimal zjggdbl) {
        // Method "4": zjggdbl is reserved first, and the remaining 100 − zjggdbl percent is split
        // by each organization's sales share. Rows are processed from last to first, so the first
        // org row is handled last and takes the remainder. Example: zjggdbl 20 and sales 600
        // (first) and 400 give the second 32%, the first 68%, and of a 1000 total 320.00 and
        // 680.00.
        for (DynamicObject fpObj : resultList) {
            Object cuOrg = fpObj.getString("suborg.id");
            Predicate<DynamicObject> predicate = a -> Objects.equals(a.getString("suborg"), cuOrg) || Objects.equals(a.getString("suborg.id"), cuOrg);
            List<DynamicObject> collect = hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0")).filter(predicate).collect(Collectors.toList());
            BigDecimal xssr = collect.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> collect2 = hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1")).filter(predicate).collect(Collectors.toList());
            BigDecimal jzjtxssr = collect2.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> collect3 = hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0")).filter(predicate).collect(Collectors.toList());
            BigDecimal ysfwxssr = collect3.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> collect4 = hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1")).filter(predicate).collect(Collectors.toList());
            BigDecimal ysfwjzjtxssr = collect4.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            fpObj.set("xssr", xssr);
            fpObj.set("jzjtxssr", jzjtxssr);
            fpObj.set("ysfwxssr", ysfwxssr);
            fpObj.set("ysfwjzjtxssr", ysfwjzjtxssr);
        }
        BigDecimal xssr = BigDecimal.ZERO;
        BigDecimal jzjtxssr = BigDecimal.ZERO;
        BigDecimal ysfwxssr = BigDecimal.ZERO;
        BigDecimal ysfwjzjtxssr = BigDecimal.ZERO;
        for (DynamicObject object : resultList) {
            xssr = xssr.add(object.getBigDecimal("xssr"));
            jzjtxssr = jzjtxssr.add(object.getBigDecimal("jzjtxssr"));
            ysfwxssr = ysfwxssr.add(object.getBigDecimal("ysfwxssr"));
            ysfwjzjtxssr = ysfwjzjtxssr.add(object.getBigDecimal("ysfwjzjtxssr"));
        }
        Map<String, BigDecimal> hjMap = new HashMap<>(16);
        int size = resultList.size();
        for (int i = size - 1; i >= 0; i--) {
            DynamicObject fpObj = resultList.get(i);
            // A null zjggdbl is treated as zero, so the whole 100 percent is split by sales.
            if(zjggdbl==null){
                zjggdbl=BigDecimal.ZERO;
            }
            // A null sales value leaves that percentage at zero, and so does a zero category
            // total.
            BigDecimal xssr1 = fpObj.getBigDecimal("xssr");
            BigDecimal fpbl = BigDecimal.ZERO;
            if (xssr1 != null) {
                fpbl = xssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : xssr1.multiply(handred.subtract(zjggdbl)).divide(xssr, 8, RoundingMode.HALF_UP);
            }
            BigDecimal jzjtxssr1 = fpObj.getBigDecimal("jzjtxssr");
            BigDecimal jzjtfpbl = BigDecimal.ZERO;
            if (jzjtxssr1 != null) {
               jzjtfpbl = jzjtxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : jzjtxssr1.multiply(handred.subtract(zjggdbl)).divide(jzjtxssr, 8, RoundingMode.HALF_UP);
            }
            BigDecimal ysfwxssr1 = fpObj.getBigDecimal("ysfwxssr");
            BigDecimal ysfwfpbl = BigDecimal.ZERO;
            if (ysfwxssr1 != null) {
                ysfwfpbl = ysfwxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ysfwxssr1.multiply(handred.subtract(zjggdbl)).divide(ysfwxssr, 8, RoundingMode.HALF_UP);
            }
            BigDecimal ysfwjzjtxssr1 = fpObj.getBigDecimal("ysfwjzjtxssr");
            BigDecimal ysfwjzjtfpbl = BigDecimal.ZERO;
            if (ysfwjzjtxssr1 != null) {
                ysfwjzjtfpbl = ysfwjzjtxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ysfwjzjtxssr1.multiply(handred.subtract(zjggdbl)).divide(ysfwjzjtxssr, 8, RoundingMode.HALF_UP);
            }
            BigDecimal fpse = ybhwsehj.multiply(fpbl).divide(handred, 2, RoundingMode.HALF_UP);
            BigDecimal jzjtfpse = ybhwjzjtsehj.multiply(jzjtfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            BigDecimal ysfwfpse = ysfwsehj.multiply(ysfwfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            BigDecimal ysfwjzjtfpse = ysfwjzjtsehj.multiply(ysfwjzjtfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            BigDecimal pbsehj = fpse.add(jzjtfpse).add(ysfwfpse).add(ysfwjzjtfpse);
            fpObj.set("fpbl", fpbl);
            fpObj.set("fpse", fpse);
            fpObj.set("jzjtfpbl", jzjtfpbl);
            fpObj.set("jzjtfpse", jzjtfpse);
            fpObj.set("ysfwfpbl", ysfwfpbl);
            fpObj.set("ysfwfpse", ysfwfpse);
            fpObj.set("ysfwjzjtfpbl", ysfwjzjtfpbl);
            fpObj.set("ysfwjzjtfpse", ysfwjzjtfpse);
            fpObj.set("pbsehj", pbsehj);

            // Index 0 is reached last. Its tax columns become the totals minus the other rows, and
            // its percentages become 100 minus their sum when that sum is non-zero.
            if (i == 0) {
                //最后处理的一行，尾差处理，四项百分比，四项税额
                HashMap<String, BigDecimal> seHjMap = new HashMap<>();
                seHjMap.put("fpse", ybhwsehj);
                seHjMap.put("jzjtfpse", ybhwjzjtsehj);
                seHjMap.put("ysfwfpse", ysfwsehj);
                seHjMap.put("ysfwjzjtfpse", ysfwjzjtsehj);
                dealSeWc(hjMap, fpObj, seHjMap);
                dealBlWc(hjMap, fpObj);
            } else {
                addHj(hjMap, fpObj);
            }

        }

    }

    /**
     * 构建一般退税额分配表
     *
     * @param orgid
     * @param startdate
     * @param enddate
     * @param isJyjs     是否建月建申
     * @param ybtsehffs  一般退税额分配方式
     * @param fpxssrhj 分配销售收入总计
     * @param ybtsehj 一般退税额总计
     * @param jxsjdksehj 进项税金可抵扣税额汇总
     * @param jzsehj 静计减额
     * @return htb 行表数据，sehfb 税额分配表数据
     */
    private static Map<String, List<DynamicObject>> buildYbtsehf(String orgid, String startdate, String enddate
            , boolean isJyjs, String ybtsehffs, BigDecimal fpxssrhj, BigDecimal ybtsehj, BigDecimal jxsjdksehj, BigDecimal jzsehj, String taxpayerType) {
        // Builds the row table and tax-share entries from the period's summary lines, excluding
        // taxmethodtype "3", "19" and "20". It groups the lines, splits the input-tax credit
        // across general-method entries by output tax, then splits jzsehj across all entries by
        // ynse. ybtse is ynse minus jzse, and every final split gives its remainder to the last
        // entry.
        long org = Long.parseLong(orgid);
        Date start = DateUtils.stringToDate(startdate);
        Date end = DateUtils.stringToDate(enddate);
        QFilter and = new QFilter("org", QCP.equals, org).and("startdate", QCP.equals, start).and("enddate", QCP.equals, end).and("taxpayertype", QCP.equals, taxpayerType);
        QFilter qFilter = new QFilter("taxmethodtype", QCP.not_in, Lists.newArrayList("3", "19", "20"));
        String fields = "org,serialno,businesstype,description,invoiceamount,accountingamount,businessamount,taxamount,taxmethod,taxmethodtype,taxrate,jzjt,"
                        +"taxreductioncode,taxreductionname,taxreductiontype,taxreductionid,suborg,declaretype,enddate,startdate,ruleid,taxpayertype,invoicetaxamount,totaltaxamount,"
                        +"pricetaxamount,specialtaxamount,specialinvoiceamount,otherinvoiceamount,othertaxamount,nonetaxamount,levelname,initaccountingamount,id,businesstype.mergecode,suborg.name as suborgname";
        DynamicObjectCollection query = QueryServiceHelper.query(TCVAT_HZ_ACCOUNT_SUMMARY
                , fields, new QFilter[]{and, qFilter});
        Map<String, List<DynamicObject>> resultMap = new HashMap<>(4);
        // With no summary lines the map is returned without "htb" or "sehfb" keys.
        if (query.size() == 0) {
            return resultMap;
        }
        List<DynamicObject> dynamicObjectList = new ArrayList<>(query.size());
        // seqx takes the line's index in the query, so skipped lines leave gaps in the row-table
        // numbering.
        for (int i = 0; i < query.size(); i++) {
            DynamicObject object = query.get(i);
            String mergcode = object.getString("businesstype.mergecode");//收入类型 2.1开头 货物
            //3 4 5开头都是服务
            if (StringUtil.isEmpty(mergcode)) {
                continue;
            }
            String type;
            // mergecode starting with "1" or "2" becomes type "1", and "3", "4" or "5" becomes
            // type "2". A line with any other prefix, or without a mergecode, produces no row.
            if (mergcode.startsWith("2") || mergcode.startsWith("1")) {
                type = "1";
            } else if (mergcode.startsWith("3") || mergcode.startsWith("4") || mergcode.startsWith("5")) {
                type = "2";
            } else {
                continue;
            }
            String taxmethodtype = object.getString("taxmethodtype");
            String taxmethod = "";
            // taxmethodtype "2" maps to taxmethod "1", and "4" or "5" maps to "2". Every other
            // value is skipped.
            if (Objects.equals(taxmethodtype, "2")) {
                taxmethod = "1";
            } else if (Objects.equals(taxmethodtype, "4") || Objects.equals(taxmethodtype, "5")) {
                taxmethod = "2";
            } else {
                continue;
            }
            DynamicObject htObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(TCVAT_YBHZ_ZLB_HTB));
            htObject.set("suborg", object.get("suborg"));
            htObject.set("type", type);//业务类型
            htObject.set("taxmethod", taxmethod);//征收方式
            htObject.set("taxmethodtype", taxmethodtype);
            htObject.set("jzjt", object.get("jzjt"));//是否集中经营核算
            htObject.set("org", org);
            htObject.set("startdate", start);
            htObject.set("enddate", end);
            // The summary's taxamount supplies the sales amount, and its totaltaxamount supplies
            // the tax.
            htObject.set("amount", object.getBigDecimal("taxamount"));//销售金额
            // Simplified-method rows carry their tax as ynse with zero output tax, so they take no
            // share of the input-tax credit split below.
            if (Objects.equals(taxmethod, "2")) {//简易方式 静计提税额 一般退税额 都等原始金额
                htObject.set("taxamount", BigDecimal.ZERO);
                htObject.set("ynse", object.getBigDecimal("totaltaxamount"));//静计提税额
            } else {
                htObject.set("taxamount", object.getBigDecimal("totaltaxamount"));//正常销项税
            }
            htObject.set("seqx", i);
            dynamicObjectList.add(htObject);
        }

        //如果是建月建申，只保留简易方式的行，按分支倒序排
        if (isJyjs)
            dynamicObjectList = dynamicObjectList.stream().filter(a -> Objects.equals(a.getString("taxmethod"), "2"))
                    .sorted(Comparator.comparing(a -> a.getString("suborg"), Comparator.reverseOrder()))
                    .collect(Collectors.toList());
        resultMap.put("htb", dynamicObjectList);

        Map<String, List<DynamicObject>> collect;
        //计算 分配表
        if (Objects.equals(ybtsehffs, "1")) {//根据一般退税额分配方式
            collect = dynamicObjectList.stream().collect(Collectors.groupingBy(a -> a.getString("type") + "-" + a.getString("taxmethod") + "-" + a.getString("jzjt")));
        } else {
            Function<DynamicObject, String> getkey = a -> a.getString("type") + "-" + a.getString("taxmethod") + "-" + a.getString("jzjt") + "-" + a.getString("suborg");
            collect = dynamicObjectList.stream().collect(Collectors.groupingBy(getkey));
        }
        //合计 销售金额 与 一般退税额
        List<DynamicObject> list = new ArrayList<>(dynamicObjectList.size());
        for (Map.Entry<String, List<DynamicObject>> entry : collect.entrySet()) {
            List<DynamicObject> values = entry.getValue();
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal taxamount = BigDecimal.ZERO;
            BigDecimal ynse = BigDecimal.ZERO;
            for (DynamicObject value : values) {
                amount = amount.add(value.getBigDecimal("amount"));
                taxamount = taxamount.add(value.getBigDecimal("taxamount"));
                ynse = ynse.add(value.getBigDecimal("ynse"));
            }
            // Entries take type, taxmethod, jzjt and suborg from the first row of the group. With
            // ybtsehffs "1" the suborg is then set to 0.
            DynamicObject object = values.get(0);
            DynamicObject sehfObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(TCVAT_YBHZ_ZLB_SEHF));
            sehfObject.set("type", object.get("type"));
            sehfObject.set("taxmethod", object.get("taxmethod"));
            sehfObject.set("jzjt", object.get("jzjt"));
            sehfObject.set("org", org);
            sehfObject.set("startdate", start);
            sehfObject.set("enddate", end);
            sehfObject.set("amount", amount);
            sehfObject.set("taxamount", taxamount);
            sehfObject.set("suborg", object.get("suborg"));
            if (Objects.equals(ybtsehffs, "1")) {//一般退税额，统一总平台管理
                sehfObject.set("suborg", Long.parseLong("0"));
            }

            sehfObject.set("ynse", ynse);
            list.add(sehfObject);
        }
        //按销项税额比例分摊进项抵扣税额
        BigDecimal xxselhj = list.stream().map(a -> a.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The credit split runs in the list's current order. The last general-method entry takes
        // jxsjdksehj minus what was already assigned. Example: taxamount 300 and 700 with a credit
        // of 500 give 150.00 and 350.00, and ynse of 150.00 and 350.00.
        long sumCount = list.stream().filter(a -> Objects.equals(a.getString("taxmethod"), "1")).count();
        BigDecimal jxdkse12 = BigDecimal.ZERO;
        int count = 0;
        for (DynamicObject object : list) {
            BigDecimal dktaxamount = BigDecimal.ZERO;
            if (Objects.equals(object.getString("taxmethod"), "1")) {//一般方式
                BigDecimal taxamount = object.getBigDecimal("taxamount");
                if (count == sumCount - 1) {//最后一行
                    dktaxamount = jxsjdksehj.subtract(jxdkse12).setScale(2, RoundingMode.HALF_UP);
                } else {
                    // Zero output tax gives zero credit to every general-method entry except the
                    // last, which receives the whole credit.
                    dktaxamount = xxselhj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : taxamount.multiply(jxsjdksehj).divide(xxselhj, 2, RoundingMode.HALF_UP);
                }
                object.set("ynse", taxamount.subtract(dktaxamount).setScale(2, RoundingMode.HALF_UP));
                jxdkse12 = jxdkse12.add(dktaxamount);
                count++;
            }
            // Simplified entries record zero credit and keep their ynse.
            object.set("dktaxamount", dktaxamount);

        }

        //分摊静计提税额，排序方式随一般退税额分配方式而定
        if (Objects.equals(ybtsehffs, "1")) {//统一总平台管理
            // Descending by type plus jzjt, giving "21", "20", "11", "10". Entries that differ
            // only in taxmethod keep their earlier relative order.
            list.sort(Comparator.comparing(a -> a.getString("type") + a.getString("jzjt"), Comparator.reverseOrder()));
        } else {
            // The key is "true" or "false" plus suborg, sorted descending, so the declaring
            // organization comes first. Example: with orgid "100", "true100" precedes "false200",
            // which precedes "false150".
            list.sort(Comparator.comparing(a -> Objects.equals(orgid, a.getString("suborg")) + a.getString("suborg"), Comparator.reverseOrder()));
        }
        BigDecimal ynsehj = list.stream().map(a -> a.getBigDecimal("ynse")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal jzse11 = BigDecimal.ZERO;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            DynamicObject object = list.get(i);
            // seqx is assigned after sorting, and it is this order that updateSefpZlb reloads and
            // edits by.
            object.set("seqx", i);
            BigDecimal ynse = object.getBigDecimal("ynse");
            BigDecimal jzse;
            if (i == size - 1) {
                jzse = jzsehj.subtract(jzse11).setScale(2, RoundingMode.HALF_UP);
            } else {
                // Example: ynse 200 and 800 with jzsehj 50 give jzse 10.00 and then 50 − 10 =
                // 40.00, and ybtse 190.00 and 760.00. A zero ynse total gives every entry but the
                // last zero jzse.
                jzse = ynsehj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : (ynse.multiply(jzsehj).divide(ynsehj, 2, RoundingMode.HALF_UP));
                jzse11 = jzse11.add(jzse);
            }
            object.set("jzse", jzse);
            object.set("ybtse", ynse.subtract(jzse).setScale(2, RoundingMode.HALF_UP));
        }


        resultMap.put("sehfb", list);
        return resultMap;

    }

    private static void setSeq(List<DynamicObject> resultList, String seqColumn) {
        // Numbers the rows 0..n−1 in their current list order.
        for (int i = 0; i < resultList.size(); i++)
            resultList.get(i).set(seqColumn, i);
    }

    /**
     * 汇总指定单元格的数值
     *
     * @param queryData
     * @param newArrayList
     */
    private static BigDecimal getSum(Map<String, String> queryData, ArrayList<String> newArrayList) {
        // Adds the numeric text of each listed key and skips absent or empty values. Text that is
        // not a number makes the BigDecimal constructor throw NumberFormatException.
        BigDecimal result = BigDecimal.ZERO;
        for (String s : newArrayList) {
            String o = queryData.get(s);
            if (StringUtil.isNotEmpty(o))
                result = result.add(new BigDecimal(o));
        }
        return result;
    }

    private static DynamicObject getOrgGroup(String orgid, String startdate, String enddate) {
        // Finds a group with status "2" and tax type "zzs" where this organization appears as an
        // org row with declaration "2". The group must take effect on or before the period start
        // and be without an invalid date, or have one on or after the period end. The full object
        // is then loaded by id. KDBizException is thrown when none qualifies.
        Date start = DateUtils.stringToDate(startdate);
        Date end = DateUtils.stringToDate(enddate);
        QFilter statusFilter = new QFilter("status", "=", "2");
        QFilter orgidFilter = new QFilter("orgrow.orgid", "=", Long.valueOf(orgid));
        QFilter declaration = new QFilter("orgrow.declaration", "=", "2");
        QFilter typeFilter = new QFilter("taxtype", QCP.equals, "zzs");// 税种
        QFilter startFilter = new QFilter("effectdate", "<=", start);// 生效日期
        QFilter endFilter = (new QFilter("invaliddate", QCP.is_null, null)).or(new QFilter("invaliddate", QCP.large_equals, end));
        DynamicObject orgGroup = QueryServiceHelper.queryOne(TCTB_ORG_GROUP_LATEST, "id",
                new QFilter[]{declaration, statusFilter, orgidFilter, typeFilter, startFilter, endFilter});
        if (orgGroup != null) {
            return BusinessDataServiceHelper.loadSingle(orgGroup.get("id"), TCTB_ORG_GROUP_LATEST);
        } else {
            throw new KDBizException(ResManager.loadKDString("该申报组织未查询到可用的汇总方案。", "YbhzZlbCalculateService_1", "taxc-tcvat"));
        }
    }

    public static void calculateYZTaxApportionZlb(Map<String, String> valueMap, String orgid, String startdate, String enddate, String taxPayerType) {
        // Saves a share-ratio record of row 26 over row 1 to 6 places. It also saves one apportion
        // record per suborg, in which the general-method sales are multiplied by row 26 / row 1 at
        // 20 places and the simplified tax is added. Example: row 26 = 130 and row 1 = 1000 give
        // rate 0.13, and sales of 5000 plus simplified tax of 30 give 650.00 and a total of
        // 680.00.
        Date skssqq = DateUtils.stringToDate(startdate);
        Date skssqz = DateUtils.stringToDate(enddate);
        //增值税三栏申报表（一般纳税人）第26行
        BigDecimal row26 = getSum(valueMap, Lists.newArrayList("tcvat_zlb_zzsybnsr_ybhz#26#ybxm", "tcvat_zlb_zzsybnsr_ybhz#26#jzjtxm"));
        //增值税三栏申报表（一般纳税人）第1行
        BigDecimal row1 = getSum(valueMap, Lists.newArrayList("tcvat_zlb_zzsybnsr_ybhz#1#ybxm", "tcvat_zlb_zzsybnsr_ybhz#1#jzjtxm"));

        // A zero row 1 gives a zero ratio, and the same holds for the finer rate below.
        BigDecimal ratio = row1.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : row26.divide(row1, 6, RoundingMode.HALF_UP);
        DynamicObject shareRatio = new DynamicObject(MetadataServiceHelper.getDataEntityType(TCVAT_ZLB_YZ_SHARE_RATIO));
        shareRatio.set("org", Long.parseLong(orgid));
        shareRatio.set("startdate", skssqq);
        shareRatio.set("enddate", skssqz);
        shareRatio.set("ynse", row26);
        shareRatio.set("ysxse", row1);
        shareRatio.set("fpbl", ratio);
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgid));
        QFilter SkssqFilter = new QFilter("startdate", QCP.equals, skssqq).and(new QFilter("enddate", QCP.equals, skssqz));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", QCP.equals, taxPayerType);
        DynamicObjectCollection incomeCollection = QueryServiceHelper.query(TCVAT_HZ_ACCOUNT_SUMMARY, "org,suborg,levelname,declaretype,startdate,enddate,taxamount,totaltaxamount,taxmethodtype", new QFilter[]{orgFilter, SkssqFilter, taxpayertypeFilter}
                , "declaretype desc, suborg");
        // Folds each suborg's lines into one object. Lines with taxmethodtype "2" add to
        // taxamount, and lines with "4" or "5" add to totaltaxamount. The descriptive fields come
        // from the latest line folded in. The identity object given to reducing is shared by every
        // group, and the reducer always returns a new object.
        Map<String, DynamicObject> collect = incomeCollection.stream().collect(Collectors.groupingBy(i -> i.getString("suborg"),
                Collectors.reducing(new DynamicObject(MetadataServiceHelper.getDataEntityType(TCVAT_HZ_ACCOUNT_SUMMARY)), (m, n) -> {
                    DynamicObject object = new DynamicObject(MetadataServiceHelper.getDataEntityType(TCVAT_HZ_ACCOUNT_SUMMARY));
                    object.set("org", n.get("org"));
                    object.set("suborg", n.get("suborg"));
                    object.set("levelname", n.get("levelname"));
                    object.set("declaretype", n.get("declaretype"));
                    object.set("startdate", n.get("startdate"));
                    object.set("enddate", n.get("enddate"));
                    object.set("taxamount", m.getBigDecimal("taxamount"));
                    object.set("totaltaxamount", m.getBigDecimal("totaltaxamount"));
                    if ("2".equals(n.getString("taxmethodtype"))) {
                        object.set("taxamount", m.getBigDecimal("taxamount").add(n.getBigDecimal("taxamount")));
                        object.set("totaltaxamount", m.getBigDecimal("totaltaxamount"));
                    }
                    if ("4".equals(n.getString("taxmethodtype")) || "5".equals(n.getString("taxmethodtype"))) {
                        object.set("totaltaxamount", m.getBigDecimal("totaltaxamount").add(n.getBigDecimal("totaltaxamount")));
                        object.set("taxamount", m.getBigDecimal("taxamount"));
                    }
                    return object;
                })));
        List<DynamicObject> result = new ArrayList<>(collect.size());
        BigDecimal rate = row1.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : row26.divide(row1, 20, RoundingMode.HALF_UP);
        for (DynamicObject obj : collect.values()) {
            DynamicObject apportionObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(TCVAT_ZLB_YZ_APPORTION));
            apportionObject.set("suborg", obj.getLong("suborg"));
            apportionObject.set("org", obj.get("org"));
            apportionObject.set("levelname", obj.get("levelname"));
            apportionObject.set("declaretype", obj.get("declaretype"));
            apportionObject.set("startdate", obj.get("startdate"));
            apportionObject.set("enddate", obj.get("enddate"));
            BigDecimal taxamount = obj.getBigDecimal("taxamount");
            apportionObject.set("normaltaxsale", taxamount);
            // General-method tax is the sales amount times the row 26 / row 1 rate, rounded to 2
            // places.
            BigDecimal normaltaxamount = taxamount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
            apportionObject.set("normaltaxamount", normaltaxamount);
            apportionObject.set("simpletaxamount", obj.getBigDecimal("totaltaxamount"));
            apportionObject.set("totaltaxamount", normaltaxamount.add(obj.getBigDecimal("totaltaxamount")));
            result.add(apportionObject);
        }
        try (TXHandle h = TX.requiresNew()) {
            try {
                // 直接删除原有数据
                QFilter filter = new QFilter("org", "=", Long.parseLong(orgid)).and("startdate", "=", skssqq).and("enddate", "=", skssqz);
                DeleteServiceHelper.delete(TCVAT_ZLB_YZ_SHARE_RATIO, filter.toArray());
                SaveServiceHelper.save(new DynamicObject[]{shareRatio});
                DeleteServiceHelper.delete(TCVAT_ZLB_YZ_APPORTION, filter.toArray());
                SaveServiceHelper.save(result.toArray(new DynamicObject[result.size()]));
            } catch (Exception t) {
                h.markRollback();
                LOGGER.error(t);
                throw new RuntimeException(t);
            }
        }
    }

    public static void calculateYZEjjgSeftZlb(Map<String, String> queryData, String draftId, String draftPurpose,String orgid, String startdate, String enddate, String taxPayerType) {
        // Splits group tax down to the org rows below level "1". Level-"2" rows head their own
        // group and deeper rows join their parent's group. It reads yz_apportion records, so
        // calculateYZTaxApportionZlb must have run for the period. A null map or any blank
        // argument returns without doing anything.
        if (queryData == null || StringUtil.isAnyBlank(draftId, draftPurpose, orgid, startdate, enddate, taxPayerType)) {return;}
        //增值税三栏申报表（一般纳税人）第31行
        BigDecimal row31 = getSum(queryData, Lists.newArrayList("tcvat_zlb_zzsybnsr_ybhz#31#ybxm", "tcvat_zlb_zzsybnsr_ybhz#31#jzjtxm"));
        DynamicObject orgGroup = getOrgGroup(orgid, startdate, enddate);
        Date start = DateUtils.stringToDate(startdate);
        Date end = DateUtils.stringToDate(enddate);
        DynamicObjectCollection orgrow = orgGroup.getDynamicObjectCollection("orgrow");
        Map<String, List<DynamicObject>> resultMap = new HashMap<>();
        Map<String, DynamicObject> subMap = new HashMap<>();
        List<DynamicObject> resultList = new ArrayList<>(orgrow.size());
        //初始化行，按上级机构分组，二级机构自成一组
        initData(orgrow, draftId, orgid, start, end, resultMap, subMap, resultList);
        //设成销售收入
        setXssr(subMap, orgid, start, end, taxPayerType);
        // Each group is computed on its own: percentages are shares of the group's sales, and tax
        // follows the group's apportion totals.
        for (Map.Entry<String, List<DynamicObject>> entry : resultMap.entrySet()) {
            List<DynamicObject> values = entry.getValue();
            List<Long> suborgs = values.stream().map(v -> v.getLong("suborg")).collect(Collectors.toList());
            // Apportion records are selected by member suborg and exact dates only, not by org.
            QFilter filter = new QFilter("suborg", "in", suborgs).and(new QFilter("startdate", QCP.equals, start)).and(new QFilter("enddate", QCP.equals, end));
            DynamicObjectCollection list = QueryServiceHelper.query(TCVAT_ZLB_YZ_APPORTION, "suborg,levelname,declaretype,normaltaxsale,normaltaxamount,simpletaxamount,totaltaxamount", new QFilter[]{filter},"levelname,suborg");
            BigDecimal normaltaxsaleHj = BigDecimal.ZERO;
            BigDecimal normaltaxamountHj = BigDecimal.ZERO;
            Map<String, BigDecimal> normalTaxAmountMap = new HashMap<>(list.size());
            for (DynamicObject dyo : list) {
                normaltaxsaleHj = normaltaxsaleHj.add(dyo.getBigDecimal("normaltaxsale"));
                BigDecimal normaltaxamount = dyo.getBigDecimal("normaltaxamount");
                normalTaxAmountMap.put(dyo.getString("suborg"), normaltaxamount);
                normaltaxamountHj = normaltaxamountHj.add(normaltaxamount);
            }
            BigDecimal xssr = BigDecimal.ZERO;
            BigDecimal jzjtxssr = BigDecimal.ZERO;
            BigDecimal ysfwxssr = BigDecimal.ZERO;
            BigDecimal ysfwjzjtxssr = BigDecimal.ZERO;
            for (DynamicObject object : values) {
                xssr = xssr.add(object.getBigDecimal("xssr"));
                jzjtxssr = jzjtxssr.add(object.getBigDecimal("jzjtxssr"));
                ysfwxssr = ysfwxssr.add(object.getBigDecimal("ysfwxssr"));
                ysfwjzjtxssr = ysfwjzjtxssr.add(object.getBigDecimal("ysfwjzjtxssr"));
            }
            Map<String, BigDecimal> hjMap = new HashMap<>(16);
            Map<String, DynamicObject> maxBlMap = new HashMap<>(16);
            for (int i = 0; i < values.size(); i++) {
                DynamicObject value = values.get(i);
                BigDecimal xssr1 = value.getBigDecimal("xssr") == null ? BigDecimal.ZERO : value.getBigDecimal("xssr");
                BigDecimal jzjtxssr1 = value.getBigDecimal("jzjtxssr") == null ? BigDecimal.ZERO : value.getBigDecimal("jzjtxssr");
                BigDecimal ysfwxssr1 = value.getBigDecimal("ysfwxssr") == null ? BigDecimal.ZERO : value.getBigDecimal("ysfwxssr");
                BigDecimal ysfwjzjtxssr1 = value.getBigDecimal("ysfwjzjtxssr") == null ? BigDecimal.ZERO : value.getBigDecimal("ysfwjzjtxssr");
                // Percentages here are fractions to 10 places, not values on the 0–100 scale. That
                // is why the remainder call below uses 1 as its total.
                BigDecimal fpbl = xssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : xssr1.divide(xssr, 10, RoundingMode.HALF_UP);
                BigDecimal jzjtfpbl = jzjtxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : jzjtxssr1.divide(jzjtxssr, 10, RoundingMode.HALF_UP);
                BigDecimal ysfwfpbl = ysfwxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ysfwxssr1.divide(ysfwxssr, 10, RoundingMode.HALF_UP);
                BigDecimal ysfwjzjtfpbl = ysfwjzjtxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ysfwjzjtxssr1.divide(ysfwjzjtxssr, 10, RoundingMode.HALF_UP);
                value.set("fpbl",fpbl);
                value.set("jzjtfpbl",jzjtfpbl);
                value.set("ysfwfpbl",ysfwfpbl);
                value.set("ysfwjzjtfpbl",ysfwjzjtfpbl);
                // When row 31 totals zero or less, every member's four tax columns are zero.
                if (BigDecimal.ZERO.compareTo(row31) >= 0) {
                    value.set("fpse",BigDecimal.ZERO);
                    value.set("jzjtfpse",BigDecimal.ZERO);
                    value.set("ysfwfpse",BigDecimal.ZERO);
                    value.set("ysfwjzjtfpse",BigDecimal.ZERO);
                } else {
                    // Tax uses the group's normal tax amount over the group's normal sales.
                    // Example: 1300 over 10000, with member sales of 4000, gives fpse 520.00. A
                    // zero group sales total gives zero.
                    value.set("fpse",normaltaxsaleHj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : xssr1.multiply(normaltaxamountHj).divide(normaltaxsaleHj, 2, RoundingMode.HALF_UP));
                    value.set("jzjtfpse",normaltaxsaleHj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : jzjtxssr1.multiply(normaltaxamountHj).divide(normaltaxsaleHj, 2, RoundingMode.HALF_UP));
                    value.set("ysfwfpse",normaltaxsaleHj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ysfwxssr1.multiply(normaltaxamountHj).divide(normaltaxsaleHj, 2, RoundingMode.HALF_UP));
                    value.set("ysfwjzjtfpse",normaltaxsaleHj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ysfwjzjtxssr1.multiply(normaltaxamountHj).divide(normaltaxsaleHj, 2, RoundingMode.HALF_UP));
                }
                setMaxMap(maxBlMap, value, blColumn);
                // Every row, the last included, is accumulated, so the percentage remainder below
                // is 1 minus the full group sum.
                addHj(hjMap, value);
                // Each member's four tax columns are then pulled to that member's own
                // normaltaxamount, with 0 for a member without an apportion record.
                dealYZEjjgSeftSeWc(value, normalTaxAmountMap.getOrDefault(value.getString("suborg"), BigDecimal.ZERO));
                if (i == values.size() - 1){
                    // Applied once per group, after all its members are processed. It adds to the
                    // largest-percentage member.
                    dealBlWc(hjMap, value, maxBlMap, BigDecimal.ONE);
                }
            }
        }
        try (TXHandle h = TX.requiresNew()) {
            try {
                QFilter and = new QFilter("org", QCP.equals, Long.parseLong(orgid))
                        .and("startdate", QCP.equals, DateUtils.stringToDate(startdate))
                        .and("enddate", QCP.equals, DateUtils.stringToDate(enddate));
                // All ejjgseft records of the period are replaced, whichever group they came from.
                DeleteServiceHelper.delete(TCVAT_YBHZ_YZ_EJJGSEFT, and.toArray());
                SaveServiceHelper.save(resultList.toArray(new DynamicObject[0]));
            } catch (Exception t) {
                h.markRollback();
                LOGGER.error(t);
                throw new RuntimeException(t);
            }
        }
    }

    private static void dealYZEjjgSeftSeWc(DynamicObject value, BigDecimal normaltaxamount) {
        // When the four tax columns sum to a non-zero value, adds normaltaxamount minus that sum
        // to the column with the largest positive value, taking the first on ties. Example: fpse
        // 520.00 with the others zero and an own amount of 521.00 makes fpse 521.00. If no column
        // is positive, nothing changes.
        BigDecimal diff = BigDecimal.ZERO;
        String maxSeField = "";
        BigDecimal hjse = BigDecimal.ZERO;
        BigDecimal maxSe = BigDecimal.ZERO;
        for (String s : seColumn) {
            BigDecimal se = value.getBigDecimal(s);
            hjse = hjse.add(se);
            if (se.compareTo(maxSe) > 0) {
                maxSe = se;
                maxSeField = s;
            }
        }
        if (hjse.compareTo(BigDecimal.ZERO) != 0) {
            diff = diff.add(normaltaxamount.subtract(hjse));
        }
        if (StringUtils.isNotBlank(maxSeField)) {
            value.set(maxSeField, value.getBigDecimal(maxSeField).add(diff));
        }
    }

    private static void initData(DynamicObjectCollection orgrow, String draftId, String orgid, Date start, Date end, Map<String, List<DynamicObject>> resultMap, Map<String, DynamicObject> subMap, List<DynamicObject> resultList) {
        // Creates one ejjgseft record per org row except level "1". Each record is tied to the
        // draft through masterid and indexed by organization id in subMap for setXssr. A
        // non-numeric draftId or orgid throws NumberFormatException from Long.parseLong.
        for (DynamicObject orgGroupObject : orgrow) {
            String levelname = orgGroupObject.getString("levelname");
            if ("1".equals(levelname)) {
                continue;
            }
            String cuOrg = orgGroupObject.getString("orgid.id");
            DynamicObject fpObj = new DynamicObject(MetadataServiceHelper.getDataEntityType(TCVAT_YBHZ_YZ_EJJGSEFT));
            fpObj.set("masterid", Long.parseLong(draftId));
            fpObj.set("org", Long.parseLong(orgid));
            fpObj.set("startdate", start);
            fpObj.set("enddate", end);
            fpObj.set("suborg", cuOrg);
            String parentId = orgGroupObject.getString("parentid.id");
            fpObj.set("levelname", orgGroupObject.get("levelname"));
            resultList.add(fpObj);
            if ("2".equals(levelname)) {
                // A level-"2" row becomes its own parent, so it heads a group keyed by its own id
                // that its children join.
                parentId = cuOrg;
            }
            fpObj.set("parentid", parentId);
            subMap.put(cuOrg, fpObj);
            List<DynamicObject> list = resultMap.computeIfAbsent(parentId, s -> new ArrayList<>(orgrow.size()));
            list.add(fpObj);
        }
    }

    private static void setXssr(Map<String, DynamicObject> subMap, String orgid, Date start, Date end, String taxPayerType) {
        // Adds each summary line's taxamount to the matching record's sales field by type and
        // jzjt. Lines whose suborg has no record, or whose type or jzjt matches none of the four
        // pairs, are ignored.
        QFilter and = new QFilter("org", QCP.equals, Long.parseLong(orgid)).and("startdate", QCP.equals, start).and("enddate", QCP.equals, end).and("taxpayertype", QCP.equals, taxPayerType);
        String fields = "org,serialno,businesstype,description,invoiceamount,accountingamount,businessamount,taxamount,taxmethod,taxmethodtype,taxrate,jzjt,"
                +"taxreductioncode,taxreductionname,taxreductiontype,taxreductionid,suborg,declaretype,enddate,startdate,ruleid,taxpayertype,invoicetaxamount,totaltaxamount,"
                +"pricetaxamount,specialtaxamount,specialinvoiceamount,otherinvoiceamount,othertaxamount,nonetaxamount,levelname,initaccountingamount,id,businesstype.mergecode,suborg.name as suborgname";
        DynamicObjectCollection query = QueryServiceHelper.query(TCVAT_HZ_ACCOUNT_SUMMARY
                , fields, new QFilter[]{and});
        if (query.isEmpty()) {
            return;
        }
        for (DynamicObject object : query) {
            String mergcode = object.getString("businesstype.mergecode");//收入类型 2.1开头 货物
            String type = "";
            //3 4开头是服务
            if (StringUtil.isEmpty(mergcode)) {
                continue;
            }
            // Here only prefixes "1" and "2" map to type "1", and "3" and "4" to type "2". Any
            // other prefix leaves type empty, so the line adds to no field.
            if (mergcode.startsWith("2") || mergcode.startsWith("1")) {
                type = "1";
            } else if (mergcode.startsWith("3") || mergcode.startsWith("4")) {
                type = "2";
            }
            String suborgId = object.getString("suborg");
            DynamicObject htObject = subMap.get(suborgId);
            if (htObject != null) {
                String jzjt = object.getString("jzjt");
                if ("1".equals(type) && "0".equals(jzjt)) {
                    htObject.set("xssr", htObject.getBigDecimal("xssr").add(object.getBigDecimal("taxamount")));
                } else if ("1".equals(type) && "1".equals(jzjt)) {
                    htObject.set("jzjtxssr", htObject.getBigDecimal("jzjtxssr").add(object.getBigDecimal("taxamount")));
                } else if ("2".equals(type) && "0".equals(jzjt)) {
                    htObject.set("ysfwxssr", htObject.getBigDecimal("ysfwxssr").add(object.getBigDecimal("taxamount")));
                } else if ("2".equals(type) && "1".equals(jzjt)) {
                    htObject.set("ysfwjzjtxssr", htObject.getBigDecimal("ysfwjzjtxssr").add(object.getBigDecimal("taxamount")));
                }
            }
        }
    }
}
