/*
 * After income data changes, recomputes the jzjt parts of the input deduction, input roll-out,
 * jzjt input tax and add-deduction drafts. getIncomeJzjtAmount produces the jzjt and total sums
 * for one period, which updateDeductionDate and updateRollOutDate take as input. Both split
 * amounts through updateDeductDynam, save the details and move each summary by the change of its
 * details. Draft metadata naming the entities comes from the draftpurpose and taxpayer type in
 * params. updateFiled and addRollOutRecord keep jzjtrolloutamount in step when accountingamount is
 * adjusted by hand.
 */
package kd.taxc.tcvat.business.service.draft;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.AddDeductionService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.impl.service.JzjtJxseEngineService;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * 收入底稿调整后，按即征即退销售额占比重算进项抵扣、进项转出、即征即退进项税额与加计抵减底稿
 */
public class DeductionRolloutService {

    /**
     * Keys of the map that getIncomeJzjtAmount returns and the two update methods read back.
     */
    private static final String INVOICE_JZJT_SUM = "invoiceJzjtSum";
    private static final String TAX_AMOUNT_SUM = "taxAmountSum";

    /**
     * 当期即征即退销售额与销售额合计
     */
    public Map<String, BigDecimal> getIncomeJzjtAmount(Map<String, Object> params, String datestr) {
        DraftMetaDataDTO metaData = getMetaData(params);
        // orgid is parsed from its string form, and only income rows of exactly the given
        // taxperiod string are read.
        DynamicObjectCollection incomes = QueryServiceHelper.query(metaData.getIncome().getAccountMetaDataName(), "taxperiod,taxamount,jzjt",
                new QFilter[]{new QFilter("org", "=", Long.parseLong(params.get("orgid").toString())), new QFilter("taxperiod", "=", datestr)});
        BigDecimal taxAmountSum = BigDecimal.ZERO;
        BigDecimal invoiceJzjtSum = BigDecimal.ZERO;
        for (DynamicObject income : incomes) {
            taxAmountSum = taxAmountSum.add(income.getBigDecimal("taxamount"));
            // Every row adds to the total, but only rows with jzjt "1" add to the jzjt sum. For
            // example, rows of 100 (jzjt 1) and 400 (jzjt 0) give a jzjt sum of 100 and a total of
            // 500.
            if ("1".equals(income.getString("jzjt"))) {
                invoiceJzjtSum = invoiceJzjtSum.add(income.getBigDecimal("taxamount"));
            }
        }
        Map<String, BigDecimal> result = new HashMap<>(2);
        result.put(INVOICE_JZJT_SUM, invoiceJzjtSum);
        result.put(TAX_AMOUNT_SUM, taxAmountSum);
        return result;
    }

