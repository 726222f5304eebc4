/*
 * Builds the input VAT additional-deduction ledger for one organisation. For each tax period of
 * the declaration it reads four summaries (deduction, immediate-refund input tax, roll-out and
 * income) and the confirmed policy rate. It then creates two ledger rows per period, the general
 * taxation row and the immediate-refund row. Each row gets a current deduction and a current
 * roll-out amount, and getAddDeductRow's keys choose which formula applies. Existing ledger rows
 * are deleted only after every new row is built, and the new rows are then handed to a background
 * save task.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.IAccountEngine;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 进项加计抵减表
 */
public class AddDeductionEngine implements IAccountEngine<TcvatEngineModel> {
    private static Log logger = LogFactory.getLog(AddDeductionEngine.class);
    private static final String ORGID_KEY = "orgid";
    private static final String REPORT_PERIOD = "reportperiod";
    private static final String ROLLOUTTYPE_10 = "10";
    private static final String ROLLOUTTYPE_11 = "11";
    /**
     * Income tax-method codes whose tax amount is excluded from the income share used by the
     * general row.
     */
    private Set<String> INCOMETAXMETHOD = Sets.newHashSet("19", "20");
    @Override
    public void execute(TcvatEngineModel model) {
        logger.info("开始执行进项税额加计抵减台账引擎");
        long start = System.currentTimeMillis();
        String orgId = model.getOrgId();
        insertData(orgId, model);
        logger.info("结束执行进项税额加计抵减台账引擎，耗时：" + (System.currentTimeMillis()-start));
    }

