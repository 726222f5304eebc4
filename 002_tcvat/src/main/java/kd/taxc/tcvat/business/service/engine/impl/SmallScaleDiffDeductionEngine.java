/*
 * Computes difference-deduction summary rows for each applicable rule and period and saves them as
 * a new draft together with their accounting details. execute loads the shared and org-specific
 * rules of the DIFF type, sorts them, and for every period returned by getRealQuarter and every
 * rule matching the taxpayer type builds one summary row. Its currentamount is the sum of the
 * detail amounts produced by a NewRuleSettingTask run on the thread pool. Manual edits found on
 * the previous draft are carried onto the matching new rows. The old draft is deleted only after
 * those edits are read, and both saves are then handed to the pool.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;

public class SmallScaleDiffDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {
    private static Log logger = LogFactory.getLog(SmallScaleDiffDeductionEngine.class);

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("\u5f00\u59cb\u6267\u884c\u5dee\u989d\u6263\u9664\u5f15\u64ce");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = this.getEngineModel();

        DraftMetaDataInfo diffDraftMetaData = model.getDraftMetaDataDTO().getDiff();
        String rulePurpose = (String) model.getCustom().get("rulePurpose");
        // Every occurrence of "zzs" is removed so the value can be compared with each rule's
        // taxpayertype field below.
        String taxpayertype = ((String) model.getCustom().get("taxPayerType")).replace("zzs", "");
        String deadLine = (String) model.getCustom().get("deadLine");

        //1. load the shared and org-specific diff deduction rules
        List<DynamicObject> rules = (List<DynamicObject>) RuleUtils.getSharingAndOrgRules(Long.parseLong(model.getOrgId()), RuleTypeEnum.DIFF, taxpayertype, rulePurpose).get(RuleTypeEnum.DIFF);
        //2. sort the rules
        List<DynamicObject> sortedRules = RuleUtils.sortDiffRules(rules);

        // With no rules, the else branch still deletes the previous draft, so the period ends with
        // no diff rows at all.
        if (CollectionUtils.isNotEmpty(sortedRules)) {
            //3. build the summary rows
            List<DynamicObject> summaryList = new ArrayList<>(sortedRules.size());
            // Details from all rules and periods are gathered here so they can be saved in one
            // task.
            List<DynamicObject> summaryAccountingList = new ArrayList<>();

            // One summary row is built per period in this list for each matching rule.
            List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));

            // The old draft and its edits are read before deleteDiff runs further down; once
            // deleted they could no longer be matched.
            DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getDiff());
            DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
            // The row count is periods times matching rules, e.g. 3 periods and 2 matching rules
            // give 6 summary rows.
            for (String date : dateList) {
                for (DynamicObject rule : sortedRules) {
                    // Rules whose taxpayertype differs from the stripped value are skipped and
                    // produce no row.
                    if (!rule.getString("taxpayertype").equals(taxpayertype)) {
                        continue;
                    }
                    //4. summary row for this rule and period
                    String serialno = UUID.randomUUID();
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(diffDraftMetaData.getAccountMetaDataName());
                    DynamicObject summary = new DynamicObject(entityType);
                    summary.set("serialno", serialno);
                    summary.set("rowno", rule.getDynamicObject("difftype").get("number"));
                    summary.set("org", model.getOrgId());
                    summary.set("project", rule.get("name"));
                    // ruleid is set only when the summary entity defines it; it is also the key
                    // used to match old edits to this row.
                    if (summary.containsProperty("ruleid")) {
                        summary.set("ruleid", rule.getLong("id"));
                    }
                    summary.set("difftype", rule.get("difftype"));
                    summary.set("deductiontype", rule.get("deductiontype"));
                    summary.set("taxperiod", date);
                    summary.set("deadline", deadLine);

                    //5. fetch the accounting details for the rule's entries
                    String diffType = rule.getDynamicObject("difftype").getString("number");

                    // The same serial number set on the summary is handed to the task, along with
                    // the rate looked up by the diff type number (null if that number has no rate)
                    // and "currentamount" as the amount field name.
                    NewRuleSettingTask ruleSettingTask = new NewRuleSettingTask(new ConcurrentHashMap(16), new ConcurrentHashMap(16), rule,
                            model, rule.getDynamicObjectCollection("entryentity"), serialno, diffDraftMetaData.getDetailMetaDataNameMap().get("tcvat_accdetail_diff"), IncomeUtils.getDiffRates().get(diffType), "", "currentamount", date);
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                    // The task's results are collected from its futures before the amount is
                    // summed, so this row waits for its own details.
                    List<DynamicObject> accountingList = getFutureList(futures);
                    summaryAccountingList.addAll(accountingList);
                    BigDecimal accountingamount = getAccountingAmount(accountingList);
                    summary.set("currentamount", accountingamount);
                    summary.set("deadline", model.getCustom().get("deadLine"));

                    List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "ruleid");
                    Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);

                    // keep manual edits made on the previous draft
                    DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                    // The edit amounts read before the refetch are applied to the new summary
                    // after the edit records are updated against it, so manual adjustments survive
                    // a recalculation.
                    DraftEditService.addEditAmount(summary, rowEditAmountMap);
                    summaryList.add(summary);
                }
            }
            // remove the previous diff draft before saving
            DraftEngineEnum.XGMNSR.deleteDiff(model);

            // Both saves are submitted without keeping their futures, so execute does not wait for
            // the details or summaries to be written.
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
            // Matched edit records are pointed at the new summary rows using the same "ruleid" key
            // used for matching.
            DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
        } else {
            DraftEngineEnum.XGMNSR.deleteDiff(model);
        }
        logger.info("\u7ed3\u675f\u6267\u884c\u5dee\u989d\u6263\u9664\u5f15\u64ce\uff0c\u8017\u65f6\uff1a" + (System.currentTimeMillis() - start));
        return null;
    }

    /**
     * Sums the amount field of each detail row starting from zero; an empty list gives zero, and
     * amounts 100.00 and 25.50 give 125.50.
     */
    private BigDecimal getAccountingAmount(List<DynamicObject> accountingList) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject invoice : accountingList) {
            totalAmount = totalAmount.add(invoice.getBigDecimal("amount"));
        }
        return totalAmount;
    }
}
