/*
 * Computes the small-scale taxpayer tax reduction ledger for one organisation. execute first
 * builds the list of periods and loads the REDUCE rules. For each period and rule it runs a
 * SmallScaleRuleSettingTask on the shared thread pool to get accounting rows, then builds one
 * summary row with the common rule fields plus any user adjustments kept in the existing draft. It
 * then deletes the old ledger data, hands the accounting, summary and grouped rows to
 * PartitionSaveTask, and finally repoints draft edits to the new summaries. When no rules are
 * found, only the deletion runs.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
import kd.taxc.tcvat.business.service.engine.impl.utils.ReductionUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.SmallScaleRuleSettingTask;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

/**
 * 小规模纳税人减免税台账计算引擎
 */
public class SmallScaleTaxReductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(SmallScaleTaxReductionEngine.class);

    /**
     * 引擎执行入口
     */
    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行减免税台账引擎");
        // The start time feeds the elapsed-time log at the end of the method.
        long start = System.currentTimeMillis();
        TcvatEngineModel model = getEngineModel();
        DraftMetaDataInfo taxReductionMetaData = model.getDraftMetaDataDTO().getTaxReduction();
        String rulePurpose = (String) model.getCustom().get("rulePurpose");
        List<String> dateList = new ArrayList<>();
        // Only taxpayer type "zzsxgmnsr" expands the declared range skssqq to skssqz into quarter
        // periods through getRealQuarter. Any other type uses the single taxperiod value, which
        // must be present or toString throws.
        if ("zzsxgmnsr".equals(model.getCustom().get("taxPayerType"))) {
            dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
        } else {
            dateList.add(model.getCustom().get("taxperiod").toString());
        }
        // The rule category is the taxpayer type with "zzs" removed, so "zzsxgmnsr" becomes
        // "xgmnsr". The result map is read under REDUCE, and a null or empty list sends execution
        // to the delete-only branch.
        List<DynamicObject> rules = RuleUtils.getSharingAndOrgRules(Long.valueOf(Long.parseLong(model.getOrgId())), RuleTypeEnum.REDUCE, ((String) model.getCustom().get("taxPayerType")).replace("zzs", ""), rulePurpose).get(RuleTypeEnum.REDUCE);
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        if (rules != null && rules.size() > 0) {
            //减免税汇总结果
            List<DynamicObject> summaryList = new ArrayList<>(rules.size());
            List<DynamicObject> groupSummaryDataList = new ArrayList<>(rules.size());
            // The old draft and its edit records are loaded once before the loops. Every matching
            // call and the final id refresh share them.
            DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getTaxReduction());
            DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
            //申报周期多期循环
            for (String taxperiod : dateList) {
                // Each period and rule pair that is not skipped yields one summary, so 3 quarters
                // with 2 usable rules give 6 summary rows.
                for (DynamicObject rule : rules) {
                    // 跳过指定减免类型的规则
                    if (rule.getLong("deductiontype.id") == 790468283538082818L) {
                        continue;
                    }
                    // A fresh serial number per summary is passed both to the task and to
                    // setCommon, tying that rule's detail rows to this summary.
                    String serialno = UUID.randomUUID();
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(taxReductionMetaData.getAccountMetaDataName());
                    DynamicObject summary = new DynamicObject(entityType);
                    summary.set("taxperiod", taxperiod);
                    SmallScaleRuleSettingTask smallScaleRuleSettingTask = new SmallScaleRuleSettingTask(rule, model, rule.getDynamicObjectCollection("entryentity"), serialno, taxReductionMetaData.getDetailMetaDataNameMap().get("tcvat_taxreduce_detail"), null, taxperiod);
                    // getFutureList collects the task's accounting rows before the summary is
                    // filled, so the loop handles one rule's result before moving to the next.
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(smallScaleRuleSettingTask);
                    List<DynamicObject> accountingList = getFutureList(futures);
                    summaryAccountingList.addAll(accountingList);
                    ReductionUtils.setCommon(model, accountingList, rule, serialno, summary);
                    // 匹配调整规则数据
                    List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "ruleid");
                    // Edits are matched on "ruleid". The origin amount is written before
                    // addEditAmount so that the pre-adjustment value is kept alongside the
                    // adjusted one.
                    Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                    // 减免税台账填充原值
                    DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                    // 减免税台账加入调整金额
                    DraftEditService.addEditAmount(summary, rowEditAmountMap);
                    summaryList.add(summary);
                }
            }
            //生成减免税汇总数据
            groupSummaryDataList.addAll(ReductionUtils.groupSummaryData("zzsxgmnsr", model, summaryList));
            //删除减免税台账底稿数据
            DraftEngineEnum.XGMNSR.deleteTaxReduce(model);
            // The submit results are not awaited here, so execute may return before these saves
            // finish.
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
            //保存减免税汇总数据
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(groupSummaryDataList));
            // 刷新draftEdit
            DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
        } else {
            //删除减免税台账底稿数据
            DraftEngineEnum.XGMNSR.deleteTaxReduce(model);
        }
        // The elapsed time is logged in milliseconds, and the method returns null on both
        // branches.
        logger.info("结束执行减免税台账引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }
}
