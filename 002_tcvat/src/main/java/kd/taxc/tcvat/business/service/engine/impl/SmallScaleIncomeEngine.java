/*
 * Builds small-scale taxpayer income summaries for one organisation and period from the income
 * rules stored on a policy confirmation record. For each period from getRealQuarter and each
 * confirmed rule found in the organisation's rule list, it creates one summary object tagged with
 * a fresh serial number. It then submits three amount tasks and up to three tax tasks to the
 * shared thread pool. All amount tasks share one concurrent map of used invoice items and all tax
 * tasks share a second one, across every rule and period, together with one repeat-data collector.
 * Sums from the task results, plus earlier manual draft edits, fill each summary. Existing income
 * is then deleted, and detail rows, summaries and grouped summaries are handed to asynchronous
 * save tasks.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.constant.TaxRateConstant;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

/**
 * Engine task whose execute result is null on every path, so its output reaches callers only
 * through changes to the model and through the saved entities.
 */
public class SmallScaleIncomeEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(SmallScaleIncomeEngine.class);

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始小规模执行收入引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = (TcvatEngineModel) getEngineModel();
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        // Entity names come from the draft metadata rather than constants, so the same code reads
        // and writes whichever confirmation and income entities the draft type defines.
        String policyConfirm = draftMetaDataDTO.getPolicyConfirm().getAccountMetaDataName();
        String incomeSummary = draftMetaDataDTO.getIncome().getAccountMetaDataName();
        String ruleAndDraftPurpose = draftMetaDataDTO.getDraftPurpose();
        String orgId = model.getOrgId();
        // Copied unchanged onto every summary further down; it is never parsed or checked here.
        Object deadLine = model.getCustom().get("deadLine");
        // These two dates bound the reportperiod filter on both ends inclusively.
        Date lastMonthFirstDay = DateUtils.stringToDate(model.getStartDate());
        Date lastMonthLastDay = DateUtils.stringToDate(model.getEndDate());

        // Long.parseLong throws NumberFormatException if the model's orgId is not a plain integer
        // string, before any query runs.
        QFilter orgidFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
        QFilter reportPeriodFilter = new QFilter("reportperiod", ">=", lastMonthFirstDay)
                .and(new QFilter("reportperiod", "<=", lastMonthLastDay));
        QFilter taxPayerTypeFilter = new QFilter("taxplayeraptitude", "=", model.getCustom().get("taxPayerType"));
        QFilter draftPurposeFilter = new QFilter("draftpurpose", "=", model.getCustom().get("draftpurpose"));
        // Only ruledata_tag is selected. If no confirmation matches, the method returns at once
        // and leaves existing income untouched, unlike the else branch at the end, which deletes
        // it.
        DynamicObject confirm = QueryServiceHelper.queryOne(policyConfirm, "ruledata_tag", new QFilter[]{orgidFilter, reportPeriodFilter, taxPayerTypeFilter, draftPurposeFilter});
        if (null == confirm) {
            return null;
        }
        String ruledata_tag = confirm.getString("ruledata_tag");
        // When rulesObject is null or has no INCOME array, incomerules stays null and control goes
        // to the delete-only else branch.
        JSONObject rulesObject = JSONObject.parseObject(ruledata_tag);
        JSONArray incomerules = null;
        if (rulesObject != null) {
            incomerules = rulesObject.getJSONArray(RuleTypeEnum.INCOME.name());
        }
        // The custom taxPayerType value must be a String, or the cast fails; a missing value makes
        // replace throw. Its "zzs" text is removed before lookup, so a value "zzsABC" becomes
        // "ABC".
        List<DynamicObject> incomeRuleList = (List) RuleUtils.getSharingAndOrgRules(Long.valueOf(Long.parseLong(model.getOrgId())), RuleTypeEnum.INCOME, ((String) model.getCustom().get("taxPayerType")).replace("zzs",""), ruleAndDraftPurpose).get(RuleTypeEnum.INCOME);
        // 获取新规则设置 并为规则集赋值
        if (incomerules != null && incomerules.size() > 0) {
            // Gets one entry per (period, matched rule) pair. Three periods and two matched rules
            // give six summaries.
            List<DynamicObject> summaryList = new ArrayList<>();
            //初始化 封装收入明细数据
            List<DynamicObject> summaryAccountingList = new ArrayList<>();
            //初始化 封装收入抽象实体数据
            List<DynamicObject> summaryInvoiceList = new ArrayList<>();

            //如果规则中存在多条  消耗的发票只会被第一条规则使用 初始化 记录每一条收入规则承载数据重复的项目 key：id，value：name_taxamount
            /**
             * message发票数据含税
             */
            Map<String, String> allInvoiceItemIdBeUsedByIncomeRuleXseMap = new ConcurrentHashMap<>();
            /**
             * message 发票数据税额
             */
            Map<String,String> allInvoiceItemIdBeUsedByIncomeRuleSeMap = new ConcurrentHashMap<>();
            //初始化收入引擎数据重复收集器
            Map<String, Map<String, Object>> repeatInvoiceDataMap = new ConcurrentHashMap<>();
            // The outer loop runs over these periods, so each rule is fetched once per period, and
            // the shared used-item maps carry over from one period to the next.
            List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
            // Old drafts and their edit rows are loaded once, before the loops. Each new summary
            // is matched against them, and new ids are written back after all summaries exist.
            DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getIncome());
            DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
            for (String date : dateList) {
                for (int i = 0; i < incomerules.size(); i++) {
                    JSONObject incomerule = incomerules.getJSONObject(i);
                    //获取到规则
                    DynamicObject rule = IncomeUtils.getIncomeRule(incomerule.getLong("id"), incomeRuleList);
                    if (rule != null) {
                        // The same serial number is passed to every task for this rule and period,
                        // which ties the detail rows to this summary.
                        String serialno = UUID.randomUUID();
                        //小规模批次创建总体数据  设置总的数据规则相关信息
                        MainEntityType entityType = EntityMetadataCache.getDataEntityType(incomeSummary);
                        DynamicObject summary = new DynamicObject(entityType);
                        summary.set("serialno", serialno);
                        summary.set("jzjt", rule.get("jzjt"));
                        summary.set("org", orgId);
                        summary.set("taxperiod", date);
                        summary.set("ruleid", incomerule.getLong("id"));
                        //添加业务类型
                        DynamicObjectCollection businesstypeList = rule.getDynamicObjectCollection("businesstype");
                        // Only the first business type entry is used; any others are ignored.
                        if (businesstypeList.size() > 0) {
                            DynamicObject businesstype = businesstypeList.get(0);
                            summary.set("businesstype", businesstype.getDynamicObject("fbasedataid"));
                        }
                        // The name, taxation and taxrate objects must each carry the keys read
                        // here, or getJSONObject/getString chains throw NullPointerException.
                        summary.set("description", incomerule.getJSONObject("name").getString("zh_CN"));
                        JSONObject taxmethodValue = incomerule.getJSONObject("taxation");
                        summary.set("taxmethod", taxmethodValue.getJSONObject("name").getString("zh_CN"));
                        summary.set("taxmethodtype", taxmethodValue.get("id"));
                        String taxrate = incomerule.getJSONObject("taxrate").getJSONObject("name").getString("zh_CN");
                        summary.set("taxrate", taxrate);

                        //添加税收优惠Id
                        if (StringUtils.equals(TaxRateConstant.getTaxmethodMap().get(TaxRateConstant.getExcludeTaxCN()), taxmethodValue.get("number").toString())) {
                            DynamicObject deductionRule = rule.getDynamicObject("deductiontype");
                            if(null != deductionRule){
                                summary.set("taxreductionid", deductionRule.get("id"));
                                summary.set("taxreductioncode", deductionRule.get("number"));
                                summary.set("taxreductionname", deductionRule.getString("name"));
                                summary.set("taxreductiontype", deductionRule.getString("deductiontype"));
                            }


                        }
                        taxrate = NewRuleSettingUtils.trimTaxRate(taxrate);
                        // The rate string, minus any "%", is divided by
                        // NewRuleSettingUtils.ONE_HUNDRED. If trimTaxRate leaves "3%", "3" is
                        // parsed and divided to give the fraction used to derive tax rows.
                        BigDecimal taxrateBig = new BigDecimal(taxrate.replaceAll("%", "")).divide(NewRuleSettingUtils.ONE_HUNDRED);

                        //判断当前规则是否启用 消耗的发票是否需要计算税额
                        boolean invoiceseqs = rule.getBoolean("invoiceseqs");
                        boolean qtfpseqs = rule.getBoolean("qtfpseqs");
                        boolean wkpseqs = rule.getBoolean("wkpseqs");

                        //开启多线程 每一条规则的数据获取发票(价税合计)
                        NewRuleSettingTask invoiceTask = new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleXseMap, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("invoiceentity"), serialno, DraftConstant.XGMNSR_INVOICE_DETAIL, taxrate,"12" ,RuleSettingConstant.GET_DATE_TYPE_ZYSR,date);
                        // All tasks for this rule are submitted before any future is read, so they
                        // can run at the same time; results are collected in a fixed order below.
                        List<Future<Object>> invoiceFutures = ThreadPoolsService.getInstance().submitReturnFuture(invoiceTask);

                        NewRuleSettingTask otherInvoiceTask = new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleXseMap, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("entryentity1"), serialno, DraftConstant.XGMNSR_ACCOUNTING_DETAIL, taxrate,"1", RuleSettingConstant.GET_DATE_TYPE_QTSR,date);
                        List<Future<Object>> otherFutures = ThreadPoolsService.getInstance().submitReturnFuture(otherInvoiceTask);


                        NewRuleSettingTask ruleSettingTask = new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleXseMap, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("entryentity"), serialno, DraftConstant.XGMNSR_ACCOUNTING_DETAIL, taxrate,"", RuleSettingConstant.GET_DATE_TYPE_WKPSR,date);
                        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);


                        // Stays null when the flag is off. The later branch tests both flag and
                        // null before reading it.
                        List<Future<Object>> invoiceTaxFutures = null;
                        //开启计算税额的多线程
                        if (invoiceseqs){
                            // Tax tasks get the separate Se map, so item ids used for tax are
                            // tracked apart from those used for amounts.
                            NewRuleSettingTask invoiceTaxTask = new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleSeMap, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("entryentity2"), serialno, DraftConstant.XGMNSR_INVOICE_DETAIL, taxrate,"2" , RuleSettingConstant.GET_DATE_TYPE_ZYSE,date);
                            invoiceTaxFutures = ThreadPoolsService.getInstance().submitReturnFuture(invoiceTaxTask);
                        }

                        List<Future<Object>> otherTaxFutures = null;
                        //开启计算税额的多线程
                        if (qtfpseqs){
                            NewRuleSettingTask otherInvoiceTaxTask = new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleSeMap, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("entryentity11"), serialno, DraftConstant.XGMNSR_ACCOUNTING_DETAIL, taxrate,"11" , RuleSettingConstant.GET_DATE_TYPE_QTSE,date);
                            otherTaxFutures = ThreadPoolsService.getInstance().submitReturnFuture(otherInvoiceTaxTask);
                        }

                        List<Future<Object>> wkpseFutures = null;
                        //开启计算税额的多线程
                        if (wkpseqs){
                            NewRuleSettingTask wkpseTask = new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleSeMap, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("entryentity3"), serialno, DraftConstant.XGMNSR_ACCOUNTING_DETAIL, taxrate,"3" , RuleSettingConstant.GET_DATE_TYPE_WKPSE,date);
                            wkpseFutures = ThreadPoolsService.getInstance().submitReturnFuture(wkpseTask);
                        }

                        //获取发票信息  准备汇总到批次的时候使用
                        List<DynamicObject> invoiceList = getFutureList(invoiceFutures);
                        summaryInvoiceList.addAll(invoiceList);

                        //获取加总发票(真正的发票)含税金额
                        BigDecimal invoiceamount = IncomeUtils.getInvoiceTotalAmount(invoiceList, "invoiceamount");

                        List<DynamicObject> otherAccountingList = getFutureList(otherFutures);
                        summaryAccountingList.addAll(otherAccountingList);

                        //获取加总其他发票不含税金额
                        BigDecimal otherAccount = IncomeUtils.getAccountingAmount(otherAccountingList);


                        List<DynamicObject> accountingList = getFutureList(futures);
                        summaryAccountingList.addAll(accountingList);
                        //获取加总无法开票不含税金额
                        BigDecimal accountingamount = IncomeUtils.getAccountingAmount(accountingList);



                        //汇总发票税额
                        BigDecimal invoiceTax;
                        if (invoiceseqs&& invoiceTaxFutures!=null){
                            List<DynamicObject> invoiceTaxList = getFutureList(invoiceTaxFutures);
                            summaryInvoiceList.addAll(invoiceTaxList);
                            //获取加总真正发票的税金
                            if (EmptyCheckUtils.isNotEmpty(invoiceTaxList)) {
                                // Fetched invoice tax rows hold the tax in invoiceamount. Copying
                                // it into taxamount makes the saved rows show it as tax, while the
                                // sum on the next line still reads invoiceamount.
                                invoiceTaxList.forEach(a -> a.set("taxamount", a.get("invoiceamount")));
                            }
                            invoiceTax = IncomeUtils.getInvoiceTotalAmount(invoiceTaxList, "invoiceamount");
                        }else {
                            //计算发票的税额
                            List<DynamicObject> invoiceTaxList= NewRuleSettingUtils.buildTaxDetail(invoiceList, taxrateBig, DraftConstant.XGMNSR_INVOICE_DETAIL, RuleSettingConstant.GET_DATE_TYPE_ZYSE);
                            summaryInvoiceList.addAll(invoiceTaxList);
                            //获取加总真正发票的税金
                            invoiceTax = IncomeUtils.getAccountingTaxAmount(invoiceTaxList);
                        }


                        BigDecimal otherTax;
                        //汇总其他发票税额
                        if (qtfpseqs&& otherTaxFutures!=null){
                            List<DynamicObject> otherTaxList = getFutureList(otherTaxFutures);
                            summaryAccountingList.addAll(otherTaxList);
                            //获取加总其他发票金额
                            if (EmptyCheckUtils.isNotEmpty(otherTaxList)){
                                // Fetched other-invoice tax rows carry the tax in amount, so it is
                                // copied into taxamount; the total below is still taken from
                                // amount.
                                otherTaxList.forEach(a -> a.set("taxamount",a.get("amount")));
                            }
                            otherTax = IncomeUtils.getAccountingAmount(otherTaxList);
                        }else {
                            //计算其他发票的税金
                            List<DynamicObject> otherTaxList = NewRuleSettingUtils.buildTaxDetail(otherAccountingList, taxrateBig, DraftConstant.XGMNSR_ACCOUNTING_DETAIL, RuleSettingConstant.GET_DATE_TYPE_QTSE);
                            summaryAccountingList.addAll(otherTaxList);
                            //获取加总其他发票的税金
                            otherTax = IncomeUtils.getAccountingTaxAmount(otherTaxList);
                        }


                        BigDecimal wkpTax;
                        //汇总无法开票税额
                        if (wkpseqs&& wkpseFutures!=null){
                            List<DynamicObject> wkpTaxList = getFutureList(wkpseFutures);
                            summaryAccountingList.addAll(wkpTaxList);
                            //获取加总无法开票的金额
                            wkpTax = IncomeUtils.getAccountingAmount(wkpTaxList);
                            if (EmptyCheckUtils.isNotEmpty(wkpTaxList)){
                                wkpTaxList.forEach(a -> a.set("taxamount",a.get("amount")));
                            }
                        }else {

                            //计算无法开票的税金
                            List<DynamicObject> wkpTaxList = NewRuleSettingUtils.buildTaxDetail(accountingList, taxrateBig, DraftConstant.XGMNSR_ACCOUNTING_DETAIL, RuleSettingConstant.GET_DATE_TYPE_WKPSE);
                            summaryAccountingList.addAll(wkpTaxList);
                            //获取加总无法开票的税金
                            wkpTax = IncomeUtils.getAccountingTaxAmount(wkpTaxList);
                        }

                        //把加总到的数据填充到总体数据当中
                        summary.set("specialinvoiceamount", invoiceamount);
                        summary.set("specialtaxamount", invoiceTax);
                        summary.set("otherinvoiceamount", otherAccount);
                        summary.set("othertaxamount", otherTax);
                        summary.set("noneinvoiceamount", accountingamount);
                        summary.set("nonetaxamount", wkpTax);
                        summary.set("deadline", deadLine);
                        summaryList.add(summary);
                        // Old edit rows are matched to this summary by ruleid, so an edit follows
                        // its rule across re-fetches.
                        List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "ruleid");
                        Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                        DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);

                        // Each stored manual delta is added on top of the fetched value. Fetched
                        // 1000 plus an edit of 200 stores 1200; fields with no edit keep the
                        // fetched sum.
                        if (rowEditAmountMap.get("specialinvoiceamount") != null) {
                            invoiceamount = invoiceamount.add(rowEditAmountMap.get("specialinvoiceamount"));
                            summary.set("specialinvoiceamount", invoiceamount);
                        }
                        if (rowEditAmountMap.get("specialtaxamount") != null) {
                            invoiceTax = invoiceTax.add(rowEditAmountMap.get("specialtaxamount"));
                            summary.set("specialtaxamount", invoiceTax);
                        }
                        if (rowEditAmountMap.get("otherinvoiceamount") != null) {
                            otherAccount = otherAccount.add(rowEditAmountMap.get("otherinvoiceamount"));
                            summary.set("otherinvoiceamount", otherAccount);
                        }
                        if (rowEditAmountMap.get("othertaxamount") != null) {
                            otherTax = otherTax.add(rowEditAmountMap.get("othertaxamount"));
                            summary.set("othertaxamount", otherTax);
                        }
                        if (rowEditAmountMap.get("noneinvoiceamount") != null) {
                            accountingamount = accountingamount.add(rowEditAmountMap.get("noneinvoiceamount"));
                            summary.set("noneinvoiceamount", accountingamount);
                        }
                        if (rowEditAmountMap.get("nonetaxamount") != null) {
                            wkpTax = wkpTax.add(rowEditAmountMap.get("nonetaxamount"));
                            summary.set("nonetaxamount", wkpTax);
                        }
                        // Totals use the values after edits: 1200 + 300 + 0 gives 1500, and tax 36
                        // + 9 + 0 gives 45.
                        BigDecimal totalAmount = BigDecimalUtil.addWithHalfUp(invoiceamount, otherAccount, accountingamount);
                        summary.set("totalinvoiceamount", totalAmount);
                        BigDecimal totaltaxamount = BigDecimalUtil.addWithHalfUp(invoiceTax, otherTax, wkpTax);
                        summary.set("totaltaxamount", totaltaxamount);
                        // Price-plus-tax is the amount total plus the tax total, so 1500 and 45
                        // give 1545.
                        summary.set("pricetaxamount", BigDecimalUtil.addObject(totalAmount, totaltaxamount));

                    }
                }
            }
            // The repeat collector filled by every task in every period is handed to the model
            // once, after all loops.
            model.addErrorMap(repeatInvoiceDataMap);
            // Tax-side ids are merged into the amount-side map, so the model's entry ids cover
            // items used for both amounts and taxes.
            allInvoiceItemIdBeUsedByIncomeRuleXseMap.putAll(allInvoiceItemIdBeUsedByIncomeRuleSeMap);
            model.setEntryIds(allInvoiceItemIdBeUsedByIncomeRuleXseMap.keySet());
            //先进行多批次的合并
            List<DynamicObject> groupSummaryDataList =IncomeUtils.groupSummaryData("SmallScaleIncomeEngine", model, summaryList);

            // Existing income is deleted before the saves are submitted. No futures are kept for
            // these saves, so the method returns without waiting for them.
            DraftEngineEnum.XGMNSR.deleteIncome(model);
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryInvoiceList));

            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(groupSummaryDataList));

            // Rewrites old draft edit links onto the newly built summaries, matching by ruleid as
            // before.
            DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
        } else {
            //把已经确认的收入明细删除
            DraftEngineEnum.XGMNSR.deleteIncome(model);
        }
        // Logs elapsed milliseconds from the start of execute, including when no rules were
        // confirmed.
        logger.info("结束执行收入引擎，耗时："+(System.currentTimeMillis()-start));
        return null;
    }

}
