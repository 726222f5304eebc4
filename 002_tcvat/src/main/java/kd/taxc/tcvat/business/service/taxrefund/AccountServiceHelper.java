/*
 * Reads and maintains the tax refund account rows (tcvat_tax_refund_manage_a) and the data around
 * them: initial total data, stock refund initial data, declaration lists, taxpayer credit ratings
 * and the surtax declaration. Most static lookups filter by organisation plus a period start date
 * (skssqq) and end date (skssqz). When initial total records are imported, the instance methods
 * map those records' primary keys to organisations to find orgs that already have account rows or
 * refund applications. deleteAllData then removes those orgs' account rows. Before that delete, it
 * marks the matching declaration reports and rebuilds their refund status details, and it finishes
 * by deleting the imported initial data.
 */
package kd.taxc.tcvat.business.service.taxrefund;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.taxrefund.TaxRefundMQEvent;
import kd.taxc.bdtaxr.common.mq.taxrefund.TaxRefundMQSender;
import kd.taxc.bdtaxr.common.mq.taxrefund.TaxRefundMQType;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 退税台账业务Helper
 *
 */
public class AccountServiceHelper {
    /**
     * Select list shared by every full load or query of an account row in this class, so a field
     * added to the entity must be added here before callers can read it.
     */
    private static final String TCVAT_TAX_REFUND_ACCOUNT_FIELDS = "id,billno,billstatus,creator,modifier," +
            "auditor,auditdate,modifytime,createtime," +
            "org,snmzcze,sshydl,skssqq,skssqz,nsxydj,clldse,ktsbl,bqrzxfdzpse," +
            "zzszyfpse,amount,bqsqthclldtse,startqmldse,bqksqthldtse," +
            "bqsqthzlldtse,sqthxm,ldtssqbbm,tsbljd,zytssj,tsqylx,zzssbbbh," +
            "bqdkhgzyjksse,bqjjskwspzse,bqsbdkjxsehj,bqmdtytse,sqmdsedjqs,sqldsets," +
            "dqxzkyytcdldtse,ldtsbqkce,sqjckyykcdldtse,jzxqkyykcdldtse," +
            "hgzyjksse,ljdkjjkwspzse,ljdkjxse,inputrate,bndzzsysxsehj,sndzzsysxsehj," +
            "qygm,summonth,bqksqthzlldse,bqksqthclldse,zlldtserq";

    /**
     * Only checkTaxRefundApply uses this service, which is why that check is an instance method.
     */
    private TaxRefundApplyService taxRefundApplyService = new TaxRefundApplyService();

    /**
     * True when the organisation has at least one initial total data row, whatever its period.
     */
    public static boolean existTotalData(Long orgId) {
        return QueryServiceHelper.exists("tcvat_totaldata_init", new QFilter[]{new QFilter("org", "=", orgId)});
    }

    /**
     * Maps a tax period code to its length in months: "aysb" or "month" gives 1, "ajsb" or
     * "season" gives 3, and any other code gives 0.
     */
    public static int getTaxLimitSteptSize(String taxlimt){
        if("aysb".equals(taxlimt)||taxlimt.equals("month")){
            return 1;
        }else if("ajsb".equals(taxlimt)||taxlimt.equals("season")){
            return 3;
        }else{
            return 0;
        }
    }

    /**
     * Subtracts the period length from the start month, so a monthly period starting in month 1
     * gives 1-1=0 and a quarterly one starting in month 3 gives 3-3=0, both true, while month 4
     * quarterly gives 1 and returns false. With an unknown code the step is 0, so the result is
     * true only if the month value is zero or less.
     */
    public static boolean isJanuaryOrFirstSeaon(String taxlimit,Date skssqq){
        int month = DateUtils.getMonthOfDate(skssqq);
        int taxLimitSteptSize = getTaxLimitSteptSize(taxlimit);
        if((month - taxLimitSteptSize)<=0){
            return true;
        }
        return false;
    }

    /**
     * Matches account rows whose whole period lies inside the given range, not only rows with
     * exactly these dates.
     */
    public static boolean existAccountDataWithDate(Long orgId, Date skssqq, Date skssqz){
        return QueryServiceHelper.exists("tcvat_tax_refund_manage_a",
                new QFilter[]{new QFilter("org", "=", orgId),new QFilter("skssqq",">=",skssqq), new QFilter("skssqz","<=",skssqz)});
    }

