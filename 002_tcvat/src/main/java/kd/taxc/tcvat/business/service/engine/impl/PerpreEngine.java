/*
 * Builds the perpre draft for one organisation. It loads the PERPRE rules and sorts them. For
 * every period in the declared range and every rule, it creates one summary row, runs a
 * rule-setting task on the thread pool to produce accounting entries, and stores their total as
 * the row's current amount. Earlier draft edits are matched to each new row by rule id and applied
 * to it. Old perpre data is then deleted, both row lists are handed to save tasks, and the edits
 * are relinked to the new rows; with no rules the old data is only deleted.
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
 * 独立分次预缴引擎
 */
public class PerpreEngine extends EngineTask<TcvatEngineModel, DynamicObject> {
    private static Log logger = LogFactory.getLog(PerpreEngine.class);

    @SuppressWarnings("unchecked")
    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行独立分次预缴引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = (TcvatEngineModel) getEngineModel();
        DraftMetaDataInfo perpreDraftMetaData = model.getDraftMetaDataDTO()
                .getPerpre();
        // The rule purpose comes from the model's custom map and filters the rule lookup below,
        // next to the org id and the cleaned taxpayer type.
        String rulePurpose=(String) model.getCustom().get("rulePurpose");
        //前面的是销项，需要去掉zzs
        String taxpayertype = ((String) model.getCustom().get("taxPayerType")).replace("zzs","");
        String deadLine=(String) model.getCustom().get("deadLine");
        // 分次预缴规则
        Map<RuleTypeEnum, List<DynamicObject>> perpreRuleTypeMap = RuleUtils
                .getSharingAndOrgRules(Long.parseLong(model.getOrgId()), RuleTypeEnum.PERPRE,taxpayertype,rulePurpose);
        // Only the PERPRE entry of the returned map is used; sortPerpreRules fixes the order in
        // which summary rows are built within each period.
        List<DynamicObject> rules = perpreRuleTypeMap.get(RuleTypeEnum.PERPRE);
        List<DynamicObject> sortedRules=RuleUtils.sortPerpreRules(rules);
        // A null or empty rule list skips all generation, and the else branch still clears the
        // existing perpre data.
        if (CollectionUtils.isNotEmpty(sortedRules)) {
            List<DynamicObject> summaryList = new ArrayList<>(sortedRules.size());
            List<DynamicObject> summaryAccountingList=new ArrayList<>();
            // Periods come from the skssqq/skssqz range in the custom map, and each period makes
            // one pass over all rules, so 3 periods and 2 rules give 6 summary rows.
            List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(),
                    model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
            //处理草稿明细数据
            DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getPerpre());

            // The old draft and its edit records are loaded once, before any new row exists, so
            // every summary built in the loop can be matched against them.
            DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
            for (String date : dateList) {
                for (DynamicObject rule : sortedRules) {
                    // 业务流水号
                    String serialno = UUID.randomUUID();
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(perpreDraftMetaData.getAccountMetaDataName());
                    DynamicObject summary = new DynamicObject(entityType);
                    // Besides the rule id, the row keeps the random serial number generated just
                    // above, which is also handed to the rule-setting task so its entries carry
                    // the same value as this row.
                    summary.set("ruleid",rule.getLong("id"));
                    summary.set("serialno", serialno);
                    summary.set("org", model.getOrgId());
                    summary.set("bizname", rule.get("name"));
                    summary.set("perpreproject",rule.get("perpreproduct"));
                    summary.set("taxperiod", date);
                    summary.set("deadline", deadLine);
                    //=====2.生成计提分录====
                    NewRuleSettingTask ruleSettingTask = new NewRuleSettingTask(new ConcurrentHashMap<>(),new ConcurrentHashMap<>(),
                            rule, model,
                            rule.getDynamicObjectCollection("entryentity"),
                            serialno, perpreDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_PERPRE_DETAIL),
                            null,"","currentamount",date);
                    // The task gets the rule, its entry lines, the serial number, the detail
                    // entity name stored under YBNSR_PERPRE_DETAIL, the period and "currentamount"
                    // as a field name; its output comes back through the futures.
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                    //futures中封装了计提凭证数据
                    List<DynamicObject> accountingList =getFutureList(futures);
                    // Entries from all periods and rules are gathered into one list so they can be
                    // saved together after the loop.
                    summaryAccountingList.addAll(accountingList);
                    BigDecimal accountingamount =IncomeUtils.getAccountingAmount(accountingList);
                    // At this point currentamount is the unadjusted total from IncomeUtils; the
                    // edit steps below work on this summary after it is set.
                    summary.set("currentamount", accountingamount);
                    //====3. 处理预留调整事件需要处理草稿，先找出相关草稿，看看是否有预留调整的数据
                    List<DynamicObject> editList =  DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "ruleid");
                    // The edit amounts are read first because the next two calls use the same map,
                    // one to update the edits' origin amount and one to add the edit amounts onto
                    // the summary.
                    Map<String,BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch( editList);
                    DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                    DraftEditService.addEditAmount(summary, rowEditAmountMap);
                    summaryList.add(summary);
                }
            }
            // Deletion runs only after every new row has been built, and before the new rows are
            // submitted for saving.
            DraftEngineEnum.YBNSR.deletePerpre(model);
            // Accounting entries and summaries go to separate save tasks on the thread pool.
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
            //==6. 更新预留调整事件的下一步关联id
            DraftEditService.updateNewDraftId( summaryList, oldDraftList, draftEditArr, "ruleid");
        } else {
            // With no rules, the old perpre data is still removed.
            DraftEngineEnum.YBNSR.deletePerpre(model);
        }
        logger.info("结束执行独立分次预缴引擎，耗时：" + (System.currentTimeMillis() - start));
        // The result is always null.
        return null;
    }

}
