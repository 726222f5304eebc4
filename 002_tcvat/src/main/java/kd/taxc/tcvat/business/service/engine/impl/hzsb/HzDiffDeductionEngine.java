/*
 * Builds the difference-deduction summary of a consolidated VAT draft. For each sub-organization
 * it loads the sorted difference rules and runs a rule-setting task for each amount of each rule;
 * the tasks produce detail accounting rows, which are summed into one summary row per rule. Old
 * drafts and their edit records are read before the loop. Those edits are reapplied to each new
 * summary row. After the old difference data is deleted, both row lists go to save tasks and the
 * edit records are pointed at the new rows.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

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
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.hzsb.NewHzRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;

/**
 * 汇总差额扣除引擎
 */
public class HzDiffDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {


    private static Log logger = LogFactory.getLog(HzDiffDeductionEngine.class);


    /**
     * Returns null; its results are the summary and detail rows handed to the save tasks, not the
     * return value.
     */
    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行差额扣除引擎");
        long start = System.currentTimeMillis();

        TcvatEngineModel model = (TcvatEngineModel) getEngineModel();
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        DraftMetaDataInfo diff = draftMetaDataDTO.getDiff();
        // The diff metadata names the entity for summary rows and maps keys to detail entity
        // names; the YBHZ_DIFF_DETAIL entry is passed to every task.
        String summaryEntity = diff.getAccountMetaDataName();
        Map<String, String> detailMap = diff.getDetailMetaDataNameMap();

        String rulePurpose = draftMetaDataDTO.getDraftPurpose();
        String taxPayerType = draftMetaDataDTO.getTaxPayerType();

        // A non-empty hzsbOrgList takes precedence over orglist; either value's string form must
        // parse as a JSON array of Long ids, for example [1001, 1002].
        Object hzsbOrgList = model.getCustom().get("hzsbOrgList");
        String orglistStr;
        if (!CollectionUtils.isEmpty((Collection) hzsbOrgList)) {
            orglistStr = hzsbOrgList.toString();
        } else {
            orglistStr = model.getCustom().get("orglist").toString();
        }

