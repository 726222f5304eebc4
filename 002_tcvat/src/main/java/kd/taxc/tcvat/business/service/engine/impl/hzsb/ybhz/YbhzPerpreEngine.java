/*
 * Builds the prepayment rows of a consolidated monthly VAT draft. For each subordinate
 * organization it loads and sorts that organization's prepayment rules, runs each rule's entries
 * in a NewHzRuleSettingTask on the shared thread pool, and turns the returned detail rows into one
 * summary row whose currentamount is their total. The old drafts and their edit records are read
 * before the loop, so each new summary can be matched to its old edits by ruleid and take over the
 * edited amounts. Only after every rule has run are the old prepayment records deleted, the detail
 * and summary rows handed to save tasks, and the edit records pointed at the new drafts.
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
import kd.bos.entity.MainEntityType;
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
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.hzsb.NewHzRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;

/**
 * 汇总申报（月报）预缴层 引擎
 */
public class YbhzPerpreEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(YbhzPerpreEngine.class);


    /**
     * Returns null in every case. Its result is the rows it saves, and the start time is used only
     * to log the elapsed milliseconds.
     */
    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行汇总分次预缴引擎");
        long start = System.currentTimeMillis();
        // 获取引擎参数列表
        TcvatEngineModel model = getEngineModel();
        //基础资料
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        //预缴层
        DraftMetaDataInfo perpre = draftMetaDataDTO.getPerpre();
        // 汇总分次预缴单据
        String summaryEntity = perpre.getAccountMetaDataName();
        // 汇总分次预缴计算详情
        Map<String, String> detailMap = perpre.getDetailMetaDataNameMap();
        //规则用途
        String rulePurpose = draftMetaDataDTO.getDraftPurpose();
        //纳税人类型
        String taxPayerType = draftMetaDataDTO.getTaxPayerType();
        //自身申报下属list
        Object hzsbOrgList = model.getCustom().get("hzsbOrgList");
        String orglistStr;
        // hzsbOrgList is used when it is a non-empty collection, and null or empty falls back to
        // orglist. Either value is read through toString and parsed as a JSON array of longs, so
        // it must print like [101, 102]. A missing orglist fails here with a NullPointerException.
        if (!CollectionUtils.isEmpty((Collection<?>) hzsbOrgList)) {
            orglistStr = hzsbOrgList.toString();
        } else {
            orglistStr = model.getCustom().get("orglist").toString();
        }
        // Keys are organization ids as strings, matching the suborgid.toString() lookup below.
        Map<String, String> declareMap = (Map<String, String>) model.getCustom().get("declaremap");
        // distinct keeps first-seen order, so each organization yields its rules once, e.g. [101,
        // 102, 101] becomes [101, 102].
        List<Long> orglist = JSON.parseArray(orglistStr, Long.class);
        //去除相同的组织
        orglist = orglist.stream().distinct().collect(Collectors.toList());


        //预缴规则
        List<DynamicObject> summaryList = new ArrayList<>();
        List<DynamicObject> summaryAccountingList = new ArrayList<>();

        // 1计算草稿数据
        DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model,
                model.getDraftMetaDataDTO().getPerpre());
        // Old drafts and their edits are read before deletePerpre runs, because the matching in
        // the loop needs them.
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);

        for (Long suborgid : orglist) {
            List<DynamicObject> rules = (List<DynamicObject>) RuleUtils.getSharingAndOrgRules(suborgid, RuleTypeEnum.PERPRE, "ybnsr", rulePurpose).get(RuleTypeEnum.PERPRE);
            //排序
            List<DynamicObject> sortedRules = RuleUtils.sortPerpreRules(rules);
            // An organization with no prepayment rules adds no summary row.
            if (CollectionUtils.isNotEmpty(sortedRules)) {
                // Level name "1" gives declare type "2". Any other value, including null for an
                // organization missing from declaremap, gives "1".
                String levelName = declareMap.get(suborgid.toString());
                //申报类型 1汇总申报 2分支机构申报
                String declaretype = "1".equals(levelName) ? "2" : "1";
                for (DynamicObject rule : sortedRules) {
                    // A new serial number per rule is set on the summary and passed to the rule
                    // task.
                    String serialno = UUID.randomUUID();
                    //汇总申报（月报）预缴层-分支机构预缴列表
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(summaryEntity);
                    DynamicObject summary = new DynamicObject(entityType);
                    summary.set("serialno", serialno);
                    // ruleid is written only when the summary entity defines it, and the edit
                    // matching below keys on ruleid.
                    if (summary.containsProperty("ruleid")) {
                        summary.set("ruleid", rule.getLong("id"));
                    }
                    summary.set("org", model.getOrgId());
                    summary.set("suborg", suborgid);
                    summary.set("levelname", levelName);
                    summary.set("declaretype", declaretype);
                    summary.set("bizname", rule.get("name"));
                    summary.set("perpreproject", rule.get("perpreproduct"));
                    summary.set("startdate", DateUtils.stringToDate(model.getStartDate()));
                    summary.set("enddate", DateUtils.stringToDate(model.getEndDate()));
                    summary.set("taxpayertype", taxPayerType);
                    //规则表体
                    NewHzRuleSettingTask ruleSettingTask = new NewHzRuleSettingTask(new ConcurrentHashMap<>(), suborgid, new ConcurrentHashMap<>(), rule, model, rule.getDynamicObjectCollection("entryentity"), serialno, detailMap.get(DraftConstant.YBHZ_PERPRE_DET), null, "", "currentamount");
                    // 提交异步线程，获取结果
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                    // Collects the rule task's detail rows, which are kept for saving and also
                    // totalled into currentamount.
                    List<DynamicObject> accountingList = getFutureList(futures);
                    summaryAccountingList.addAll(accountingList);
                    // 计算规则执行金额
                    BigDecimal accountingamount = IncomeUtils.getAccountingAmount(accountingList);
                    summary.set("currentamount", accountingamount);
                    // 匹配草稿编辑数据
                    List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList,
                            draftEditArr, summary, "ruleid");
                    // 获取草稿编辑表中重新取数前的金额
                    Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                    // 更新草稿编辑表中字段的原始金额
                    DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                    //增加更正后金额
                    DraftEditService.addEditAmount(summary, rowEditAmountMap);
                    summaryList.add(summary);
                }
            }
        }
        // 先删除原单据
        DraftEngineEnum.YBHZ.deletePerpre(model);
        // Details and summaries go to separate save tasks, submitted after the delete above. No
        // future is kept, so execute does not wait for the writes.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        // 更新草稿编辑数据的草稿ID
        DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
        logger.info("结束执行汇总分次预缴引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }

}
