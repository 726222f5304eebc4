/*
 * Rebuilds the input-tax deduction ledger of a general-taxpayer summary declaration, together with
 * the detail rows behind it. execute picks the organisations to cover: the listed subordinate
 * organisations for three summary taxpayer types, otherwise the model's own organisation. For each
 * deduction type from DeductEngineService it runs every organisation's matching deduction rules
 * through getExecuteCalculateTask for counts, amounts and tax, and adds an immediate-refund input
 * tax figure. Each summary row is merged with user edits from the previous draft, and deletion,
 * saving and draft-id relinking share one transaction.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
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

import org.apache.commons.collections4.CollectionUtils;

public class YbhzDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {
    private static Log logger = LogFactory.getLog(YbhzDeductionEngine.class);
    /**
     * Created once per engine instance; supplies the deduction-type map, the income refund totals
     * and the refund input tax.
     */
    private DeductEngineService deductEngineService;

    public YbhzDeductionEngine() {
        this.deductEngineService = new DeductEngineService();
    }

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行进项抵扣引擎");
        long start = System.currentTimeMillis();
        // 获取引擎入参，计算引擎
        TcvatEngineModel model = getEngineModel();
        // This check comes before any query, so a "sjjt" draft purpose returns null with nothing
        // read, deleted or saved.
        if ("sjjt".equals(model.getDraftMetaDataDTO().getDraftPurpose())) {
            //上级集团不执行进项抵扣
            return null;
        }
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        //引擎的目标为刷新进项抵扣台账数据，及时间信息
        DraftMetaDataInfo deduction = draftMetaDataDTO.getDeduction();
        // These lists gather rows across the whole type loop and are only saved at the end, inside
        // the transaction.
        List<DynamicObject> deductionSummaryList = new ArrayList<>(16);
        List<DynamicObject> inputPTServicesList = new ArrayList<>();

        List<Long> orglist = new ArrayList<>();
        Map<String, String> declareTypeMap = new HashMap<>();
        // 汇总类纳税人查询所有下级企业
        if (("zzsybnsr_ybhz".equals(model.getCustom().get("taxPayerType")) || "zzsybnsr_hz_zjg".equals(model.getCustom().get("taxPayerType"))
                || "zzsybnsr_yz_zjg".equals(model.getCustom().get("taxPayerType")))) {
            String orglistStr;
            // A non-empty hzsbOrgList collection takes precedence over "orglist"; either one's
            // string form is parsed as a JSON array of Longs, and duplicates are dropped so no
            // organisation's rules are counted twice.
            Object hzsbOrgList = model.getCustom().get("hzsbOrgList");
            if (!CollectionUtils.isEmpty((Collection<?>) hzsbOrgList)) {
                orglistStr = hzsbOrgList.toString();
            } else {
                orglistStr = model.getCustom().get("orglist").toString();
            }
            orglist = JSON.parseArray(orglistStr, Long.class).stream().distinct().collect(Collectors.toList());
            declareTypeMap = (Map<String, String>) model.getCustom().get("declaremap");
        } else {
            // Other taxpayer types cover only the model's own organisation, and declareTypeMap
            // stays an empty map.
            orglist.add(Long.parseLong(model.getOrgId()));
        }

        // An empty list, for example from a JSON "[]", returns before anything is deleted, so the
        // stored ledger stays as it was.
        if (orglist.isEmpty()) {
            //无组织不执行引擎
            return null;
        }
        List<DynamicObject> detailList = new ArrayList<>();
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        QFilter dateFilter = new QFilter("startdate", "=", startDate).and(new QFilter("enddate", "=", endDate));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", model.getCustom().get("taxpayertype"));
        // The income query covers only the model's own organisation and reads the taxpayer type
        // under the custom key "taxpayertype", a different key from the "taxPayerType" used in
        // setCommon.
        DynamicObjectCollection incomeAccountCollection = QueryServiceHelper.query(model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(), "startdate,taxamount, jzjt", new QFilter[]{orgFilter.and(dateFilter), taxpayertypeFilter});

        // The first seven characters of the start date string are passed as the period key,
        // matched against each income row's startdate; the two returned totals feed every refund
        // calculation below.
        Map<String, BigDecimal> resultMap = deductEngineService.incomeJzjtAmount(incomeAccountCollection, model.getStartDate().substring(0, 7), "startdate");
        BigDecimal invoiceJzjtSum = resultMap.get("invoiceJzjtSum");
        BigDecimal taxAmountSum = resultMap.get("taxAmountSum");
        logger.info("resultMap===={}==={}", resultMap.get("invoiceJzjtSum").toString(), resultMap.get("taxAmountSum").toString());

        String rulePurpose = (String) model.getCustom().get("rulePurpose");
        // 下级企业 - 申报类型Map
        Map<String, String> suborgDeclarationMap = (Map<String, String>) model.getCustom().get("declaremap");

        LinkedHashMap<String, String> deductTypeMap = deductEngineService.getDeductTypeMap();
        //查询已有草稿
        DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getDeduction());
        //保留编辑的草稿信息
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);

        // One summary row per deduction type: the key is the deduct-type number matched against
        // rule numbers, and the value is stored as deductiontype on the summary and its details.
        for (Map.Entry<String, String> entry : deductTypeMap.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue();
            DynamicObject deductionSummary = new DynamicObject(EntityMetadataCache.getDataEntityType(deduction.getAccountMetaDataName()));

            BigDecimal countSum = BigDecimal.ZERO;
            BigDecimal amountSum = BigDecimal.ZERO;
            BigDecimal taxSum = BigDecimal.ZERO;
            BigDecimal inputtaxamount = BigDecimal.ZERO;
            String ruleName = "";
            //用一个流水号标记一个抵扣明细
            String uuid = UUID.randomUUID();
            for (Long suborg : orglist) {
                // Rules are looked up per organisation inside the type loop; only those whose
                // deduct-type number starts with VAT_JXDK_BQDK and is not in
                // DeductionService.DOWN_DEDUCTION are grouped by number, and the group for the
                // current key is used.
                List<DynamicObject> allRuleList = RuleUtils.getSharingAndOrgRules(suborg, RuleTypeEnum.DEDUCT, "ybnsr", rulePurpose).get(RuleTypeEnum.DEDUCT);
                List<DynamicObject> deductRuleList = allRuleList.stream().filter(d -> d.getDynamicObject("deducttype").getString("number").startsWith("VAT_JXDK_BQDK") && !DeductionService.DOWN_DEDUCTION.contains(d.getDynamicObject("deducttype").getString("number"))).collect(Collectors.toList());
                Map<String, List<DynamicObject>> deductRuleMap = deductRuleList.stream().collect(Collectors.groupingBy(d -> d.getDynamicObject("deducttype").getString("number")));
                List<DynamicObject> ruleList = deductRuleMap.get(key);
                //汇总金额类型，根据抵扣类型走特殊汇总逻辑
                if (CollectionUtils.isNotEmpty(ruleList)) {
                    // Overwritten by each organisation that has rules, so the description comes
                    // from the last such organisation in orglist.
                    ruleName = ruleList.get(0).getString("name");
                    //按规则分别汇总份数、金额、税额
                    for (DynamicObject deductRule : ruleList) {
                        countSum = countSum.add(getExecuteCalculateTask(model, detailList, uuid, deductRule
                                , "entryentity11", "11", "count", suborg, suborgDeclarationMap, val));
                        amountSum = amountSum.add(getExecuteCalculateTask(model, detailList, uuid, deductRule
                                , "entryentity", "", "amount", suborg, suborgDeclarationMap, val));
                        taxSum = taxSum.add(getExecuteCalculateTask(model, detailList, uuid, deductRule
                                , "entryentity1", "1", "taxamount", suborg, suborgDeclarationMap, val));
                    }
                    //即征即退金额只取第一条规则计算
                    inputtaxamount = inputtaxamount.add(deductEngineService.getBuildHZJzjtAmount(model, declareTypeMap, inputPTServicesList, invoiceJzjtSum, taxAmountSum, ruleList.get(0), uuid, suborg));
                }
            }
            // longValue drops any fraction of the count sum, so 5.0 is stored as 5; org and dates
            // come from the model, not from the subordinate organisations.
            setCommon(model, ruleName, val, uuid, deductionSummary, countSum.longValue(), amountSum, taxSum, inputtaxamount);
            // The summary must be fully set by setCommon first, because the edit steps below read
            // and change its amounts, matching previous-draft edits by deductiontype.
            List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, deductionSummary, "deductiontype");
            //获取变更前数据
            Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
            //更新原数据，进账户前换算原汇总数据
            DraftEditService.updateDraftEditOriginAmount(deductionSummary, rowEditAmountMap, editList);
            //进账户
            DraftEditService.addEditAmount(deductionSummary, rowEditAmountMap);
            deductionSummaryList.add(deductionSummary);
        }
        //保存台账数据
        try (TXHandle h = TX.required()) {
            try {
                // The deletion, the three saves and the draft-id update all run under the same
                // handle, so any Throwable marks all of them for rollback and is rethrown.
                DraftEngineEnum.YBHZ.deleteDeduction(model);
                //在当前事务内保存
                saveAll(deductionSummaryList);
                saveAll(inputPTServicesList);
                saveAll(detailList);
                //匹配新id，更新至新草稿数据，方便后续保存可匹配更新
                DraftEditService.updateNewDraftId(deductionSummaryList, oldDraftList, draftEditArr, "deductiontype");
            } catch (Throwable t) {
                h.markRollback();
                throw t;
            }
        }
        logger.info("结束执行进项抵扣引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }

    /**
     * Skips the save call for an empty list, for example when no refund or detail rows were
     * produced.
     */
    private static void saveAll(List<DynamicObject> list) {
        if (!list.isEmpty()) {
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }
    }

    /**
     * @Description 根据规则计算明细
     */
    private BigDecimal getExecuteCalculateTask(TcvatEngineModel model, List<DynamicObject> detailList, String uuid, DynamicObject deductRule
            , String entryentity, String suffix, String type, Long suborg, Map<String, String> suborgDeclarationMap, String deductiontype) throws Exception {
        // Each call builds a task with fresh ConcurrentHashMaps, the rule's entry collection named
        // by entryentity, the shared serial number and the YBHZ detail entity name, passing suffix
        // and type through.
        NewHzRuleSettingTask amountSettingTask = new NewHzRuleSettingTask(new ConcurrentHashMap<>(), suborg, new ConcurrentHashMap<>(),
                deductRule, model, deductRule.getDynamicObjectCollection(entryentity), uuid,
                model.getDraftMetaDataDTO().getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBHZ_DEDUCT_DETAIL), null, suffix, type, suborgDeclarationMap);
        //提交该任务，将并行计算的结果添加到List<Future<Object>>结果容器中
        List<Future<Object>> futureList = ThreadPoolsService.getInstance().submitReturnFuture(amountSettingTask);
        // The rows from the futures are stamped with the deduction type and appended to the
        // caller's detailList, which execute saves in its transaction.
        List<DynamicObject> draftDetailList = this.getFutureList(futureList);
        draftDetailList.forEach(d -> d.set("deductiontype", deductiontype));
        detailList.addAll(draftDetailList);
        // The sum reads each row's amount field for count and taxamount calls too; rows with
        // amounts 10 and 15 return 25.
        BigDecimal resultSum = draftDetailList.stream().map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return resultSum;
    }

    /**
     * 台账进项抵扣汇总数据设置 -  公共部分（引擎）
     */
    private void setCommon(
            EngineModel engineModel, String ruleName, String deductionType, String uuid
            , DynamicObject dynamicObject
            , Long summaryCount, BigDecimal totalAmount, BigDecimal totalTaxAmount, BigDecimal inputtaxamount) {
        // serialno carries the per-type serial number that the rule tasks and refund calculation
        // received, and the taxpayer type is read under "taxPayerType".
        dynamicObject.set("serialno", uuid);
        dynamicObject.set("description", ruleName);
        dynamicObject.set("org", engineModel.getOrgId());
        dynamicObject.set("startdate", DateUtils.stringToDate(engineModel.getStartDate()));
        dynamicObject.set("enddate", DateUtils.stringToDate(engineModel.getEndDate()));
        dynamicObject.set("count", summaryCount);
        dynamicObject.set("amount", totalAmount);
        dynamicObject.set("taxAmount", totalTaxAmount);
        dynamicObject.set("inputtaxamount", inputtaxamount);
        dynamicObject.set("deductiontype", deductionType);
        dynamicObject.set("taxpayertype", engineModel.getCustom().get("taxPayerType"));
    }
}
