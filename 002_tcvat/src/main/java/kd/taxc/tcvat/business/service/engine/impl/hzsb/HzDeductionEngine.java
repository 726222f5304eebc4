/*
 * Builds the summarized input-tax deduction draft for one declaration period and saves it. execute
 * first picks the organizations to process, reads the jzjt and tax totals from the income account
 * once, and loads the policy confirmation to find each organization's level. For each organization
 * it then groups the deduction rules by deduct type and sums count, amount and tax from the detail
 * rows that NewHzRuleSettingTask produces. Each summary row is merged with earlier draft-edit
 * adjustments. Old deduction data is then deleted, and summaries, input-transfer rows and details
 * are saved in one transaction.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.utils.DeductEngineService;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.hzsb.NewHzRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;

/**
 * 汇总进项抵扣引擎
 */
public class HzDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {


    /**
     * Shared static logger, used only for start, result and timing messages.
     */
    private static Log logger = LogFactory.getLog(HzDeductionEngine.class);
    /**
     * Helper that derives the income-side jzjt totals and each group's inputtaxamount; it may also
     * append rows to inputPTServicesList.
     */
    private DeductEngineService deductEngineService = new DeductEngineService();


    /**
     * Every path returns null, so callers get nothing back; the engine's effect is the records it
     * deletes and saves.
     */
    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行汇总计提进项抵扣引擎");
        // Start time in milliseconds, used for the elapsed-time log at the end.
        long start = System.currentTimeMillis();

        TcvatEngineModel model = (TcvatEngineModel) getEngineModel();
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();

        // Supplies the entity name used to create each summary row.
        DraftMetaDataInfo deductionMetaData = draftMetaDataDTO.getDeduction();

        //1.申报用途为年申时不处理
        if ("nssb".equals(draftMetaDataDTO.getDraftPurpose())) {
            // Returns before any query, delete or save when the draft purpose is "nssb".
            return null;
        }

        //2.获取要处理的组织id
        List<Long> orglist = new ArrayList<>();
        // Stays empty unless the taxpayer type is one of the three consolidated types below; it is
        // passed to getBuildHZJzjtAmount.
        Map<String, String> declareTypeMap = new HashMap<>();
        // Only these three taxpayer type values read the organization list from the custom map;
        // any other value processes only the model's own organization.
        if ("zzsybnsr_ybhz".equals(model.getCustom().get("taxPayerType"))
                || "zzsybnsr_hz_zjg".equals(model.getCustom().get("taxPayerType"))
                || "zzsybnsr_yz_zjg".equals(model.getCustom().get("taxPayerType"))) {
            //汇总时以汇总申报范围内的组织取数
            Object hzsbOrgList = model.getCustom().get("hzsbOrgList");
            String orglistStr;
            // CollectionUtils.isEmpty treats null as empty, so a missing or empty hzsbOrgList
            // falls back to the custom "orglist" value.
            if (!CollectionUtils.isEmpty((Collection) hzsbOrgList)) {
                // The text must be a JSON array of ids, because it is parsed with JSON.parseArray
                // below.
                orglistStr = hzsbOrgList.toString();
            } else {
                orglistStr = model.getCustom().get("orglist").toString();
            }
            orglist = JSON.parseArray(orglistStr, Long.class);
            // Duplicates are dropped so that each organization is summarized once, e.g. [101, 102,
            // 101] becomes [101, 102].
            orglist = orglist.stream().distinct().collect(Collectors.toList());
            //申报下级组织
            declareTypeMap = (Map<String, String>) model.getCustom().get("declaremap");
        } else {
            // The model's org id string must parse as a long, or a NumberFormatException ends the
            // run.
            orglist.add(Long.parseLong(model.getOrgId()));
        }

        // With no organizations the method returns before deleting, so previously saved data
        // stays.
        if (orglist.isEmpty()) {
            return null;
        }
        // Accumulators filled across all organizations and saved together in the transaction
        // below.
        List<DynamicObject> deductionSummaryList = new ArrayList<>();
        List<DynamicObject> detailList = new ArrayList<>();
        List<DynamicObject> inputPTServicesList = new ArrayList<>();

