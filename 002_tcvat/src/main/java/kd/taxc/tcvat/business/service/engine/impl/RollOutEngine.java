/*
 * Builds the roll-out draft for one organisation. It first sums taxamount on the income account
 * entity for the custom taxperiod, once over rows with jzjt "1" and once over all rows. Then, for
 * every period and every sorted ROLL_OUT rule, it runs a rule-setting task whose accounting
 * entries get a jzjt roll-out amount according to the rule's jzjt flag. Those entries are totalled
 * into one summary row, and earlier draft edits matched by rule id are applied to it. For flags
 * "1" and "0", edit rows with rowcode jzjtrolloutamount are then copied or queued for deletion.
 * Finally old data is deleted, both lists are saved through the pool, and the edits are relinked.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.RuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

/**
 * 进项转出引擎
 */
public class RollOutEngine extends EngineTask<TcvatEngineModel, DynamicObject> {
    private static Log logger = LogFactory.getLog(RollOutEngine.class);

    @SuppressWarnings("unchecked")
    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行进项转出引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = (TcvatEngineModel) getEngineModel();
        // 草稿元数据dto
        DraftMetaDataInfo rolloutMetaData = model.getDraftMetaDataDTO()
                .getRollOut();
        // Every occurrence of "zzs" is removed from the taxpayer type before it filters the rules.
        String taxpayertype = ((String) model.getCustom().get("taxPayerType")).replace("zzs","");
        //==1.条件1，先根据过滤条件和组织拿到进项转出的加计抵减收入，总收入
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
        // The income sums use this single taxperiod from the custom map, not the loop's period, so
        // every period of the loop shares the same two sums.
        QFilter taxperiodFilter = new QFilter("taxperiod", "=", model.getCustom().get("taxperiod"));
        // 进项转出规则
        Map<RuleTypeEnum, List<DynamicObject>> rolloutRuleTypeMap = RuleUtils
                .getSharingAndOrgRules(Long.parseLong(model.getOrgId()), RuleTypeEnum.ROLL_OUT,taxpayertype,model.getDraftMetaDataDTO().getDraftPurpose());
        List<DynamicObject> rules = rolloutRuleTypeMap.get(RuleTypeEnum.ROLL_OUT);
        List<DynamicObject> sortedRules=RuleUtils.sortRolloutRules(rules);
        QFilter jzjtFlagFilter = new QFilter("jzjt", "=","1");
        // Aggregate query returning one row with the taxamount sum of rows flagged jzjt "1"; an
        // empty result falls back to zero on the next line.
        DynamicObjectCollection jzjtIncomeList= QueryServiceHelper.query(
                model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(),
                "sum(taxamount) as taxamount", new QFilter[]{orgFilter, taxperiodFilter,jzjtFlagFilter});
        BigDecimal jzjtSum=jzjtIncomeList.size()>0?jzjtIncomeList.get(0).getBigDecimal(0):new BigDecimal(0);
        // The same sum without the jzjt filter gives the total that the flag "2" ratio divides by.
        DynamicObjectCollection totalIncomeList= QueryServiceHelper.query(
                model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(),
                "sum(taxamount) as taxamount", new QFilter[]{orgFilter, taxperiodFilter});
        BigDecimal totalSum=totalIncomeList.size()>0?totalIncomeList.get(0).getBigDecimal(0):new BigDecimal(0);

        
        // Both lists exist even when no rule applies, but they are filled and saved only inside
        // the branch below.
        List<DynamicObject> summaryList = new ArrayList<>(10);
        List<DynamicObject> summaryAccountingList=new ArrayList<>();
        if (sortedRules != null && sortedRules.size() > 0) {
            List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(),
                    model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));

            //处理草稿明细数据
            DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getRollOut());
            // The old draft and its edit records are loaded once so that each new summary in the
            // loop can be matched against them.
            DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
            //分别存放新增和删除的草稿明细
            List<DynamicObject> addJzjtDraftEditList = new ArrayList<>();
            // New jzjt edit rows to add and ids of old ones to delete are gathered across all
            // periods and rules, and applied only after the main save and relink.
            List<Long> delJzjtDraftEditList =  new ArrayList<>();

            for (String date : dateList) {
                for (DynamicObject rule : sortedRules) {
                    // The rule's jzjt flag decides how each entry's jzjtrolloutamount is computed
                    // and how the summary is reconciled with the edits.
                    String jzjtflag=rule.getString("jzjt");//加计抵减标记
                    // 业务流水号
                    String serialno = UUID.randomUUID();
                    // 进项转出主表数据
                    MainEntityType entityType = EntityMetadataCache
                            .getDataEntityType(rolloutMetaData.getAccountMetaDataName());
                    DynamicObject summary = new DynamicObject(entityType);
                    // The number of the rule's rollouttype object is copied onto the summary by
                    // setCommon.
                    String rollouttype=rule.getDynamicObject("rollouttype").getString("number");
                    //=====2.生成计提分录====
                    RuleSettingTask ruleSettingTask = new RuleSettingTask(
                            rule, model, rule.getDynamicObjectCollection("entryentity"),
                            serialno,
                            rolloutMetaData.getDetailMetaDataNameMap().get("tcvat_accdetail_rollout"), null, date
                    );
                    //使用多线程处理信息
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                    //futures中封装了计提凭证数据
                    List<DynamicObject> accountingList =getFutureList(futures);
                    // Must run before setCommon, because setCommon sums the jzjtrolloutamount this
                    // call writes onto each entry.
                    handleJzjtRolloutAmount(jzjtflag, accountingList, jzjtSum, totalSum);
                    // Entries are added after the jzjt fields are set, so the saved entries carry
                    // them.
                    summaryAccountingList.addAll(accountingList);
                    //====2.生成所需要的进项转出数据
                    setCommon( model,accountingList, rule, serialno,rollouttype,summary, date);
                    //3.处理预留调整事件需要处理草稿， 先找出相关草稿，看看是否有预留调整的数据
                    List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "ruleid");
                    // The edit amounts are read once and reused, first to update the edits' origin
                    // amount and then to add onto the summary.
                    Map<String,BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                    DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                    DraftEditService.addEditAmount(summary, rowEditAmountMap);
                    // Runs after the edits are applied, because it compares the summary's
                    // accountingamount with its jzjtrolloutamount after those steps.
                    handleJzjtAmountFinal(jzjtflag,summary,editList,addJzjtDraftEditList,delJzjtDraftEditList);
                    summaryList.add(summary);
                }
            }
            // Deletion runs only after all rows are built, and before the new rows are submitted
            // for saving.
            DraftEngineEnum.YBNSR.deleteRollOut(model);
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
            //==6. 更新预留调整事件的下一步关联id
            DraftEditService.updateNewDraftId( summaryList, oldDraftList, draftEditArr, "ruleid");
            //==7. 删除不再需要的rowcode=jzjtrolloutamount草稿明细，并关联新增的草稿明细
            if (!CollectionUtils.isEmpty(delJzjtDraftEditList)){
                // Edit rows queued by flag "0" rules are removed by id from the draft edit entity.
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(DraftConstant.TCVAT_DRAFT_EDIT),
                        delJzjtDraftEditList.toArray());
            }
            if (!CollectionUtils.isEmpty(addJzjtDraftEditList)){
                // The copied jzjtrolloutamount rows are linked to the new summaries the same way
                // as the existing edits, matched on ruleid.
                DraftEditService.updateNewDraftId( summaryList, oldDraftList,
                        addJzjtDraftEditList.toArray(new DynamicObject[0]), "ruleid");
            }

        } else {
            // With no rules, the old roll-out data is still removed.
            DraftEngineEnum.YBNSR.deleteRollOut(model);
        }
        logger.info("结束执行进项转出引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }



    /**
     * For flag "1", every entry's jzjtrolloutamount equals its amount, so both summary totals
     * match before the edit steps, and any mismatch comes from those steps. On a mismatch, if at
     * least one edit has rowcode accountingamount, each such edit is copied under rowcode
     * jzjtrolloutamount and queued for adding, and the summary's jzjtrolloutamount is set to
     * accountingamount; with no such edit the summary is left as is. For flag "0", the summary
     * amount is zeroed and the ids of existing jzjtrolloutamount edits are queued for deletion.
     * Other flags change nothing.
     */
    private void handleJzjtAmountFinal(String jzjtFlag,DynamicObject summary,List<DynamicObject> editList,
                                  List<DynamicObject> addJzjtDraftEditList, List<Long> delJzjtDraftEditList){
        if ("1".equals(jzjtFlag)){
            BigDecimal accountingamount = summary.getBigDecimal("accountingamount");
            BigDecimal jzjtrolloutamount = summary.getBigDecimal("jzjtrolloutamount");
            // BigDecimal.equals also compares scale, so 5.0 and 5.00 count as different here and
            // take this branch.
            if (!accountingamount.equals(jzjtrolloutamount)){
                //原本的0或者带出的差异，新增预留调整金额
                List<DynamicObject> rowEditList = editList.stream().filter(e->"accountingamount".equals(e.getString("rowcode"))).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(rowEditList)){
                    return;
                }
                List<DynamicObject> newRowEditList = new ArrayList<>(rowEditList.size()) ;
                rowEditList.forEach(r->{
                    // Each copy is a new object of the source row's entity type, filled from the
                    // source without its entity id.
                    DynamicObject t = BusinessDataServiceHelper.newDynamicObject(r.getDataEntityType().getName());
                    BeanCopyUtils.copyDynamicObjectWithoutEntityid(r, t);
                    t.set("rowcode","jzjtrolloutamount");
                    newRowEditList.add(t);
                });
                addJzjtDraftEditList.addAll(newRowEditList);
                summary.set("jzjtrolloutamount",accountingamount);
            }
        }else if ("0".equals(jzjtFlag)){
            summary.set("jzjtrolloutamount",0);
            List<Long> rowEditIdList = editList.stream().filter(e->"jzjtrolloutamount".equals(e.getString("rowcode"))).map(e->e.getLong("id")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(rowEditIdList)){
                return;
            }
            delJzjtDraftEditList.addAll(rowEditIdList);
        }
    }

    /**
     * 设置其他字段
     */
    private void setCommon(EngineModel model,List<DynamicObject> accountingList, DynamicObject rule, String serialno,String rollouttype,
                           DynamicObject dynamicObject, String taxperiod) {
        dynamicObject.set("serialno", serialno);
        dynamicObject.set("org", model.getOrgId());
        dynamicObject.set("taxperiod", taxperiod);
        dynamicObject.set("ruleid", rule.get("id"));
        dynamicObject.set("rollouttype",rollouttype);
        dynamicObject.set("description", rule.getString("name"));
        dynamicObject.set("jzjt",rule.getString("jzjt"));
        // accountingamount is the sum of the entries' amount, and the second total sums what
        // handleJzjtRolloutAmount wrote; with no entries both are zero.
        BigDecimal accountingamount= getTotalAmount(accountingList,"amount");
        BigDecimal jzjtRolloutAmount= getTotalAmount(accountingList,"jzjtrolloutamount");
        dynamicObject.set("accountingamount", accountingamount);
        dynamicObject.set("jzjtrolloutamount",jzjtRolloutAmount);
        //设定截止日期
        Object deadLine = model.getCustom().get("deadLine");
        // The deadline is copied as is from the custom map's deadLine value.
        dynamicObject.set("deadline", deadLine);
    }
    /**
     * 汇总列表中指定字段的金额
     */
    private BigDecimal getTotalAmount(List<DynamicObject> list,String fieldName){
        // A null list gives zero; entries with amounts 100 and 50 give 150.
        BigDecimal totalAmount= BigDecimal.ZERO;
        if(list!=null){
            for (DynamicObject invoice : list) {
                totalAmount=totalAmount.add(invoice.getBigDecimal(fieldName));
            }
        }
        return totalAmount;
    }

    /**
     * Sets four fields on every entry according to the flag. Flag "2" stores the jzjt income sum
     * in jzjtxse and the total in xsehe; hfbl is their ratio rounded half up to six places, and
     * jzjtrolloutamount is the entry amount times hfbl. Flag "1" carries the whole amount over
     * with the other fields zero, flag "0" zeroes all four, and other flags leave entries
     * untouched.
     */
    private void handleJzjtRolloutAmount(String jzjt, List<DynamicObject> accountingList, BigDecimal jzjtIncomeAccountSum,BigDecimal incomeAccountSum) {
        for (DynamicObject t : accountingList) {
            if (StringUtils.equals("2",jzjt)){
                t.set("jzjtxse",jzjtIncomeAccountSum);
                t.set("xsehe",incomeAccountSum);
                // A zero total sets ratio and amount to zero instead of dividing, which would
                // otherwise throw ArithmeticException.
                if (incomeAccountSum.signum()==0){
                    t.set("hfbl",0);
                    t.set("jzjtrolloutamount",0);
                }else {
                    // Example: 300 over 1200 gives 0.250000; an amount of 80.00 then yields
                    // 20.00000000, since the product keeps the combined scale and is not rounded.
                    t.set("hfbl",jzjtIncomeAccountSum.divide(incomeAccountSum,6,BigDecimal.ROUND_HALF_UP));
                    t.set("jzjtrolloutamount",t.getBigDecimal("amount").multiply(
                            t.getBigDecimal("hfbl")));
                }
            }else if (StringUtils.equals("1",jzjt)){
                t.set("jzjtxse",0);
                t.set("xsehe",0);
                t.set("hfbl",0);
                t.set("jzjtrolloutamount",t.getBigDecimal("amount"));
            }else if (StringUtils.equals("0",jzjt)){
                t.set("jzjtxse",0);
                t.set("xsehe",0);
                t.set("hfbl",0);
                t.set("jzjtrolloutamount",0);
            }
        }
    }
}
