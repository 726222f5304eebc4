/*
 * Builds the input-tax roll-out rows of a consolidated monthly VAT draft. It first sums taxamount
 * in the income summary for the parent organization and the exact period, once for rows whose jzjt
 * is "1" and once for all rows. Then, for each subordinate organization, it runs every sorted
 * roll-out rule in an HzRuleSettingTask, fills each returned detail row's jzjt fields from those
 * two sums according to the rule's flag, and totals the rows into one summary per rule through
 * setCommon. Old edits are matched by ruleid and applied, and handleJzjtAmountFinal collects jzjt
 * edit records to copy or delete. The old roll-out records are then deleted, the new rows
 * submitted for saving, and the edit records repointed.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.hzsb.HzRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;

/**
 * 汇总申报（月报）进项转出 引擎
 */
public class YbhzRollOutEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(YbhzRollOutEngine.class);


    /**
     * Returns null in every case. The jzjt edit records to add and to delete are gathered across
     * all organizations and applied only after the loop.
     */
    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行进项转出引擎");
        long start = System.currentTimeMillis();
        // 获取引擎参数列表
        TcvatEngineModel model = getEngineModel();
        //基础资料
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        //进项
        String incomeSummary = draftMetaDataDTO.getIncome().getAccountMetaDataName();
        // 进项转出计算
        DraftMetaDataInfo rollOut = draftMetaDataDTO.getRollOut();
        String summaryEntity = rollOut.getAccountMetaDataName();
        // 进项转出计算详情
        Map<String, String> detailMap = rollOut.getDetailMetaDataNameMap();
        //规则用途
        String rulePurpose = draftMetaDataDTO.getDraftPurpose();

        //月报所属期起止日期
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
        Date lastMonthLastDay = (Date) DateUtils.stringToDate(model.getEndDate());
        Date lastMonthFirstDay = (Date) DateUtils.stringToDate(model.getStartDate());
        // The period must match the model's start and end dates exactly. Together with orgFilter
        // on model.getOrgId, both sums cover the parent organization only, and the same pair is
        // used for every subordinate organization.
        QFilter skssqqzFilter = new QFilter("startdate", "=", lastMonthFirstDay).and(new QFilter("enddate", "=", lastMonthLastDay));
        // 下属组织
        Object hzsbOrgList = model.getCustom().get("hzsbOrgList");
        String orglistStr;
        if (!CollectionUtils.isEmpty((Collection<?>) hzsbOrgList)) {
            orglistStr = hzsbOrgList.toString();
        } else {
            orglistStr = model.getCustom().get("orglist").toString();
        }
        List<Long> orglist = JSON.parseArray(orglistStr, Long.class);
        //去除相同的组织
        orglist = orglist.stream().distinct().collect(Collectors.toList());
        // 下属组织申报类型
        Map<String, String> suborgDeclarationMap = (Map<String, String>) model.getCustom().get("declaremap");
        // 取进项发票汇总表中前面步骤计算的值
        QFilter jzjtFlag = new QFilter("jzjt", "=", "1");
        // 取进项发票汇总表中前面步骤计算的值(本月经住家庭金额相加的值)
        DynamicObjectCollection jzjtQueryResult = QueryServiceHelper.query(incomeSummary, "sum(taxamount) as taxamount", new QFilter[]{orgFilter, skssqqzFilter, jzjtFlag});
        // An empty query result counts as zero. The total at the next query is handled the same
        // way.
        BigDecimal jzjtSum = jzjtQueryResult.size() > 0 ? jzjtQueryResult.get(0).getBigDecimal(0) : new BigDecimal(0);
        // 取进项发票汇总表中前面步骤计算的值(本月所有类型的进项发票金额相加的值)
        DynamicObjectCollection totalQueryResult = QueryServiceHelper.query(incomeSummary, "sum(taxamount) as taxamount", new QFilter[]{orgFilter, skssqqzFilter});
        BigDecimal totalSum = totalQueryResult.size() > 0 ? totalQueryResult.get(0).getBigDecimal(0) : new BigDecimal(0);

        //进项转出规则
        List<DynamicObject> rules = null;
        List<DynamicObject> summaryList = new ArrayList<>();
        List<DynamicObject> summaryAccountingList = new ArrayList<>();

        // 1计算草稿数据
        DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model,
                model.getDraftMetaDataDTO().getRollOut());
        // Old drafts and edits are read before deleteRollOut runs, because matching and the jzjt
        // handling below need them.
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
        // 新建的转出经住家庭草稿
        List<DynamicObject> addJzjtDraftEditList = new ArrayList<>();
        // 删除的转出经住家庭草稿
        List<Long> delJzjtDraftEditList = new ArrayList<>();

        for (Long suborgid : orglist) {
            //获取适用的规则
            rules = (List<DynamicObject>) RuleUtils.getSharingAndOrgRules(suborgid, RuleTypeEnum.ROLL_OUT, "ybnsr", rulePurpose).get(RuleTypeEnum.ROLL_OUT);
            //排序
            List<DynamicObject> sortedRules = RuleUtils.sortRolloutRules(rules);
            // A null or empty rule list skips the organization.
            if (sortedRules == null || sortedRules.size() <= 0) {
                continue;
            }
            for (DynamicObject rule : sortedRules) {
                // The rule's jzjt flag selects the branch in both handleJzjtRolloutAmount and
                // handleJzjtAmountFinal.
                String jzjtflag = rule.getString("jzjt");
                String serialno = UUID.randomUUID();
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(summaryEntity);
                DynamicObject summary = new DynamicObject(entityType);
                String rollouttype = rule.getDynamicObject("rollouttype").getString("number");
                //规则表体
                HzRuleSettingTask ruleSettingTask = new HzRuleSettingTask(suborgid, suborgDeclarationMap, rule, model, rule.getDynamicObjectCollection("entryentity"), serialno, detailMap.get(DraftConstant.YBHZ_ACCOUNTING_DETAIL), null, true);
                // 提交异步线程，获取结果
                List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                List<DynamicObject> accountingList = getFutureList(futures);
                // 处理经住家庭转出金额
                handleJzjtRolloutAmount(jzjtflag, accountingList, jzjtSum, totalSum);
                // The detail rows were changed in place just above, so the saved rows carry
                // jzjtxse, xsehe, hfbl and jzjtrolloutamount.
                summaryAccountingList.addAll(accountingList);
                // 合并计算结果
                setCommon(suborgid, suborgDeclarationMap, model, accountingList, rule, serialno, rollouttype, summary);
                // 匹配草稿编辑数据
                List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList,
                        draftEditArr, summary, "ruleid");
                // 获取草稿编辑表中重新取数前的金额
                Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                // 更新草稿编辑表中字段的原始金额
                DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                //增加更正后金额
                DraftEditService.addEditAmount(summary, rowEditAmountMap);
                // 处理经住家庭转出
                handleJzjtAmountFinal(jzjtflag, summary, editList, addJzjtDraftEditList, delJzjtDraftEditList);
                // handleJzjtAmountFinal runs after addEditAmount, so it compares the summary's
                // accountingamount as it stands after that call.
                summaryList.add(summary);
            }
        }
        // 先删除原单据
        DraftEngineEnum.YBHZ.deleteRollOut(model);
        // Details and summaries go to separate save tasks after the delete above. No future is
        // kept, so execute does not wait for them.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        // 更新草稿编辑数据的草稿ID
        DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
        // Edits on the jzjtrolloutamount row that were queued for flag "0" rules are deleted by id
        // from the draft edit entity.
        if (!CollectionUtils.isEmpty(delJzjtDraftEditList)) {
            // 删除原有的经住家庭草稿编辑
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(DraftConstant.TCVAT_DRAFT_EDIT), delJzjtDraftEditList.toArray());
        }
        // The copies made for flag "1" rules get the new draft ids through a second
        // updateNewDraftId call against the same summaries.
        if (!CollectionUtils.isEmpty(addJzjtDraftEditList)) {
            // 更新回写经住家庭草稿编辑的草稿id
            DraftEditService.updateNewDraftId(summaryList, oldDraftList, addJzjtDraftEditList.toArray(new DynamicObject[]{}), "ruleid");
        }
        logger.info("结束执行进项转出引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }

    /**
     * 处理经住家庭转出
     *
     * @param jzjtFlag               经住家庭标志
     * @param summary                转出规则计算
     * @param editList               经住家庭转出的草稿编辑数据
     * @param addJzjtDraftEditList   新增经住家庭草稿编辑
     * @param delJzjtDraftEditIdList 删除的经住家庭草稿编辑
     */
    private void handleJzjtAmountFinal(String jzjtFlag, DynamicObject summary, List<DynamicObject> editList, List<DynamicObject> addJzjtDraftEditList, List<Long> delJzjtDraftEditIdList) {
        // Only flags "1" and "0" are handled. "2", null or any other flag leaves the summary and
        // both lists unchanged.
        if ("1".equals(jzjtFlag)) {
            BigDecimal accountingamount = summary.getBigDecimal("accountingamount");
            BigDecimal jzjtrolloutamount = summary.getBigDecimal("jzjtrolloutamount");
            if (!accountingamount.equals(jzjtrolloutamount)) {
                List<DynamicObject> rowEditList = editList.stream().filter(e -> "accountingamount".equals(e.getString("rowcode"))).collect(Collectors.toList());
                // Without an accountingamount edit the two totals are left as they are, and
                // nothing is copied.
                if (CollectionUtils.isEmpty(rowEditList)) {
                    return;
                }
                // Each accountingamount edit is copied, without its entity id, into a new record
                // of the same entity with rowcode jzjtrolloutamount. For example, accountingamount
                // 120 against jzjtrolloutamount 100 gives one copy, and jzjtrolloutamount becomes
                // 120.
                List<DynamicObject> newRowEditList = new ArrayList<>(rowEditList.size());
                rowEditList.forEach(r -> {
                    DynamicObject t = BusinessDataServiceHelper.newDynamicObject(r.getDataEntityType().getName());
                    BeanCopyUtils.copyDynamicObjectWithoutEntityid(r, t);
                    t.set("rowcode", "jzjtrolloutamount");
                    newRowEditList.add(t);
                });
                addJzjtDraftEditList.addAll(newRowEditList);
                summary.set("jzjtrolloutamount", accountingamount);
            }
        } else if ("0".equals(jzjtFlag)) {
            // For flag "0", jzjtrolloutamount is forced to zero and the ids of any edits on that
            // row are queued for deletion.
            summary.set("jzjtrolloutamount", 0);
            List<Long> rowEditIdList = editList.stream().filter(e -> "jzjtrolloutamount".equals(e.getString("rowcode"))).map(e -> e.getLong("id")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(rowEditIdList)) {
                return;
            }
            delJzjtDraftEditIdList.addAll(rowEditIdList);
        }
    }

    /**
     * 设置计算结果的公共属性值
     */
    private void setCommon(Long suborgid, Map<String, String> suborgDeclarationMap, EngineModel model, List<DynamicObject> accountingList, DynamicObject rule, String serialno, String rollouttype, DynamicObject dynamicObject) {
        //申报类型组织 1汇总申报 组织  2自身申报 组织
        String levelName = suborgDeclarationMap.get(String.valueOf(suborgid));
        // An organization missing from the map gets a null levelname and declare type "3".
        dynamicObject.set("serialno", serialno);
        dynamicObject.set("org", model.getOrgId());
        dynamicObject.set("suborg", suborgid);
        //1汇总申报(可编辑), 2分支效力层申报(取汇总值), 3分支机构自行申报(取税控值)
        dynamicObject.set("declaretype", "1".equals(levelName) ? "2" : "3");
        dynamicObject.set("levelname", levelName);
        // ruleid is always set here, and the matching of old edits keys on it.
        dynamicObject.set("ruleid", rule.get("id"));
        dynamicObject.set("rollouttype", rollouttype);
        dynamicObject.set("description", rule.getString("name"));
        dynamicObject.set("jzjt", rule.getString("jzjt"));
        // accountingamount sums each row's amount, and jzjtrolloutamount sums the values
        // handleJzjtRolloutAmount wrote. For example, rows of 80 and 40 under flag "2" with hfbl
        // 0.25 give 120 and 30.
        BigDecimal accountingamount = getTotalAmount(accountingList, "amount");
        //计算住家家庭转出金额
        BigDecimal jzjtRolloutAmount = getTotalAmount(accountingList, "jzjtrolloutamount");
        dynamicObject.set("accountingamount", accountingamount);
        dynamicObject.set("jzjtrolloutamount", jzjtRolloutAmount);
        dynamicObject.set("startdate", DateUtils.stringToDate(model.getStartDate()));
        dynamicObject.set("enddate", DateUtils.stringToDate(model.getEndDate()));
        // taxpayertype is read from the model's custom map under "taxPayerType".
        dynamicObject.set("taxpayertype", model.getCustom().get("taxPayerType"));
    }

    /**
     * 计算规则执行金额
     */
    private BigDecimal getTotalAmount(List<DynamicObject> list, String fieldName) {
        // A null or empty list gives zero. Otherwise the values are added without rounding, e.g.
        // 10.50 and 3.2 give 13.70.
        BigDecimal totalAmount = BigDecimal.ZERO;
        if (list != null) {
            for (DynamicObject invoice : list) {
                totalAmount = totalAmount.add(invoice.getBigDecimal(fieldName));
            }
        }
        return totalAmount;
    }

    /**
     * 处理经住家庭转出金额
     *
     * @param jzjt                  经住家庭标志 1 经住家庭 2 剔除经住家庭 0 不区分经住家庭
     * @param accountingList        核算类型的计算结果
     * @param jzjtIncomeAccountSum  经住家庭的进项总额
     * @param incomeAccountSum      所有进项总额
     */
    private void handleJzjtRolloutAmount(String jzjt, List<DynamicObject> accountingList, BigDecimal jzjtIncomeAccountSum, BigDecimal incomeAccountSum) {
        // Rows are changed in place. A flag other than "0", "1" or "2" leaves them as the task
        // returned them.
        for (DynamicObject t : accountingList) {
            if (StringUtils.equals("2", jzjt)) {
                // 剔除经住家庭
                t.set("jzjtxse", jzjtIncomeAccountSum);
                t.set("xsehe", incomeAccountSum);
                // A zero total sets the ratio and the jzjt amount to zero, which avoids the
                // ArithmeticException that BigDecimal division by zero throws.
                if (incomeAccountSum.compareTo(BigDecimal.ZERO) == 0) {
                    t.set("hfbl", 0);
                    t.set("jzjtrolloutamount", 0);
                } else {
                    // The ratio is rounded half up to six decimals, but the product is not
                    // rounded. For example, 300 over 1200 gives hfbl 0.250000, and amount 80.00
                    // gives 20.00000000.
                    t.set("hfbl", jzjtIncomeAccountSum.divide(incomeAccountSum, 6, BigDecimal.ROUND_HALF_UP));
                    t.set("jzjtrolloutamount", t.getBigDecimal("amount").multiply(t.getBigDecimal("hfbl")));
                }
            } else if (StringUtils.equals("1", jzjt)) {
                // 经住家庭
                t.set("jzjtxse", 0);
                t.set("xsehe", 0);
                t.set("hfbl", 0);
                // For flag "1", the whole amount counts as jzjt roll-out, and the ratio fields are
                // zeroed.
                t.set("jzjtrolloutamount", t.getBigDecimal("amount"));
            } else if (StringUtils.equals("0", jzjt)) {
                // 不区分
                t.set("jzjtxse", 0);
                t.set("xsehe", 0);
                t.set("hfbl", 0);
                // For flag "0", no share is taken as jzjt.
                t.set("jzjtrolloutamount", 0);
            }
        }
    }

}
