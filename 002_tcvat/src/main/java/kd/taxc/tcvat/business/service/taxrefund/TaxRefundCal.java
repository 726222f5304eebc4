/*
 * Builds monthly tcvat_tax_refund_account records for an org and fills their refund fields.
 * taxRefundCal and taxInitCal both go through taxCal, which stops as soon as any record with
 * billstatus C matches its filter. Otherwise it finds the latest stored period and saves one new
 * record per month up to the month before the current one. createObject fills each record by
 * passing earlier results into later getters: credit rating and enterprise feed the eligibility
 * code, the period-end amount feeds the increment, and the ticket values feed the proportion.
 * Several getters return zero or a fixed code whatever their queries find.
 */
package kd.taxc.tcvat.business.service.taxrefund;

import java.util.Date;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 退税计算类
 */
@Deprecated
public class TaxRefundCal {
  /**
   * Entity name shared by every query and the save in this class.
   */
  private static final String REFUND_ACCOUNT = "tcvat_tax_refund_account";

  /**
   * 计算退抵流程列表信息
   * 
   * @param orgid
   * @param billstatus
   */
  public static void taxRefundCal(String orgid, String billstatus) {
    // String.valueOf turns a null orgid into the text "null", so null is not stopped here and
    // reaches Long.parseLong later.
    if (StringUtils.isEmpty(String.valueOf(orgid))) {
      return;
    }
    taxCal(orgid, billstatus);
  }
  
  /**
   * Skips the empty check, so a blank orgid reaches taxCal and the org filter stays null there.
   */
  public static void taxInitCal(String orgid, String billstatus) {
	 taxCal(orgid, billstatus);
  }

