/*
 * Builds the general-taxpayer summary income draft for one declaring organisation and period. It
 * loads the confirmed policy, then goes through each sub-organisation and each enabled
 * confirmation row in that policy. For each row it creates one summary record and runs
 * NewHzRuleSettingTask jobs on the shared thread pool to gather invoice and accounting detail rows
 * for amounts and taxes. Values the user edited on the previous draft are added back onto the new
 * totals. At the end the old income data is deleted, and detail, summary and grouped rows are
 * saved asynchronously. The concurrent maps are shared by every task, so they gather used invoice
 * item ids and repeated-invoice errors across all rules.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.constant.TaxRateConstant;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.hzsb.NewHzRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.business.service.rule.RuleService;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

/**
 * Engine task that returns no entity; its work is the side effect of replacing the summary income
 * draft data held by the TcvatEngineModel from getEngineModel().
 */
public class YbhzIncomeEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    /**
     * Static logger used for the start message and the elapsed-time message of each run.
     */
    private static Log logger = LogFactory.getLog(YbhzIncomeEngine.class);

    /**
     * Created in the constructor; execute reads rules through RuleUtils and IncomeUtils instead.
     */
    private RuleService ruleService;

    public YbhzIncomeEngine() {
        this.ruleService = new RuleService();
    }

    /**
     * Always returns null, whether the policy confirmation is missing or the run completes. For
     * each matching confirmation row, amount tasks are submitted before any result is awaited, so
     * the three amount queries and the optional tax queries run in parallel. Amounts are read
     * before taxes because each fallback tax list is built from the matching amount list. Draft
     * edits are applied only after the base amounts and taxes are final, and the grand totals are
     * computed last.
     */
    @SuppressWarnings("unused")
    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行汇总收入引擎");
        long start = System.currentTimeMillis();
        // The model supplies the organisation, period, draft metadata and the custom map that
        // holds "orglist" and "taxPayerType".
        TcvatEngineModel model = getEngineModel();
        // 元数据相关
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        DraftMetaDataInfo income = draftMetaDataDTO.getIncome();
        // 收入汇总底表
        String incomeSummary = income.getAccountMetaDataName();
        Map<String, String> incomeSummaryDetailMap = income.getDetailMetaDataNameMap();
        // 政策适用
        String rulePurpose = draftMetaDataDTO.getDraftPurpose();

        String orgId = model.getOrgId();
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        // Loads the policy confirmation for this purpose, taxpayer type, template, organisation
        // and period. Without it there are no rules to summarise, so the method exits early and
        // leaves existing data untouched.
        DynamicObject dynamicObject = TcvatDraftService.loadPolicyConfirm(draftMetaDataDTO.getDraftPurpose(),
                draftMetaDataDTO.getTaxPayerType(), draftMetaDataDTO.getTemplateType(), orgId, model.getStartDate(),
                model.getEndDate());

        // Returning here skips deleteIncome as well, so a missing confirmation never clears
        // earlier generated data.
        if (dynamicObject == null) {
            return null;
        }

        // Confirmation rows, each tying a sub-organisation to a rule id, taxation method, rate and
        // the nrhzsb flag checked in the loop below.
        DynamicObjectCollection list = dynamicObject.getDynamicObjectCollection("entryentity");

        // Plan rows whose assignorg/levelname pairs feed orgToLeveMap; if an organisation appears
        // twice, the merge function keeps the first level.
        DynamicObjectCollection hzPlanCollection = dynamicObject.getDynamicObjectCollection("hzentryentity");

        // 所属组织和级次的对照集合
        Map<String, String> orgToLeveMap = hzPlanCollection.stream()
                .collect(Collectors.toMap(k -> k.getDynamicObject("assignorg").getString("id"),
                        v -> v.getString("levelname"), (k1, k2) -> k1));

        // 获取计算表下的核定组织
		List<Long> orglist = JSON.parseArray(model.getCustom().get("orglist").toString(), Long.class);
		// Removes duplicate organisation ids, so the same organisation's rules are never
		// summarised twice and amounts are never doubled.
		orglist = orglist.stream().distinct().collect(Collectors.toList());

        // 汇总收入列表，用于保存总收入
        List<DynamicObject> summaryList = new ArrayList<>();
        // 汇总会计科目列表，用于保存总收入
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        // 汇总发票列表，用于保存总收入
        List<DynamicObject> summaryInvoiceList = new ArrayList<>();

        // 所有发票id
        Map<String, String> allInvoiceItemIdBeUsedByIncomeRuleXseMap = new ConcurrentHashMap<>();
        // Item ids taken by the tax tasks are kept apart from those taken by the amount tasks, so
        // an item can be counted once as an amount and once as a tax. The two maps are merged
        // after the loop.
        Map<String, String> allInvoiceItemIdBeUsedByIncomeRuleSeMap = new ConcurrentHashMap<>();

        // Shared by every task to collect repeated-invoice data. It is handed to model.addErrorMap
        // once all tasks have finished.
        Map<String, Map<String, Object>> repeatInvoiceDataMap = new ConcurrentHashMap<>();

        // 源草稿列表(原引擎会删除原草稿，导致已有数据无法保存了，这里需要查出原草稿)
        DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model,
                model.getDraftMetaDataDTO().getIncome());
        // Maps detail serial numbers of the old draft; used with draftEditArr to find the user's
        // edits for each new summary.
        Map<String, Long> oldDetailSerialnoMap = DraftEditService.getDetailSerialnoMap(oldDraftList);
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);

        // One pass per sub-organisation: its shared and own income rules are fetched once, then
        // matched against the confirmation rows.
        for (Long suborgid : orglist) {
            // 汇总规则
            List<DynamicObject> incomeRuleList = RuleUtils
                    .getSharingAndOrgRules(suborgid, RuleTypeEnum.INCOME, "ybnsr", rulePurpose)
                    .get(RuleTypeEnum.INCOME);

            // A null or empty confirmation collection produces no summaries, but the code after
            // the loop still runs deleteIncome, so old data is then cleared and nothing new is
            // saved.
            if (list != null && list.size() > 0) {
                for (DynamicObject confirmRule : list) {

                    // Only confirmation rows whose suborg equals the current organisation id are
                    // handled in this pass.
                    if (!suborgid.equals(confirmRule.getDynamicObject("suborg").getLong("id"))) {
                        continue;
                    }

                    // Rows not marked nrhzsb are left out of the summary declaration.
                    if (!confirmRule.getBoolean("nrhzsb")) {
                        continue;
                    }
                    // Rows whose rule id is not among this organisation's income rules are
                    // skipped, so no summary is made for them.
                    DynamicObject rule = IncomeUtils.getIncomeRule(confirmRule.getLong("ruleid"), incomeRuleList);


                    if (rule == null) {
                        continue;
                    }
                    // A fresh serial number links this summary to every detail row its tasks
                    // produce and to the draft-edit matching below.
                    String serialno = UUID.randomUUID();

                    // 汇总收入基础数据
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(incomeSummary);
                    DynamicObject summary = new DynamicObject(entityType);

                    // The summary's suborg is belongsorg, not the loop's suborgid; the level and
                    // declare type are also looked up by belongsorg.
                    String belongsorg = confirmRule.getDynamicObject("belongsorg").getString("id");

                    summary.set("serialno", serialno);
                    summary.set("jzjt", rule.get("jzjt"));
                    summary.set("org", orgId);
                    summary.set("suborg", belongsorg);
                    summary.set("levelname", orgToLeveMap.get(belongsorg));
                    // declaretype is "2" when the organisation's level name is "1", otherwise "1",
                    // including when the organisation has no plan row and the lookup gives null.
                    summary.set("declaretype", "1".equals(orgToLeveMap.get(belongsorg)) ? "2" : "1");
                    summary.set("startdate", startDate);
                    summary.set("enddate", endDate);
                    summary.set("ruleid", confirmRule.get("ruleid"));
                    summary.set("taxpayertype", model.getCustom().get("taxPayerType"));

                    // 业务类型（收入分类）
                    DynamicObjectCollection businesstypeList = rule.getDynamicObjectCollection("businesstype");
                    // Only the first business type of the rule is copied; a rule without business
                    // types leaves the field unset.
                    if (businesstypeList.size() > 0) {
                        DynamicObject businesstype = businesstypeList.get(0);
                        summary.set("businesstype", businesstype.getDynamicObject("fbasedataid"));
                    }

                    // 业务说明
                    summary.set("description", confirmRule.get("servicedesc"));
                    // 计税方式
                    DynamicObject taxmethodValue = confirmRule.getDynamicObject("taxation");
                    // Taxation name and id are stored; the taxation number is compared further
                    // down to decide on tax-reduction fields.
                    summary.set("taxmethod", taxmethodValue.get("name"));
                    summary.set("taxmethodtype", taxmethodValue.get("id"));

                    // 税率
                    String taxrate = confirmRule.getDynamicObject("rate").getString("name");
                    // The rate name is stored as shown before trimming; the trimmed form is used
                    // only for the tasks and the numeric rate.
                    summary.set("taxrate", taxrate);

                    // 处理减免税
                    if (StringUtils.equals((CharSequence) TaxRateConstant.getTaxmethodMap().get(TaxRateConstant.getExcludeTaxCN()),
                            taxmethodValue.get("number").toString())) {
                        DynamicObject deductionRule = rule.getDynamicObject("deductiontype");
                        if (null != deductionRule) {
                            summary.set("taxreductionid", deductionRule.get("id"));
                            summary.set("taxreductioncode", deductionRule.get("number"));
                            summary.set("taxreductionname", deductionRule.getString("name"));
                            summary.set("taxreductiontype", deductionRule.getString("deductiontype"));
                        }
                    }

                    // replaceAll returns a new string, so taxrate keeps any "%" and is passed
                    // unchanged to the tasks; only taxrateBig uses the stripped number. For "13%",
                    // taxrateBig is 13 divided by NewRuleSettingUtils.ONE_HUNDRED.
                    taxrate = NewRuleSettingUtils.trimTaxRate(taxrate);
                    BigDecimal taxrateBig = new BigDecimal(taxrate.replaceAll("%", ""))
                            .divide(NewRuleSettingUtils.ONE_HUNDRED);
                    // 规则判断
                    boolean invoiceseqs = rule.getBoolean("invoiceseqs");
                    boolean qtfpseqs = rule.getBoolean("qtfpseqs");
                    boolean wkpseqs = rule.getBoolean("wkpseqs");

                    // 票种和凭证统计规则 xse（销售额）
                    NewHzRuleSettingTask invoiceTask = new NewHzRuleSettingTask(
                            allInvoiceItemIdBeUsedByIncomeRuleXseMap,
                            suborgid,
                            repeatInvoiceDataMap,
                            rule, model,
                            rule.getDynamicObjectCollection("invoiceentity"),
                            serialno,
                            incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_INVOICE_DETAIL),
                            taxrate,
                            "12",
                            RuleSettingConstant.GET_DATE_TYPE_ZYSR);
                    // Sales-amount task over the rule's invoiceentity rows. It records used item
                    // ids in the sales map and writes to the invoice detail entity.
                    List<Future<Object>> invoiceFutures = ThreadPoolsService.getInstance().submitReturnFuture(invoiceTask);

                    NewHzRuleSettingTask otherInvoiceTask = new NewHzRuleSettingTask(
                            allInvoiceItemIdBeUsedByIncomeRuleXseMap,
                            suborgid,
                            repeatInvoiceDataMap,
                            rule, model,
                            rule.getDynamicObjectCollection("entryentity1"),
                            serialno,
                            incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL),
                            taxrate,
                            "1",
                            RuleSettingConstant.GET_DATE_TYPE_QTSR);
                    // Other-income amount task over entryentity1, written to the accounting detail
                    // entity.
                    List<Future<Object>> otherFutures = ThreadPoolsService.getInstance().submitReturnFuture(otherInvoiceTask);

                    NewHzRuleSettingTask ruleSettingTask = new NewHzRuleSettingTask(
                            allInvoiceItemIdBeUsedByIncomeRuleXseMap,
                            suborgid,
                            repeatInvoiceDataMap,
                            rule, model,
                            rule.getDynamicObjectCollection("entryentity"),
                            serialno,
                            incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL),
                            taxrate,
                            "",
                            RuleSettingConstant.GET_DATE_TYPE_WKPSR);
                    // Amount task for the no-invoice category over the rule's entryentity rows;
                    // its sum becomes accountingamount.
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);


                    // 票种和凭证统计规则 se（税额）
                    List<Future<Object>> invoiceTaxFutures = null;
                    // An invoice tax task is created only when invoiceseqs is set; otherwise
                    // invoiceTaxFutures stays null and the tax is derived later.
                    if (invoiceseqs) {
                        NewHzRuleSettingTask invoiceTaxTask = new NewHzRuleSettingTask(
                                allInvoiceItemIdBeUsedByIncomeRuleSeMap,
                                suborgid,
                                repeatInvoiceDataMap,
                                rule, model,
                                rule.getDynamicObjectCollection("entryentity2"),
                                serialno,
                                incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_INVOICE_DETAIL),
                                taxrate,
                                "2",
                                RuleSettingConstant.GET_DATE_TYPE_ZYSE);
                        invoiceTaxFutures = ThreadPoolsService.getInstance().submitReturnFuture(invoiceTaxTask);
                    }

                    // Same pattern for other-income tax over entryentity11, gated by qtfpseqs.
                    List<Future<Object>> otherTaxFutures = null;
                    if (qtfpseqs) {
                        NewHzRuleSettingTask otherInvoiceTaxTask = new NewHzRuleSettingTask(
                                allInvoiceItemIdBeUsedByIncomeRuleSeMap,
                                suborgid,
                                repeatInvoiceDataMap,
                                rule, model,
                                rule.getDynamicObjectCollection("entryentity11"),
                                serialno,
                                incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL),
                                taxrate,
                                "11",
                                RuleSettingConstant.GET_DATE_TYPE_QTSE);
                        otherTaxFutures = ThreadPoolsService.getInstance().submitReturnFuture(otherInvoiceTaxTask);
                    }

                   // Same pattern for no-invoice tax over entryentity3, gated by wkpseqs.
                   List<Future<Object>> wkpseFutures = null;
                    if (wkpseqs) {
                        NewHzRuleSettingTask wkpseTask = new NewHzRuleSettingTask(
                                allInvoiceItemIdBeUsedByIncomeRuleSeMap,
                                suborgid,
                                repeatInvoiceDataMap,
                                rule, model,
                                rule.getDynamicObjectCollection("entryentity3"),
                                serialno,
                                incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL),
                                taxrate,
                                "3",
                                RuleSettingConstant.GET_DATE_TYPE_WKPSE);
                        wkpseFutures = ThreadPoolsService.getInstance().submitReturnFuture(wkpseTask);
                    }
                    // Waiting starts here, after all tasks for this rule have been submitted.
                    List<DynamicObject> invoiceList = getFutureList(invoiceFutures);
                    summaryInvoiceList.addAll(invoiceList);
                    // 收入金额
                    BigDecimal invoiceamount = IncomeUtils.getInvoiceTotalAmount(invoiceList, "invoiceamount");

                    List<DynamicObject> otherAccountingList = getFutureList(otherFutures);
                    summaryAccountingList.addAll(otherAccountingList);
                    // Sums the accounting rows through IncomeUtils.getAccountingAmount; invoice
                    // rows are summed by their "invoiceamount" field instead.
                    BigDecimal otherAccount = IncomeUtils.getAccountingAmount(otherAccountingList);

                    List<DynamicObject> accountingList = getFutureList(futures);
                    summaryAccountingList.addAll(accountingList);
                    BigDecimal accountingamount = IncomeUtils.getAccountingAmount(accountingList);
                    // Keeps the no-invoice amount before the iswkpwscl rule may zero it, so both
                    // values can be stored.
                    BigDecimal initaccountingamount =accountingamount;

                    // 税额
                    BigDecimal invoiceTax;

                    // The null check goes with the flag; the two are set together above.
                    if(invoiceseqs && invoiceTaxFutures != null){
                        List<DynamicObject> invoiceTaxList = getFutureList(invoiceTaxFutures);
                        summaryInvoiceList.addAll(invoiceTaxList);
                        // 发票税额合计
                        invoiceTax = IncomeUtils.getInvoiceTotalAmount(invoiceTaxList, "invoiceamount");
                        if(EmptyCheckUtils.isNotEmpty(invoiceTaxList)){
                            invoiceTaxList.forEach(a -> a.set("taxamount", a.get("invoiceamount")));
                        }

                    }else{
                        // With no separate tax rule, tax rows are built from the invoice amount
                        // rows using taxrateBig and summed by their tax amount. For example, 1000
                        // at 0.13 gives 130, assuming the helper multiplies.
                        List<DynamicObject> invoiceTaxList = NewRuleSettingUtils
                                .buildTaxDetail(invoiceList,
                                        taxrateBig,
                                        incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_INVOICE_DETAIL),
                                        RuleSettingConstant.GET_DATE_TYPE_ZYSE);
                        summaryInvoiceList.addAll(invoiceTaxList);
                        invoiceTax = IncomeUtils.getAccountingTaxAmount(invoiceTaxList);
                    }


                    // 凭证税额合计
                    BigDecimal otherTax;
                    // Fetched other-income tax rows are summed by amount and then get taxamount
                    // equal to amount, as with invoices.
                    if(qtfpseqs && otherTaxFutures != null){
                        List<DynamicObject> otherTaxList = getFutureList(otherTaxFutures);
                        summaryAccountingList.addAll(otherTaxList);
                        otherTax = IncomeUtils.getAccountingAmount(otherTaxList);
                        if(EmptyCheckUtils.isNotEmpty(otherTaxList)){
                            otherTaxList.forEach(a -> a.set("taxamount", a.get("amount")));
                        }
                    }else{
                        // Fallback for other income builds its tax rows from otherAccountingList
                        // at the same rate.
                        List<DynamicObject> otherTaxList = NewRuleSettingUtils
                                .buildTaxDetail(otherAccountingList,
                                        taxrateBig,
                                        incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL),
                                        RuleSettingConstant.GET_DATE_TYPE_QTSE);
                        summaryAccountingList.addAll(otherTaxList);
                        otherTax = IncomeUtils.getAccountingTaxAmount(otherTaxList);
                    }
                    BigDecimal wkpTax;
                    // No-invoice tax works like the two branches above; its fallback builds from
                    // accountingList.
                    if(wkpseqs && wkpseFutures != null){
                        List<DynamicObject> wkpTaxList = getFutureList(wkpseFutures);
                        summaryAccountingList.addAll(wkpTaxList);
                        wkpTax = IncomeUtils.getAccountingAmount(wkpTaxList);
                        if(EmptyCheckUtils.isNotEmpty(wkpTaxList)){
                            wkpTaxList.forEach(a -> a.set("taxamount", a.get("amount")));
                        }
                    }else{
                        List<DynamicObject> wkpTaxList = NewRuleSettingUtils
                                .buildTaxDetail(accountingList,
                                        taxrateBig,
                                        incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL),
                                        RuleSettingConstant.GET_DATE_TYPE_WKPSE);
                        summaryAccountingList.addAll(wkpTaxList);
                        wkpTax = IncomeUtils.getAccountingTaxAmount(wkpTaxList);
                    }

                    // When the no-invoice tax is exactly zero and the rule sets iswkpwscl, the
                    // no-invoice amount used in the totals becomes zero. initaccountingamount
                    // still keeps the fetched figure.
                    if (BigDecimal.ZERO.compareTo(wkpTax) == 0) {
                        if (rule.getBoolean("iswkpwscl")) {
                            accountingamount = BigDecimal.ZERO;
                        }
                    }
                    summary.set("invoiceamount" , invoiceamount);
                    // invoicetaxamount is amount plus tax; for example, 1000 and 130 give 1130.
                    summary.set("invoicetaxamount" , BigDecimalUtil.addObject(invoiceamount, invoiceTax));
                    summary.set("specialinvoiceamount" , invoiceamount);
                    summary.set("specialtaxamount" , invoiceTax);
                    summary.set("otherinvoiceamount" , otherAccount);
                    summary.set("othertaxamount" , otherTax);
                    summary.set("initaccountingamount" , initaccountingamount);
                    summary.set("accountingamount" , accountingamount);
                    summary.set("nonetaxamount" , wkpTax);

                    // The summary joins the save list before edits are applied; the later edits
                    // change this same object.
                    summaryList.add(summary);
                    // 匹配草稿编辑值
                    List<DynamicObject> editList = DraftEditService.matchYbhzIncomeDraftEditList(oldDraftList,
                            oldDetailSerialnoMap, draftEditArr, summary, suborgid, "ruleid");
                    // 草稿编辑值设置回业务值
                    Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                    DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);

                    // Each edit amount present is added to the fetched value. For example, invoice
                    // amount 100 with an edit of 5 becomes 105 in both invoiceamount and
                    // specialinvoiceamount.
                    if (rowEditAmountMap.get("specialinvoiceamount") != null) {
                        invoiceamount = invoiceamount.add(rowEditAmountMap.get("specialinvoiceamount"));
                        summary.set("invoiceamount", invoiceamount);
                        summary.set("specialinvoiceamount", invoiceamount);
                    }
                    // After a tax edit, invoicetaxamount is recomputed from the current invoice
                    // amount and the edited tax.
                    if (rowEditAmountMap.get("specialtaxamount") != null) {
                        invoiceTax = invoiceTax.add(rowEditAmountMap.get("specialtaxamount"));
                        summary.set("invoicetaxamount", BigDecimalUtil.addObject(invoiceamount, invoiceTax));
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
                    // The noneinvoiceamount edit is added to initaccountingamount here and to
                    // accountingamount in the next block. This happens even when accountingamount
                    // was zeroed above; in that case it ends up equal to the edit.
                    if (rowEditAmountMap.get("noneinvoiceamount") != null) {
                        initaccountingamount = initaccountingamount.add(rowEditAmountMap.get("noneinvoiceamount"));
                        summary.set("initaccountingamount", initaccountingamount);
                    }
                    if (rowEditAmountMap.get("noneinvoiceamount") != null) {
                        accountingamount = accountingamount.add(rowEditAmountMap.get("noneinvoiceamount"));
                        summary.set("accountingamount", accountingamount);
                    }
                    if (rowEditAmountMap.get("nonetaxamount") != null) {
                        wkpTax = wkpTax.add(rowEditAmountMap.get("nonetaxamount"));
                        summary.set("nonetaxamount", wkpTax);
                    }
                    // Totals use the final, edited values. For example, amounts 100, 50 and 30
                    // give taxamount 180; taxes 13, 6.5 and 3.9 give 23.4; pricetaxamount is then
                    // 203.4.
                    BigDecimal totalAmount = BigDecimalUtil.addWithHalfUp(new BigDecimal[]{invoiceamount, otherAccount, accountingamount});
                    summary.set("taxamount", totalAmount);
                    BigDecimal totaltaxamount = BigDecimalUtil.addWithHalfUp(new BigDecimal[]{invoiceTax, otherTax, wkpTax});
                    summary.set("totaltaxamount", totaltaxamount);
                    summary.set("pricetaxamount", BigDecimalUtil.addObject(totalAmount, totaltaxamount));
                }
            }
        }
        // Runs only after every future has been read, so the error map and the id maps are
        // complete.
        model.addErrorMap(repeatInvoiceDataMap);
        // The tax-side ids are merged into the sales-side map, so the model's entry ids cover
        // items used either way; a duplicate key is simply overwritten.
        allInvoiceItemIdBeUsedByIncomeRuleXseMap.putAll(allInvoiceItemIdBeUsedByIncomeRuleSeMap);
        model.setEntryIds(allInvoiceItemIdBeUsedByIncomeRuleXseMap.keySet());

        // 清除上一次生成的数据
        DraftEngineEnum.YBHZ.deleteIncome(model);

        // Builds grouped records from all summaries for the declaring organisation; they are saved
        // next to the per-rule summaries.
        List<DynamicObject> groupSummaryDataList = IncomeUtils.groupSummaryData(Long.valueOf(model.getOrgId()), model, summaryList);

        // The four save tasks are submitted without being awaited, so the method may return before
        // the data is written.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryInvoiceList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(groupSummaryDataList));

        // Links the old draft edits to the new summaries by rule id, so user edits carry over to
        // the next run.
        DraftEditService.updateNewYbhzIncomeDraftId(summaryList, oldDraftList, oldDetailSerialnoMap, draftEditArr, "ruleid");
        // Logs the elapsed milliseconds measured from the start of execute.
        logger.info("结束执行收入引擎，耗时：" + (System.currentTimeMillis() - start));

        return null;
    }

}
