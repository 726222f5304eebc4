/*
 * Computes the additional input-tax deduction ledger rows for one organisation and tax period and
 * replaces the stored rows with them. insertData reads the period's deduction and roll-out ledger
 * rows and derives one deduction rate from the policy-confirmation ledger. It then builds one row
 * per entry of getAddDeductRow, keyed "1" and "2". Each row's current amount comes from the
 * deduction totals and its current decrease from the roll-out totals, both scaled by that rate.
 * The old rows are deleted and the new ones saved inside one transaction, which is marked for
 * rollback if either step throws.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.IAccountEngine;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;

import org.apache.commons.lang.StringUtils;

public class YbhzAddDeductionEngine implements IAccountEngine<TcvatEngineModel> {
    private static Log logger = LogFactory.getLog(YbhzAddDeductionEngine.class);
    /**
     * Only the policy-confirmation query in getDeductionRate filters on this key; the two ledger
     * queries in insertData filter on "org".
     */
    private static final String ORGID_KEY = "orgid";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    /**
     * Roll-out rows whose type is "10" or "11" are left out of the accounting-amount total in
     * getCurrentDecreaseAmount.
     */
    private static final String ROLLOUTTYPE_10 = "10";
    private static final String ROLLOUTTYPE_11 = "11";

    @Override
    public void execute(TcvatEngineModel model) {
        logger.info("开始执行进项税额加计抵减台账引擎");
        long start = System.currentTimeMillis();
        // The model's date strings are parsed once here, and insertData matches them exactly
        // against the ledgers' stored start and end dates.
        insertData(model, model.getOrgId(), DateUtils.stringToDate(model.getStartDate()), DateUtils.stringToDate(model.getEndDate()));
        logger.info("结束执行进项税额加计抵减台账引擎，耗时：" + (System.currentTimeMillis() - start));


    }

    public void insertData(TcvatEngineModel model, String orgId, Date startdate, Date enddate) {
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        String deductionEntity = draftMetaDataDTO.getDeduction().getAccountMetaDataName();
        String rollOutEntity = draftMetaDataDTO.getRollOut().getAccountMetaDataName();
        // Both ledger queries share the org, exact-period and taxpayer-type filters; the taxpayer
        // type comes from the model's custom map under "taxPayerType".
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
        QFilter taxPeriodFilter = new QFilter(START_DATE, QCP.equals, startdate).and(new QFilter(END_DATE, QCP.equals, enddate));
        QFilter payerTypeFilter = new QFilter("taxpayertype", QCP.equals, model.getCustom().get("taxPayerType"));
        // Neither query narrows by deduction type or roll-out type, so every matching row is
        // folded into the totals built by the helper methods.
        DynamicObjectCollection deductionSummary = QueryServiceHelper.query(deductionEntity, "deductiontype,taxamount,inputtaxamount", new QFilter[]{orgFilter, taxPeriodFilter,payerTypeFilter});
        DynamicObjectCollection rollOutSummary = QueryServiceHelper.query(rollOutEntity, "jzjt,rollouttype,accountingamount,jzjtrolloutamount", new QFilter[]{orgFilter, taxPeriodFilter,payerTypeFilter});
        Set<Map.Entry<String, String>> entries = getAddDeductRow().entrySet();
        Iterator<Map.Entry<String, String>> it = entries.iterator();
        List<DynamicObject> result = new ArrayList<>(entries.size());
        // The rate is computed once and reused for both rows; an empty string from
        // getDeductionRate makes both amounts zero.
        String deductionRate = getDeductionRate(model,orgId,startdate,enddate);
        while (it.hasNext()) {
            Map.Entry<String, String> map = it.next();
            DynamicObject entity = BusinessDataServiceHelper.newDynamicObject(draftMetaDataDTO.getAddDeduction().getAccountMetaDataName());
            entity.set("org", orgId);
            entity.set("servicetype", map.getValue());
            entity.set("currentamount", getCurrentAmount(deductionRate, deductionSummary, map.getKey()));
            entity.set("currentdecrease", getCurrentDecreaseAmount(deductionRate, rollOutSummary, map.getKey()));
            entity.set("taxpayertype", model.getCustom().get("taxPayerType"));
            // rowno keeps the map key, which is also what picks the formula in getCurrentAmount
            // and getCurrentDecreaseAmount.
            entity.set("rowno",map.getKey());
            entity.set(START_DATE,startdate);
            entity.set(END_DATE,enddate);
            result.add(entity);
        }
        // Any Throwable from the delete or the save marks the transaction for rollback and is
        // rethrown, so the caller sees the failure.
        try (TXHandle h = TX.required()) {
            try {
                DraftEngineEnum.YBHZ.deleteAddDeduction(model);
                SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
            } catch (Throwable t) {
                h.markRollback();
                throw t;
            }
        }
    }

    /**
     * The period filter here is a range (start on or after the first instant of startdate, end on
     * or before the last instant of enddate), and it also matches the draft purpose; queryOne
     * returns a single matching record or null.
     */
    private String getDeductionRate(TcvatEngineModel model, String orgId, Date startdate, Date enddate){
        QFilter orgFilter = new QFilter(ORGID_KEY, QCP.equals, Long.parseLong(orgId));
        QFilter taxperiodFilter = new QFilter(START_DATE, QCP.large_equals, DateUtils.getDayFirst(startdate))
                .and(new QFilter(END_DATE, QCP.less_equals, DateUtils.getDayLast(enddate)));
        QFilter draftPurposeFilter = new QFilter("draftpurpose",QCP.equals,model.getDraftMetaDataDTO().getDraftPurpose());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(model.getDraftMetaDataDTO().getPolicyConfirm().getAccountMetaDataName(), "deductionrate", new QFilter[]{orgFilter, taxperiodFilter,draftPurposeFilter});
        // No record gives "", "N" gives "0", and any other value has its percent sign stripped and
        // is divided by 100 to two decimals, so "5%" becomes "0.05".
        return dynamicObject == null ? "" : "N".equals(dynamicObject.getString("deductionrate")) ? "0" :
                BigDecimalUtil.divideObject(BigDecimalUtil.toBigDecimal(dynamicObject.getString("deductionrate").replace("%", "")),100,2).toPlainString();
    }

    /**
     * Sums taxamount and inputtaxamount over every deduction row; key "1" gets (tax total − input
     * total) × rate and any other key gets input total × rate. With totals 1000 and 200 and rate
     * 0.05, row "1" is 800 × 0.05 = 40 and row "2" is 200 × 0.05 = 10.
     */
    private BigDecimal getCurrentAmount(String deductionRate, DynamicObjectCollection list, String key){
        BigDecimal totalTaxAmoumt = BigDecimal.ZERO;
        BigDecimal totalInputTaxAmount = BigDecimal.ZERO;
        // Returning before the loop also keeps new BigDecimal("") from being reached, which would
        // throw NumberFormatException.
        if (StringUtils.isEmpty(deductionRate)){
            return BigDecimal.ZERO;
        }
        for (DynamicObject object:list){
            totalTaxAmoumt = totalTaxAmoumt.add(object.getBigDecimal("taxamount"));
            totalInputTaxAmount = totalInputTaxAmount.add(object.getBigDecimal("inputtaxamount"));
        }
        if ("1".equals(key)){
            return BigDecimalUtil.multiplyObject(
                    BigDecimalUtil.subtractObject(totalTaxAmoumt,totalInputTaxAmount)
                    ,new BigDecimal(deductionRate),2,4);
        }
        return BigDecimalUtil.multiplyObject(totalInputTaxAmount,new BigDecimal(deductionRate),2,4);
    }

    /**
     * Key "1" gets (accounting total − immediate-refund roll-out total) × rate, other keys the
     * refund total × rate. Rows (type "01", accounting 300, jzjt "0") and (type "10", accounting
     * 50, jzjt "1", refund roll-out 40) give totals 300 and 40, so row "1" is 260 × 0.05 = 13 and
     * row "2" is 40 × 0.05 = 2.
     */
    private BigDecimal getCurrentDecreaseAmount(String deductionRate, DynamicObjectCollection list, String key){
        BigDecimal totalTaxAmoumt = BigDecimal.ZERO;
        BigDecimal jzjtTotalRolloutAmount = BigDecimal.ZERO;
        if (StringUtils.isEmpty(deductionRate)){
            return BigDecimal.ZERO;
        }
        for (DynamicObject object:list){
            String jzjt = object.getString("jzjt");
            String rollouttype = object.getString("rollouttype");
            if(!ROLLOUTTYPE_10.equals(rollouttype)&&!ROLLOUTTYPE_11.equals(rollouttype)){
                totalTaxAmoumt = totalTaxAmoumt.add(object.getBigDecimal("accountingamount"));
            }
            // The two checks are independent, so one row can add to both totals, as the type "10"
            // row in the example adds only to the refund total.
            if("1".equals(jzjt)||"2".equals(jzjt)){
                jzjtTotalRolloutAmount = jzjtTotalRolloutAmount.add(object.getBigDecimal("jzjtrolloutamount"));
            }
        }
        if ("1".equals(key)){
            return BigDecimalUtil.multiplyObject(
                    BigDecimalUtil.subtractObject(totalTaxAmoumt,jzjtTotalRolloutAmount)
                    ,new BigDecimal(deductionRate),2,4);
        }
        return BigDecimalUtil.multiplyObject(jzjtTotalRolloutAmount,new BigDecimal(deductionRate),2,4);
    }

    /**
     * A fresh LinkedHashMap is built on each call, so iteration keeps "1" before "2"; the values
     * are localized labels from the taxc-tcvat resources, saved as servicetype.
     */
    public Map<String, String> getAddDeductRow() {
        return new LinkedHashMap<String, String>() {
            private static final long serialVersionUID = 1L;
            {
                put("1", ResManager.loadKDString("一般计税项目", "YbhzAddDeductionEngine_0", "taxc-tcvat", new Object[0]));
                put("2", ResManager.loadKDString("即征即退项目", "YbhzAddDeductionEngine_1", "taxc-tcvat", new Object[0]));
            }
        };
    }
}
