/*
 * Builds the draft of input tax that is waiting to be deducted or cannot be deducted. It reads the
 * policy-confirm record for the reporting months and takes the DEDUCT rule ids from its
 * ruledata_tag JSON. It resolves those ids against the organisation's deduct rules. For each
 * period, initMap makes one zeroed summary per business definition in a fixed code list. Each
 * confirmed rule's count, amount and tax-amount results are added to the summary of its deduct
 * type. Summaries left with a negative count or with no accounting rows are dropped. The rest take
 * draft-edit adjustments matched by deductiontype. Old data is deleted, rows and summaries are
 * queued for saving, and the edit records are relinked. Without confirmed rules, only the deletion
 * runs.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.impl.utils.WaitDeductionUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

/**
 * 待抵不得抵扣进项计算引擎
 **/
public class WaitDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(WaitDeductionEngine.class);


    /**
     * 引擎执行入口
     */
    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行待进项抵扣引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = this.getEngineModel();
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        String rulePurpose = (String) model.getCustom().get("rulePurpose");
        // The start is moved to the first day of its month and the end to the last day of its
        // month, so the policy-confirm lookup covers whole months.
        Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(model.getStartDate()));
        Date endDate = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(model.getEndDate()));
        QFilter orgidFilter = new QFilter("orgid", "=", Long.parseLong(model.getOrgId()));
        // Both bounds are inclusive, so any reportperiod inside the widened months matches.
        QFilter reportPeriodFilter = new QFilter("reportperiod", ">=", startDate).and(new QFilter("reportperiod", "<=", endDate));
        // The taxpayer type here is fixed to the general taxpayer code and does not use the
        // model's custom value.
        QFilter taxPayerTypeFilter = new QFilter("taxplayeraptitude", "=", "zzsybnsr");
        QFilter draftPurposeFilter = new QFilter("draftpurpose", "=", model.getDraftMetaDataDTO().getDraftPurpose());

        // Only the id is queried; the full record is then loaded so that ruledata_tag can be read,
        // and a missing record leaves the rule JSON null.
        DynamicObject confirm = QueryServiceHelper.queryOne(draftMetaDataDTO.getPolicyConfirm().getAccountMetaDataName(), "id", new QFilter[]{orgidFilter, reportPeriodFilter, taxPayerTypeFilter, draftPurposeFilter});
        DynamicObject dynamicObject = confirm == null ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(confirm.getLong("id")), "tcvat_policy_confirm");
        String ruledata_tag = dynamicObject == null ? null : dynamicObject.getString("ruledata_tag");
        JSONObject object = JSONObject.parseObject(ruledata_tag);
        JSONArray deductionRules = new JSONArray();
        if (object != null) {
            // The array may be null when the JSON has no DEDUCT key, and the check below treats
            // that the same as an empty array.
            deductionRules = object.getJSONArray(RuleTypeEnum.DEDUCT.name());
        }
        String taxPayerType = (String) model.getCustom().get("taxPayerType");
        List<DynamicObject> deductRuleList = RuleUtils.getSharingAndOrgRules(Long.valueOf(Long.parseLong(model.getOrgId())), RuleTypeEnum.DEDUCT, taxPayerType.replace("zzs", ""), rulePurpose).get(RuleTypeEnum.DEDUCT);

        if (deductionRules != null && !deductionRules.isEmpty()) {
            List<DynamicObject> summaryList = new ArrayList<>(10);
            List<DynamicObject> summaryAccountingList = new ArrayList<>();
            List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));

            //待抵不得必须要从数据库中提取的信息
            List<String> initList = Arrays.asList("VAT_JXDK_BQDK_11", "VAT_JXDK_DDK_1", "VAT_JXDK_DDK_2", "VAT_JXDK_DDK_3", "VAT_JXDK_DDK_4", "VAT_JXDK_DDK_5",
                    "VAT_JXDK_DDK_6", "VAT_JXDK_DDK_7", "VAT_JXDK_DDK_8", "VAT_JXDK_DDK_9", "VAT_JXDK_DDK_00",
                    "VAT_JXDK_BQDK_15", "VAT_JXDK_BQDK_16", "VAT_JXDK_BQDK_17", "VAT_JXDK_BQDK_18");
            // Each business definition returned here gets its own summary per period, keyed by its
            // id, so rules whose deduct type is not in this list have nowhere to accumulate.
            DynamicObjectCollection query = QueryServiceHelper.query("tpo_tcvat_bizdef", "id,number", new QFilter[]{new QFilter("number", "in", initList)});

            DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getWaitDeduction());
            DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
            for (String date : dateList) {
                // The map is rebuilt for every period, so each period gets new summaries and
                // serial numbers.
                HashMap<Long, DynamicObject> map = new HashMap<>();
                initMap(model, map, date, query);
                for (int i = 0; i < deductionRules.size(); i++) {
                    JSONObject waitDeductionRule = deductionRules.getJSONObject(i);
                    // A rule id confirmed in the policy JSON but absent from the organisation's
                    // current deduct rules gives null and is skipped.
                    DynamicObject rule = WaitDeductionUtils.getWaitDeductionRule(waitDeductionRule.getLong("id"), deductRuleList);
                    if (null == rule) {
                        continue;
                    }
                    // The rule's deduct type id selects the summary; initMap keys summaries by
                    // business definition id, so a type outside that list is skipped.
                    Long deducttype = rule.getLong("deducttype.id");
                    DynamicObject summary = map.get(deducttype);
                    if (null == summary) {
                        continue;
                    }
                    // The summary's serial number goes into the calculation, which lets the
                    // resulting accounting rows be traced back to this summary at the filter
                    // below.
                    Map<String, List<Future<Object>>> calMap = WaitDeductionUtils.calResult(rule, model, summary.getString("serialno"), date);
                    List<Future<Object>> countFutures = calMap.get("count");
                    List<Future<Object>> amountFutures = calMap.get("amount");
                    List<Future<Object>> taxFutures = calMap.get("taxamount");
                    //计算金额
                    List<DynamicObject> amountList = getFutureList(amountFutures); // 待抵不得金额
                    BigDecimal amount = IncomeUtils.getInvoiceTotalAmount(amountList, "fetchamount");
                    // Several rules can share one deduct type, so each rule's total is added onto
                    // the running value instead of replacing it.
                    summary.set("amount", BigDecimalUtil.addObject(summary.get("amount"), amount));
                    summaryAccountingList.addAll(amountList);

                    //计算数量：初始为负的数量先置零再累加
                    if (BigDecimal.ZERO.compareTo(BigDecimalUtil.toBigDecimal(summary.get("count"))) > 0) {
                        summary.set("count", BigDecimal.ZERO);
                    }
                    List<DynamicObject> countList = getFutureList(countFutures);
                    // The count rows are totalled on their amount field, while the amount and tax
                    // lists use fetchamount.
                    BigDecimal count = IncomeUtils.getInvoiceTotalAmount(countList, "amount");
                    summary.set("count", BigDecimalUtil.addObject(summary.get("count"), count));
                    summaryAccountingList.addAll(countList);
                    //计算税额
                    List<DynamicObject> taxList = getFutureList(taxFutures); // 待抵不得税额
                    BigDecimal taxAmount = IncomeUtils.getInvoiceTotalAmount(taxList, "fetchamount");
                    summary.set("taxamount", BigDecimalUtil.addObject(summary.get("taxamount"), taxAmount));
                    summaryAccountingList.addAll(taxList);
                }
                // Summaries are visited in HashMap order, so the order of summaryList is not tied
                // to the code list.
                for (Map.Entry<Long, DynamicObject> entry : map.entrySet()) {
                    DynamicObject summary = entry.getValue();
                    // 数量仍为负的汇总行不保存
                    if (BigDecimal.ZERO.compareTo(BigDecimalUtil.toBigDecimal(summary.get("count"))) > 0) {
                        continue;
                    }
                    String serialno = summary.getString("serialno");
                    // Accounting rows are linked by their taxaccountserialno; a summary with no
                    // rows, such as a zero summary that no rule reached, is not saved.
                    List<DynamicObject> accountList = summaryAccountingList.stream().filter(s -> serialno.equals(s.getString("taxaccountserialno"))).collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(accountList)) {
                        continue;
                    }
                    // 按deductiontype匹配调整规则数据
                    List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "deductiontype");
                    // The edit amounts are read before the summary changes, and the original
                    // amount is filled before the adjustments are added.
                    Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                    // 待抵扣底稿填充原值
                    DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                    // 待抵扣底稿加入调整数据
                    DraftEditService.addEditAmount(summary, rowEditAmountMap);
                    summaryList.add(summary);
                }


            }
            //删除待抵扣底稿数据
            DraftEngineEnum.YBNSR.deleteWait(model);
            // Deletion comes before the saves are submitted; the save tasks run on the pool and
            // are not awaited.
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
            // 刷新draftEdit
            DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "deductiontype");
        } else {
            //删除待抵扣底稿数据
            DraftEngineEnum.YBNSR.deleteWait(model);
        }
        logger.info("结束执行进项待扣除引擎，耗时：" + (System.currentTimeMillis() - start));
        // The result is the saved data, so the engine returns no object.
        return null;
    }

    /**
     * 初始化累加结果
     */
    private void initMap(TcvatEngineModel model, HashMap<Long, DynamicObject> map, String taxperiod, DynamicObjectCollection query) {
        // The same deadLine value from the model's custom map is copied onto every summary for the
        // period.
        Object deadLine = model.getCustom().get("deadLine");
        for (DynamicObject dynamicObject : query) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(model.getDraftMetaDataDTO().getWaitDeduction().getAccountMetaDataName());
            DynamicObject summary = new DynamicObject(entityType);
            // Each summary gets its own serial number, which the rule calculations use to tag
            // their accounting rows.
            String serialno = UUID.randomUUID();
            summary.set("org", model.getOrgId());
            summary.set("serialno", serialno);
            summary.set("taxperiod", taxperiod);
            summary.set("count", BigDecimal.ZERO);
            summary.set("amount", BigDecimal.ZERO);
            summary.set("taxamount", BigDecimal.ZERO);
            // deductiontype holds the same business definition id used as the map key, which is
            // how the rule lookup and the draft-edit match by deductiontype refer to the same row.
            summary.set("deductiontype", dynamicObject.getLong("id"));
            // Codes in DOWN_DEDUCTION start their count at -1 instead of zero, a marker that
            // execute clears when a rule adds to the summary and uses to drop untouched summaries.
            if (DeductionService.DOWN_DEDUCTION.contains(dynamicObject.getString("number"))) {
                //数量行特殊需要-1来扣减
                summary.set("count", BigDecimal.valueOf(-1));
            }
            summary.set("deadline", deadLine);
            map.put(dynamicObject.getLong("id"), summary);
        }
    }
}
