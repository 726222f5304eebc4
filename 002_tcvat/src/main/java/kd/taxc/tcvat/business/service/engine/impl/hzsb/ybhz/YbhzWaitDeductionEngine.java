/*
 * Computes the pending input-tax deduction ledger for consolidated filing. For each included
 * organisation, it runs the DEDUCT rules whose deduction type is one of WAIT_TYPES; when a policy
 * confirmation lists rules, only those run. Rules of the same deduction type share one summary row
 * per organisation. That row accumulates amount, count and tax amount from three separate
 * rule-setting fetches, all writing detail rows under the row's serial number. Manual edits from
 * the previous draft are then reapplied, old pending data is deleted, and the new detail and
 * summary rows are saved on the thread pool.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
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
 * 汇总纳税待抵扣进项税额引擎：按纳入汇总的各机构、待抵扣类型汇总份数、金额、税额
 */
public class YbhzWaitDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(YbhzWaitDeductionEngine.class);

    /**
     * Business definition numbers accepted as pending-deduction types; rules of any other
     * deduction type are ignored.
     */
    private static final List<String> WAIT_TYPES = Arrays.asList("VAT_JXDK_BQDK_11", "VAT_JXDK_DDK_1", "VAT_JXDK_DDK_2", "VAT_JXDK_DDK_3",
            "VAT_JXDK_DDK_4", "VAT_JXDK_DDK_5", "VAT_JXDK_DDK_6", "VAT_JXDK_DDK_7", "VAT_JXDK_DDK_8", "VAT_JXDK_DDK_9", "VAT_JXDK_DDK_00",
            "VAT_JXDK_BQDK_15", "VAT_JXDK_BQDK_16", "VAT_JXDK_BQDK_17", "VAT_JXDK_BQDK_18");

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行汇总待抵扣进项引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = getEngineModel();
        DraftMetaDataDTO dto = model.getDraftMetaDataDTO();
        DraftMetaDataInfo waitDeduction = dto.getWaitDeduction();
        String rulePurpose = dto.getDraftPurpose();
        // A null result lets every rule run, while a set, even an empty one, limits rules to its
        // ids.
        Set<Long> confirmedRuleIds = getConfirmedRuleIds(model, dto);
        // Numbers in WAIT_TYPES that have no matching definition are simply absent from the map
        // below.
        DynamicObjectCollection waitTypes = QueryServiceHelper.query("tpo_tcvat_bizdef", "id,number", new QFilter[]{new QFilter("number", "in", WAIT_TYPES)});
        // Keyed by definition id, the same value a rule holds in deducttype.id; duplicate ids keep
        // the first number.
        Map<Long, String> waitTypeNumbers = waitTypes.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("number"), (k1, k2) -> k1));

        List<DynamicObject> summaryList = new ArrayList<>();
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        // Read before deleteWait runs, so edits from the previous draft can be carried over.
        DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, waitDeduction);
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
        // All three fetches write their detail rows into this one detail entity.
        String detailEntity = waitDeduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET);
        // Orgs come from the same list the tax-reduction engine uses.
        for (Long suborgid : YbhzTaxReductionEngine.getOrgList(model)) {
            List<DynamicObject> rules = RuleUtils.getSharingAndOrgRules(suborgid, RuleTypeEnum.DEDUCT, "ybnsr", rulePurpose).get(RuleTypeEnum.DEDUCT);
            if (CollectionUtils.isEmpty(rules)) {
                continue;
            }
            // One summary per deduction type per org, kept in the order the types are first met.
            Map<Long, DynamicObject> summaryMap = new LinkedHashMap<>();
            for (DynamicObject rule : rules) {
                Long deductType = rule.getLong("deducttype.id");
                // Example: a rule whose deduction type is outside WAIT_TYPES, or whose id is
                // missing from a non-null confirmed set, is skipped.
                if (!waitTypeNumbers.containsKey(deductType) || (confirmedRuleIds != null && !confirmedRuleIds.contains(rule.getLong("id")))) {
                    continue;
                }
                // The summary's serialno is created only once, so every rule of this type shares
                // it.
                DynamicObject summary = summaryMap.computeIfAbsent(deductType, k -> newSummary(model, waitDeduction, suborgid, k, waitTypeNumbers.get(k)));
                String serialno = summary.getString("serialno");
                // Amount, count and tax amount each come from a different rule entry collection
                // with its own suffix, and they are summed on different fields: fetchamount,
                // amount and fetchamount.
                BigDecimal amount = fetch(rule, model, suborgid, "entryentity", "", "amount", serialno, detailEntity, summaryAccountingList, "fetchamount");
                BigDecimal count = fetch(rule, model, suborgid, "entryentity11", "11", "count", serialno, detailEntity, summaryAccountingList, "amount");
                BigDecimal taxAmount = fetch(rule, model, suborgid, "entryentity1", "1", "taxamount", serialno, detailEntity, summaryAccountingList, "fetchamount");
                summary.set("amount", BigDecimalUtil.addObject(summary.get("amount"), amount));
                // A negative running count, such as the -1 that newSummary seeds, is reset to zero
                // before the new count is added, so -1 followed by a fetched 3 gives 3.
                if (BigDecimal.ZERO.compareTo(summary.getBigDecimal("count")) > 0) {
                    summary.set("count", BigDecimal.ZERO);
                }
                summary.set("count", BigDecimalUtil.addObject(summary.get("count"), count));
                summary.set("taxamount", BigDecimalUtil.addObject(summary.get("taxamount"), taxAmount));
            }
            for (DynamicObject summary : summaryMap.values()) {
                // A summary whose count is still below zero after all its rules is left out and
                // not saved.
                if (BigDecimal.ZERO.compareTo(summary.getBigDecimal("count")) > 0) {
                    continue;
                }
                // Edits are matched by deduction type here, not by rule id.
                List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "deductiontype");
                Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                DraftEditService.addEditAmount(summary, rowEditAmountMap);
                summaryList.add(summary);
            }
        }
        // The delete runs even when nothing new was computed.
        DraftEngineEnum.YBHZ.deleteWait(model);
        if (!summaryList.isEmpty()) {
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
            DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "deductiontype");
        }
        logger.info("结束执行汇总待抵扣进项引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }

    private DynamicObject newSummary(TcvatEngineModel model, DraftMetaDataInfo waitDeduction, Long suborgid, Long deductType, String number) {
        DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(waitDeduction.getAccountMetaDataName()));
        summary.set("serialno", UUID.randomUUID());
        // org is the model's organisation, while suborg is the included organisation the rules
        // belong to.
        summary.set("org", model.getOrgId());
        summary.set("suborg", suborgid);
        summary.set("startdate", DateUtils.stringToDate(model.getStartDate()));
        summary.set("enddate", DateUtils.stringToDate(model.getEndDate()));
        summary.set("taxpayertype", model.getCustom().get("taxPayerType"));
        summary.set("deductiontype", deductType);
        summary.set("amount", BigDecimal.ZERO);
        summary.set("taxamount", BigDecimal.ZERO);
        // 数量行需要 -1 扣减
        summary.set("count", DeductionService.DOWN_DEDUCTION.contains(number) ? BigDecimal.valueOf(-1) : BigDecimal.ZERO);
        summary.set("deadline", model.getCustom().get("deadLine"));
        return summary;
    }

    private BigDecimal fetch(DynamicObject rule, TcvatEngineModel model, Long suborgid, String entryKey, String suffix, String type,
                             String serialno, String detailEntity, List<DynamicObject> accountingList, String amountKey) {
        // Each call builds and submits its own rule-setting task and collects its results before
        // returning, so one rule triggers three tasks in turn.
        NewHzRuleSettingTask task = new NewHzRuleSettingTask(new ConcurrentHashMap<>(1), suborgid, new ConcurrentHashMap<>(1), rule, model,
                rule.getDynamicObjectCollection(entryKey), serialno, detailEntity, null, suffix, type);
        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(task);
        List<DynamicObject> list = getFutureList(futures);
        accountingList.addAll(list);
        // Returns the sum of the rows' amountKey field, while the rows themselves go into the
        // shared accounting list for saving.
        return IncomeUtils.getInvoiceTotalAmount(list, amountKey);
    }

    /**
     * 政策确认里勾选的待抵扣规则；无政策确认或未记录时不限制
     */
    private Set<Long> getConfirmedRuleIds(TcvatEngineModel model, DraftMetaDataDTO dto) {
        DynamicObject confirm = TcvatDraftService.loadPolicyConfirm(dto.getDraftPurpose(), dto.getTaxPayerType(), dto.getTemplateType(),
                model.getOrgId(), model.getStartDate(), model.getEndDate());
        // No confirmation record, or one without ruledata_tag, places no restriction.
        if (confirm == null || !confirm.containsProperty("ruledata_tag")) {
            return null;
        }
        // ruledata_tag holds JSON such as {"DEDUCT":[{"id":11},{"id":12}]}, which yields {11, 12}.
        JSONObject tag = JSONObject.parseObject(confirm.getString("ruledata_tag"));
        JSONArray deductRules = tag == null ? null : tag.getJSONArray(RuleTypeEnum.DEDUCT.name());
        // A tag without a DEDUCT array also places no restriction, whereas an empty array yields
        // an empty set and blocks every rule.
        if (deductRules == null) {
            return null;
        }
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < deductRules.size(); i++) {
            ids.add(deductRules.getJSONObject(i).getLong("id"));
        }
        return ids;
    }
}
