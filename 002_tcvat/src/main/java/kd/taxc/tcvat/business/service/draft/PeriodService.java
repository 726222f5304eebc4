/*
 * Turns dates into VAT reporting periods, each returned as a map with the keys "startDate" and
 * "endDate". Some helpers list, intersect and check months and quarters. The previous-period and
 * current-period entry points split on the draft purpose. For "sjjt" they look up the
 * organisation's provision plan cycle and hand it to the DateUtils period calculators. For any
 * other purpose they check whether the organisation's first VAT record has category entries, then
 * read the change-record deadline: "aysb" gives month bounds, "ajsb" gives quarter bounds, and
 * anything else keeps a one-month default.
 */
package kd.taxc.tcvat.business.service.draft;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections4.CollectionUtils;

public class PeriodService {

    /**
     * Returns one formatted month per calendar month touched by the range, in order. The loop
     * compares the first day of each month against the end date, so January 15 to March 10 yields
     * January, February and March. A start in a later month than the end yields an empty list.
     */
    public static List<String> getPeriodList(Date skssqq, Date skssqz) {
        List<String> list = new ArrayList<String>();
        if (DateUtils.formatMonth(skssqq).equals(DateUtils.formatMonth(skssqz))) {
            list.add(DateUtils.formatMonth(skssqq));
        } else {
            while (DateUtils.getFirstDateOfMonth(skssqq).compareTo(skssqz) <= 0) {
                list.add(DateUtils.formatMonth(skssqq));
                skssqq = DateUtils.addMonth(skssqq, 1);
            }
        }
        return list;
    }