    /**
     * 进项抵扣明细中即征即退（consumertype=5）发票的即征即退进项税额，并回写抵扣汇总的即征即退进项税额
     */
    public void updateDeductionDate(Map<String, Object> params, Map<String, BigDecimal> incomeJzjtAmount, String datestr) {
        DraftMetaDataDTO metaData = getMetaData(params);
        // The detail entity is looked up in the deduction metadata under the input authentication
        // detail key.
        String detailEntity = metaData.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCT_INPUT_AUTH_DETAIL);
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(params.get("orgid").toString()));
        QFilter periodFilter = new QFilter("taxperiod", "=", datestr);
        DynamicObject[] details = BusinessDataServiceHelper.load(detailEntity,
                "id,taxaccountserialno,consumertype,currentsigntaxamount,jzjtxse,xsehe,hfbl,jzjsjxse", new QFilter[]{orgFilter, periodFilter});
        // 汇总行按明细变动额调整，保留汇总行上已有的手工调整
        Map<String, BigDecimal> deltaBySerial = new HashMap<>();
        for (DynamicObject detail : details) {
            // Only consumertype "5" details are recomputed; the others keep their values.
            if (!"5".equals(detail.getString("consumertype"))) {
                continue;
            }
            // The old value is kept so that only the change, not the new total, is pushed to the
            // summary.
            BigDecimal before = detail.getBigDecimal("jzjsjxse");
            updateDeductDynam(detail, incomeJzjtAmount.get(INVOICE_JZJT_SUM), incomeJzjtAmount.get(TAX_AMOUNT_SUM), "currentsigntaxamount", "jzjsjxse");
            // Changes are summed per taxaccountserialno. For example, two details of one serial
            // going from 10 to 12 and from 5 to 4 give a delta of 1.
            deltaBySerial.merge(detail.getString("taxaccountserialno"), detail.getBigDecimal("jzjsjxse").subtract(before), BigDecimal::add);
        }
        // With no consumertype "5" detail, nothing is saved at all.
        if (deltaBySerial.isEmpty()) {
            return;
        }
        // Every loaded detail is saved, including those left unchanged.
        SaveServiceHelper.update(details);
        DynamicObject[] summaries = BusinessDataServiceHelper.load(metaData.getDeduction().getAccountMetaDataName(), "id,serialno,inputtaxamount",
                new QFilter[]{orgFilter, periodFilter, new QFilter("serialno", "in", new ArrayList<>(deltaBySerial.keySet()))});
        for (DynamicObject summary : summaries) {
            // Each summary adds the summed detail change for its serialno. For example, 80 with a
            // delta of 1 becomes 81.
            summary.set("inputtaxamount", summary.getBigDecimal("inputtaxamount").add(deltaBySerial.getOrDefault(summary.getString("serialno"), BigDecimal.ZERO)));
        }
        SaveServiceHelper.update(summaries);
    }

    /**
     * 进项转出明细按转出规则的即征即退标记重算即征即退转出额，并回写转出汇总
     */
    public void updateRollOutDate(Map<String, Object> params, Map<String, BigDecimal> incomeJzjtAmount, String datestr) {
        DraftMetaDataDTO metaData = getMetaData(params);
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(params.get("orgid").toString()));
        QFilter periodFilter = new QFilter("taxperiod", "=", datestr);
        // Each roll-out summary carries its rule's jzjt flag, and its details are reached through
        // its serialno.
        DynamicObject[] summaries = BusinessDataServiceHelper.load(metaData.getRollOut().getAccountMetaDataName(),
                "id,serialno,jzjt,accountingamount,jzjtrolloutamount", new QFilter[]{orgFilter, periodFilter});
        String detailEntity = metaData.getRollOut().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_ROLLOUT_DETAIL);
        BigDecimal jzjtSum = incomeJzjtAmount.get(INVOICE_JZJT_SUM);
        BigDecimal totalSum = incomeJzjtAmount.get(TAX_AMOUNT_SUM);
        for (DynamicObject summary : summaries) {
            String jzjt = summary.getString("jzjt");
            // One detail query per summary, matched on taxaccountserialno.
            DynamicObject[] details = BusinessDataServiceHelper.load(detailEntity, "id,amount,jzjtxse,xsehe,hfbl,jzjtrolloutamount",
                    new QFilter[]{new QFilter("taxaccountserialno", "=", summary.getString("serialno"))});
            BigDecimal delta = BigDecimal.ZERO;
            for (DynamicObject detail : details) {
                BigDecimal before = detail.getBigDecimal("jzjtrolloutamount");
                // jzjt "2" splits the amount by the sales ratio, and "1" takes the full amount.
                // Any other value sets the jzjt part to zero and clears the ratio fields.
                if ("2".equals(jzjt)) {
                    updateDeductDynam(detail, jzjtSum, totalSum, "amount", "jzjtrolloutamount");
                } else {
                    detail.set("jzjtxse", BigDecimal.ZERO);
                    detail.set("xsehe", BigDecimal.ZERO);
                    detail.set("hfbl", BigDecimal.ZERO);
                    detail.set("jzjtrolloutamount", "1".equals(jzjt) ? detail.getBigDecimal("amount") : BigDecimal.ZERO);
                }
                // delta collects the change of each detail, for summaries whose rule is not "1".
                delta = delta.add(detail.getBigDecimal("jzjtrolloutamount").subtract(before));
            }
            // Saves are skipped for empty arrays.
            if (details.length > 0) {
                SaveServiceHelper.update(details);
            }
            // 全额即征即退的规则即征即退转出额等于转出额（含调整），其余按明细变动额调整
            summary.set("jzjtrolloutamount", "1".equals(jzjt) ? summary.getBigDecimal("accountingamount")
                    : summary.getBigDecimal("jzjtrolloutamount").add(delta));
        }
        if (summaries.length > 0) {
            SaveServiceHelper.update(summaries);
        }
    }

    /**
     * 即征即退划分：比例 = 即征即退销售额 / 销售额合计，即征即退部分 = 税额字段 × 比例
     */
    public void updateDeductDynam(DynamicObject detail, BigDecimal invoiceJzjtSum, BigDecimal taxAmountSum, String taxField, String jzjtField) {
        // Null sums count as zero.
        BigDecimal jzjtSum = invoiceJzjtSum == null ? BigDecimal.ZERO : invoiceJzjtSum;
        BigDecimal totalSum = taxAmountSum == null ? BigDecimal.ZERO : taxAmountSum;
        detail.set("jzjtxse", jzjtSum);
        detail.set("xsehe", totalSum);
        // A zero total gives a zero ratio and a zero jzjt amount, which avoids dividing by zero.
        if (totalSum.signum() == 0) {
            detail.set("hfbl", BigDecimal.ZERO);
            detail.set(jzjtField, BigDecimal.ZERO);
        } else {
            // Ratio at 6 decimals, HALF_UP. For example, 300 / 1000 gives 0.300000, and a tax
            // field of 250.55 gives 75.165, which rounds to 75.17.
            BigDecimal rate = jzjtSum.divide(totalSum, 6, RoundingMode.HALF_UP);
            detail.set("hfbl", rate);
            detail.set(jzjtField, detail.getBigDecimal(taxField).multiply(rate).setScale(2, RoundingMode.HALF_UP));
        }
    }

    /**
     * 收入变动后重算即征即退进项税额底稿的分摊比例与即征即退进项税额
     */
    public static void updateJzjtJxseDraft(Map<String, Object> params) {
        DraftMetaDataDTO metaData = getMetaData(params);
        // When no jzjt input tax draft is configured, nothing is recalculated.
        if (metaData.getJzjtjxse() == null || metaData.getJzjtjxse().getAccountMetaDataName() == null) {
            return;
        }
        Long orgid = Long.parseLong(params.get("orgid").toString());
        // getRealQuarter supplies the taxperiod list, which filters both the income rows and the
        // summaries.
        List<String> dateList = TaxDeclarationService.getRealQuarter(params.get("draftpurpose").toString(), orgid.toString(),
                params.get("skssqq").toString(), params.get("skssqz").toString());
        DynamicObjectCollection incomes = QueryServiceHelper.query(metaData.getIncome().getAccountMetaDataName(), "taxperiod,taxamount,jzjt,nrjzjtjs",
                new QFilter[]{new QFilter("org", "=", orgid), new QFilter("taxperiod", "in", dateList)});
        // The jzjttscl parameter counts as false when null. Otherwise it is cast to boolean, so it
        // must hold a Boolean.
        Object jzjttscl = SystemParamUtil.getAppParameter("tcvat", "jzjttscl", orgid);
        JzjtJxseEngineService engineService = new JzjtJxseEngineService();
        // The returned map is read under the keys jzjtSellAmount, totalSellAmount and splitRate.
        Map<String, BigDecimal> amounts = engineService.getIncomePeriodAmount(incomes, jzjttscl != null && (boolean) jzjttscl,
                TaxDeclarationService.getJzjtJxseSplitRateScale(orgid), dateList);
        DynamicObject[] summaries = BusinessDataServiceHelper.load(metaData.getJzjtjxse().getAccountMetaDataName(),
                "id,jzjtlx,inputtax,splitrate,jzjtamount,amountsum,jzjtjxtax",
                new QFilter[]{new QFilter("org", "=", orgid), new QFilter("taxperiod", "in", dateList)});
        for (DynamicObject summary : summaries) {
            // Only "wfhf" summaries take sales amounts and the ratio from income. Every summary is
            // then passed to calcJzjtjxTax with its own inputtax.
            if ("wfhf".equals(summary.getString("jzjtlx"))) {
                summary.set("jzjtamount", amounts.get("jzjtSellAmount"));
                summary.set("amountsum", amounts.get("totalSellAmount"));
                summary.set("splitrate", amounts.get("splitRate"));
            }
            engineService.calcJzjtjxTax(summary, summary.getBigDecimal("inputtax"));
        }
        if (summaries.length > 0) {
            SaveServiceHelper.update(summaries);
        }
    }

    /**
     * 重新生成加计抵减底稿
     */
    public static void updateAddDeductionDraft(Map<String, Object> params) {
        // Working on a copy leaves the caller's map unchanged while keys are added.
        Map<String, Object> customParams = new HashMap<>(params);
        // The lowercase key is filled from taxPayerType only when it is absent.
        customParams.putIfAbsent("taxpayertype", params.get("taxPayerType"));
        String orgid = params.get("orgid").toString();
        // deadLine is computed from draftpurpose, org and the parsed period only when the caller
        // did not supply one.
        if (customParams.get("deadLine") == null) {
            customParams.put("deadLine", TaxDeclareHelper.getDeadLine(String.valueOf(params.get("draftpurpose")), orgid,
                    DateUtils.stringToDate(params.get("skssqq").toString()), DateUtils.stringToDate(params.get("skssqz").toString())));
        }
        new AddDeductionService().executeAddDeductionEngine(customParams, getMetaData(params), orgid);
    }

    /**
     * 底稿单元格调整后的联动：转出底稿调整转出额时，全额即征即退的规则同步即征即退转出额
     */
    public static void updateFiled(DynamicObject draftObj, String fieldName, Object adjustsumamount, String updateDraft) {
        // Only an accountingamount change on a row that has both jzjt and jzjtrolloutamount is
        // handled; everything else returns untouched.
        if (!"accountingamount".equals(fieldName) || !draftObj.containsProperty("jzjtrolloutamount") || !draftObj.containsProperty("jzjt")) {
            return;
        }
        String jzjt = draftObj.getString("jzjt");
        // The adjusted amount is parsed from its string form, and null counts as zero.
        BigDecimal amount = adjustsumamount == null ? BigDecimal.ZERO : new BigDecimal(adjustsumamount.toString());
        // Rule "1" copies the amount and "0" sets zero. Other values, such as "2", leave
        // jzjtrolloutamount unchanged.
        if ("1".equals(jzjt)) {
            draftObj.set("jzjtrolloutamount", amount);
        } else if ("0".equals(jzjt)) {
            draftObj.set("jzjtrolloutamount", BigDecimal.ZERO);
        }
    }

    /**
     * 全额即征即退的转出规则：转出额的调整记录同时记为即征即退转出额的调整记录
     */
    public static void addRollOutRecord(IDataModel model, String tzsm0, String tzsm1, Object oldRuleTzsm, Object oldManualTzsm,
                                        Map<String, Object> customParams, List<DynamicObject> saveList, BigDecimal oldRuleAdjustAmount,
                                        BigDecimal oldManualAdjustAmount, BigDecimal ruleAdjustAmount, BigDecimal manualAdjustAmount) {
        String updateDraft = (String) customParams.get("updateDraft");
        // Runs only for accountingamount adjustments that name both the draft entity and the row
        // id.
        if (!"accountingamount".equals(customParams.get("fieldName")) || updateDraft == null || customParams.get("id") == null) {
            return;
        }
        DynamicObject draft = QueryServiceHelper.queryOne(updateDraft, "id,jzjt", new QFilter[]{new QFilter("id", "=", Long.valueOf(customParams.get("id").toString()))});
        // Only rows whose rule jzjt is "1" get twin records.
        if (draft == null || !"1".equals(draft.getString("jzjt"))) {
            return;
        }
        // The loop runs over a snapshot because copies are appended to saveList inside it. Adding
        // to a standard list while iterating it directly would throw
        // ConcurrentModificationException.
        List<DynamicObject> records = new ArrayList<>(saveList);
        for (DynamicObject record : records) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(DraftConstant.TCVAT_DRAFT_EDIT);
            // Each copy takes these fields from its source record, so every adjustment record gets
            // a twin whose rowcode is jzjtrolloutamount.
            for (String key : Arrays.asList("adjusttype", "itemname", "taxorg", "tzszq", "tzszh", "tzsm", "draftid", "drafttype",
                    "originamount", "draftnumber", "creator", "createtime", "isrefreshmodify")) {
                copy.set(key, record.get(key));
            }
            copy.set("rowcode", "jzjtrolloutamount");
            saveList.add(copy);
        }
    }

    private static DraftMetaDataDTO getMetaData(Map<String, Object> params) {
        // "taxpayertype" wins over "taxPayerType". A missing purpose defaults to NSSB, and a
        // missing type defaults to zzsybnsr.
        Object taxPayerType = params.get("taxpayertype") != null ? params.get("taxpayertype") : params.get("taxPayerType");
        Object draftPurpose = params.get("draftpurpose");
        return DraftMetaDataDTO.getMetaData(draftPurpose == null ? DraftMetaDataDTO.NSSB : draftPurpose.toString(),
                taxPayerType == null ? "zzsybnsr" : taxPayerType.toString());
    }
}