    /**
     * 生成数据
     * @param orgId
     * @param model
     */
    public void insertData(String orgId,TcvatEngineModel model) {
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        // Copied unchanged onto every generated row.
        Object deadLine = model.getCustom().get("deadLine");
        List<DynamicObject> result = new ArrayList<>(16);
        // Periods to fill come from the draft purpose and the skssqq/skssqz range in the model's
        // custom map; all four queries below are limited to these periods.
        List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String)model.getCustom().get("skssqq"), (String)model.getCustom().get("skssqz"));
        QFilter taxPeriodFilter = new QFilter("taxperiod", "in", dateList);
        DynamicObjectCollection deductionSummarys = QueryServiceHelper.query((String) model.getDraftMetaDataDTO().getAddDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_SUMMARY)
                , "deductiontype,taxamount,inputtaxamount,taxperiod", new QFilter[] { orgFilter, taxPeriodFilter });
        DynamicObjectCollection jzjtjxseSummarys = QueryServiceHelper.query((String) model.getDraftMetaDataDTO().getAddDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JZJT_JXSE_SUMMARY)
                , "jzjtamount,amountsum,splitrate,inputtax,jzjtjxtax,taxperiod,jzjtlx", new QFilter[] { orgFilter, taxPeriodFilter });
        DynamicObjectCollection rollOutSummarys = QueryServiceHelper.query((String) model.getDraftMetaDataDTO().getAddDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_ROLLOUT_SUMMARY),
                "jzjt,rollouttype,accountingamount,jzjtrolloutamount,taxperiod", new QFilter[] { orgFilter, taxPeriodFilter });
        DynamicObjectCollection incomeSummarys = QueryServiceHelper.query(model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(), "taxperiod,taxmethodtype,taxamount", new QFilter[] { orgFilter, taxPeriodFilter });
        // The rate comes back already divided by 100, for example "15%" becomes 0.15, and a policy
        // value of "N" becomes "0". Both formulas multiply by this value directly.
        String deductionRate = getDeductionRate(orgId,model).replace("%","");
        for (String date : dateList){
            // 进项税额加计抵减政策未勾选
            if("N".equals(deductionRate)){
                return;
            }
            //进项税额
            List<DynamicObject> deductionSummary = deductionSummarys.stream().filter(one -> date.equals(one.getString("taxperiod"))).collect(Collectors.toList());
            //进项税额加计抵减转出说明
            List<DynamicObject> rollOutSummary = rollOutSummarys.stream().filter(one -> date.equals(one.getString("taxperiod"))).collect(Collectors.toList());
            //收入明细
            List<DynamicObject> incomeSummary = incomeSummarys.stream().filter(one -> date.equals(one.getString("taxperiod"))).collect(Collectors.toList());
            //进项税额分析
            List<DynamicObject> jzjtjxseSum = jzjtjxseSummarys.stream().filter(one -> date.equals(one.getString("taxperiod"))).collect(Collectors.toList());
            // Yields rows in a fixed order, "1" (general) then "2" (immediate refund); the key
            // selects the formula branch in both amount methods.
            Set<Map.Entry<String, String>> entries = getAddDeductRow().entrySet();
            for (Iterator<Map.Entry<String, String>> it = entries.iterator(); it.hasNext();){
                Map.Entry<String, String> map = it.next();
                DynamicObject entity = BusinessDataServiceHelper.newDynamicObject(model.getDraftMetaDataDTO().getAddDeduction().getAccountMetaDataName());
                entity.set("org",orgId);
                entity.set("servicetype",map.getValue());
                //当期进项
                BigDecimal divideAmou = getIncomeSaleAmou(incomeSummary);
                entity.set("currentamount",getCurrentAmount(deductionRate,deductionSummary,jzjtjxseSum,divideAmou,map.getKey()));
                //当期转出
                entity.set("currentdecrease",getCurrentDecreaseAmount(deductionRate, rollOutSummary,divideAmou,map.getKey()));
                entity.set("rowno",map.getKey());
                entity.set("taxperiod",date);
                entity.set("deadline",deadLine);
                result.add(entity);
            }
        }
        // 删除台账数据
        DraftEngineEnum.YBNSR.deleteAddDeduction(model);
        // Saving runs as a PartitionSaveTask on the shared thread pool instead of inline, so the
        // rows may not be stored yet when execute returns.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(result));
    }

    /**
     * Reads the policy-confirmation record for this org and draft purpose whose report period lies
     * between the first day of the start month and the last day of the end month. A
     * "deductionrate" of "N" gives "0". Otherwise the percent sign is stripped and the number is
     * divided by 100, for example "10%" gives "0.10".
     */
    private String getDeductionRate(String orgId,TcvatEngineModel model){
        Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(model.getStartDate(), "yyyy-MM"));
        Date endDate = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(model.getEndDate(), "yyyy-MM"));
        QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
        QFilter taxperiodFilter = new QFilter("reportperiod", ">=", DateUtils.getDayFirst(startDate)).and(new QFilter("reportperiod", "<=", DateUtils.getDayLast(endDate)));
        QFilter draftPurposeFilter = new QFilter("draftpurpose", "=", model.getDraftMetaDataDTO().getDraftPurpose());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(model.getDraftMetaDataDTO().getPolicyConfirm().getAccountMetaDataName(), "deductionrate", new QFilter[] { orgFilter, taxperiodFilter, draftPurposeFilter });
        return "N".equals(dynamicObject.getString("deductionrate"))?"0": BigDecimalUtil.divideObject(BigDecimalUtil.toBigDecimal(dynamicObject.getString("deductionrate").replace("%","")),100,2).toPlainString();
    }
    /*
        当期加计抵减进项税额计算
        类别 1一般计税项目：（可抵扣进项税额-按比例分割的进项税额）×政策比例×收入占比
        类别 2即征即退项目：按比例分割的进项税额×政策比例
    */
    private  BigDecimal getCurrentAmount(String deductionRate,List<DynamicObject> deductionSummary,List<DynamicObject> jzjtjxseSummarys,BigDecimal divideAmou,String key){
        //可抵扣进项税额
        BigDecimal totalTaxAmoumt = BigDecimal.ZERO;
        //按比例分割的进项税额
        BigDecimal totalInputTaxAmount = BigDecimal.ZERO;
        //政策比例为空时返回0
        if(StringUtils.isEmpty(deductionRate)){
            // An empty rate string gives zero without reading any summary.
            return BigDecimal.ZERO;
        }
        // Sum of deductible input tax for the period.
        for (DynamicObject object : deductionSummary){
            totalTaxAmoumt = totalTaxAmoumt.add(object.getBigDecimal("taxamount"));
        }
        // Sum of input tax split off to immediate-refund projects.
        for (DynamicObject object : jzjtjxseSummarys){
            totalInputTaxAmount = totalInputTaxAmount.add(object.getBigDecimal("jzjtjxtax"));
        }
        if("1".equals(key)){
            // General row: (deductible minus split-off tax) times rate, then times the income
            // share. For example, with 1000 deductible, 200 split off, a rate of 0.15 and a share
            // of 0.8: 800 × 0.15 = 120, then 120 × 0.8 = 96.
            BigDecimal oldResult =  BigDecimalUtil.multiplyObject(BigDecimalUtil.subtractObject(totalTaxAmoumt,totalInputTaxAmount),new BigDecimal(deductionRate.replace("%","")),8, 4);
            return BigDecimalUtil.multiplyObject(oldResult,divideAmou,8,4);
        }else {
            // Every key other than "1" takes this branch: split-off tax times rate with no income
            // share, for example 200 × 0.15 = 30.
            return BigDecimalUtil.multiplyObject(totalInputTaxAmount,new BigDecimal(deductionRate.replace("%","")),2, 4);
        }
    }

    // 收入中计税方法19、20以外的税额占比，总税额为0时取1
    private BigDecimal getIncomeSaleAmou(List<DynamicObject> incomeSummary){
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal mstotal = BigDecimal.ZERO;
        for (DynamicObject dyn : incomeSummary) {
            String taxmethodtype = dyn.getString("taxmethodtype");
            BigDecimal taxamount = dyn.getBigDecimal("taxamount");
            // Rows coded 19 or 20 count toward both the excluded total and the overall total.
            if (INCOMETAXMETHOD.contains(taxmethodtype)) {
                mstotal = mstotal.add(taxamount);
            }
            total = total.add(taxamount);
        }
        // With no income tax in the period the share is 1, so the general row is not reduced and
        // no division by zero occurs.
        if (total.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ONE;
        }
        // Share of tax outside codes 19/20, divided to 8 decimal places with HALF_UP rounding. For
        // example, 250 excluded out of 1000 total gives 1 − 0.25 = 0.75.
        return BigDecimal.ONE.subtract(mstotal.divide(total, 8, 4));
    }
    /*
    当期加计抵减进项转出额
    类别 1一般计税项目：（进项转出金额-用于加计抵减项目的进项转出金额）×政策比例×收入占比
    类别 2即征即退项目：用于加计抵减项目的进项转出金额×政策比例
    */
    private  BigDecimal getCurrentDecreaseAmount(String deductionRate,List<DynamicObject> list,BigDecimal divideAmou,String key){
        //进项转出金额
        BigDecimal totalTaxAmoumt = BigDecimal.ZERO;
        //用于加计抵减项目的进项转出金额
        BigDecimal jzjtTotalRolloutAmount = BigDecimal.ZERO;
        //政策比例为空时返回0
        if(StringUtils.isEmpty(deductionRate)){
            // Like getCurrentAmount, an empty rate short-circuits to zero.
            return BigDecimal.ZERO;
        }
        // A single roll-out row can add to both sums: its accounting amount unless its type is 10
        // or 11, and its immediate-refund roll-out amount when jzjt is 1 or 2.
        for (DynamicObject object : list){
            String jzjt = object.getString("jzjt");
            String rollouttype = object.getString("rollouttype");
            //转出类型10、11以外的进项转出金额
            if(!(ROLLOUTTYPE_10.equals(rollouttype)||ROLLOUTTYPE_11.equals(rollouttype))){
                totalTaxAmoumt = totalTaxAmoumt.add(object.getBigDecimal("accountingamount"));
            }
            if("1".equals(jzjt)||"2".equals(jzjt)){
                //用于加计抵减项目的进项转出金额
                jzjtTotalRolloutAmount = jzjtTotalRolloutAmount.add(object.getBigDecimal("jzjtrolloutamount"));
            }
        }
        if("1".equals(key)){
            // General row mirrors the deduction formula. For example, roll-out 500 with
            // immediate-refund part 100, rate 0.15 and share 0.75: 400 × 0.15 = 60, then 60 × 0.75
            // = 45.
            BigDecimal oldResult = BigDecimalUtil.multiplyObject(BigDecimalUtil.subtractObject(totalTaxAmoumt,jzjtTotalRolloutAmount),	new BigDecimal(deductionRate),8, 4);
            return BigDecimalUtil.multiplyObject(oldResult,divideAmou,8, 4);
        }else {
            // Immediate-refund row: only the immediate-refund roll-out amount times rate, for
            // example 100 × 0.15 = 15.
            return BigDecimalUtil.multiplyObject(jzjtTotalRolloutAmount,new BigDecimal(deductionRate),2, 4);
        }
    }

    /**
     * 获取进项加计抵减表行
     * @return
     */
    public Map<String, String> getAddDeductRow() {
        // A new LinkedHashMap is built on each call, keeping insertion order. Each key is stored
        // as the row number and each localized label as the service type.
        return new LinkedHashMap<String, String>() {
            private static final long serialVersionUID = 1L;
            {
                put("1", ResManager.loadKDString("一般计税项目", "AddDeductionEngine_0", "taxc-tcvat", new Object[0]));
                put("2", ResManager.loadKDString("即征即退项目", "AddDeductionEngine_1", "taxc-tcvat", new Object[0]));
            }
        };
    }
}