        // Filters on the model's own organization, not on each sub-organization, so the income
        // totals are read once and reused for every group.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        // Matches only records whose start and end dates equal the engine period exactly.
        QFilter dateFilter = new QFilter("startdate", "=", startDate).and(new QFilter("enddate", "=", endDate));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", model.getCustom().get("taxpayertype"));
        DynamicObjectCollection incomeAccountCollection = QueryServiceHelper.query(model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(), "startdate,taxamount, jzjt", new QFilter[]{orgFilter.and(dateFilter), taxpayertypeFilter});
        // Passes the first seven characters of the start date string as the period key for
        // matching income records.
        Map<String, BigDecimal> resultMap = deductEngineService.incomeJzjtAmount(incomeAccountCollection, model.getStartDate().substring(0, 7), "startdate");
        BigDecimal invoiceJzjtSum = resultMap.get("invoiceJzjtSum");
        BigDecimal taxAmountSum = resultMap.get("taxAmountSum");
        // Both keys must be present in resultMap, because their values are dereferenced here for
        // logging.
        logger.info("resultMap===={}==={}", (resultMap.get("invoiceJzjtSum")).toString(), (resultMap.get("taxAmountSum")).toString());
        //以总机构方案申报
        DynamicObject dynamicObject = TcvatDraftService.loadPolicyConfirm(draftMetaDataDTO.getDraftPurpose(), draftMetaDataDTO.getTaxPayerType(), draftMetaDataDTO.getTemplateType(), model.getOrgId(), model.getStartDate(), model.getEndDate());
        // Without a policy confirmation nothing is deleted or saved.
        if (dynamicObject == null) {
            return null;
        }
        DynamicObjectCollection hzPlanCollection = dynamicObject.getDynamicObjectCollection("hzentryentity");
        // Keys are assignorg ids as strings, so lookups must use suborg.toString(). A duplicate
        // organization keeps its first levelname.
        Map<String, String> orgToLeveMap = hzPlanCollection.stream().collect(Collectors.toMap(k -> k.getDynamicObject("assignorg").getString("id"), v -> v.getString("levelname"), (k1, k2) -> k1));