        Map<String, String> declareMap = (Map<String, String>) model.getCustom().get("declaremap");
        List<Long> orglist = JSON.parseArray(orglistStr, Long.class);
        // Duplicate ids are dropped with encounter order kept, so no sub-organization gets a
        // second summary row per rule.
        orglist = orglist.stream().distinct().collect(Collectors.toList());
        List<DynamicObject> summaryList = new ArrayList<>();
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        // Old drafts and their edit records are read once, before deleteDiff runs, because the
        // matching and the id update later need the state from before this run.
        DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getDiff());
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
        for (Long suborgid : orglist) {
            // 所有规则
            List<DynamicObject> rules = RuleUtils.getSharingAndOrgRules(suborgid, RuleTypeEnum.DIFF, "ybnsr", rulePurpose).get(RuleTypeEnum.DIFF);
            // Rules are fetched with the fixed taxpayer type ybnsr and the draft purpose; a
            // sub-organization with no rules adds no rows at all.
            List<DynamicObject> sortedRules = RuleUtils.sortDiffRules(rules);
            if (CollectionUtils.isNotEmpty(sortedRules)) {
                String levelName = declareMap.get(suborgid.toString());
                // Level name "1" gives declaretype "2"; any other value, including null for an id
                // missing from declareMap, gives "1".
                String declaretype = "1".equals(levelName) ? "2" : "1";
                for (DynamicObject rule : sortedRules) {
                    String diffType = rule.getDynamicObject("difftype").getString("number");
                    // A fresh serial number per rule is passed to every task of that rule, linking
                    // its detail rows to this summary row.
                    String serialno = UUID.randomUUID();
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(summaryEntity);
                    DynamicObject summary = new DynamicObject(entityType);
                    summary.set("serialno", serialno);
                    summary.set("rowno", rule.getDynamicObject("difftype").get("number"));
                    summary.set("org", model.getOrgId());
                    summary.set("suborg", suborgid);

                    summary.set("levelname", levelName);
                    summary.set("declaretype", declaretype);
                    summary.set("project", rule.get("name"));
                    // ruleid is set only when the entity defines it; matchDraftEditList and
                    // updateNewDraftId both match on this property.
                    if (summary.containsProperty("ruleid")) {
                        summary.set("ruleid", rule.getLong("id"));
                    }
                    summary.set("difftype", rule.get("difftype"));
                    summary.set("deductiontype", rule.get("deductiontype"));
                    summary.set("startdate", DateUtils.stringToDate(model.getStartDate()));
                    summary.set("enddate", DateUtils.stringToDate(model.getEndDate()));
                    summary.set("taxpayertype", taxPayerType);
                    summary.set("jzjt", rule.get("jzjt"));

                    //当期数
                    NewHzRuleSettingTask ruleSettingTask = new NewHzRuleSettingTask(
                            new ConcurrentHashMap<>(1), suborgid, new ConcurrentHashMap<>(1),
                            rule, model, rule.getDynamicObjectCollection("entryentity"),
                            serialno, detailMap.get(DraftConstant.YBHZ_DIFF_DETAIL), IncomeUtils.getDiffRates().get(diffType), "", "currentamount");
                    // Current amount: the task reads the rule's entryentity rows with an empty
                    // flag and the target field currentamount. Its rows are kept for saving, and
                    // their accounting amount becomes currentamount.
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                    List<DynamicObject> accountingList = getFutureList(futures);
                    summaryAccountingList.addAll(accountingList);
                    BigDecimal accountingamount = IncomeUtils.getAccountingAmount(accountingList);
                    summary.set("currentamount", accountingamount);

                    //扣除数
                    if ("ybnsr".equals(rule.getString("taxpayertype")) && !rule.getBoolean("qzkce")) {
                        // Deduction amount for ybnsr rules without qzkce uses the separate
                        // entryentity1 rows and flag "1". With qzkce, the branch below reuses
                        // entryentity. For any other taxpayer type, deductamount is left unset.
                        NewHzRuleSettingTask deductRuleSettingTask = new NewHzRuleSettingTask(
                                new ConcurrentHashMap<>(1), suborgid, new ConcurrentHashMap<>(1),
                                rule, model, rule.getDynamicObjectCollection("entryentity1"),
                                serialno, detailMap.get(DraftConstant.YBHZ_DIFF_DETAIL), IncomeUtils.getDiffRates().get(diffType), "1", "deductamount");
                        List<Future<Object>> deductFutures = ThreadPoolsService.getInstance().submitReturnFuture(deductRuleSettingTask);
                        List<DynamicObject> deductAccountingList = getFutureList(deductFutures);
                        summaryAccountingList.addAll(deductAccountingList);
                        BigDecimal deductAccountingAmount = IncomeUtils.getAccountingAmount(deductAccountingList);
                        summary.set("deductamount", deductAccountingAmount);
                    } else if ("ybnsr".equals(rule.getString("taxpayertype")) && rule.getBoolean("qzkce")) {
                        // 扣除数按当期数的取数分录计算
                        NewHzRuleSettingTask ruleSettingTask2 = new NewHzRuleSettingTask(
                                new ConcurrentHashMap<>(1), suborgid, new ConcurrentHashMap<>(1),
                               rule, model, rule.getDynamicObjectCollection("entryentity"),
                                serialno, detailMap.get(DraftConstant.YBHZ_DIFF_DETAIL), IncomeUtils.getDiffRates().get(diffType), "", "deductamount");
                        // Same inputs as the current-amount task except the target field
                        // deductamount; its detail rows are saved along with the rest.
                        List<Future<Object>> futures2 = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask2);
                        List<DynamicObject> accountingList2 = getFutureList(futures2);
                        summaryAccountingList.addAll(accountingList2);
                        BigDecimal accountingamount2 = IncomeUtils.getAccountingAmount(accountingList2);
                        summary.set("deductamount", accountingamount2);
                    }
                    // 获取匹配的草稿编辑数据
                    List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "ruleid");
                    // 还原更新前草稿编辑数据
                    Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                    // 更新草稿编辑原始取数值
                    DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                    // 修改汇总值
                    DraftEditService.addEditAmount(summary, rowEditAmountMap);

                    // Added only after the matched edits are restored and applied, so the saved
                    // summary holds the edited totals.
                    summaryList.add(summary);

                }
            }

        }
        // Old difference data is deleted before the new rows are submitted for saving.
        DraftEngineEnum.YBHZ.deleteDiff(model);
        // Detail rows and summary rows go to two separate save tasks on the pool; execute does not
        // wait on their results here.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        // 更新草稿编辑取数值变化，草稿id
        DraftEditService.updateNewDraftId(summaryList,oldDraftList,draftEditArr,"ruleid");
        // Elapsed time in milliseconds since the start of execute.
        logger.info("结束执行差额扣除引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }
}
