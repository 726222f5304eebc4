/*
 * Computes the tax-reduction ledger for consolidated (ybhz) filing by running each applicable
 * reduction rule for every included organisation. For each rule, it fetches detail rows through
 * NewHzRuleSettingTask, fills one summary row, and reapplies manual edits from the previous draft.
 * ReductionUtils then builds grouped rows from the summaries. Existing reduction data is deleted
 * before the new detail, summary and grouped rows are saved on the thread pool. getOrgList, which
 * decides the organisations, is also used by YbhzWaitDeductionEngine.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz;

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
import kd.taxc.tcvat.business.service.engine.impl.utils.ReductionUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.hzsb.NewHzRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;

/**
 * 汇总纳税减免税台账计算引擎：按纳入汇总的各机构的减免规则取数
 */
public class YbhzTaxReductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(YbhzTaxReductionEngine.class);

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行汇总减免税台账引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = getEngineModel();
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        DraftMetaDataInfo taxReduction = draftMetaDataDTO.getTaxReduction();
        String rulePurpose = draftMetaDataDTO.getDraftPurpose();
        List<Long> orglist = getOrgList(model);
        // declaremap holds each org's level keyed by the org id string, and it may be absent.
        Map<String, String> declareMap = (Map<String, String>) model.getCustom().get("declaremap");

        List<DynamicObject> summaryList = new ArrayList<>();
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        // The previous draft rows and their edits are read before the delete further down, so
        // manual adjustments survive the recalculation.
        DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, taxReduction);
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
        for (Long suborgid : orglist) {
            // Orgs with no reduction rules add nothing.
            List<DynamicObject> rules = RuleUtils.getSharingAndOrgRules(suborgid, RuleTypeEnum.REDUCE, "ybnsr", rulePurpose).get(RuleTypeEnum.REDUCE);
            if (CollectionUtils.isEmpty(rules)) {
                continue;
            }
            String levelName = declareMap == null ? null : declareMap.get(suborgid.toString());
            for (DynamicObject rule : rules) {
                // The rules returned for the purpose are filtered again, keeping only those whose
                // own taxpayertype is ybnsr.
                if (!"ybnsr".equals(rule.getString("taxpayertype"))) {
                    continue;
                }
                // The serial number ties this summary to the detail rows that the task produces
                // for it.
                String serialno = UUID.randomUUID();
                DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(taxReduction.getAccountMetaDataName()));
                NewHzRuleSettingTask ruleSettingTask = new NewHzRuleSettingTask(new ConcurrentHashMap<>(1), suborgid, new ConcurrentHashMap<>(1),
                        rule, model, rule.getDynamicObjectCollection("entryentity"), serialno,
                        taxReduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_TAX_REDUCTION_DETAIL), null, "", "currentamount");
                List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                // The task's detail rows are collected here and also kept for the later batch
                // save.
                List<DynamicObject> accountingList = getFutureList(futures);
                summaryAccountingList.addAll(accountingList);
                ReductionUtils.setCommon(model, accountingList, rule, serialno, summary);
                summary.set("suborg", suborgid);
                summary.set("levelname", levelName);
                // Level "1" maps to declare type "2"; any other level, including a missing one,
                // maps to "1".
                summary.set("declaretype", "1".equals(levelName) ? "2" : "1");
                summary.set("startdate", DateUtils.stringToDate(model.getStartDate()));
                summary.set("enddate", DateUtils.stringToDate(model.getEndDate()));
                // 匹配调整规则数据
                List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "ruleid");
                // Edits are matched to this summary by ruleid, and the next two calls record the
                // amounts and add them onto the recalculated summary.
                Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                DraftEditService.addEditAmount(summary, rowEditAmountMap);
                summaryList.add(summary);
            }
        }
        // Grouped rows are built even when there are no summaries, but they are saved only
        // together with them.
        List<DynamicObject> groupSummaryDataList = ReductionUtils.groupSummaryData("zzsybnsr_ybhz", model, summaryList);
        // Old reduction data is deleted in every case, so a run that finds no rules leaves the
        // period empty.
        DraftEngineEnum.YBHZ.deleteTaxReduce(model);
        if (!summaryList.isEmpty()) {
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(groupSummaryDataList));
            // Runs after the saves are submitted and relinks edits from the old drafts to the new
            // summaries by ruleid.
            DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
        }
        logger.info("结束执行汇总减免税台账引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }

    /**
     * 纳入汇总申报的机构；无政策确认时取汇总方案的全部机构
     */
    static List<Long> getOrgList(TcvatEngineModel model) {
        Object hzsbOrgList = model.getCustom().get("hzsbOrgList");
        // Example: an empty or missing hzsbOrgList falls back to orglist, and if that is also
        // missing, the result is only the model's own org.
        Object orgs = CollectionUtils.isEmpty((Collection) hzsbOrgList) ? model.getCustom().get("orglist") : hzsbOrgList;
        if (orgs == null) {
            List<Long> self = new ArrayList<>(1);
            self.add(Long.parseLong(model.getOrgId()));
            return self;
        }
        // The value is re-read through its JSON text, so [3, 5, 3] becomes [3, 5], keeping
        // first-occurrence order.
        return JSON.parseArray(orgs.toString(), Long.class).stream().distinct().collect(Collectors.toList());
    }
}
