/*
 * Turns invoice sign records for one tax period into input-deduction detail rows, and returns the
 * summed deductible tax for one deduction type. There are two build methods: a single-org path,
 * and a summary path scoped to one sub-organization. Each loads the system invoice types, queries
 * sign records through InputIdentifyDao and sorts them into five buckets by invoice type. It then
 * picks the bucket for the rule's deduct type number and hands it to the matching detail builder.
 * The builders append rows to a caller-supplied list and add up each row's jzjsjxse, using the two
 * sums that incomeJzjtAmount produces. buildSummaryObject writes the uuid as serialno, the value
 * the detail builders store as taxaccountserialno.
 */
package kd.taxc.tcvat.business.service.engine.impl.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.dao.inputdeduction.InputIdentifyDao;
import kd.taxc.tcvat.business.service.draft.DeductionRolloutService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.constant.DraftConstant;

public class DeductEngineService {


    private static Log logger = LogFactory.getLog(DeductEngineService.class);

    /**
     * Maps deduct type numbers to deduction type codes, kept in insertion order by the
     * LinkedHashMap. The five entries that also appear in deductTypeSet use the same codes that
     * the build methods hard-code in their branches.
     */
    private static final LinkedHashMap<String, String> deductTypeMap = new LinkedHashMap<String, String>(){
        {
            put("VAT_JXDK_BQDK_1","1");
            put("VAT_JXDK_BQDK_3","2");
            put("VAT_JXDK_BQDK_5","9");
            put("VAT_JXDK_BQDK_7","21");
            put("VAT_JXDK_BQDK_8","4");
            put("VAT_JXDK_BQDK_9","5");
            put("VAT_JXDK_BQDK_10","6");
            put("VAT_JXDK_BQDK_12","7");
            put("VAT_JXDK_BQDK_2","10");
            put("VAT_JXDK_BQDK_4","11");
            put("VAT_JXDK_BQDK_6","12");
            put("VAT_JXDK_BQDK_14","8");
        }
    };

    /**
     * Deduct type numbers the two build methods act on; for any other number they return zero
     * without querying anything. Each member has its own branch in both methods, so a member
     * always selects a bucket.
     */
    private static Set<String> deductTypeSet = new HashSet<String>() {
        {
            add("VAT_JXDK_BQDK_1");
            add("VAT_JXDK_BQDK_3");
            add("VAT_JXDK_BQDK_5");
            add("VAT_JXDK_BQDK_7");
            add("VAT_JXDK_BQDK_12");
        }
    };


    private static final String PAGE_TCVAT_DEDUCT_INPUT_AUTH_DETAIL = "tcvat_hz_deduct_inpu_au";
    private static final String PAGE_TCVAT_INPUT_INVOICE_SIGN = "tcvat_input_invoice_sign";

    /**
     * Aliases baseinvoicetype as invoicetype and invoiceno as voucherno, the names the bucket
     * sorter and detail builders read from sign records.
     */
    private static final String INVOICE_SIGN_FIELDS = "id,org,currentsigntaxamount,baseinvoicetype as invoicetype,consumertype,invoicecode,invoiceno as voucherno,taxamount,effectivetaxamount";

    private DeductionRolloutService deductionRolloutService = new DeductionRolloutService();