  /**
   * 从已有的最大退税期起，逐月生成到上个月的数据
   * @param orgid
   * @param billstatus
   */
  private static void taxCal(String orgid, String billstatus) {
    QFilter org = null;
    // For a blank orgid the org filter remains null and is passed as a null element in each filter
    // array below.
    if (StringUtils.isNotBlank(orgid)) {
      org = new QFilter("org", "=", Long.parseLong(orgid));
    }
    QFilter status = new QFilter("billstatus", "=", "C");
    boolean data = QueryServiceHelper.exists(REFUND_ACCOUNT, new QFilter[] {org, status});
    // Generation runs only while no matching record has status C; after one exists, later calls
    // change nothing.
    if (!data) {
      status = new QFilter("billstatus", "=", billstatus);
      DynamicObjectCollection d = QueryServiceHelper.query(REFUND_ACCOUNT, " max(taxrefundperiod) as taxrefundperiod",
          new QFilter[] {org, status});
      Date startDate = null;
      // Takes the latest stored period among records in the requested billstatus, and falls back
      // to a fixed start month when there are none.
      if (null != d && d.size() > 0) {
        startDate = d.get(0).getDate("taxrefundperiod");
      }
      if (startDate == null) {
        startDate = DateUtils.stringToDate("2019-02-01");
      }
      // First day of the previous month, so the current month is never generated.
      Date endDate = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(new Date()), -1);
      if (endDate.getTime() > startDate.getTime()) {
        int month = DateUtils.getMonthDiff(startDate, endDate);
        // Starts at i = 1 so the start month itself is not saved again; with month = 3 it saves
        // records for start+1, start+2 and start+3 months, one save call each.
        for (int i = 1; i <= month; i++) {
        	// 保存月份信息
          SaveServiceHelper.save(new DynamicObject[] {createObject("", orgid,DateUtils.addMonth(startDate, i), billstatus)});
        }
      }
    }
  }
  /**
   * 
   * @param id
   * @param orgid
   * @param taxrefundperiod 退税期
   * @param billstatus
   * @return
   */
  public static DynamicObject createObject(String id, String orgid, Date taxrefundperiod, String billstatus) {
    DynamicObject object = null;
    // An empty id builds a new record with creator and auditor set; any other id reloads the
    // stored record and only refreshes the modifier fields before every computed field is
    // overwritten.
    if (StringUtils.isEmpty(id)) {
      object = BusinessDataServiceHelper.newDynamicObject(REFUND_ACCOUNT);
      object.set("creator", RequestContext.get().getUserId());
      object.set("auditor", RequestContext.get().getUserId());
      object.set("billstatus", billstatus);
      object.set("org", orgid);
      object.set("taxrefundperiod", taxrefundperiod);
      object.set("createtime", new Date());
      object.set("modifier", RequestContext.get().getUserId());
      object.set("modifytime", new Date());
    } else {
      object = BusinessDataServiceHelper.loadSingle(id, REFUND_ACCOUNT);
      object.set("modifier", RequestContext.get().getUserId());
      object.set("modifytime", new Date());
    }
    // 信用等级
    String taxcreditrating = getTaxcreditrating(orgid, taxrefundperiod);
    object.set("taxcreditrating", taxcreditrating);
    // 退税企业
    String taxrefundenterprise = getTaxrefundenterprise(orgid, taxrefundperiod);
    object.set("taxrefundenterprise", taxrefundenterprise);
    // 期末留抵
    double endAmount = getEndamount(orgid, taxrefundperiod);
    object.set("endamount", endAmount);
    // 增量
    double incrementamount = getIncrementamount(orgid, endAmount);
    // Must follow getEndamount, because the increment is derived from the period-end amount just
    // computed.
    object.set("incrementamount", incrementamount);
    // 是否有退税资格
    String taxrebatesjudge = getTaxrebatesjudge(orgid, taxrefundperiod, taxrefundenterprise,taxcreditrating, incrementamount);
    object.set("taxrebatesjudge", taxrebatesjudge);
    // 特殊票据值
    double taxspecialtickets = getTaxspecialtickets(orgid, taxrefundperiod);
    object.set("taxspecialtickets", taxspecialtickets);
    // 全量值
    double allspecialtickets = getAllspecialtickets(orgid, taxrefundperiod);
    object.set("allspecialtickets", allspecialtickets);
    // 进项对应的票据是否合比例
    double  inputisproportional = getInputisproportional(orgid, taxrefundperiod,taxrebatesjudge, taxspecialtickets,allspecialtickets);
    object.set("inputisproportional", inputisproportional);
    // 退税额度
    object.set("taxrefundallowed",getTaxrefundallowed(taxrefundenterprise,taxrebatesjudge, incrementamount,inputisproportional));
    // 实际到账额度
    object.set("actualfundallowed", "0");
    // 环比纳税期间
    object.set("thantaxperiod", DateUtils.stringToDate("2019-03-01"));
    // 退税状态
    object.set("refundstatus", "2");
    return object;
  }
  /**
   * 退税额度，待计算
   * @param taxrefundenterprise
   * @param taxrebatesjudge
   * @param incrementamount
   * @param inputisproportional
   * @return
   */
  public static double getTaxrefundallowed(String taxrefundenterprise,String taxrebatesjudge, double incrementamount, double inputisproportional){
    // Returns zero for any input.
    return Double.parseDouble("0");
  }

  /**
   * 是否有退税资格
   * @return 固定返回 "3"
   */
  public static String getTaxrebatesjudge(String orgid, Date taxrefundperiod,String taxrefundenterprise,String taxcreditrating , double incrementamount) {
	boolean whereA = false;
	boolean whereB = false;
	// getTaxcreditrating returns "" rather than null when nothing matches, so equals is not called
	// on null from createObject.
	if(taxcreditrating.equals("A")||taxcreditrating.equals("B")) {
		whereA = true;
	}
    if ("A".equals(taxrefundenterprise)) {
      QFilter org = new QFilter("org", "=", Long.parseLong(orgid));
      // The window covers the five months before the period, excluding the period itself.
      QFilter start = new QFilter("taxrefundperiod", ">=", DateUtils.addMonth(taxrefundperiod, -5));
      QFilter end = new QFilter("taxrefundperiod", "<=", DateUtils.addMonth(taxrefundperiod, -1));
      QFilter incremet = new QFilter("incrementamount", ">", 0);
      QFilter actualfundallowed = new QFilter("actualfundallowed", "<=", 0);
      QFilter status = new QFilter("billstatus", "=", "C");
      DynamicObjectCollection d = QueryServiceHelper.query(REFUND_ACCOUNT, " incrementamount ",
          new QFilter[] { org, status, start, end, actualfundallowed, incremet });
      // whereB is set only when each of those five months has a matching row; for example, five
      // qualifying rows and an increment of 600000 set it, while four rows do not.
      if (d.size() == 5 && incrementamount > 500000) {
    	 whereB = true;
      }
    }
    // The same code is returned whatever whereA and whereB hold.
    return "3";
  }

  /**
   * 信用等级：取税务主体中退税期所在年度的纳税信用等级
   * @return
   */
  private static String getTaxcreditrating(String orgid, Date taxrefundperiod) {
	TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgid));
    // Bounds are the first and last day of the period's calendar year, built from its four-digit
    // year.
    Date startdate = DateUtils.stringToDate(DateUtils.format(taxrefundperiod,"yyyy")+"-01-01");
    Date enddate = DateUtils.stringToDate(DateUtils.format(taxrefundperiod,"yyyy")+"-12-31");
    if(EmptyCheckUtils.isNotEmpty(result.getData())) {
    	Optional<DynamicObject> first = result.getData().getDynamicObjectCollection("taxcreditrating").stream().filter(d->{
    		// Entries with no year are skipped, and the first entry whose year date lies inside
    		// the bounds gives the level.
    		return d.getDate("year") != null && d.getDate("year").compareTo(startdate)>=0 && d.getDate("year").compareTo(enddate)<=0;
    	}).findFirst();
    	if(first.isPresent()) {
    		return first.get().getString("creditlevel");
    	}
    }
    // Also returned when the org has no main-data record.
    return "";
  }

  /**
   * 增量：本期期末留抵减去 2019-03-01 期的期末留抵
   * @param orgid
   * @param endAmount
   * @return
   */
  private static double getIncrementamount(String orgid, double endAmount) {
    QFilter org = new QFilter("org", "=", Long.parseLong(orgid));
    QFilter date = new QFilter("taxrefundperiod", "=", DateUtils.stringToDate("2019-03-01"));
    // Reads the fixed baseline period's end amount without a billstatus filter, and uses the first
    // row if several match.
    DynamicObjectCollection d = QueryServiceHelper.query(REFUND_ACCOUNT, " endAmount ", new QFilter[] { org, date });
    if (d.size() > 0) {
      // Example: an end amount of 800 against a baseline of 300 gives an increment of 500.
      return endAmount - d.get(0).getBigDecimal("endAmount").doubleValue();
    }
    return Double.parseDouble("0");
  }

  /**
   * 退税企业：取上一期的值，没有时为 "A"
   * @param taxrefundperiod
   * @return
   */
  public static String getTaxrefundenterprise(String orgid, Date taxrefundperiod) {
    QFilter org = new QFilter("org", "=", Long.parseLong(orgid));
    QFilter date = new QFilter("taxrefundperiod", "=", DateUtils.addMonth(taxrefundperiod, -1));
    DynamicObjectCollection d = QueryServiceHelper.query(REFUND_ACCOUNT, " taxrefundenterprise ",
        new QFilter[] { org, date });
    // Each new month copies the previous month's value, and createObject stores it, so the value
    // carries forward month by month.
    if (d.size() > 0) {
      return d.get(0).getString("taxrefundenterprise");
    }
    // Used when no previous-month record exists, such as the first generated month.
    return "A";
  }

  /**
   * 待计算
   * @param orgid
   * @param taxrefundperiod
   * @return
   */
  public static double getEndamount(String orgid, Date taxrefundperiod) {
    // Runs the declaration query but discards its result; the amount is zero.
    getNsrxxId(orgid, taxrefundperiod);

    return Double.parseDouble("0");
  }
  
  private static DynamicObjectCollection getNsrxxId(String orgid, Date taxrefundperiod) {
	QFilter org = new QFilter("org", "=", Long.parseLong(orgid));
    // Matches declarations whose range from skssqq to skssqz contains the period.
    QFilter skssqq = new QFilter("skssqq", "<=", taxrefundperiod);
    QFilter skssqz = new QFilter("skssqz", ">=", taxrefundperiod);
    QFilter nrxtype = new QFilter("type", "=", "zzsybnsr");
    return QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[] {org,skssqq,skssqz,nrxtype});
  }

  /**
   * 待计算
   * @param orgid
   * @param taxrefundperiod
   * @return
   */
  public static double getTaxspecialtickets(String orgid, Date taxrefundperiod) {
	// Query result discarded; the value is zero.
	getNsrxxId(orgid, taxrefundperiod);
    return Double.parseDouble("0");
  }
  /**
   * 待计算
   * @param orgid
   * @param taxrefundperiod
   * @return
   */
  public static double getAllspecialtickets(String orgid, Date taxrefundperiod) {
    // Query result discarded; the value is zero.
    getNsrxxId(orgid, taxrefundperiod);
    return Double.parseDouble("0");
  }
  /**
   * 待计算
   * @param orgid
   * @param taxrefundperiod
   * @param taxrebatesjudge 
   * @return
   */
  public static double getInputisproportional(String orgid, Date taxrefundperiod, String taxrebatesjudge, double taxspecialtickets, double allspecialtickets) {
    if("1".equals(taxrebatesjudge)){
      QFilter org = new QFilter("org", "=", Long.parseLong(orgid));
      // Looks at months from a fixed starting month up to the month before the period, but the
      // rows read are not used.
      QFilter startdate = new QFilter("taxrefundperiod", ">=", DateUtils.stringToDate("2019-04-01"));
      QFilter date = new QFilter("taxrefundperiod", "<=", DateUtils.addMonth(taxrefundperiod, -1));
      QueryServiceHelper.query(REFUND_ACCOUNT, " taxspecialtickets,allspecialtickets",
        new QFilter[] { org, date,startdate });
    }
    // Zero for every input, whichever branch ran.
    return Double.parseDouble("0");
  }
}