    /**
     * Uses the same range filter as existAccountDataWithDate but loads the full field list and
     * returns a single row.
     */
    public static DynamicObject getAccountDataWithDate(Long orgId, Date skssqq, Date skssqz){
        return BusinessDataServiceHelper.loadSingle("tcvat_tax_refund_manage_a",TCVAT_TAX_REFUND_ACCOUNT_FIELDS,
                new QFilter[]{new QFilter("org", "=", orgId),new QFilter("skssqq",">=",skssqq), new QFilter("skssqz","<=",skssqz)});
    }

    /**
     * Loads every account row of the given organisations across all periods, and conflictOrgName
     * and conflictOrgId rely on this to find conflicts.
     */
    public DynamicObject[] getAccountDataByRange(Set<Long> orgIdList){
       return BusinessDataServiceHelper.load("tcvat_tax_refund_manage_a",TCVAT_TAX_REFUND_ACCOUNT_FIELDS,
               new QFilter[]{new QFilter("org", "in", orgIdList.toArray())});
    }

    /**
     * 判断该组织在所属期之前是否存在本期申请退还存量留抵税额大于零的台账数据
     * @param orgId
     * @param skssqq
     * @return
     */
    public static boolean isBiggerZeroAccountData(Long orgId, Date skssqq) {
        // Only rows whose period ended before the given start date count, so the current and later
        // periods are ignored.
        DynamicObjectCollection accountData = QueryServiceHelper.query("tcvat_tax_refund_manage_a", "bqsqthclldtse", new QFilter[]{
                new QFilter("org", "=", orgId).and(new QFilter("skssqz", "<", skssqq))
        });
        return CollectionUtils.isEmpty(accountData) ? Boolean.FALSE : accountData.stream().filter(s->
            s.getBigDecimal("bqsqthclldtse").compareTo(BigDecimal.ZERO) > 0
        ).findAny().isPresent();
    }

    /**
     * Same test as isBiggerZeroAccountData, but on the stock refund initial data and its
     * stockbackamount field.
     */
    public static boolean isBiggerZeroInitData(Long orgId, Date skssqq) {
        DynamicObjectCollection accountData = QueryServiceHelper.query("tcvat_statet_init", "stockbackamount", new QFilter[]{
                new QFilter("org", "=", orgId).and(new QFilter("skssqz", "<", skssqq))
        });
        return CollectionUtils.isEmpty(accountData) ? Boolean.FALSE : accountData.stream().filter(s->
                s.getBigDecimal("stockbackamount").compareTo(BigDecimal.ZERO) > 0
        ).findAny().isPresent();
    }

