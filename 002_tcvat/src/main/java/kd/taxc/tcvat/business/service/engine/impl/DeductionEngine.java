/*
 * Builds the input-tax deduction draft for each tax period. It keeps the org's deduction rules of
 * the current-period type, runs each rule's entry lists through NewRuleSettingTask to get detail
 * rows, and adds their amounts into one summary row per period and deduction type. The previous
 * draft rows and their edit records are read before the old deduction rows are deleted, so manual
 * edits can be re-applied to the new summaries. Summary rows, the rows added by
 * getBuildYbnsrJzjtAmount and the detail rows are collected in three lists. These lists are handed
 * to the thread pool for saving before draft ids are relinked.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.utils.DeductEngineService;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections4.CollectionUtils;

public class DeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject>{
    private static Log logger = LogFactory.getLog(DeductionEngine.class);
    /**
     * Supplies the ordered deduction types, the per-period income sums and the summary-row
     * building used in execute.
     */
    private DeductEngineService deductEngineService = new DeductEngineService();

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行进项抵扣引擎");
        TcvatEngineModel model = getEngineModel();
        DraftMetaDataDTO dto = model.getDraftMetaDataDTO();

        // For the "sjjt" draft purpose nothing is read, deleted or saved, and the engine returns
        // null at once.
        if ("sjjt".equals(dto.getDraftPurpose())) {
            return null;
        }

        List<DynamicObject> deductionSummaryList = new ArrayList<>();
        List<DynamicObject> inputPTServicesList = new ArrayList<>();
        List<DynamicObject> detailList = new ArrayList<>();

        //保存前比对草稿结果
        DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getDeduction());
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);

        // The old draft rows and edit records are already held in oldDraftList and draftEditArr,
        // so they stay available for matching edits after this delete.
        DraftEngineEnum.YBNSR.deleteDeduction(model);
        // 获取组织
        Long orgid = Long.parseLong(model.getOrgId());
        // Periods to compute; each one yields a full set of summary rows, one per deduction type.
        List<String> dateList = TaxDeclarationService.getRealQuarter(dto.getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));

        // Income rows for every period in dateList are fetched in one query and split per period
        // inside the loop by incomeJzjtAmount.
        DynamicObjectCollection incomeAccountCollection = QueryServiceHelper.query(dto.getIncome().getAccountMetaDataName(), "taxperiod,taxamount, jzjt", new QFilter[]{
                new QFilter("org", "=", orgid),
                new QFilter("taxperiod", "in", dateList),
        });

        String rulePurpose = (String)model.getCustom().get("rulePurpose");
        String taxPayerType = (String)model.getCustom().get("taxPayerType");

        // A missing taxPayerType in the custom map throws NullPointerException here. The rules are
        // then kept only if their deducttype number starts with "VAT_JXDK_BQDK" and is not in
        // DeductionService.DOWN_DEDUCTION, and are grouped by that number.
        List<DynamicObject> ruleList = RuleUtils.getSharingAndOrgRules(Long.valueOf(Long.parseLong(model.getOrgId())), RuleTypeEnum.DEDUCT, taxPayerType.replace("zzs", ""), rulePurpose).get(RuleTypeEnum.DEDUCT);
        //获取当前抵免类型
        Map<String, List<DynamicObject>> deductRuleMap = ruleList.stream().filter(d -> d.getDynamicObject("deducttype").getString("number").startsWith("VAT_JXDK_BQDK") && !DeductionService.DOWN_DEDUCTION.contains(d.getDynamicObject("deducttype").getString("number"))).collect(Collectors.groupingBy(d -> d.getDynamicObject("deducttype").getString("number")));

        // Insertion-ordered map from deduction-type key to display value; its order fixes the row
        // order within each period, and every key yields a row even when no rule matches it.
        LinkedHashMap<String, String> deductTypeMap = deductEngineService.getDeductTypeMap();

        DraftMetaDataInfo deduction = dto.getDeduction();
        for (String date : dateList) {
            // Income sums for this period only, reused for every deduction type below.
            Map<String, BigDecimal> resultMap = deductEngineService.incomeJzjtAmount(incomeAccountCollection, date, "taxperiod");
            BigDecimal invoiceJzjtSum = resultMap.get("invoiceJzjtSum");
            BigDecimal taxAmountSum = resultMap.get("taxAmountSum");
            for (Map.Entry<String,String> entry : deductTypeMap.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();
                List<DynamicObject> values = deductRuleMap.get(key);
                // One id per period and type, shared by the summary row and every detail row its
                // rules produce, which links them.
                String uuid = UUID.randomUUID();
                DynamicObject deductionSummary = new DynamicObject(EntityMetadataCache.getDataEntityType(deduction.getAccountMetaDataName()));
                BigDecimal countSum = BigDecimal.ZERO;

                BigDecimal amountSum = BigDecimal.ZERO;
                BigDecimal taxSum = BigDecimal.ZERO;
                String ruleName = "";

                // With no rules for this key the three sums stay zero and ruleName stays empty,
                // but a summary row is still built and saved. For example, 3 periods and 4 keys
                // give 12 summary rows.
                if(CollectionUtils.isNotEmpty(values)){
                    ruleName = values.get(0).getString("name");
                    for (DynamicObject deductRule : values) {
                        // Each rule is evaluated three times, on entry lists with suffix "11", ""
                        // and "1", and the results are added per measure. Every resulting detail
                        // row is appended to detailList.
                        countSum = countSum.add(getExecuteCalculateTask(model, detailList, uuid, deductRule, "entryentity11", "11","count", date));
                        amountSum = amountSum.add(getExecuteCalculateTask(model, detailList, uuid, deductRule, "entryentity", "","amount", date));
                        taxSum = taxSum.add(getExecuteCalculateTask(model, detailList, uuid, deductRule, "entryentity1", "1","taxamount", date));
                    }
                }

                BigDecimal inputtaxamount = deductEngineService.getBuildYbnsrJzjtAmount(model,  inputPTServicesList , deduction, date, invoiceJzjtSum, taxAmountSum, key, uuid);

                // countSum is passed through longValue, which drops any fraction, so 2.7 becomes
                // 2.
                deductEngineService.buildSummaryObject(model, ruleName, val, uuid, deductionSummary, countSum.longValue(), amountSum, taxSum, inputtaxamount, date);
                // Edits made on the previous draft are matched to this row by "deductiontype",
                // their original amounts updated, and the edited amounts added onto the new row.
                List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, deductionSummary, "deductiontype");
                Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                DraftEditService.updateDraftEditOriginAmount(deductionSummary, rowEditAmountMap, editList);
                DraftEditService.addEditAmount(deductionSummary, rowEditAmountMap);
                deductionSummaryList.add(deductionSummary);
            }
        }
        // The saves are only submitted, not awaited, so execute can return before the rows are
        // stored.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(deductionSummaryList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(inputPTServicesList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(detailList));

        // Moves the edit records from the old draft rows to the new summaries, matched again by
        // "deductiontype".
        DraftEditService.updateNewDraftId(deductionSummaryList, oldDraftList, draftEditArr, "deductiontype");
        return null;
    }


    /**
     * Runs one rule's entry list through a NewRuleSettingTask on the thread pool and collects its
     * results with the inherited getFutureList. It appends the detail rows to detailList and
     * returns the sum of their "amount" field; this holds for the count and taxamount calls too.
     * The task gets fresh concurrent maps, a null rate, and only the first seven characters of the
     * period string.
     */
    private BigDecimal getExecuteCalculateTask(TcvatEngineModel model, List<DynamicObject> detailList, String uuid, DynamicObject deductRule,
                                         String entryentity, String suffix, String type, String date) throws Exception {
        NewRuleSettingTask settingTask = new NewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), deductRule, model, deductRule.getDynamicObjectCollection(entryentity), uuid, model.getDraftMetaDataDTO().getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL),
                null, suffix, type, date.substring(0, 7));

        List<Future<Object>> futureList = ThreadPoolsService.getInstance().submitReturnFuture(settingTask);
        List<DynamicObject> draftDetailList = getFutureList(futureList);
        detailList.addAll(draftDetailList);
        // An empty result list sums to zero.
        return draftDetailList.stream().map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