        // Purpose passed to the rule lookup so that only matching rules are returned.
        String rulePurpose = (String) model.getCustom().get("rulePurpose");
        // Same "declaremap" entry as declareTypeMap, but read for every taxpayer type; it is
        // handed to each detail task.
        Map<String, String> suborgDeclarationMap = (Map<String, String>) model.getCustom().get("declaremap");
        // 获取已有底稿及草稿编辑数据
        DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getDeduction());
        // Edit records matched against oldDraftList here and again in updateNewDraftId after
        // saving.
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
        for (Long suborg : orglist) {
            //获取共享和组织范围内的规则
            List<DynamicObject> allRuleList = RuleUtils.getSharingAndOrgRules(suborg,
                    RuleTypeEnum.DEDUCT, "ybnsr", rulePurpose).get(RuleTypeEnum.DEDUCT);
            // Keeps rules whose deduct type number starts with "VAT_JXDK_BQDK", except the numbers
            // listed in DeductionService.DOWN_DEDUCTION.
            List<DynamicObject> deductRuleList = allRuleList.stream()
                    .filter(d -> d.getDynamicObject("deducttype").getString("number").startsWith("VAT_JXDK_BQDK") && !DeductionService.DOWN_DEDUCTION.contains(d.getDynamicObject("deducttype").getString("number")))
                    .collect(Collectors.toList());
            if (null != deductRuleList && deductRuleList.size() > 0) {
                // One summary row is built per deduct type number, so several rules of the same
                // type add into one row.
                Map<String, List<DynamicObject>> deductRuleMap = deductRuleList
                        .stream()
                        .collect(Collectors.groupingBy(d -> d.getDynamicObject("deducttype").getString("number")));
                for (List<DynamicObject> ruleList : deductRuleMap.values()) {
                    // The same serial is given to the summary row, its detail rows and its
                    // input-transfer rows, which links them.
                    String uuid = UUID.randomUUID();
                    DynamicObject deductionSummary = new DynamicObject(EntityMetadataCache.getDataEntityType(deductionMetaData.getAccountMetaDataName()));
                    BigDecimal countSum = BigDecimal.ZERO;
                    BigDecimal amountSum = BigDecimal.ZERO;
                    BigDecimal taxSum = BigDecimal.ZERO;
                    for (DynamicObject deductRule : ruleList) {
                        // Each rule runs three detail tasks on different entry collections.
                        // Example: two rules whose count details total 3 and 5 give countSum 8.
                        countSum = countSum.add(getExecuteCalculateTask(model, detailList, uuid, deductRule, "entryentity11", "11", "count", suborg, suborgDeclarationMap));
                        amountSum = amountSum.add(getExecuteCalculateTask(model, detailList, uuid, deductRule, "entryentity", "", "amount", suborg, suborgDeclarationMap));
                        taxSum = taxSum.add(getExecuteCalculateTask(model, detailList, uuid, deductRule, "entryentity1", "1", "taxamount", suborg, suborgDeclarationMap));
                    }
                    // Uses only the group's first rule; the group is non-empty because groupingBy
                    // creates no empty lists.
                    BigDecimal inputtaxamount = deductEngineService.getBuildHZJzjtAmount(model, declareTypeMap, inputPTServicesList, invoiceJzjtSum, taxAmountSum, ruleList.get(0), uuid, suborg);

                    // countSum is cut to a long, so any fractional part is dropped, e.g. 8.7
                    // becomes 8.
                    setCommon(model
                            , ruleList.get(0)
                            , uuid
                            , deductionSummary
                            , countSum.longValue()
                            , amountSum
                            , taxSum
                            , inputtaxamount
                            , suborg
                            , orgToLeveMap);



                    // 获取匹配的草稿编辑数据
                    List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, deductionSummary, "deductiontype");
                    // 还原更新前草稿编辑数据
                    Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                    // 更新草稿编辑原始取数值
                    DraftEditService.updateDraftEditOriginAmount(deductionSummary, rowEditAmountMap, editList);
                    // 修改汇总值
                    DraftEditService.addEditAmount(deductionSummary, rowEditAmountMap);

                    // Added only after edit amounts are merged, so the saved totals include user
                    // edits.
                    deductionSummaryList.add(deductionSummary);
                }
            }
        }
        // Delete and saves share one transaction. Any Throwable marks it for rollback and is
        // rethrown, so a failed save does not leave the old data deleted.
        try (TXHandle h = TX.required()) {
            try {
                // Existing deduction data for the model is removed first, so a rerun replaces rows
                // instead of duplicating them.
                DraftEngineEnum.YBHZ.deleteDeduction(model);
                SaveServiceHelper.save(deductionSummaryList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(inputPTServicesList.toArray(new DynamicObject[0]));
                //保存明细
                SaveServiceHelper.save(detailList.toArray(new DynamicObject[0]));
                // 更新草稿编辑取数值变化，草稿id
                DraftEditService.updateNewDraftId(deductionSummaryList, oldDraftList, draftEditArr, "deductiontype");
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        // Elapsed time in milliseconds since the start of execute.
        logger.info("结束执行进项抵扣引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }

    /**
     * 执行取数任务，收集明细并返回明细金额合计
     */
    private BigDecimal getExecuteCalculateTask(TcvatEngineModel model, List<DynamicObject> detailList, String uuid, DynamicObject deductRule, String entryentity, String fieldName, String type, Long suborg, Map<String, String> suborgDeclarationMap) throws Exception {
        // Each call builds a new task with fresh concurrent maps, and writes details to the entity
        // registered under YBHZ_DEDUCT_DETAIL.
        NewHzRuleSettingTask amountSettingTask = new NewHzRuleSettingTask(new ConcurrentHashMap<>(),
                suborg, new ConcurrentHashMap<>(), deductRule, model, deductRule.getDynamicObjectCollection(entryentity),
                uuid, model.getDraftMetaDataDTO().getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBHZ_DEDUCT_DETAIL), null, fieldName, type, suborgDeclarationMap);
        // The task runs on the shared thread pool, and getFutureList turns its futures into detail
        // rows.
        List<Future<Object>> futureList = ThreadPoolsService.getInstance().submitReturnFuture(amountSettingTask);
        List<DynamicObject> draftDetailList = getFutureList(futureList);
        // Details are collected for the single save in execute, whatever the type.
        detailList.addAll(draftDetailList);
        // Sums the "amount" field of every detail row whatever the type, so the count total also
        // comes from that field. No rows give zero.
        BigDecimal resultSum = draftDetailList.stream().map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return resultSum;
    }

    /**
     * 设置草稿头信息
     *
     * @param engineModel         参数
     * @param deductRule          规则
     * @param dynamicObject       草稿头
     * @param summaryCount        总条数
     * @param totalAmount         总金额
     * @param totalTaxAmount      总税额
     * @param inputtaxamount      进项税
     */
    private void setCommon(EngineModel engineModel,
                           DynamicObject deductRule,
                           String uuid,
                           DynamicObject dynamicObject,
                           Long summaryCount,
                           BigDecimal totalAmount,
                           BigDecimal totalTaxAmount,
                           BigDecimal inputtaxamount,
                           Long suborg,
                           Map<String, String> orgToLeveMap) {
        dynamicObject.set("serialno", uuid);
        dynamicObject.set("description", deductRule.getString("name"));
        // org is the model's organization, and suborg is the one whose rules produced this row.
        dynamicObject.set("org", engineModel.getOrgId());
        dynamicObject.set("suborg", suborg);
        // A suborganization missing from the policy entries gets a null level.
        String level = orgToLeveMap.get(suborg.toString());
        dynamicObject.set("levelname", level);
        // Level "1" gives declare type "2"; any other level, null included, gives "1".
        dynamicObject.set("declaretype", "1".equals(level) ? "2" : "1");
        dynamicObject.set("startdate", DateUtils.stringToDate(engineModel.getStartDate()));
        dynamicObject.set("enddate", DateUtils.stringToDate(engineModel.getEndDate()));

        dynamicObject.set("count", summaryCount);
        dynamicObject.set("amount", totalAmount);
        // The key is spelled "taxAmount" here, unlike the lowercase field names around it.
        dynamicObject.set("taxAmount", totalTaxAmount);
        dynamicObject.set("inputtaxamount", inputtaxamount);
        // Stores the deduct type id, the field that draft-edit matching and updateNewDraftId use
        // via "deductiontype".
        dynamicObject.set("deductiontype", deductRule.getDynamicObject("deducttype").getLong("id"));
        dynamicObject.set("taxpayertype", engineModel.getCustom().get("taxPayerType"));
    }


}
