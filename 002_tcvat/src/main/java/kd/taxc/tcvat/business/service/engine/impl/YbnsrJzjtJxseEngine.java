/*
 * Builds the general-taxpayer jzjt input-tax draft, making one summary row for every period and
 * every JZJTSE rule. Each row's input tax is the sum of the detail amounts calculated from that
 * rule. Old draft rows are read before the existing data is deleted, so manual edits can be merged
 * into the rebuilt rows. Rows of type "wfhf" also carry jzjt sales, total sales and a split rate,
 * which are worked out once from income over the whole range. After edits are merged,
 * calcJzjtjxTax derives the final tax fields, and the rows are saved with their new ids linked
 * back.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.service.JzjtJxseEngineService;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

/**
 * 一般纳税人即征即退进项税额
 */
public class YbnsrJzjtJxseEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(YbnsrJzjtJxseEngine.class);

    private JzjtJxseEngineService engineService = new JzjtJxseEngineService();

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行即征即退进项税额引擎");
        TcvatEngineModel model = getEngineModel();
        calcData(model);
        return null;
    }

    /**
     * This method has no nssb check, uses the draft purpose itself as the rule purpose, and gives
     * each rule its own row instead of grouping rules by type.
     */
    public void calcData(TcvatEngineModel model) throws Exception {
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        List<DynamicObject> summaryList = new ArrayList<>();
        List<DynamicObject> detailList = new ArrayList<>();
        // The old drafts and their edits must be loaded before deleteJzjtJxse removes them, since
        // the matching below relies on both.
        DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, draftMetaDataDTO.getJzjtjxse());
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
        DraftEngineEnum.YBNSR.deleteJzjtJxse(model);
        DraftMetaDataInfo deductionMetaData = draftMetaDataDTO.getJzjtjxse();
        //获取规则
        String rulePurpose = draftMetaDataDTO.getDraftPurpose();
        String taxPayerType = (String) model.getCustom().get("taxPayerType");
        Long orgid = Long.parseLong(model.getOrgId());
        List<DynamicObject> ruleList = RuleUtils.getSharingAndOrgRules(Long.valueOf(model.getOrgId()), RuleTypeEnum.JZJTSE, taxPayerType.replace("zzs", ""), rulePurpose).get(RuleTypeEnum.JZJTSE);
        List<String> dateList = TaxDeclarationService.getRealQuarter(rulePurpose, model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
        // 获取收入单表数据
        DynamicObjectCollection incomeAccountCollection = QueryServiceHelper.query(draftMetaDataDTO.getIncome().getAccountMetaDataName(),
                "taxperiod,taxamount,jzjt,nrjzjtjs",
                new QFilter[]{new QFilter("org", "=", orgid),
                        new QFilter("taxperiod", "in", dateList)});
        Object jzjttscl = SystemParamUtil.getAppParameter("tcvat", "jzjttscl", orgid);
        // The parameter counts as on only when it is present and true, so a missing value means
        // off.
        boolean jzjttsclB = jzjttscl != null && (boolean) jzjttscl;
        int splitRateScale = TaxDeclarationService.getJzjtJxseSplitRateScale(orgid);
        Object deadLine = model.getCustom().get("deadLine");
        // 获取即征即退金额和总销售额，及分摊比例，保留指定小数点位
        Map<String, BigDecimal> resultMap = engineService.getIncomePeriodAmount(incomeAccountCollection, jzjttsclB, splitRateScale, dateList);
        BigDecimal jzjtSellAmount = resultMap.get("jzjtSellAmount");
        BigDecimal totalSellAmount = resultMap.get("totalSellAmount");
        BigDecimal splitRate = resultMap.get("splitRate");
        //遍历季度，每月分期
        for (String date : dateList) {
            //遍历规则
            for (DynamicObject rule : ruleList) {
                // The uuid links this summary to the detail rows produced by its calculation.
                String uuid = UUID.randomUUID();
                DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(deductionMetaData.getAccountMetaDataName()));
                //执行计算逻辑
                String jzjtlx = rule.getString("jzjtlx");
                // 进项税额,即征即退分为两种，外购货物不用分摊，销售服务需要分摊
                BigDecimal inputTax = getExecuteCalculateTask(model, detailList, uuid, rule, jzjtlx, date);
                summary.set("taxperiod", date);
                summary.set("org", orgid);
                summary.set("serialno", uuid);
                summary.set("ruleid", rule.get("id"));
                summary.set("bizname", rule.getString("name"));
                summary.set("deadline", deadLine);
                summary.set("jzjtlx", jzjtlx);
                summary.set("inputtax", inputTax);
                // 只有外购货物和销售服务即征即退引擎才计算一下总销售额和分摊比例，其它时候置空或0
                if ("wfhf".equals(jzjtlx)) {
                    summary.set("jzjtamount", jzjtSellAmount);
                    summary.set("amountsum", totalSellAmount);
                    summary.set("splitrate", splitRate);
                }
                // Edits are matched by ruleid, so a rule's edited row is found again after the
                // rows are rebuilt, and its edit amounts are merged onto the new summary.
                List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "ruleid");
                // 获取编辑前总的编辑金额
                Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                // 更新明细被编辑成的原始金额
                DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList );
                //更新汇总数据
                DraftEditService.addEditAmount(summary, rowEditAmountMap);
                // inputtax is read back from the summary so that calcJzjtjxTax uses the value
                // after addEditAmount has run, not the freshly computed sum.
                inputTax = summary.getBigDecimal("inputtax");
                engineService.calcJzjtjxTax(summary, inputTax);
                summaryList.add(summary);
            }
        }
        // updateNewDraftId runs after the saves are submitted and relinks the old edit records to
        // the new summary rows by ruleid.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(detailList));
        DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
    }

    /**
     * Picks the entry collection from jzjtlx: "wfhf" rules use entryentity1 with suffix "1", and
     * all others use entryentity with no suffix. No calculation type is passed. The detail rows
     * are appended to detailList.
     */
    private BigDecimal getExecuteCalculateTask(TcvatEngineModel model, List<DynamicObject> detailList, String uuid, DynamicObject rule,
                                               String jzjtlx, String date) throws Exception {
        String entryentity = "entryentity";
        String suffix = "";
        if ("wfhf".equals(jzjtlx)) {
            entryentity = "entryentity1";
            suffix = "1";
        }
        NewRuleSettingTask settingTask = new NewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule,
                model, rule.getDynamicObjectCollection(entryentity),
                uuid, (String) model.getDraftMetaDataDTO().getJzjtjxse().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL), null, suffix, null, date.substring(0, 7));
        List<Future<Object>> futureList = ThreadPoolsService.getInstance().submitReturnFuture(settingTask);
        List<DynamicObject> draftDetailList = getFutureList(futureList);
        detailList.addAll(draftDetailList);
        // Returns the sum of the detail rows' amount fields, which is zero when the task yields no
        // rows.
        BigDecimal resultSum = draftDetailList.stream().map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return resultSum;
    }

}