    /**
     * 获取上一所属期的退税台账数据
     *
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static DynamicObject getLastAccountData(Long orgId, Date skssqq, Date skssqz) {
        // The period length is worked out from the given start and end dates, and the previous
        // period of that length is then requested. An empty map means no previous period could be
        // found, and null is returned.
        Map<String, Date> preTaxPeriodMap = DateUtils.getPrePeriodByTaxLimit(skssqq, DateUtils.getTaxLimit(skssqq, skssqz));
        if (preTaxPeriodMap.size() == 0) {
            return null;
        }
        return getCurrentDynamicObject(orgId, preTaxPeriodMap.get("startDate"), preTaxPeriodMap.get("endDate"), 0,
                "tcvat_tax_refund_manage_a",TCVAT_TAX_REFUND_ACCOUNT_FIELDS);
    }

    /**
     * 获取上一所属期的期初汇总数据
     *
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static DynamicObject getLastTotalInitData(Long orgId, Date skssqq, Date skssqz){
        // Same previous-period lookup as getLastAccountData, but it reads the initial total data
        // with its own field list.
        Map<String,Date> preTaxPeriodMap = DateUtils.getPrePeriodByTaxLimit(skssqq,DateUtils.getTaxLimit(skssqq, skssqz));
        if(preTaxPeriodMap.size()==0){
            return null;
        }
        return  getCurrentDynamicObject(orgId,preTaxPeriodMap.get("startDate"),preTaxPeriodMap.get("endDate"), 0,
                "tcvat_totaldata_init",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,sndcxqjxse,sndzzsysxsehj,datasource,snmzcze,zzszyfpse,hgzyjksse,ljdkjjkwspzse,ljdkjxse,totalmonth,inputrate,skssqq,skssqz");
    }

    /**
     * 按所属期查询指定实体的数据
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @return
     */
    private static DynamicObject getCurrentDynamicObject(Long orgId, Date skssqq, Date skssqz,int deductMonth, String entityName,String fieldName) {
        // Both callers pass 0 months, so the start date stays as given. The end date is still
        // moved to the last day of its month, because the stored skssqz is matched exactly.
        Date sdate =DateUtils.addMonth(skssqq,deductMonth);
        Date edate = DateUtils.getLastDateOfMonth2(DateUtils.addMonth(skssqz,deductMonth));
        DynamicObject accountData = QueryServiceHelper.queryOne(entityName, fieldName, new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("skssqq", "=", sdate),
                new QFilter("skssqz", "=",edate)
        });
        return  accountData;
    }

    public static String getCompanyCredit(Long orgId, Date skssqq) {
        // An empty string is returned when the main tax data lookup fails or has no data, the same
        // value as when no rating matches.
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        if (!result.isSuccess() || !EmptyCheckUtils.isNotEmpty(result.getData())) {
            return "";
        }
        // Keeps ratings whose year date falls between the first day of the year before skssqq and
        // the last day of skssqq's own year. It then sorts them newest first, so the current
        // year's level wins over the previous year's when both exist.
        List<DynamicObject> collect = result.getData().getDynamicObjectCollection("taxcreditrating").stream().
                filter(d-> (d.getDate("year") != null) && d.getDate("year").compareTo(DateUtils.getFirstDateOfYear(DateUtils.addYear(skssqq, -1))) >= 0 &&
                        d.getDate("year").compareTo(DateUtils.getLastDateOfYear1(skssqq)) <= 0).
                sorted((o1, o2) -> o2.getDate("year").compareTo(o1.getDate("year"))).
                collect(Collectors.toList());
        return collect.stream().map(s -> s.getString("creditlevel")).findFirst().orElse("");
    }

    /**
     * Exact-period lookup. The start is the first day of the date's month, and the end is that
     * month's last day for "aysb", otherwise the truncated last day of the date's season. It
     * returns null when no row matches.
     */
    public static DynamicObject getInitBqqmldse(String entityName,Long orgId ,String taxlimit, Date date){
        DynamicObject dynamicObject =QueryServiceHelper.queryOne(entityName,"amount",
                new QFilter[]{
                        new QFilter("org", "=", orgId),
                        new QFilter("skssqq","=",DateUtils.getFirstDateOfMonth(date)),
                        new QFilter("skssqz","=","aysb".equals(taxlimit)?DateUtils.getLastDateOfMonth2(date):DateUtils.trunc(DateUtils.getLastDateOfSeason(date)))
                });
        return dynamicObject;
    }

    /**
     * Unlike the overload above, this matches only the period end (last day of the date's month)
     * and gives zero instead of null when no row exists.
     */
    public static BigDecimal getInitBqqmldse(String entityName, Long orgId, Date date){
        DynamicObject dynamicObject =QueryServiceHelper.queryOne(entityName,"amount",
                new QFilter[]{
                        new QFilter("org", "=", orgId),
                        new QFilter("skssqz","=",DateUtils.getLastDateOfMonth2(date))
                });
        return null == dynamicObject ? BigDecimal.ZERO :dynamicObject.getBigDecimal("amount");
    }

    /**
     * Reads the surtax row with ewblxh "1" that belongs to the given declaration, found by the
     * declaration's id.
     */
    public static DynamicObject getFjsfDyo(DynamicObject declareDyo){
        return QueryServiceHelper.queryOne("tcvat_sb_fjsf","ldtsbqkce",
                new QFilter[]{new QFilter("sbbid","=",declareDyo.getString("id")),new QFilter("ewblxh","=","1")});
    }

    /**
     * Returns the names of organisations among the imported initial total records that already
     * have account rows. The set keeps each name once even when an org has rows in several
     * periods.
     */
    public Set<String> conflictOrgName(Object [] successPkIds){//tcvat_totaldata_init
        DynamicObject[] taxRefundAccountArray = getExistTaxrefundAccountByOrg(successPkIds);
        Set<String> conflictOrgName = new HashSet<>(taxRefundAccountArray.length);
        if(taxRefundAccountArray.length == 0){
            return conflictOrgName;
        }
        for(DynamicObject taxRefundAccount : taxRefundAccountArray){
            conflictOrgName.add(taxRefundAccount.getDynamicObject("org").getString("name"));
        }
        return conflictOrgName;
    }

    /**
     * Same org mapping as conflictOrgName, but it checks for existing refund applications instead
     * of account rows.
     */
    public Set<String> checkTaxRefundApply(Object [] successPkIds){
        DynamicObject[] dynamicObject = BusinessDataServiceHelper.load(successPkIds, MetadataServiceHelper.getDataEntityType("tcvat_totaldata_init"));
        Set<String> conflictOrgName = new HashSet<>(dynamicObject.length);
        if(dynamicObject.length == 0){
            return conflictOrgName;
        }
        Set<Long> orgidList = new HashSet<>(dynamicObject.length);
        for(DynamicObject object : dynamicObject){
            // Several imported records of one organisation collapse to a single org id here.
            orgidList.add(object.getLong("org.id"));
        }
        DynamicObject[] taxRefundApplyArray = taxRefundApplyService.queryTaxRefundApplyByRange(orgidList);
        for(DynamicObject taxRefundApply : taxRefundApplyArray){
            conflictOrgName.add(taxRefundApply.getString("org.name"));
        }
        return conflictOrgName;
    }

    /**
     * Adds one entry per existing account row, so an org with rows in several periods appears more
     * than once.
     */
    public List<Long> conflictOrgId(Object [] successPkIds){
        List<Long> conflictOrgId = new ArrayList<>(successPkIds.length);
        DynamicObject[] taxRefundAccountArray = getExistTaxrefundAccountByOrg(successPkIds);
        if(taxRefundAccountArray.length == 0){
            return conflictOrgId;
        }
        for(DynamicObject taxRefundAccount : taxRefundAccountArray){
            conflictOrgId.add(taxRefundAccount.getLong("org.id"));
        }
        return conflictOrgId;
    }

    /**
     * Loads the initial total records by primary key, gathers their distinct org ids and returns
     * all account rows of those orgs.
     */
    private DynamicObject[] getExistTaxrefundAccountByOrg(Object[] successPkIds) {
        DynamicObject[] dynamicObject = BusinessDataServiceHelper.load(successPkIds,
                MetadataServiceHelper.getDataEntityType("tcvat_totaldata_init"));
        Set<Long> orgidList = new HashSet<>(dynamicObject.length);
        for(DynamicObject object : dynamicObject){
            orgidList.add(object.getLong("org.id"));
        }
        DynamicObject[] taxRefundAccountArray = getAccountDataByRange(orgidList);
        return taxRefundAccountArray;
    }

    /**
     * 删除期初导入覆盖的台账表数据
     * @param successPkIds
     */
    public void deleteAllData(Object[] successPkIds) {
        // The conflicting orgs must be found before anything is deleted, because they are read
        // from the imported records that delteTotalInitData removes last.
        List<Long> list = this.conflictOrgId(successPkIds);
        delteAccountData(list);
        StateInitDataService.delteTotalInitData(successPkIds);
    }

    /**
     * Account rows are queried first because their org and period values are needed to find the
     * declaration reports to update after the rows are gone.
     */
    public static void delteAccountData(List<Long> orgIds){
        DynamicObjectCollection taxRefundAccount = QueryServiceHelper.query("tcvat_tax_refund_manage_a",
                "id,org,skssqq,skssqz,bqsqthclldtse,bqsqthzlldtse",
                new QFilter[]{new QFilter("org","in",orgIds)});

        // The four lists are filled in the same loop, so index i of each refers to the same
        // account row, which buildUpdateDeclareReport relies on.
        List<Date> skssqqList = new ArrayList<>(taxRefundAccount.size());
        List<Date> skssqzList = new ArrayList<>(taxRefundAccount.size());
        List<Long> idList = new ArrayList<>(taxRefundAccount.size());
        List<Long> accountOrgList = new ArrayList<>(taxRefundAccount.size());
        for (DynamicObject object : taxRefundAccount) {
            idList.add(object.getLong("id"));
            accountOrgList.add(object.getLong("org"));
            skssqqList.add(object.getDate("skssqq"));
            skssqzList.add(object.getDate("skssqz"));
        }
        //更新申报列表
        List<DynamicObject> declareReportList = new ArrayList<>(taxRefundAccount.size());
        // Fills declareReportList in place and rebuilds the status details. The reports themselves
        // are saved on the next line, before the account rows are deleted.
        buildUpdateDeclareReport(declareReportList, accountOrgList, skssqqList, skssqzList);
        // When there were no account rows the list stays empty and an empty array is saved.
        SaveServiceHelper.save(declareReportList.toArray(new DynamicObject[0]));
        //删除台账数据
        DeleteServiceHelper.delete("tcvat_tax_refund_manage_a",new QFilter[]{new QFilter("id","in",idList)});
        //发送MQ消息
        TaxRefundMQSender.sendMQ(taxRefundAccount,TaxRefundMQType.TAX_REFUND.name(),TaxRefundMQEvent.DELETE.name());
    }

    /**
     * Builds one OR filter from (org, skssqq, skssqz) triples taken from parallel lists. For
     * example, two account rows give (org A, period 1) OR (org B, period 2), and only declaration
     * reports with exactly those org and period values are loaded.
     */
    private static void buildUpdateDeclareReport(List<DynamicObject> declareReportList, List<Long> orgidList,
                                          List<Date> skssqqList, List<Date> skssqzList) {
        QFilter periodFilter = null;
        for (int i = 0; i < orgidList.size(); i++) {
            QFilter accountFilter = new QFilter("org", "=", orgidList.get(i))
                    .and(new QFilter("skssqq", "=", skssqqList.get(i)))
                    .and(new QFilter("skssqz", "=", skssqzList.get(i)));
            periodFilter = periodFilter == null ? accountFilter : periodFilter.or(accountFilter);
        }
        // No account rows means no filter, and nothing is changed.
        if (periodFilter == null) {
            return;
        }
        // Restricts the update to these four declaration types. Reports of any other type keep
        // their refund status.
        QFilter filterList = new QFilter("type", "in",
                        Arrays.asList("zzsybnsr",
                                "zzsybnsr_ybhz",
                                "zzsybnsr_hz_zjg",
                                "zzsybnsr_yz_zjg"))
                .and(periodFilter);
        DynamicObject[] declareReport = BusinessDataServiceHelper.load("tcvat_zzs_declare_list",
                "id,billno,billstatus,creator,auditor,modifier,auditdate,createtime,modifytime,ewblxh,nsrsbh,templateid,sshymc,fddbrxm,zcdz,scjydz,khyh,yhzh,registertype,phonenum,yssr,nsrmc,datatype,taxlimit,declaretype,paytype,paydate,paystatus,declarer,payer,declarestatus,sbrq,type,skssqq,skssqz,bqybtse,org,riskcontent,ismodified,archivestatus,archivetime,taxrefundstatus",
                new QFilter[]{filterList});
        if (null ==declareReport || declareReport.length ==0){
            return;
        }
        for (DynamicObject report : declareReport) {
                // Each matched report gets the refund status code "yc". The report is only
                // collected here, and the caller saves it.
                report.set("taxrefundstatus", "yc");
                declareReportList.add(report);
        }
        // Called with the loaded reports, so the new status details reflect the status just set
        // above.
        updateTaxRefundDetail(declareReport);
    }

    /**
     * Creates a new status detail with source "datainit" for each report, deletes the existing
     * details of those reports, then saves the new ones. Doing the delete before the save keeps
     * the fresh details from being removed together with the old ones.
     */
    private static void updateTaxRefundDetail(DynamicObject[] declareReport) {
        TaxRefundAccountService taxRefundAccountService = new TaxRefundAccountService();
        DynamicObjectCollection taxRefundStatusDetailCollection = new DynamicObjectCollection();
        List<Long> declareReportIdList = new ArrayList<>(declareReport.length);
        for(DynamicObject report : declareReport){
            declareReportIdList.add(report.getLong("id"));
            taxRefundAccountService.createTaxRefundDetail(taxRefundStatusDetailCollection, report,"datainit");
        }
        taxRefundAccountService.deleteTaxRefundDetail(declareReportIdList);
        SaveServiceHelper.save(taxRefundStatusDetailCollection.toArray(new DynamicObject[0]));
    }
}