    /**
     * Loads only invoice types flagged issystem = 1 and keys their id by number. Collectors.toMap
     * throws IllegalStateException if two such types share a number. Each build call runs this
     * query again.
     */
    public Map<String,String>  getInvoiceTypeMap(){
        DynamicObject[] invoiceTypeDynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", new QFilter[]{
                new QFilter("issystem", "=", "1")
        });
        return Arrays.stream(invoiceTypeDynamicObjects).collect(Collectors.toMap(o -> o.getString("number"), o -> o.getString("id")));
    }

    /**
     * Returns the shared static instance rather than a copy, so a change made by one caller is
     * seen by every later caller.
     */
    public LinkedHashMap<String, String> getDeductTypeMap() {
        return deductTypeMap;
    }

    /**
     * 特殊发票类型
     */
    private static final Set<String> specialInvoiceType = new HashSet<String>(){
        {
            add("961639304377984000");
            add("961640097369875456");
            add("1376129725579325440");
        }
    };

    /**
     * 运输类型
     */
    private static final Set<String> transportInvoiceType = new HashSet<String>(){
        {
            add("961640926684439552");
            add("961641064953820160");
            add("961642651029877760");
            add("961642939052733440");
            add("961634333825754112");
            add("1376129501813207040");
        }
    };

    /**
     * Sums taxamount over income rows whose period field, cut to its first seven characters,
     * equals date. A second sum covers only the rows whose jzjt is "1". Example: matching rows of
     * 100 (jzjt "1") and 300 (jzjt "0") give taxAmountSum 400 and invoiceJzjtSum 100. Rows of
     * other periods are skipped. An empty collection gives two zeros. A period value shorter than
     * seven characters makes substring throw.
     */
    public  Map<String, BigDecimal> incomeJzjtAmount(DynamicObjectCollection incomeAccountCollection, String date, String periodstr) {
        BigDecimal taxAmountSum = BigDecimal.ZERO;
        BigDecimal invoiceJzjtSum = BigDecimal.ZERO;
        for (DynamicObject income : incomeAccountCollection) {
            if (!date.equals(income.getString(periodstr).substring(0,7))){
                continue;
            }
            taxAmountSum = taxAmountSum.add(income.getBigDecimal("taxamount"));
            if ("1".equals(income.getString("jzjt"))) {
                invoiceJzjtSum = invoiceJzjtSum.add(income.getBigDecimal("taxamount"));
            }
        }
        Map<String, BigDecimal> resultMap = new HashMap<>();
        resultMap.put("taxAmountSum", taxAmountSum);
        resultMap.put("invoiceJzjtSum", invoiceJzjtSum);
        return resultMap;
    }

    /**
     * Convenience overload that takes the description from the rule's name and the deduction type
     * from the id of its deducttype reference. The rule must have a deducttype set.
     */
    public  void buildSummaryObject(EngineModel engineModel, DynamicObject rule, String uuid, DynamicObject dynamicObject,Long summaryCount, BigDecimal totalAmount, BigDecimal totalTaxAmount,BigDecimal inputtaxamount,String taxperiod) {
        buildSummaryObject(engineModel,rule.getString("name"),rule.getDynamicObject("deducttype").getString("id"),uuid,dynamicObject,summaryCount,totalAmount,totalTaxAmount,inputtaxamount,taxperiod);
    }

    /**
     * Fills the given summary object in place. The three amounts are rounded to 2 places HALF_UP,
     * so 12.345 becomes 12.35. A null amount throws on setScale.
     */
    public void buildSummaryObject(EngineModel engineModel, String ruleName, String deductionType, String uuid, DynamicObject dynamicObject, Long summaryCount, BigDecimal totalAmount, BigDecimal totalTaxAmount, BigDecimal inputtaxamount,String taxperiod) {
        dynamicObject.set("serialno",uuid);
        dynamicObject.set("description", ruleName);
        dynamicObject.set("org", engineModel.getOrgId());
        dynamicObject.set("taxperiod",taxperiod);
        dynamicObject.set("count", summaryCount);
        dynamicObject.set("amount", totalAmount.setScale(2, RoundingMode.HALF_UP));
        dynamicObject.set("taxAmount", totalTaxAmount.setScale(2, RoundingMode.HALF_UP));
        dynamicObject.set("inputtaxamount", inputtaxamount.setScale(2,RoundingMode.HALF_UP));
        dynamicObject.set("deductiontype",deductionType);
        // deadline is copied as-is from the engine model's custom map under "deadLine", with no
        // check or conversion.
        Object deadLine= engineModel.getCustom().get("deadLine");
        dynamicObject.set("deadline",deadLine);//逾期 截止日期
    }

    /**
     * Single-org path: the query and the bucket filter both use date as the tax period, and the
     * org is the model's own org. The returned total is also logged with the bucket size.
     */
    public BigDecimal getBuildYbnsrJzjtAmount( TcvatEngineModel model, List<DynamicObject> inputPTServicesList, DraftMetaDataInfo deductionMetaData,
                                              String date, BigDecimal invoiceJzjtSum, BigDecimal taxAmountSum, String deductTypeNumber, String uuid) {
        BigDecimal inputtaxamount = BigDecimal.ZERO;
        if (!deductTypeSet.contains(deductTypeNumber)) {
            return inputtaxamount;
        }
        // Unchecked cast; the custom map must hold a Map of String to List of Long under
        // "OrgRelationMap".
        Map<String, List<Long>> orgRelationMap = (Map<String, List<Long>>) model.getCustom().get("OrgRelationMap");
        Map<String, String> invoiceTypeMap = getInvoiceTypeMap();
        DynamicObjectCollection invoiceSignCollection =
                InputIdentifyDao.getInstance().queryInvoiceSign(orgRelationMap, Collections.singletonList(date), Collections.singletonList(Long.valueOf(model.getOrgId())), invoiceTypeMap);
        //按照发票类型分成对应的类别
        DynamicObjectCollection transitSignCollection = new DynamicObjectCollection();
        DynamicObjectCollection customsPaymentCollection = new DynamicObjectCollection();
        DynamicObjectCollection vehicleCollection = new DynamicObjectCollection();
        DynamicObjectCollection specialSignCollection = new DynamicObjectCollection();
        DynamicObjectCollection transportCollection = new DynamicObjectCollection();
        getInvoiceSignCollectionByInvoiceType(invoiceTypeMap, invoiceSignCollection, date, transitSignCollection, customsPaymentCollection, vehicleCollection, specialSignCollection, transportCollection);
        //获取当前遍历到的进项抵扣记录
        DynamicObjectCollection signCollection = new DynamicObjectCollection();
        // The branches are exclusive because the numbers differ. The guard above ensures one of
        // them matches, so deductionType is never left null here.
        String deductionType = null;
        if ("VAT_JXDK_BQDK_1".equals(deductTypeNumber)) {
            deductionType = "1";
            signCollection = specialSignCollection;
        }
        if ("VAT_JXDK_BQDK_3".equals(deductTypeNumber)) {
            deductionType = "2";
            signCollection = transitSignCollection;
        }
        if ("VAT_JXDK_BQDK_5".equals(deductTypeNumber)) {
            deductionType = "9";
            signCollection = vehicleCollection;
        }
        if ("VAT_JXDK_BQDK_7".equals(deductTypeNumber)) {
            deductionType = "21";
            signCollection = customsPaymentCollection;
        }
        //道路通行费
        if ("VAT_JXDK_BQDK_12".equals(deductTypeNumber)) {
            deductionType = "7";
            signCollection = transportCollection;
        }
        //在获取到当前需要生成的发票记录之后，生成当前公司下对应的 进项抵扣台账 数据 数据本期
        inputtaxamount = getYbnsrInputTaxAmount(signCollection, model.getOrgId(), date, deductionType, invoiceJzjtSum, taxAmountSum, deductionMetaData, inputPTServicesList, uuid);
        logger.info("inputtaxamount = {}, deductTypeNumber={}, signCollection size = {}", inputtaxamount, deductTypeNumber, signCollection.size());
        return inputtaxamount;
    }

    /**
     * Summary path: the period comes from the model's custom "taxperiod" entry, the query is
     * limited to suborg, and the deduct type number is read from the rule's deducttype reference.
     * Unlike the single-org path, it passes declareTypeMap through for the detail type flag and
     * logs nothing.
     */
    public BigDecimal getBuildHZJzjtAmount(TcvatEngineModel model, Map<String, String> declareTypeMap,
                                           List<DynamicObject> inputPTServicesList,
                                           BigDecimal invoiceJzjtSum, BigDecimal taxAmountSum, DynamicObject deductRule,
                                           String uuid, Long suborg) {
        BigDecimal inputtaxamount = BigDecimal.ZERO;
        String deductTypeNumber = deductRule.getDynamicObject("deducttype").getString("number");
        if (!deductTypeSet.contains(deductTypeNumber)) {
            return inputtaxamount;
        }
        Map<String, List<Long>> orgRelationMap = (Map<String, List<Long>>) model.getCustom().get("OrgRelationMap");
        Map<String, String> invoiceTypeMap = getInvoiceTypeMap();
        //按照税期和当前子单位，查出全部的发票信息
        DynamicObjectCollection invoiceSignCollection =
                InputIdentifyDao.getInstance().queryInvoiceSign(orgRelationMap,
                        Collections.singletonList((String) model.getCustom().get("taxperiod")), Collections.singletonList(suborg), invoiceTypeMap);

        //按照发票类型分成对应的类别
        DynamicObjectCollection transitSignCollection = new DynamicObjectCollection();
        DynamicObjectCollection customsPaymentCollection = new DynamicObjectCollection();
        DynamicObjectCollection vehicleCollection = new DynamicObjectCollection();
        DynamicObjectCollection specialSignCollection = new DynamicObjectCollection();
        DynamicObjectCollection transportCollection = new DynamicObjectCollection();
        getInvoiceSignCollectionByInvoiceType(invoiceTypeMap, invoiceSignCollection, (String) model.getCustom().get("taxperiod"), transitSignCollection, customsPaymentCollection, vehicleCollection, specialSignCollection, transportCollection);
        //获取当前遍历到的进项抵扣记录
        DynamicObjectCollection signCollection = new DynamicObjectCollection();
        String deductionType = null;
        if ("VAT_JXDK_BQDK_1".equals(deductTypeNumber)) {
            deductionType = "1";
            signCollection = specialSignCollection;
        }
        if ("VAT_JXDK_BQDK_3".equals(deductTypeNumber)) {
            deductionType = "2";
            signCollection = transitSignCollection;
        }
        if ("VAT_JXDK_BQDK_5".equals(deductTypeNumber)) {
            deductionType = "9";
            signCollection = vehicleCollection;
        }
        if ("VAT_JXDK_BQDK_7".equals(deductTypeNumber)) {
            deductionType = "21";
            signCollection = customsPaymentCollection;
        }
        //道路通行费
        if ("VAT_JXDK_BQDK_12".equals(deductTypeNumber)) {
            deductionType = "7";
            signCollection = transportCollection;
        }
        inputtaxamount = getHzInputTaxAmount(declareTypeMap, uuid, suborg, inputPTServicesList, model, signCollection, deductionType, invoiceJzjtSum, taxAmountSum);
        return inputtaxamount;
    }

    /**
     * Sorts sign records of the given period into the five caller-supplied collections, which it
     * only appends to. Checks run in order and the first match wins, so a type present in two
     * tests lands in the earlier bucket. Records of other periods, or matching no test, are
     * dropped. invoiceTypeMap must contain numbers "15", "21" and "12", or the equals call on a
     * null lookup throws.
     */
    public  void getInvoiceSignCollectionByInvoiceType(Map<String, String> invoiceTypeMap, DynamicObjectCollection invoiceSignCollection, String date, DynamicObjectCollection transitSignCollection, DynamicObjectCollection customsPaymentCollection, DynamicObjectCollection vehicleCollection, DynamicObjectCollection specialSignCollection, DynamicObjectCollection transportCollection) {
        for (DynamicObject invoice : invoiceSignCollection) {
            if (!date.equals(invoice.getString("taxperiod"))) {
                continue;
            }
            if (invoiceTypeMap.get("15").equals(invoice.getString("invoicetype"))) {
                transitSignCollection.add(invoice);
                continue;
            }
            if (invoiceTypeMap.get("21").equals(invoice.getString("invoicetype"))) {
                customsPaymentCollection.add(invoice);
                continue;
            }
            if (invoiceTypeMap.get("12").equals(invoice.getString("invoicetype"))){
                vehicleCollection.add(invoice);
                continue;
            }
            //特殊
            if (specialInvoiceType.contains(invoice.getString("invoicetype"))){
                specialSignCollection.add(invoice);
                continue;
            }
            //道路通行费
            if (transportInvoiceType.contains(invoice.getString("invoicetype"))){
                transportCollection.add(invoice);
            }
        }
    }

    /**
     * Builds one detail row per sign record, using the entity named in deductionMetaData under
     * DraftConstant.YBNSR_DEDUCT_INPUT_AUTH_DETAIL. Each row is added to InputPTServicesList and
     * its jzjsjxse is added to the total. A null collection returns zero and adds nothing.
     */
    public BigDecimal getYbnsrInputTaxAmount(DynamicObjectCollection signCollection, String orgid, String taxperiod, String deductionType, BigDecimal invoiceJzjtSum, BigDecimal taxAmountSum,
                                         DraftMetaDataInfo deductionMetaData, List<DynamicObject> InputPTServicesList, String uuid) {
        BigDecimal inputtaxamount = BigDecimal.ZERO;
        if (null != signCollection) {
            for (DynamicObject d : signCollection) {
                DynamicObject t = new DynamicObject(EntityMetadataCache.getDataEntityType(deductionMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCT_INPUT_AUTH_DETAIL)));
                t.set("taxaccountserialno", uuid);
                t.set("org", orgid);
                t.set("taxperiod", taxperiod);
                t.set("voucherno", d.get("voucherno"));
                t.set("baseinvoicetype", d.get("invoicetype"));
                t.set("invoicecode", d.get("invoicecode"));
                t.set("effectivetaxamount", d.get("effectivetaxamount"));
                t.set("deductiontype", deductionType);
                t.set("taxamount", d.get("taxamount"));
                t.set("inputauthid", d.get("id"));
                t.set("consumertype", d.get("consumertype"));
                t.set("currentsigntaxamount", d.get("currentsigntaxamount"));
                // For consumer type "5", the row, the two income sums and the source and target
                // field names go to DeductionRolloutService.updateDeductDynam. That call must set
                // jzjsjxse, because the row's jzjsjxse is read right after it. Other types carry
                // the full current sign amount with the ratio fields zeroed.
                if (t.getString("consumertype").equals("5")) {
                    deductionRolloutService.updateDeductDynam(t, invoiceJzjtSum, taxAmountSum,"currentsigntaxamount","jzjsjxse");
                } else {
                    t.set("jzjtxse", 0);
                    t.set("xsehe", 0);
                    t.set("hfbl", 0);
                    t.set("jzjsjxse", d.get("currentsigntaxamount"));
                }
                inputtaxamount = inputtaxamount.add(t.getBigDecimal("jzjsjxse"));
                InputPTServicesList.add(t);
            }
        }
        return inputtaxamount;
    }

    /**
     * Builds summary-detail rows only for sign records whose org equals suborg. The row's org is
     * the engine model's org and subOrg is the record's own org. The start and end dates are
     * parsed from the model's date strings. An empty or null collection returns zero.
     */
    public  BigDecimal getHzInputTaxAmount(Map<String, String> declareTypeMap, String uuid, Long suborg, List<DynamicObject> InputPTServicesList, EngineModel engineModel, DynamicObjectCollection signCollection, String deductionType, BigDecimal invoiceJzjtSum, BigDecimal taxAmountSum) {
        BigDecimal inputtaxamount = BigDecimal.ZERO;
        if (signCollection!=null && signCollection.size()>0) {
            for (DynamicObject d : signCollection) {
                //处理只创建当前批次的子单位数据
                if (!String.valueOf(suborg).equals(d.getString("org"))){
                    continue;
                }
                DynamicObject t = new DynamicObject(EntityMetadataCache.getDataEntityType(PAGE_TCVAT_DEDUCT_INPUT_AUTH_DETAIL));
                t.set("taxaccountserialno",uuid);
                t.set("org",engineModel.getOrgId());
                t.set("subOrg", d.getLong("org"));
                t.set("startdate", DateUtils.stringToDate(engineModel.getStartDate()));
                t.set("enddate",DateUtils.stringToDate(engineModel.getEndDate()));
                t.set("voucherno",d.get("voucherno"));
                t.set("baseinvoicetype",d.get("invoicetype"));
                // type becomes "2" when declareTypeMap holds "1" for the record's org, and "3"
                // otherwise, including when the org is missing from the map.
                t.set("type",("1".equals(declareTypeMap.get(d.getString("org")))?"2":"3"));
                t.set("invoicecode",d.get("invoicecode"));
                t.set("effectivetaxamount",d.get("effectivetaxamount"));
                t.set("deductiontype",deductionType);
                t.set("taxamount",d.get("taxamount"));
                t.set("inputauthid",d.get("id"));
                t.set("consumertype",d.get("consumertype"));
                t.set("currentsigntaxamount",d.get("currentsigntaxamount"));
                // For consumer type "5", the ratio hfbl is invoiceJzjtSum / taxAmountSum to 4
                // places HALF_UP. jzjsjxse is the current sign amount times that ratio. Example:
                // sums 100 and 400 give 0.2500, and a current sign amount of 80 gives 20.0000. A
                // zero taxAmountSum sets both fields to 0 instead of dividing by zero.
                if (t.getString("consumertype").equals("5")) {
                    t.set("jzjtxse",invoiceJzjtSum);
                    t.set("xsehe",taxAmountSum);
                    if (taxAmountSum.signum()==0){
                        t.set("hfbl",0);
                        t.set("jzjsjxse",0);
                    }else{
                        t.set("hfbl",invoiceJzjtSum.divide(taxAmountSum, 4, RoundingMode.HALF_UP));
                        t.set("jzjsjxse",t.getBigDecimal("currentsigntaxamount").multiply(t.getBigDecimal("hfbl")));
                    }
                }else{
                    t.set("jzjtxse",0);
                    t.set("xsehe",0);
                    t.set("hfbl",0);
                    t.set("jzjsjxse",d.get("currentsigntaxamount"));
                }
                // The total adds the unrounded jzjsjxse values; rounding happens only when
                // buildSummaryObject sets the summary fields.
                inputtaxamount=inputtaxamount.add(t.getBigDecimal("jzjsjxse"));
                InputPTServicesList.add(t);
            }
        }
        return inputtaxamount;
    }
}
