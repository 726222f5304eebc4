/*
 * Builds the VAT income draft rows for one organisation and filing range. It reads the income
 * rules listed in the matching policy-confirmation record and pairs each with the organisation's
 * own and shared income rules. For every period from getRealQuarter and every paired rule, it
 * submits NewRuleSettingTask jobs to the shared thread pool to fetch invoice, other-invoice and
 * uninvoiced detail rows. It then reads their results and fills in one summary row. Taxes that
 * were not fetched are computed from the rule's rate, and manual edits from earlier drafts are
 * added back. Finally it deletes the old income data and submits the new detail, summary and
 * grouped rows for saving; with no listed rules it only deletes.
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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.constant.TaxRateConstant;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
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
 * Engine task over TcvatEngineModel; execute returns null, so the task's effect is entirely what
 * it writes to the model and to storage.
 */
public class IncomeEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(IncomeEngine.class);

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("{}开始执行收入引擎", RequestContext.get().getRequestId());
        long start = System.currentTimeMillis();
        TcvatEngineModel model = getEngineModel();
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        // Entity names come from the draft metadata: the policy-confirmation entity supplies the
        // rule tag, and the income entity and its detail map name the entities the rows are
        // created in.
        String policyConfirm = draftMetaDataDTO.getPolicyConfirm().getAccountMetaDataName();
        String incomeSummary = draftMetaDataDTO.getIncome().getAccountMetaDataName();
        Map<String, String> incomeSummaryDetailMap = draftMetaDataDTO.getIncome().getDetailMetaDataNameMap();
        String orgId = model.getOrgId();
        String ruleAndDraftPurpose = draftMetaDataDTO.getDraftPurpose();
        // taxPayerType is read without a null check but is later used in a filter and in a replace
        // call, so the custom map must contain it.
        Object deadLine = model.getCustom().get("deadLine");
        String taxPayerType = (String) model.getCustom().get("taxPayerType");
        // The query range is widened to whole months: a start date on the 15th becomes the 1st of
        // its month, and the end date moves to the last day of its month.
        Date lastMonthLastDay = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(model.getEndDate()));
        Date lastMonthFirstDay = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(model.getStartDate()));
        // orgId must be a numeric string, since Long.parseLong throws NumberFormatException
        // otherwise.
        QFilter orgidFilter = new QFilter("orgid", QCP.equals, Long.parseLong(orgId));
        QFilter reportPeriodFilter = (new QFilter("reportperiod", QCP.large_equals, lastMonthFirstDay))
                .and(new QFilter("reportperiod", QCP.less_equals, lastMonthLastDay));
        QFilter taxPayerTypeFilter = new QFilter("taxplayeraptitude", QCP.equals, taxPayerType);
        QFilter draftPurposeFilter = new QFilter("draftpurpose", QCP.equals, model.getDraftMetaDataDTO().getDraftPurpose());
        // Only the ruledata_tag field is loaded; the four filters must all match (org, period
        // range, taxpayer qualification and draft purpose).
        DynamicObject[] dynamicObjectAry = BusinessDataServiceHelper.load(policyConfirm, "ruledata_tag", new QFilter[]{orgidFilter, reportPeriodFilter, taxPayerTypeFilter, draftPurposeFilter});
        DynamicObject dynamicObject = new DynamicObject();
        // If several records match, only the first is used.
        if (dynamicObjectAry != null && dynamicObjectAry.length > 0) {
            dynamicObject = dynamicObjectAry[0];
        }
        logger.info("收入引擎条件orgidFilter:" + JsonUtil.toJson(orgidFilter) + "reportPeriodFilter" + JsonUtil.toJson(reportPeriodFilter));
        String ruledata_tag = dynamicObject.getString("ruledata_tag");
        // The tag is parsed as JSON; the INCOME array inside it is the list of rules applied to
        // this draft.
        JSONObject object = JSONObject.parseObject(ruledata_tag);
        JSONArray incomerules = null;
        if (object != null) {
            incomerules = object.getJSONArray(RuleTypeEnum.INCOME.name());
        }
        // The rule pool is fetched with every "zzs" substring removed from the taxpayer type;
        // rules listed in the JSON are looked up in this pool by id.
        List<DynamicObject> incomeRuleList = (List) RuleUtils.getSharingAndOrgRules(Long.valueOf(model.getOrgId()), RuleTypeEnum.INCOME, taxPayerType.replace("zzs", ""), ruleAndDraftPurpose).get(RuleTypeEnum.INCOME);
        // A null or empty rule array skips all computation and leads to the delete-only branch at
        // the end.
        if (incomerules != null && incomerules.size() > 0) {
            List<DynamicObject> summaryList = new ArrayList<>();
            List<DynamicObject> summaryAccountingList = new ArrayList<>();
            List<DynamicObject> summaryInvoiceList = new ArrayList<>();
            // Two maps collect used invoice item ids: the Xse map from amount tasks and the Se map
            // from tax tasks. Every task of the run shares the right map, so ConcurrentHashMap is
            // needed for concurrent writes.
            Map<String, String> allInvoiceItemIdBeUsedByIncomeRuleXseMap = new ConcurrentHashMap<>(16);
            Map<String, String> allInvoiceItemIdBeUsedByIncomeRuleSeMap = new ConcurrentHashMap<>(16);
            // Shared by every task to collect repeated invoice data, which is passed to the model
            // as errors after the loop.
            Map<String, Map<String, Object>> repeatInvoiceDataMap = new ConcurrentHashMap<>(16);
            // Periods to compute; each produces its own set of summaries per rule.
            List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
            // Old drafts are loaded before the delete below so their manual edits can be matched
            // and carried into the new rows.
            DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getIncome());
            DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);

            // One summary per period per matched rule: for example, 3 periods and 2 matched rules
            // give 6 summary rows.
            for (String date : dateList) {
                for (int i = 0; i < incomerules.size(); i++) {
                    JSONObject incomerule = incomerules.getJSONObject(i);
                    // A rule id in the JSON that is not found in the pool yields null and that
                    // rule is skipped for this period.
                    DynamicObject rule = IncomeUtils.getIncomeRule(incomerule.getLong("id"), incomeRuleList);
                    if (rule != null) {
                        // The random serial number is passed to every task for this rule, which
                        // ties the summary to its detail rows.
                        String serialno = UUID.randomUUID();
                        MainEntityType entityType = EntityMetadataCache.getDataEntityType(incomeSummary);
                        DynamicObject summary = new DynamicObject(entityType);
                        summary.set("serialno", serialno);
                        summary.set("jzjt", rule.get("jzjt"));
                        summary.set("nrjzjtjs", rule.get("nrjzjtjs"));
                        summary.set("org", orgId);
                        summary.set("taxperiod", date);
                        // The extended tax period is set only when the draft purpose is "nssb",
                        // using the skssqq custom value.
                        if ("nssb".equals(draftMetaDataDTO.getDraftPurpose())) {
                            summary.set("extendtaxperiod", DateUtils.stringToDate2((String) model.getCustom().get("skssqq")));
                        }
                        summary.set("ruleid", incomerule.getLong("id"));
                        DynamicObjectCollection businesstypeList = rule.getDynamicObjectCollection("businesstype");
                        // Only the first business-type entry's base data is copied; an empty
                        // collection leaves the field unset.
                        if (businesstypeList.size() > 0) {
                            DynamicObject businesstype = (DynamicObject) businesstypeList.get(0);
                            summary.set("businesstype", businesstype.getDynamicObject("fbasedataid"));
                        }
                        // The rule JSON must contain name, taxation and taxrate objects with a
                        // zh_CN label; fastjson returns null for a missing object, so the chained
                        // getString would throw.
                        summary.set("description", incomerule.getJSONObject("name").getString("zh_CN"));
                        JSONObject taxmethodValue = incomerule.getJSONObject("taxation");
                        summary.set("taxmethod", taxmethodValue.getJSONObject("name").getString("zh_CN"));
                        summary.set("taxmethodtype", taxmethodValue.get("id"));
                        String taxrate = incomerule.getJSONObject("taxrate").getJSONObject("name").getString("zh_CN");
                        summary.set("taxrate", taxrate);
                        // Deduction details are copied only when the taxation number equals the
                        // code mapped to the exclude-tax label, and only when the rule has a
                        // deduction type.
                        if (StringUtils.equals((CharSequence) TaxRateConstant.getTaxmethodMap().get(TaxRateConstant.getExcludeTaxCN()), taxmethodValue.get("number").toString())) {
                            DynamicObject deductionRule = rule.getDynamicObject("deductiontype");
                            if (null != deductionRule) {
                                summary.set("taxreductionid", deductionRule.get("id"));
                                summary.set("taxreductioncode", deductionRule.get("number"));
                                summary.set("taxreductionname", deductionRule.getString("name"));
                                summary.set("taxreductiontype", deductionRule.getString("deductiontype"));
                            }
                        }
                        // The rate label is trimmed and "%" is removed before dividing, so "13%"
                        // becomes 13 / 100 = 0.13. That decimal is used only for the computed-tax
                        // paths, while the tasks receive the trimmed string.
                        taxrate = NewRuleSettingUtils.trimTaxRate(taxrate);
                        BigDecimal taxrateBig = new BigDecimal(taxrate.replaceAll("%", "")).divide(NewRuleSettingUtils.ONE_HUNDRED);

                        // These flags choose, per kind of tax, whether tax rows are fetched by a
                        // dedicated task or computed from the amount rows and the rate.
                        boolean invoiceseqs = rule.getBoolean("invoiceseqs");
                        boolean qtfpseqs = rule.getBoolean("qtfpseqs");
                        boolean wkpseqs = rule.getBoolean("wkpseqs");
                        // The three amount tasks run for every rule: invoice rows under the
                        // invoice detail entity, and other and uninvoiced rows under the
                        // accounting detail entity. Each passes its own entry collection, code and
                        // date type.
                        NewRuleSettingTask invoiceTask = new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleXseMap, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("invoiceentity"), serialno, incomeSummaryDetailMap.get("tcvat_income_invoice"), taxrate, "12", RuleSettingConstant.GET_DATE_TYPE_ZYSR, date);
                        // All tasks for a rule are submitted before any result is read, so they
                        // run concurrently on the pool.
                        List<Future<Object>> invoiceFutures = ThreadPoolsService.getInstance().submitReturnFuture(invoiceTask);

                        NewRuleSettingTask otherInvoiceTask = new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleXseMap, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("entryentity1"), serialno, incomeSummaryDetailMap.get("tcvat_accdetail_income"), taxrate, "1", RuleSettingConstant.GET_DATE_TYPE_QTSR, date);
                        List<Future<Object>> otherFutures = ThreadPoolsService.getInstance().submitReturnFuture(otherInvoiceTask);

                        NewRuleSettingTask ruleSettingTask = new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleXseMap, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("entryentity"), serialno, incomeSummaryDetailMap.get("tcvat_accdetail_income"), taxrate, "", RuleSettingConstant.GET_DATE_TYPE_WKPSR, date);
                        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);

                        // Tax tasks record their item ids in the Se map rather than the Xse map,
                        // and each future list stays null when its flag is off.
                        List<Future<Object>> invoiceTaxFutures = null;
                        if (invoiceseqs) {
                            NewRuleSettingTask invoiceTaxTask = new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleSeMap, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("entryentity2"), serialno, incomeSummaryDetailMap.get("tcvat_income_invoice"), taxrate, "2", RuleSettingConstant.GET_DATE_TYPE_ZYSE, date);
                            invoiceTaxFutures = ThreadPoolsService.getInstance().submitReturnFuture(invoiceTaxTask);

                        }

                        List<Future<Object>> otherTaxFutures = null;
                        if (qtfpseqs) {
                            NewRuleSettingTask otherInvoiceTaxTask = new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleSeMap, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("entryentity11"), serialno, incomeSummaryDetailMap.get("tcvat_accdetail_income"), taxrate, "11", RuleSettingConstant.GET_DATE_TYPE_QTSE, date);
                            otherTaxFutures = ThreadPoolsService.getInstance().submitReturnFuture(otherInvoiceTaxTask);
                        }
                        List<Future<Object>> wkpseFutures = null;
                        if (wkpseqs) {
                            NewRuleSettingTask wkpseTask = new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleSeMap, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("entryentity3"), serialno, incomeSummaryDetailMap.get("tcvat_accdetail_income"), taxrate, "3", RuleSettingConstant.GET_DATE_TYPE_WKPSE, date);
                            wkpseFutures = ThreadPoolsService.getInstance().submitReturnFuture(wkpseTask);
                        }

                        // Results are read in the same order the tasks were submitted; each list
                        // is added to the invoice or accounting list for saving before it is
                        // summed.
                        List<DynamicObject> invoiceList = getFutureList(invoiceFutures);
                        summaryInvoiceList.addAll(invoiceList);
                        BigDecimal invoiceamount = IncomeUtils.getInvoiceTotalAmount(invoiceList, "invoiceamount");

                        List<DynamicObject> otherAccountingList = getFutureList(otherFutures);
                        summaryAccountingList.addAll(otherAccountingList);

                        BigDecimal otherAccount = IncomeUtils.getAccountingAmount(otherAccountingList);

                        List<DynamicObject> accountingList = getFutureList(futures);
                        summaryAccountingList.addAll(accountingList);

                        BigDecimal accountingamount = IncomeUtils.getAccountingAmount(accountingList);

                        // Holds the uninvoiced amount before the zero rule below can clear
                        // accountingamount, so the original total stays visible.
                        BigDecimal initaccountingamount = accountingamount;
                        BigDecimal invoiceTax;
                        if (invoiceseqs && invoiceTaxFutures != null) {
                            List<DynamicObject> invoiceTaxList = getFutureList(invoiceTaxFutures);
                            summaryInvoiceList.addAll(invoiceTaxList);

                            // With a dedicated task, the invoice tax is the sum of the fetched
                            // rows' invoiceamount.
                            invoiceTax = IncomeUtils.getInvoiceTotalAmount(invoiceTaxList, "invoiceamount");
                        } else {
                            // Without a task, tax rows are built from the invoice rows and the
                            // rate: an invoice amount of 1000 at 0.13 gives tax rows totalling
                            // 130.
                            List<DynamicObject> invoiceTaxList = NewRuleSettingUtils.buildTaxDetail(invoiceList, taxrateBig, DraftConstant.YBNSR_INCOME_INVOICE_DETAIL, RuleSettingConstant.GET_DATE_TYPE_ZYSE);
                            summaryInvoiceList.addAll(invoiceTaxList);
                            invoiceTax = IncomeUtils.getAccountingTaxAmount(invoiceTaxList);
                        }
                        BigDecimal otherTax;
                        if (qtfpseqs && otherTaxFutures != null) {
                            List<DynamicObject> otherTaxList = getFutureList(otherTaxFutures);

                            summaryAccountingList.addAll(otherTaxList);
                            //重新结算后金额=税额
                            if (EmptyCheckUtils.isNotEmpty(otherTaxList)) {
                                // Fetched rows are tax rows whose value sits in amount, so it is
                                // copied into taxamount to match the computed tax rows. The sum on
                                // the next line reads amount either way.
                                otherTaxList.forEach(a -> a.set("taxamount", a.get("amount")));
                            }
                            otherTax = IncomeUtils.getAccountingAmount(otherTaxList);
                        } else {
                            List<DynamicObject> otherTaxList = NewRuleSettingUtils.buildTaxDetail(otherAccountingList, taxrateBig, DraftConstant.YBNSR_INCOME_DETAIL, RuleSettingConstant.GET_DATE_TYPE_QTSE);
                            summaryAccountingList.addAll(otherTaxList);
                            otherTax = IncomeUtils.getAccountingTaxAmount(otherTaxList);
                        }
                        BigDecimal wkpTax;
                        if (wkpseqs && wkpseFutures != null) {
                            List<DynamicObject> wkpTaxList = getFutureList(wkpseFutures);
                            summaryAccountingList.addAll(wkpTaxList);

                            // The uninvoiced tax is summed from amount before the copy into
                            // taxamount; the copy only aligns the saved rows.
                            wkpTax = IncomeUtils.getAccountingAmount(wkpTaxList);
                            if (EmptyCheckUtils.isNotEmpty(wkpTaxList)) {
                                wkpTaxList.forEach(a -> a.set("taxamount", a.get("amount")));
                            }
                        } else {
                            // Built from the uninvoiced amount rows, so the computed tax follows
                            // accountingList rather than the other-invoice rows.
                            List<DynamicObject> wkpTaxList = NewRuleSettingUtils.buildTaxDetail(accountingList, taxrateBig, DraftConstant.YBNSR_INCOME_DETAIL, RuleSettingConstant.GET_DATE_TYPE_WKPSE);
                            summaryAccountingList.addAll(wkpTaxList);
                            wkpTax = IncomeUtils.getAccountingTaxAmount(wkpTaxList);
                        }
                        //未开票税额为零且规则勾选iswkpwscl时，未开票收入置零
                        if (BigDecimal.ZERO.compareTo(wkpTax) == 0 && incomerule.getBoolean("iswkpwscl")) {
                            // Only the current amount is cleared; initaccountingamount keeps the
                            // fetched value, so a rule with zero uninvoiced tax still records what
                            // was found.
                            accountingamount = BigDecimal.ZERO;
                        }
                        summary.set("invoiceamount", invoiceamount);
                        // This is the price-plus-tax value for special invoices: 1000 + 130 =
                        // 1130. It is set here and is not recomputed after the edits below.
                        summary.set("invoicetaxamount", BigDecimalUtil.addObject(invoiceamount, invoiceTax));
                        summary.set("specialinvoiceamount",invoiceamount);
                        summary.set("specialtaxamount",invoiceTax);
                        summary.set("otherinvoiceamount",otherAccount);
                        summary.set("othertaxamount",otherTax);
                        summary.set("accountingamount", accountingamount);
                        summary.set("initaccountingamount", initaccountingamount);
                        summary.set("nonetaxamount", wkpTax);
                        summary.set("deadline", deadLine);

                        summaryList.add(summary);

                        // Old draft rows are matched to this summary by ruleid. Their edit
                        // amounts, taken before the refetch, update the origin amounts and are
                        // then added to the fresh values.
                        List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "ruleid");
                        Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                        DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                        // Each edit key is added only when present, so an absent key leaves the
                        // fetched value unchanged. For example, fetched 1000 plus an edit of 50
                        // gives 1050.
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
                        // The noneinvoiceamount edit is added to both the current and the initial
                        // uninvoiced amount.
                        if (rowEditAmountMap.get("noneinvoiceamount") != null) {
                            accountingamount = accountingamount.add(rowEditAmountMap.get("noneinvoiceamount"));
                            summary.set("accountingamount", accountingamount);
                        }
                        if (rowEditAmountMap.get("noneinvoiceamount") != null) {
                            initaccountingamount = initaccountingamount.add(rowEditAmountMap.get("noneinvoiceamount"));
                            summary.set("initaccountingamount", initaccountingamount);
                        }
                        if (rowEditAmountMap.get("nonetaxamount") != null) {
                            wkpTax = wkpTax.add(rowEditAmountMap.get("nonetaxamount"));
                            summary.set("nonetaxamount", wkpTax);
                        }
                        // Totals use the edited values. Amounts 1050 + 200 + 300 = 1550 and taxes
                        // 136.5 + 26 + 39 = 201.5 give a price-plus-tax of 1751.5.
                        BigDecimal totalAmount = BigDecimalUtil.addWithHalfUp(new BigDecimal[]{invoiceamount,otherAccount,accountingamount});
                        summary.set("taxamount",totalAmount);
                        BigDecimal totaltaxamount = BigDecimalUtil.addWithHalfUp(new BigDecimal[]{invoiceTax,otherTax,wkpTax});
                        summary.set("totaltaxamount",totaltaxamount);
                        summary.set("pricetaxamount",BigDecimalUtil.addObject(totalAmount,totaltaxamount));
                    }
                }
            }

            // Repeated invoice data gathered by every task across all periods and rules is handed
            // to the model once, after the loop.
            model.addErrorMap(repeatInvoiceDataMap);
            // The tax-task ids are merged into the amount-task map, so the model receives one set
            // of every invoice item id used by this engine.
            allInvoiceItemIdBeUsedByIncomeRuleXseMap.putAll(allInvoiceItemIdBeUsedByIncomeRuleSeMap);
            model.setEntryIds(allInvoiceItemIdBeUsedByIncomeRuleXseMap.keySet());
            // Grouped rows are derived from the in-memory summaries before the delete, so they do
            // not depend on stored data.
            List<DynamicObject> groupSummaryDataList = IncomeUtils.groupSummaryData("IncomeEngine", model, summaryList);
            String logstr = "exec IncomeEngine";
            logger.info("{}15，耗时：{}", logstr, System.currentTimeMillis() - start);
            // Old income data is deleted before any new rows are submitted, so the saves below are
            // not removed by this delete.
            DraftEngineEnum.YBNSR.deleteIncome(model);
            logger.info("{}16，耗时：{}", logstr, System.currentTimeMillis() - start);

            // The saves are submitted without keeping futures, so execute can return and log its
            // end before the rows are stored.
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryInvoiceList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(groupSummaryDataList));

            // New summary ids are linked back to the matched draft edits by ruleid, using the old
            // draft list loaded before the delete.
            DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
        } else {
            // With no income rules listed, old income data is still removed and nothing is saved.
            DraftEngineEnum.YBNSR.deleteIncome(model);
        }
        logger.info("{}结束执行收入引擎，耗时：{}", RequestContext.get().getRequestId(), System.currentTimeMillis() - start);
        // The return value carries nothing; callers read results from the model and stored rows.
        return null;
    }

}