    /**
     * Long.parseLong throws NumberFormatException for a non-numeric orgId, here and in the next
     * method.
     */
    public static DynamicObject loadTaxMain(String orgId) {
        return TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId)).getData();
    }

    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(String orgId) {
        return TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId));
    }

    /**
     * Returns the first day and last day of the months shared by the query range and realZone, or
     * an empty list when they share none. realZone must hold at least two date strings, start then
     * end. Example: a query from January to June and a realZone from April to September give April
     * 1 and June 30.
     */
    public static List<Date> getRealDates(List<String> realZone, Date queryStart, Date queryEnd) {
        List<Date> result = new ArrayList<Date>();
        if (realZone.isEmpty()) {
            return result;
        }
        // 查询条件取到的日期
        List<String> queryList = PeriodService.getPeriodList(queryStart, queryEnd);
        // 实际取到的日期
        List<String> realList = PeriodService.getPeriodList(DateUtils.stringToDate(realZone.get(0)), DateUtils.stringToDate(realZone.get(1)));
        // retainAll keeps only the months present in both lists, so the result is an overlap
        // rather than either range.
        queryList.retainAll(realList);
        // 排序
        Collections.sort(queryList);
        if (queryList.isEmpty()) {
            return result;
        }
        result.add(DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(queryList.get(0), "yyyy-MM")));
        result.add(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(queryList.get(queryList.size() - 1), "yyyy-MM")));
        return result;
    }

    /**
     * 校验是否为单季度有效期间
     *
     * @param startdate 起始日期
     * @param enddate   结束日期
     * @return true或者false
     */
    public static boolean isValidSeasonalDates(Date startdate, Date enddate) {
        // Example: April 1 to June 30 of one year passes every check. April 2 to June 30 fails
        // only the final day comparison.
        int startdateYear = DateUtils.getYearOfDate(startdate);
        int enddateYear = DateUtils.getYearOfDate(enddate);
        if (startdateYear != enddateYear) {
            return false;
        }
        int startdateMonth = DateUtils.getMonthOfDate(startdate);
        int enddateMonth = DateUtils.getMonthOfDate(enddate);
        // The end month must be exactly two months after the start month, so the range covers
        // three calendar months.
        if (startdateMonth != (enddateMonth - 2)) {
            return false;
        }
        if (startdateMonth != 1 && startdateMonth != 4 && startdateMonth != 7 && startdateMonth != 10) {
            return false;
        }
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(startdate);
        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(enddate);
        // The dates are compared as formatted strings rather than with equals, so the first-day
        // and last-day checks do not depend on exact Date instants.
        if (DateUtils.format(firstDateOfMonth).equals(DateUtils.format(startdate))
                && DateUtils.format(lastDateOfMonth).equals(DateUtils.format(enddate))) {
            return true;
        }
        return false;
    }

    /**
     * 根据日期（年-月-日）获取所属年月（年-月）
     *
     * @param date yyyy-MM-dd
     * @return
     */
    public static String getTaxPeriod(String date) {
        // A yyyy-MM-dd string is cut to its first seven characters, yyyy-MM. Null, blank or short
        // input is returned unchanged.
        if (StringUtils.isNotBlank(date) && date.length() > 7) {
            return date.substring(0, 7);
        }
        return date;
    }

    /**
     * 根据实际期间范围获取纳税期限，没有变更记录时返回null
     * 
     * @param orgId
     * @param startDate
     * @param endDate
     * @return
     */
    public static String getDeadLine(String orgId, Date startDate, Date endDate) {
        // Returns the record's "deadLine" value. Callers treat "aysb" as monthly, "ajsb" as
        // quarterly, and null as no record for the range.
        DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgId, startDate, endDate);
        return dynamicObject != null ? dynamicObject.getString("deadLine") : null;
    }

    /**
     * 获取时间，currentMonth所在季度上一季度的最后一个月
     *
     * @param currentMonth 当前月份
     * @return 上一季度末年月
     **/
    private static Date getBeforeSeasonLastMonth(Date currentMonth) {
        // Steps back one month from the first day of the quarter. A May date gives April 1, which
        // becomes March 1. Any date in January to March falls in December of the year before.
        Date first = DateUtils.getFirstDateOfSeason(currentMonth);
        return DateUtils.addMonth(first, -1);
    }

    /**
     * 判断月份是否在同一个季度
     *
     * @param startMonth
     * @param endMonth
     * @return
     */
    public static boolean isSameSeason(Date startMonth, Date endMonth) {
        // Dates in different years are never in the same quarter, even when their month numbers
        // would match.
        if (DateUtils.getYearOfDate(startMonth) != DateUtils.getYearOfDate(endMonth)) {
            return false;
        }
        List<Integer> month = Lists.newArrayList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
        // The twelve months are split into the groups 1-3, 4-6, 7-9 and 10-12. Both months must
        // fall in one group.
        List<List<Integer>> partitions = Lists.partition(month, 3);
        int c = DateUtils.getMonthOfDate(startMonth);
        int l = DateUtils.getMonthOfDate(endMonth);
        List<List<Integer>> list = partitions.stream().filter(s -> s.contains(c) && s.contains(l)).collect(Collectors.toList());
        return !CollectionUtils.isEmpty(list);
    }

    /**
     * 抽取上一期间计算逻辑
     *
     * @param currentDate      当前日期
     * @param draftPurpose     申报目的
     * @param orgId            组织id
     * @return 纳税期限
     */
    public static Map<String, Date> getPreTaxPeriod(String draftPurpose, String orgId, Date currentDate) {
        // 先获取政策周期，再按政策周期计算上一期间
        if ("sjjt".equals(draftPurpose)) {
            // The plan is looked up for the single day currentDate, and the previous period is
            // then derived from the same date.
            String cycle = PeriodService.getCycleByProvisionPlan(Collections.singletonList(Long.parseLong(orgId)), currentDate, currentDate);
            return PeriodService.preProvisionPeriod(currentDate, cycle);
        }
        return PeriodService.preTaxPeriod(orgId, currentDate);
    }

    /**
     * 获取预提所属期间的上一期间 调用上面的日期计算算法
     * @param draftPurpose
     * @param orgId
     * @param date
     * @return
     */
    public static Map<String, Date> getAccrualPreTaxPeriod(String draftPurpose, String orgId, Date date) {
        // Unlike getPreTaxPeriod, the plan cycle is read for the month before date, but the
        // previous period is still computed from date itself.
        if ("sjjt".equals(draftPurpose)) {
            // 政策周期的开始和结束时间都取上个月的时间
            String cycle = PeriodService.getCycleByProvisionPlan(Collections.singletonList(Long.parseLong(orgId)),DateUtils.addMonth(date, -1), DateUtils.addMonth(date, -1));
            return PeriodService.preProvisionPeriod(date, cycle);
        }
        return PeriodService.preTaxPeriod(orgId, date);
    }

    /**
     * 抽取当前期间计算逻辑
     *
     * @param currentDate      当前日期
     * @param draftPurpose     申报目的
     * @param orgId            组织id
     * @return 纳税期限
     */
    public static Map<String, Date> getNowTaxPeriod(String draftPurpose, String orgId, Date currentDate) {
        if ("sjjt".equals(draftPurpose)) {
            String cycle = PeriodService.getCycleByProvisionPlan(Collections.singletonList(Long.parseLong(orgId)), currentDate, currentDate);
            return PeriodService.nowProvisionPeriod(currentDate, cycle);
        }
        return PeriodService.nowTaxPeriod(orgId, currentDate);
    }

    /**
     * 获取组织的政策周期，取查询结果的第一条
     * @param orgIds
     * @return
     */
    public static String getCycleByProvisionPlan(List<Long> orgIds){
        // Only plans with category id 1 are queried. When several come back, the first one's cycle
        // wins. A failed or empty result gives null, which provisionPeriod turns into null start
        // and end dates.
        TaxResult<DynamicObjectCollection> listTaxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryId(orgIds, 1L);
        List<DynamicObject> data = listTaxResult.getData();
        if(listTaxResult.isSuccess() && CollectionUtils.isNotEmpty(data)){
            DynamicObject provisionPlan = data.get(0);
            return provisionPlan.getString("ruleentity.rule.cycle");
        }
        return null;
    }
    /**
     * 按照起止时间拿取政策周期
     * @param orgIds
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static String getCycleByProvisionPlan(List<Long> orgIds,Date skssqq,Date skssqz){
        // Also filters by the China tax system and the plans in force between skssqq and skssqz.
        // The first match supplies the cycle.
        TaxResult<DynamicObjectCollection> listTaxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(orgIds, 1L, AccrualConstant.TAXSYSTEM_CHINA,skssqq,skssqz);
        DynamicObjectCollection data = listTaxResult.getData();
        if(listTaxResult.isSuccess() && CollectionUtils.isNotEmpty(data)){
            DynamicObject provisionPlan =  data.get(0);
            return provisionPlan.getString("ruleentity.rule.cycle");
        }
        return null;
    }

    /**
     * Adapts DateUtils.getPrePeriodByTaxLimit to the BiFunction shape that provisionPeriod
     * expects.
     */
    private static Map<String, Date> sjjtTaxPeriod(Date now, String cycle) {
        return DateUtils.getPrePeriodByTaxLimit(now, cycle);
    }

    public static Map<String, Date> preProvisionPeriod(Date now, String cycle) {
       return provisionPeriod(now, cycle, PeriodService::sjjtTaxPeriod);
    }

    public static Map<String, Date> nowProvisionPeriod(Date now, String cycle) {
        return provisionPeriod(now, cycle, DateUtils::getPeriodByTaxLimit);
    }

    /**
     * Guards the shared inputs before calling function. A blank cycle or null now gives a map with
     * both keys mapped to null, and function is never called.
     */
    public static Map<String, Date> provisionPeriod(Date now, String cycle,  BiFunction<Date, String, Map<String, Date>> function) {
        Map<String, Date> result = new HashMap<>();
        if (StringUtils.isBlank(cycle) || now == null) {
            result.put("startDate", null);
            result.put("endDate", null);
            return result;
        }
        return function.apply(now, cycle);
    }

    /**
     * The default is the calendar month before now, or before the current time when now is null.
     * That default is returned as-is when orgId is blank, when now is null, and when the deadline
     * is neither "aysb" nor "ajsb".
     */
    public static Map<String, Date> preTaxPeriod(String orgId, Date now) {
        Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(now != null ? now : new Date(), -1));
        Date endDate = DateUtils.getLastDateOfMonth(startDate);
        Map<String, Date> result = new HashMap<>();

        if (StringUtils.isBlank(orgId) || now == null) {
            result.put("startDate", startDate);
            result.put("endDate", endDate);
            return result;
        }
        // 获取日期当月的前1个月
        Date lastMonth = DateUtils.addMonth(now, -1);
        // 判断纳税人是否是增值税一般纳税人，如果不是直接返回季度的值
        boolean exists = false;
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.parseLong(orgId)));
        // Only the first returned record is checked. Having category entries is what sends the
        // organisation down the deadline path below.
        if (EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            exists = EmptyCheckUtils.isNotEmpty(taxResult.getData().get(0).getDynamicObjectCollection("categoryentryentity"));
        }
        if (!exists) {
            // 非一般纳税人按照季度来的
            startDate = DateUtils.getFirstDateOfSeason(PeriodService.getBeforeSeasonLastMonth(now));
            endDate = DateUtils.getLastDateOfSeason(PeriodService.getBeforeSeasonLastMonth(now));
            result.put("startDate", startDate);
            result.put("endDate", endDate);
            return result;
        }
        // 实际操作的日期
        Date currentMonth = now;
        // 按上个月获取纳税期限，取不到再按上个月所在季度获取
        String deadline = PeriodService.getDeadLine(orgId, DateUtils.getFirstDateOfMonth(lastMonth), DateUtils.getLastDateOfMonth(lastMonth));
        if (deadline == null) {
            deadline = PeriodService.getDeadLine(orgId, DateUtils.getFirstDateOfSeason(lastMonth),
                    DateUtils.getLastDateOfSeason(lastMonth));
        }
        // Example for "ajsb": a now in May has April as its last month, which is in the same
        // quarter. The March deadline is then read, giving March alone if it is "aysb" and January
        // to March otherwise. A now in April has March as its last month, in a different quarter,
        // so the period is March's quarter, January to March.
        if ("aysb".equals(deadline)) {
            startDate = DateUtils.getFirstDateOfMonth(lastMonth);
            endDate = DateUtils.getLastDateOfMonth(lastMonth);
        } else if ("ajsb".equals(deadline)) {
            // 实操月份与上个月在同一季度时，上一期间取上一季度的期间，否则按上个月所在季度处理
            if (PeriodService.isSameSeason(currentMonth, lastMonth)) {
                // 获取实操月份所在季度的上一季度的最后一个月
                Date seasonLastMonth = PeriodService.getBeforeSeasonLastMonth(currentMonth);
                // This lookup has no quarter fallback. A null result drops into the else branch
                // and yields the whole previous quarter.
                deadline = PeriodService.getDeadLine(orgId, DateUtils.getFirstDateOfMonth(seasonLastMonth), DateUtils.getLastDateOfMonth(seasonLastMonth));
                if ("aysb".equals(deadline)) {
                    startDate = DateUtils.getFirstDateOfMonth(seasonLastMonth);
                    endDate = DateUtils.getLastDateOfMonth(seasonLastMonth);
                } else {
                    // 其余情况按上一季度处理
                    startDate = DateUtils.getFirstDateOfSeason(seasonLastMonth);
                    endDate = DateUtils.getLastDateOfSeason(seasonLastMonth);
                }
            } else {
                startDate = DateUtils.getFirstDateOfSeason(DateUtils.getFirstDateOfSeason(lastMonth));
                endDate = DateUtils.getLastDateOfSeason(DateUtils.getLastDateOfSeason(lastMonth));
            }
        }
        result.put("startDate", startDate);
        result.put("endDate", endDate);
        return result;
    }

    /**
     * The default is the calendar month of now, or of the current time when now is null. Like
     * preTaxPeriod, it is returned for a blank orgId, a null now, or a deadline other than "aysb"
     * or "ajsb".
     */
    public static Map<String, Date> nowTaxPeriod(String orgId, Date now) {

        Date startDate = DateUtils.getFirstDateOfMonth(now != null ? now : new Date());
        Date endDate = DateUtils.getLastDateOfMonth(startDate);
        Map<String, Date> result = new HashMap<>();

        if (StringUtils.isBlank(orgId) || now == null) {
            result.put("startDate", startDate);
            result.put("endDate", endDate);
            return result;
        }
        // 判断纳税人是否是增值税一般纳税人，如果不是直接按季申报
        boolean exists = false;
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.parseLong(orgId)));
        if (EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            exists = EmptyCheckUtils.isNotEmpty(taxResult.getData().get(0).getDynamicObjectCollection("categoryentryentity"));
        }
        // Without category entries on the first VAT record, the quarter that contains now is
        // returned directly, with no deadline lookup.
        if (!exists) {
            // 非一般纳税人按照季度来的
            startDate = DateUtils.getFirstDateOfSeason(now);
            endDate = DateUtils.getLastDateOfSeason(now);
            result.put("startDate", startDate);
            result.put("endDate", endDate);
            return result;
        }
        // The month of now is checked first and then its quarter, so a monthly record takes
        // precedence over a quarterly one.
        String deadline = PeriodService.getDeadLine(orgId, DateUtils.getFirstDateOfMonth(now), DateUtils.getLastDateOfMonth(now));
        if (deadline == null) {
            deadline = PeriodService.getDeadLine(orgId, DateUtils.getFirstDateOfSeason(now), DateUtils.getLastDateOfSeason(now));
        }
        if ("aysb".equals(deadline)) {
            startDate = DateUtils.getFirstDateOfMonth(now);
            endDate = DateUtils.getLastDateOfMonth(now);
        } else if ("ajsb".equals(deadline)) {
            // For "ajsb" the bounds are the first and last days of the quarter that contains now.
            // For example, a now in August gives July 1 to September 30.
            startDate = DateUtils.getFirstDateOfSeason(DateUtils.getFirstDateOfSeason(now));
            endDate = DateUtils.getLastDateOfSeason(DateUtils.getLastDateOfSeason(now));
        }
        result.put("startDate", startDate);
        result.put("endDate", endDate);
        return result;
    }
}
