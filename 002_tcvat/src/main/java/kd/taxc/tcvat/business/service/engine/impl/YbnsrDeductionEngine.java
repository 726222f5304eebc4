/*
 * Builds the general-taxpayer input-tax deduction draft for each period of the declaration range,
 * and does nothing when the draft purpose is "nssb". Existing draft rows and their edits are read
 * first, and then the old deduction data is deleted. Deduction rules are grouped by deduction
 * type. For every period and type, the rules' count, amount and tax results are summed into one
 * summary row with a computed input-tax figure, and saved edit amounts are merged back in.
 * Summary, input and detail rows are then saved, and the new ids are linked to the edits.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.utils.DeductEngineService;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

/**
 * 独立计提进项抵扣引擎
 */
public class YbnsrDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(YbnsrDeductionEngine.class);

    private DeductEngineService deductEngineService = new DeductEngineService();

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行独立计提进项抵扣引擎");
        TcvatEngineModel model = getEngineModel();
        if("nssb".equals(model.getDraftMetaDataDTO().getDraftPurpose())){
            //申报阶段不执行
            return null;
        }
        List<DynamicObject> deductionSummaryList = new ArrayList<>();
        List<DynamicObject> inputPTServicesList = new ArrayList<>();
        List<DynamicObject> detailList = new ArrayList<>();
        // The old draft rows and their edit records must be fetched before deleteDeduction removes
        // them, because matchDraftEditList later needs both to restore manual edits onto the
        // rebuilt rows.
        DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getDeduction());
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
        DraftEngineEnum.YBNSR.deleteDeduction(model);
        DraftMetaDataInfo deductionMetaData = model.getDraftMetaDataDTO().getDeduction();
        //获取规则
        String rulePurpose = (String) model.getCustom().get("rulePurpose");
        String taxPayerType = (String) model.getCustom().get("taxPayerType");

        // The custom map must hold taxPayerType, because its "zzs" text is stripped before the
        // lookup. Only the DEDUCT list of the returned map is used.
        List<DynamicObject> ruleList = RuleUtils.getSharingAndOrgRules(Long.valueOf(model.getOrgId()), RuleTypeEnum.DEDUCT, taxPayerType.replace("zzs", ""), rulePurpose).get(RuleTypeEnum.DEDUCT);
        // Only deduction types whose number starts with VAT_JXDK_BQDK and is not in DOWN_DEDUCTION
        // are kept. Grouping by that number means that several rules of one type yield a single
        // summary row.
        Map<String, List<DynamicObject>> deductRuleMap = ruleList.stream().filter(d -> d.getDynamicObject("deducttype").getString("number").startsWith("VAT_JXDK_BQDK") && !DeductionService.DOWN_DEDUCTION.contains(d.getDynamicObject("deducttype").getString("number"))).collect(Collectors.groupingBy(d -> d.getDynamicObject("deducttype").getString("number")));
        Long orgid = Long.parseLong(model.getOrgId());
        List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
        // 获取收入单表数据
        DynamicObjectCollection incomeAccountCollection = QueryServiceHelper.query(model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(),
                "taxperiod,taxamount, jzjt",
                new QFilter[]{new QFilter("org", "=", orgid),
                        new QFilter("taxperiod", "in", dateList)});
        //遍历季度，每月分期
        for (String date : dateList) {
            // 获取当期即征即退收入金额
            Map<String, BigDecimal> resultMap = deductEngineService.incomeJzjtAmount(incomeAccountCollection, date, "taxperiod");
            // Income is queried once for the whole range, and incomeJzjtAmount picks out the
            // current period's rows by taxperiod.
            BigDecimal invoiceJzjtSum = resultMap.get("invoiceJzjtSum");
            BigDecimal taxAmountSum = resultMap.get("taxAmountSum");
            //根据抵扣类型进行遍历
            for (List<DynamicObject> value : deductRuleMap.values()) {
                // One uuid per period and type ties the summary row to every detail row and input
                // row made for it.
                String uuid = UUID.randomUUID();
                DynamicObject deductionSummary = new DynamicObject(EntityMetadataCache.getDataEntityType(deductionMetaData.getAccountMetaDataName()));
                // These are totals over all rules of the type. For example, two rules giving
                // counts 3 and 2 and amounts 100 and 50 yield countSum 5 and amountSum 150.
                BigDecimal countSum = BigDecimal.ZERO;
                BigDecimal amountSum = BigDecimal.ZERO;
                BigDecimal taxSum = BigDecimal.ZERO;
                for (DynamicObject deductRule : value) {
                    //执行计算逻辑
                    //份数  11
                    countSum = countSum.add(getExecuteCalculateTask(model, detailList, uuid, deductRule,
                            "entryentity11", "11", "count", date));
                    //金额
                    amountSum = amountSum.add( getExecuteCalculateTask(model, detailList, uuid, deductRule,
                            "entryentity", "", "amount",date));
                    //税额
                    taxSum = taxSum.add(getExecuteCalculateTask(model, detailList, uuid, deductRule,
                            "entryentity1", "1", "taxamount",date));
                }
                // 获取计提进项金额
                BigDecimal inputtaxamount = deductEngineService.getBuildYbnsrJzjtAmount(model, inputPTServicesList, deductionMetaData, date, invoiceJzjtSum, taxAmountSum, value.get(0).getDynamicObject("deducttype").getString("number"), uuid);
                // Rule-derived summary fields come from the first rule of the group, and countSum
                // is passed as a long, so any fraction is dropped.
                deductEngineService.buildSummaryObject(model, value.get(0), uuid, deductionSummary, countSum.longValue(), amountSum, taxSum, inputtaxamount, date);
                // Edits are matched to the new summary by deductiontype. Their amounts become
                // origin amounts and are added onto the summary, so the rebuilt row keeps the
                // user's adjustments.
                List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, deductionSummary, "deductiontype");
                // 获取编辑前总的编辑金额
                Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                // 更新明细被编辑成的原始金额
                DraftEditService.updateDraftEditOriginAmount(deductionSummary, rowEditAmountMap, editList );
                //更新汇总数据
                DraftEditService.addEditAmount(deductionSummary, rowEditAmountMap);
                deductionSummaryList.add(deductionSummary);
            }
        }
        // After the saves are submitted, updateNewDraftId points the old edit records at the new
        // summary rows, matched again by deductiontype.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(deductionSummaryList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(inputPTServicesList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(detailList));
        DraftEditService.updateNewDraftId(deductionSummaryList, oldDraftList, draftEditArr, "deductiontype");
        return null;
    }

    /**
     * Runs one NewRuleSettingTask on the given entry collection of a rule and appends its detail
     * rows to the caller's detailList. The period is cut to its first seven characters before
     * being passed to the task.
     */
    private BigDecimal getExecuteCalculateTask(TcvatEngineModel model, List<DynamicObject> detailList, String uuid, DynamicObject deductRule,
                                               String entryentity, String suffix, String type, String date) throws Exception {
        NewRuleSettingTask settingTask = new NewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), deductRule,
                model, deductRule.getDynamicObjectCollection(entryentity),
                uuid, (String) model.getDraftMetaDataDTO().getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL), null, suffix, type, date.substring(0, 7));
        List<Future<Object>> futureList = ThreadPoolsService.getInstance().submitReturnFuture(settingTask);
        List<DynamicObject> draftDetailList = getFutureList(futureList);
        detailList.addAll(draftDetailList);
        // The count and tax calls are also summed from each row's amount field. A null amount
        // would make add throw, and no rows gives zero.
        BigDecimal resultSum = draftDetailList.stream().map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return resultSum;
    }


}
