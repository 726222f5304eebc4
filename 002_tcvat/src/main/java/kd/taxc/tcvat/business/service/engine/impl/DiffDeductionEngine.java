/*
 * Builds the difference-deduction draft from the org's DIFF rules, sorted and evaluated for each
 * tax period, with one summary row per rule. Each row's currentamount, and its deductamount for
 * "ybnsr" rules, comes from NewRuleSettingTask runs on the thread pool. Detail rows from every run
 * are collected beside the summaries and carry the summary's serial number. Old draft rows and
 * edit records are read first and edits are re-applied to each new row. The old diff rows are
 * deleted and the new ones submitted for saving only once every row is computed. With no rules,
 * the old diff rows are just deleted.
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
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 差额扣除引擎
 *
 */
public class DiffDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {
    private static Log logger = LogFactory.getLog(DiffDeductionEngine.class);
    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行差额扣除引擎");
        // Start time for the elapsed-milliseconds log line at the end.
        long start = System.currentTimeMillis();
        TcvatEngineModel model = getEngineModel();
        DraftMetaDataInfo diffDraftMetaData = model.getDraftMetaDataDTO().getDiff();
        String rulePurpose = (String)model.getCustom().get("rulePurpose");
        // A missing taxPayerType throws NullPointerException; "zzs" is removed before the rule
        // lookup.
        String taxpayertype = ((String) model.getCustom().get("taxPayerType")).replace("zzs", "");
        String deadLine = (String)model.getCustom().get("deadLine");
        List<DynamicObject> rules = RuleUtils.getSharingAndOrgRules(Long.valueOf(Long.parseLong(model.getOrgId())), RuleTypeEnum.DIFF, taxpayertype, rulePurpose).get(RuleTypeEnum.DIFF);

        // The order returned by sortDiffRules sets the order of summary rows within each period.
        List<DynamicObject> sortedRules = RuleUtils.sortDiffRules(rules);
        if(CollectionUtils.isNotEmpty(sortedRules)) {
            // Sized for one period's rules; with several periods the list simply grows.
            List<DynamicObject> summaryList = new ArrayList<>(sortedRules.size());
            List<DynamicObject> summaryAccountingList = new ArrayList<>();
            List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));

            // Previous draft rows and their edit records, read before deleteDiff runs further down
            // so edits can still be matched.
            DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getDiff());
            DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);

            for (String date : dateList) {
                for (DynamicObject rule : sortedRules) {
                    // Serial number shared by this summary and every detail row produced for it by
                    // the tasks below.
                    String serialno = UUID.randomUUID();
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(diffDraftMetaData.getAccountMetaDataName());
                    DynamicObject summary = new DynamicObject(entityType);
                    //所属流程
                    summary.set("serialno", serialno);
                    //代码
                    summary.set("rowno", rule.getDynamicObject("difftype").get("number"));
                    //组织
                    summary.set("org", model.getOrgId());
                    //项目
                    summary.set("project", rule.get("name"));
                    //差额扣除规则id
                    if (summary.containsProperty("ruleid")) {
                        // Set only when the summary entity has this property; edit matching below
                        // is keyed on "ruleid".
                        summary.set("ruleid", rule.getLong("id"));
                    }
                    //差额扣除项目
                    summary.set("difftype", rule.get("difftype"));
                    //扣除类型
                    summary.set("deductiontype", rule.get("deductiontype"));
                    //所属期起
                    summary.set("taxperiod", date);
                    //所属期止
                    summary.set("deadline", deadLine);
                    //价税含计
                    summary.set("jzjt", rule.get("jzjt"));
                    // The diff-type number also selects the rate passed to each task; with no
                    // entry in getDiffRates that rate is null.
                    String diffType = rule.getDynamicObject("difftype").getString("number");
                    // currentamount is computed from "entryentity" with an empty suffix and the
                    // full period string.
                    NewRuleSettingTask ruleSettingTask = new NewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, model, rule.getDynamicObjectCollection("entryentity"), serialno, diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL), IncomeUtils.getDiffRates().get(diffType), "", "currentamount", date);
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                    List<DynamicObject> accountingList = getFutureList(futures);
                    summaryAccountingList.addAll(accountingList);
                    // The amount is derived from the returned detail rows by
                    // IncomeUtils.getAccountingAmount.
                    BigDecimal accountingamount = IncomeUtils.getAccountingAmount(accountingList);
                    //本期数
                    summary.set("currentamount", accountingamount);
                    // Only rules whose taxpayertype is "ybnsr" get a deductamount. Without qzkce
                    // it comes from "entryentity1" with suffix "1", and with qzkce from
                    // "entryentity" again. For any other taxpayertype deductamount is left unset.
                    if ("ybnsr".equals(rule.getString("taxpayertype")) && !rule.getBoolean("qzkce")) {
                        NewRuleSettingTask deductRuleSettingTask = new NewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, model, rule.getDynamicObjectCollection("entryentity1"), serialno, diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL), IncomeUtils.getDiffRates().get(diffType), "1", "deductamount", date);
                        List<Future<Object>> deductFutures = ThreadPoolsService.getInstance().submitReturnFuture(deductRuleSettingTask);
                        List<DynamicObject> deductAccountingList = getFutureList(deductFutures);
                        summaryAccountingList.addAll(deductAccountingList);
                        BigDecimal deductAccountingAmount = IncomeUtils.getAccountingAmount(deductAccountingList);
                        //差额扣除数
                        summary.set("deductamount", deductAccountingAmount);
                    } else if ("ybnsr".equals(rule.getString("taxpayertype")) && rule.getBoolean("qzkce")) {
                        // Same entry list and suffix as the currentamount task, evaluated as
                        // "deductamount", so both runs add detail rows from the same entries.
                        NewRuleSettingTask ruleSettingTask2 = new NewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, model, rule.getDynamicObjectCollection("entryentity"), serialno, diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL), IncomeUtils.getDiffRates().get(diffType), "", "deductamount", date);
                        List<Future<Object>> futures2 = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask2);
                        List<DynamicObject> accountingList2 = getFutureList(futures2);
                        summaryAccountingList.addAll(accountingList2);
                        BigDecimal accountingamount2 = IncomeUtils.getAccountingAmount(accountingList2);
                        //差额扣除数
                        summary.set("deductamount", accountingamount2);
                    }

                    // Edits on the previous draft are matched by "ruleid", their original amounts
                    // updated, and the edited amounts added onto the new summary.
                    List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "ruleid");
                    Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                    DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                    DraftEditService.addEditAmount(summary, rowEditAmountMap);
                    summaryList.add(summary);
                }
            }
            // Old diff rows are deleted only after every new row is computed, so an exception
            // above leaves them in place.
            DraftEngineEnum.YBNSR.deleteDiff(model);
            // Detail rows are submitted before the summaries; both saves run on the pool and are
            // not awaited.
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));

            // Moves the edit records from the old draft rows to the new summaries, matched by
            // "ruleid".
            DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
        }else {
            // No rules: the previous diff rows are removed and nothing new is saved.
            DraftEngineEnum.YBNSR.deleteDiff(model);
        }

        // Elapsed time in milliseconds since start, including the waits for every task.
        logger.info("结束执行差额扣除引擎，耗时："+(System.currentTimeMillis() - start));
        return null;
    }
}
